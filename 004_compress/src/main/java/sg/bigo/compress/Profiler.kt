/*
 * Holds the global profiling switches and the profile callback, and turns a finished task's
 * CompressInfo into a report. profileTask copies the task's id and tag into the info. Only when
 * compression-rate profiling is also on does it measure the source file and the extracted output;
 * callers then deliver the filled info to the callback.
 */
package sg.bigo.compress

import java.io.File

import sg.bigo.compress.task.BaseTask
import sg.bigo.compress.task.DecompressTask

object Profiler {

    var isEnable: Boolean = false
        private set
    var isProfileCompressRate = false
        private set

    private var callBack: CallBack? = null

    fun setCallback(callBack: CallBack?) {
        Profiler.callBack = callBack
    }

    internal fun getCallback(): CallBack? {
        return callBack
    }

    fun switch(isEnable: Boolean) {
        Profiler.isEnable = isEnable
    }

    fun setProfileCompressRate(isProfileCompressRate: Boolean) {
        Profiler.isProfileCompressRate = isProfileCompressRate
    }

    fun profileTask(compressInfo: CompressInfo, task: BaseTask) {
        // Only DecompressTask carries the paths this needs; any other task is just logged as
        // unsupported.
        if (task is DecompressTask) {
            compressInfo.taskId = task.taskId
            compressInfo.taskTag = task.taskTag
            if (isProfileCompressRate) {
                val srcFileSize = getFileSize(File(task.srcFilePath))
                val targetFile = File(task.targetFolderPath)
                val targetFileSize: Long =
                    if (targetFile.isDirectory) getDirSize(targetFile) else targetFile.length()

                // Sizes are stored in thousands of bytes, so 2500 bytes gives 2.5. The rate is
                // source over target: a 1000-byte archive unpacking to 4000 bytes gives 0.25, and
                // a zero target size gives Infinity.
                compressInfo.srcFileSize = srcFileSize / 1000f
                compressInfo.targetFileSize = targetFileSize / 1000f
                compressInfo.srcFileRate = srcFileSize * 1f / targetFileSize
            }
            // Each % is doubled to %%, the format-string escape, before logging.
            SDKLog.d("profile compress task: ${compressInfo.toString().replace("%", "%%")}")
        } else {
            SDKLog.e("task not support")
        }
    }

    interface CallBack {
        fun profile(compressInfo: CompressInfo)
    }

    data class CompressInfo(
        var taskId: Int = -1,
        var taskTag: String = "",
        var fileType: String = "",
        var result: Boolean = false,
        var costTime: Float = -1f,
        var srcFileSize: Float = -1f,
        var targetFileSize: Float = -1f,
        var srcFileRate: Float = -1f
    ) {
        override fun toString(): String {
            return "taskId=$taskId, taskTag='$taskTag', fileType='$fileType', result=$result, " +
                    "costTime=$costTime, srcFileSize=$srcFileSize, targetFileSize=$targetFileSize, " +
                    "srcFileRate=$srcFileRate"
        }

    }

}
