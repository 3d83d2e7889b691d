/*
 * Function object that turns Xlog console logging on or off when invoked.
 */
package sg.bigo.log

import sg.bigo.opensdk.xlog.Xlog

class RunSafelyConsoleLogOpen(val isOpen: Boolean) : () -> Unit {

    override fun invoke() {
        Xlog.setConsoleLogOpen(isOpen)
    }

}
