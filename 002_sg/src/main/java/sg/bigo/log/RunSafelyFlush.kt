/*
 * Function object that flushes the log appender, synchronously or not, when invoked.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Log

class RunSafelyFlush(val isSync: Boolean) : () -> Unit {

    override fun invoke() {
        Log.appenderFlush(isSync)
    }

}
