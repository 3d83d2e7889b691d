/*
 * Runs decompression tasks through DecompressWorker, either on the caller's thread or on one
 * shared background thread. When profiling is on, it also fills in the result's profile data and
 * hands it to the profile callback through callbackExecutor. Decompressors are registered through
 * setupDecompressor, and callbackExecutor is fixed once, when this object is first used.
 */
package sg.bigo.compress

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import sg.bigo.compress.compressors.IDecompress
import sg.bigo.compress.task.BaseTask
import sg.bigo.compress.task.DecompressTask
import sg.bigo.compress.task.DecompressWorker

object CompressSDK {

    internal var callbackExecutor: Executor? = null
        private set
    private var singleThreadExecutor: ExecutorService? = null

    init {
        // This is null outside Android, and then profile results never reach the callback.
        callbackExecutor = Platform.get().defaultCallbackExecutor()
        SDKLog.init(Platform.get().platformType == Platform.PlatformType.ANDROID)
    }

    fun setupProfiler(isEnable: Boolean, isProfileCompressRate: Boolean) {
        Profiler.switch(isEnable)
        Profiler.setProfileCompressRate(isProfileCompressRate)
    }

    fun setupDecompressor(decompress: IDecompress) {
        CompressFactory.INSTANCE.addDecompressor(decompress)
    }

    fun setLogCallback(callBack: SDKLog.LogCallback) {
        SDKLog.setLogCallback(callBack)
    }

    fun setProfileCallback(callBack: Profiler.CallBack) {
        Profiler.setCallback(callBack)
    }

    fun doDecompress(decompressTask: DecompressTask): Boolean {
        // Runs synchronously on the caller's thread and returns only after the worker has handled
        // the task.
        val compressInfo = DecompressWorker().handleTask(decompressTask)
        if (Profiler.isEnable) {
            Profiler.profileTask(compressInfo, decompressTask)
            // Profile data is filled in here on the caller's thread, but the callback runs later
            // on the callback executor, which is the main thread on Android.
            callbackExecutor?.run {
                execute {
                    Profiler.getCallback()?.profile(compressInfo)
                }
            }
        }
        return compressInfo.result
    }

    fun doDecompressAsyn(decompressTask: DecompressTask): BaseTask {
        // Created on the first asynchronous call; its single thread runs queued tasks one at a
        // time, in the order they were submitted.
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor()
        }
        singleThreadExecutor?.execute(DecompressTaskRunnable(decompressTask, DecompressWorker()))
        // Returns the same task object at once, before it has run, so no boolean result is passed
        // back.
        return decompressTask
    }

}
