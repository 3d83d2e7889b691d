/*
 * Runs a DecompressTask synchronously. It picks an archive type from the source path's suffix,
 * asks CompressFactory for a matching decompressor, times the file-to-folder call and records
 * type, time and result in a CompressInfo. Callbacks are posted to CompressSDK.callbackExecutor:
 * onPrepare first, then exactly one of onComplete or onFail. If that executor is null, no callback
 * runs.
 */
package sg.bigo.compress.task

import sg.bigo.compress.CompressFactory
import sg.bigo.compress.CompressSDK
import sg.bigo.compress.Profiler
import sg.bigo.compress.SDKLog

class DecompressWorker : ITaskWorker<DecompressTask> {

    override fun handleTask(task: DecompressTask): Profiler.CompressInfo {
        val resultCompressInfo = Profiler.CompressInfo()

        var hasDecompressor = true

        var fileType = ""

        CompressSDK.callbackExecutor?.execute {
            task.getCallback()?.onPrepare()
        }

        when{
            // Suffixes are tested in order and the first match wins; for example, "a.tar.xz" hits
            // the ".tar.xz" branch before the bare ".xz" branch, giving type "tar.xz".
            task.srcFilePath.endsWith(".tar.br") -> {
                SDKLog.d("decompress .tar.br: %s", task)
                fileType = "tar.br"
            }
            task.srcFilePath.endsWith(".zip") -> {
                SDKLog.d("decompress .zip: %s", task)
                fileType = "zip"
            }
            task.srcFilePath.endsWith(".tar")-> {
                SDKLog.d("decompress .tar: %s", task)
                fileType = "tar"
            }
            task.srcFilePath.endsWith(".tar.zst") -> {
                SDKLog.d("decompress .tar.zst: %s", task)
                fileType = "tar.zst"
            }
            task.srcFilePath.endsWith(".tar.xz") -> {
                SDKLog.d("decompress tar.xz: %s", task)
                fileType = "tar.xz"
            }
            task.srcFilePath.endsWith(".xz") -> {
                SDKLog.d("decompress .xz: %s", task)
                fileType = "xz"
            }
            else -> {
                SDKLog.d("%s is not supported", task.srcFilePath)
                fileType = "unknown"
                hasDecompressor = false
            }
        }

        // The factory is asked even for "unknown", and a null decompressor also marks the task as
        // unsupported.
        var decompressor = CompressFactory.INSTANCE.getDecompressor(fileType)
        if (decompressor == null) {
            SDKLog.e("Can not find compressor for %s", task.srcFilePath)
            hasDecompressor = false
        }

        var result = false
        var costTime = 0L

        // Only the decompress call itself is timed, in wall-clock milliseconds.
        if (hasDecompressor) {
            val startTime = System.currentTimeMillis()
            result = decompressor?.decompress(task.srcFilePath, task.targetFolderPath)?:false
            costTime = System.currentTimeMillis() - startTime
            SDKLog.d("$fileType decompress result: $result, cost: ${costTime}ms")
        }

        // For an unsupported type, costTime stays 0 and result stays false, so onFail is posted.
        resultCompressInfo.fileType = fileType
        resultCompressInfo.costTime = costTime.toFloat()
        resultCompressInfo.result = result

        if (result) {
            CompressSDK.callbackExecutor?.execute {
                task.getCallback()?.onComplete()
            }
        } else {
            CompressSDK.callbackExecutor?.execute {
                task.getCallback()?.onFail()
            }
        }

        return resultCompressInfo
    }
}
