/*
 * Function object that applies the stored maximum file size to Xlog when invoked.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Xlog

class RunSafelySetMaxFileSize(val maxFileSize: Long) : () -> Unit {

    override fun invoke() {
        Xlog.setMaxFileSize(maxFileSize)
    }

}
