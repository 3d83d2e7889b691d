/*
 * Holds the Xlog appender settings and opens the appender with them, plus a trailing 0, when
 * invoked.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Xlog

class RunSafelyAppendOpen(val logLevel: Int, val mode: Int, val cacheDir: String?,
                          val logDir: String?, val namePrefix: String?) : () -> Unit {

    override fun invoke() {
        Xlog.appenderOpen(logLevel, mode, cacheDir, logDir, namePrefix, 0)
    }

}
