package sg.bigo.opensdk.stat.device

import sg.bigo.opensdk.utils.Utils

class DeviceEvent(val type: Int) : IEvent(IEvent.IEventCode.DEVICE) {

    // Values for [type]
    object StateFlags {
        @JvmStatic
        val FIRST = 0
        @JvmStatic
        val BACKGROUND = 1
        @JvmStatic
        val LAST = 2
    }

    init {
        // Stamped once at construction, so time marks creation, not sending.
        putValue("time",Utils.getNow())
    }

    companion object {
        @JvmStatic
        fun create(isBackground: Boolean): IEvent {
            // Type is always BACKGROUND here; the isBackground value, 1 or 0, carries the actual
            // state.
            return DeviceEvent(StateFlags.BACKGROUND).apply {
                putValue("isBackground", if(isBackground) 1 else 0)
            }
        }
    }

    override fun toString(): String {
        return "DeviceEvent(type=$type)${super.toString()}"
    }
}
