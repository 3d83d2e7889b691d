/*
 * Writes one error log line when invoked; a null tag or message becomes empty.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Log

class RunSafelyLogE(val tag: String?, val msg: String?) : () -> Unit {

    override fun invoke() {
        Log.e(tag ?: "", msg ?: "")
    }

}
