/*
 * Base of every stat event: an event carries a source code and an insertion-ordered map of named
 * values. The map is filled by chained putValue calls and read back by typed getters that do not
 * throw on a missing key. Each getter returns zero, false, an empty string or an empty list when
 * the value is absent or stored as another boxed type.
 */
package sg.bigo.opensdk.stat.device

import java.util.ArrayList
import java.util.LinkedHashMap

abstract class IEvent(
        val source: Int
)
{
    /**
     * Source codes 1 to 4, reachable only through these functions.
     */
    object IEventCode {
        private const val CODE_1 = 1
        private const val CODE_2 = 2
        private const val CODE_3 = 3
        private const val CODE_4 = 4

        @JvmStatic
        fun code1(): Int = CODE_1

        @JvmStatic
        fun code2(): Int = CODE_2

        @JvmStatic
        fun code3(): Int = CODE_3

        @JvmStatic
        fun code4(): Int = CODE_4
    }

    /**
     * The sources StatisticsManager dispatches on.
     */
    object Source {
        @JvmField val USER = IEventCode.code1()
        @JvmField val SDK = IEventCode.code2()
        @JvmField val DEVICE = IEventCode.code3()
        @JvmField val STATISTIC = IEventCode.code4()
    }

    /**
     * A LinkedHashMap keeps keys in insertion order, so toString lists values in the order they
     * were put.
     */
    val data: MutableMap<String, Any> = LinkedHashMap()

    /**
     * Overwrites an existing key and returns the same event, typed as IEvent, so calls chain.
     */
    fun putValue(key: String, value: Any): IEvent {
        this.data[key] = value;
        return this
    }

    // returns a copy of the stored list, or an empty list
    fun <T>getList(key: String): List<T> {
        val list = ArrayList<T>()
        (data[key] as? List<T>)?.let { list.addAll(it) }
        return list
    }

    fun getInt(key: String): Int {
        // The safe cast matches only a boxed Int: a stored Long 5 or Short 5 reads as 0 here.
        return (data[key] as? Int) ?: 0
    }

    fun getString(key: String): String {
        return (data[key] as? String) ?: ""
    }

    fun getLong(key: String): Long{
        return (data[key] as? Long) ?: 0
    }

    fun getShort(key: String): Short {
        return (data[key] as? Short) ?: 0
    }

    fun getByte(key: String): Byte  {
        return (data[key] as? Byte) ?: 0
    }

    fun getBoolean(key: String): Boolean  {
        return (data[key] as? Boolean) ?: false
    }

    /**
     * Only a stored Boolean counts. roleEvent's Byte "isInChannel" reads as 0 here, so read it
     * with getByte.
     */
    fun getFlag(key: String): Byte  {
        return ((data[key] as? Boolean) ?: false).run { if(this) 1 else 0 }.toByte()
    }

    override fun toString(): String {
        return "IEvent(source=$source, data=$data)"
    }
}
