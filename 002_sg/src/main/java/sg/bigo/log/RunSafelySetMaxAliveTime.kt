/*
 * Function object that applies the stored maximum alive time to Xlog when invoked.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Xlog

class RunSafelySetMaxAliveTime(val maxAliveTime: Long) : () -> Unit {

    override fun invoke() {
        Xlog.setMaxAliveTime(maxAliveTime)
    }

}
