/*
 * Keeps a LinkedList under a size cap and reports changes through the abstract notifyDataChanged.
 * The single-element add appends and then, if size exceeds maxSize, drops the head, so the list
 * keeps the newest items; addAll applies no cap. The plain add, remove, addAll and clear overrides
 * pass notify = true, while the two-argument forms let callers change the list silently.
 * notifyDataChanged receives true after adds and clears and false after removals.
 */
package sg.bigo.opensdk.libreport.cache

import java.util.LinkedList

import sg.bigo.opensdk.proto.x

abstract class LimitedArrList<T : x>(maxSize: Int) : LinkedList<T>() {
    /**
     * The constructor argument always replaces this default of 500.
     */
    var maxSize = 500

    init {
        this.maxSize = maxSize
    }

    fun add(element: T, notify: Boolean): Boolean {
        val res = super.add(element)
        // drop the oldest element once the limit is exceeded
        if (size > maxSize) {
            // With maxSize 2 and list [a, b], adding c gives [a, b, c] and then removes a, leaving
            // [b, c]. Only one element is removed per call, so a list pushed over the cap by
            // addAll stays over it.
            super.removeAt(0)
        }
        if (res && notify) notifyDataChanged(true)
        return res
    }

    fun remove(element: T, notify: Boolean): Boolean {
        val res = super.remove(element)
        if (res && notify) notifyDataChanged(false)
        return res
    }

    override fun add(element: T): Boolean {
        return add(element, true)
    }

    override fun remove(element: T): Boolean {
        return remove(element, true)
    }

    fun addAll(elements: Collection<T>, notify: Boolean): Boolean {
        // No size check here, unlike the single-element add.
        val res = super.addAll(elements)
        if (res && notify) {
            notifyDataChanged(true)
        }
        return res
    }

    override fun addAll(elements: Collection<T>): Boolean {
        return addAll(elements, true)
    }

    fun clear(notify: Boolean) {
        super.clear()
        if (notify) notifyDataChanged(true)
    }

    override fun clear() {
        clear(true)
    }

    abstract fun notifyDataChanged(report: Boolean)

    override fun lastIndexOf(element: T): Int {
        return super.lastIndexOf(element)
    }

    override fun contains(element: T): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: T): Int {
        return super.indexOf(element)
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }

    override val size: Int
        get() = super.size
}
