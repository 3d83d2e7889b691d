/*
 * Builds device-source statistics events typed by StateFlags, each stamped with "time" on
 * construction; create makes a background-change event with a 0/1 flag.
 */
package sg.bigo.opensdk.stat.device

import sg.bigo.opensdk.utils.NetworkUtils

class DeviceEvent(val eventType: Int) : IEvent(IEvent.Source.DEVICE) {

    // Values for [eventType]
    object StateFlags {
        @JvmStatic
        val FIRST = 0
        @JvmStatic
        val BACKGROUND = 1
        @JvmStatic
        val LAST = 2

        // the type of a network change event
        @JvmStatic
        fun getValue0(): Int = FIRST
    }

    // The event types as StatisticsManager names them.
    object DeviceEventCode {
        val network = StateFlags.FIRST
        val background_change = StateFlags.BACKGROUND
        val audio_focus_change = StateFlags.LAST
    }

    /**
     * Runs for every instance, before create adds its own values.
     */
    init {
        putValue("time",NetworkUtils.currentTimeMillis())
    }

    companion object {
        @JvmStatic
        fun create(isBackground: Boolean): IEvent {
            return DeviceEvent(StateFlags.BACKGROUND).apply {
                // true is stored as 1, false as 0.
                putValue("isBackground", if(isBackground) 1 else 0)
            }
        }
    }

    override fun toString(): String {
        // A background event prints "DeviceEvent(type=1)" then the base text.
        return "DeviceEvent(type=$eventType)${super.toString()}"
    }
}
