/*
 * Detects once, when the companion object is initialised, whether the code runs on Android, and
 * supplies the matching callback executor and platform type. On Android, callbacks are posted to
 * the main looper's handler. Elsewhere the executor is null and the type is UNDEFINED.
 */
package sg.bigo.compress

import android.os.Build
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

internal open class Platform {

    class Android : Platform() {

        override fun defaultCallbackExecutor(): Executor? {
            return MainThreadExecutor()
        }

        override val platformType: PlatformType get() = PlatformType.ANDROID

        class MainThreadExecutor : Executor {
            private val handler: Handler = Handler(Looper.getMainLooper())
            override fun execute(r: Runnable) {
                handler.post(r)
            }
        }

    }

    open fun defaultCallbackExecutor(): Executor? {
        return null
    }

    open val platformType: PlatformType get() = PlatformType.UNDEFINED

    enum class PlatformType {
        UNDEFINED, ANDROID
    }

    companion object {
        private val PLATFORM: Platform = findPlatform()

        fun get(): Platform {
            return PLATFORM
        }

        private fun findPlatform(): Platform {
            try {
                // Off Android this class is missing, so the exception path falls back to the plain
                // Platform; an SDK_INT of 0 falls back the same way.
                Class.forName("android.os.Build")
                if (Build.VERSION.SDK_INT != 0) {
                    return Android()
                }
            } catch (ignored: ClassNotFoundException) {
                SDKLog.e(ignored.message)
            }
            return Platform()
        }

    }
}
