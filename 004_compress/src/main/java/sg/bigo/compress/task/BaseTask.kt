/*
 * Base for tasks: it holds a volatile cancel flag, which cancel() sets, and an optional Callback
 * that workers read through getCallback.
 */
package sg.bigo.compress.task

abstract class BaseTask {
    @Volatile
    private var mCanceled: Boolean? = false
    private var mCallback: Callback? = null

    internal fun cancel() {
        mCanceled = true
    }

    interface Callback {
        fun onPrepare()

        fun onComplete()

        fun onFail()

        fun onCancel()
    }

    /**
     * Returns this task so the call can be chained.
     */
    fun setCallback(callback: Callback): BaseTask {
        mCallback = callback
        return this
    }

    internal fun getCallback(): Callback? {
        return mCallback
    }
}
