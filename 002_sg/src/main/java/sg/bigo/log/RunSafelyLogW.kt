/*
 * Writes one warning log line when invoked; a null tag or message becomes empty.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Log

class RunSafelyLogW(val tag: String?, val msg: String?) : () -> Unit {

    override fun invoke() {
        Log.w(tag ?: "", msg ?: "")
    }

}
