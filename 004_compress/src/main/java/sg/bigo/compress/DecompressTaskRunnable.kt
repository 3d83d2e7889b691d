/*
 * Background counterpart of CompressSDK.doDecompress: it handles the task with the given worker,
 * then, when profiling is on, fills the profile data and posts it through
 * CompressSDK.callbackExecutor.
 */
package sg.bigo.compress

import sg.bigo.compress.task.DecompressTask
import sg.bigo.compress.task.DecompressWorker

class DecompressTaskRunnable(
    private val task: DecompressTask,
    private val decompressWorker: DecompressWorker
) : Runnable {
    override fun run() {
        val compressInfo = decompressWorker.handleTask(task)
        if (Profiler.isEnable) {
            Profiler.profileTask(compressInfo, task)
            CompressSDK.callbackExecutor?.run {
                execute {
                    Profiler.getCallback()?.profile(compressInfo)
                }
            }
        }
    }
}
