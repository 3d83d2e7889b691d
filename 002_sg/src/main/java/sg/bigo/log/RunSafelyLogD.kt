/*
 * Writes one debug log line when invoked; a null tag or message becomes empty.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Log

class RunSafelyLogD(val tag: String?, val msg: String?) : () -> Unit {

    override fun invoke() {
        Log.d(tag ?: "", msg ?: "")
    }

}
