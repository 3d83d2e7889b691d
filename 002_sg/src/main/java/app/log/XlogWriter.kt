/*
 * Buffers log calls in a queue and passes them to a native log library through background tasks.
 * Each level method checks three gates in order: whether startWorker has run, whether enabled is
 * set, and whether initLogLibrary reports the native library usable. Only when all three pass does
 * it put a pooled LogEvent on the queue. startWorker, first reached through getInstance, calls
 * openLog to load the libraries and compute the directories and file prefix, and openLog calls
 * setLevel to open the file appender. startWorker then starts the XLOG_QUEUE thread, whose run
 * loop drains the queue. The flags, the directories and the one-time library probe result are
 * shared in the companion.
 */
package app.log

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.SparseIntArray
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import app.common.AppContext
import app.common.PackageUtils
import com.ralbevan.mobile.util.LibraryLoader
import sg.bigo.log.RunSafelyAppendOpen
import sg.bigo.log.RunSafelyConsoleLogOpen
import sg.bigo.log.RunSafelyFlush
import sg.bigo.log.RunSafelyLogD
import sg.bigo.log.RunSafelyLogE
import sg.bigo.log.RunSafelyLogI
import sg.bigo.log.RunSafelyLogV
import sg.bigo.log.RunSafelyLogW
import sg.bigo.opensdk.xlog.Log
import sg.bigo.opensdk.xlog.Xlog
import shared.lib.base.util.BackgroundExecutor

/**
 * Serves both as the LogOutput front end for callers and as the Runnable body of the consumer
 * thread, with the queue shared between the two.
 */
open class XlogWriter : LogOutput, Runnable {
    /**
     * Has no set capacity, so offer in enqueue does not block producers; the one XLOG_QUEUE thread
     * is the only consumer.
     */
    var queue: LinkedBlockingQueue<LogEvent> = LinkedBlockingQueue()
    /**
     * Runs the same gates as the level methods. If the writer is not yet initialized, it starts
     * the worker instead, so a first flush writes nothing.
     */
    override fun flush() {
        if (!initialized) {
            instance!!.startWorker()
            return
        }
        if (!enabled) {
            return
        }
        if (!initLogLibrary()) {
            return
        }
        BackgroundExecutor.submit(0, RunSafelyFlush(true), 1)
    }

    override fun verbose(tag: String, msg: String): Int {
        // Returns 1 when the message was queued and 0 when a gate stopped it. A call made before
        // initialization starts the worker but drops its own message.
        var opened = 0
        if (!initialized) {
            instance!!.startWorker()
        } else if (!enabled) {
        } else if (!initLogLibrary()) {
        } else {
            // Level codes 0 to 4 (verbose to error) are the values run dispatches on, so the two
            // lists must stay in step.
            enqueue(0, tag, msg)
            opened = 1
        }
        return opened
    }

    override fun debug(tag: String, msg: String): Int {
        var opened = 0
        if (!initialized) {
            instance!!.startWorker()
        } else if (!enabled) {
        } else if (!initLogLibrary()) {
        } else {
            enqueue(1, tag, msg)
            opened = 1
        }
        return opened
    }

    override fun info(tag: String, msg: String): Int {
        var opened = 0
        if (!initialized) {
            instance!!.startWorker()
        } else if (!enabled) {
        } else if (!initLogLibrary()) {
        } else {
            enqueue(2, tag, msg)
            opened = 1
        }
        return opened
    }

    override fun warn(tag: String, msg: String): Int {
        var opened = 0
        if (!initialized) {
            instance!!.startWorker()
        } else if (!enabled) {
        } else if (!initLogLibrary()) {
        } else {
            enqueue(3, tag, msg)
            opened = 1
        }
        return opened
    }

    override fun error(tag: String, msg: String): Int {
        var opened = 0
        if (!initialized) {
            instance!!.startWorker()
        } else if (!enabled) {
        } else if (!initLogLibrary()) {
        } else {
            enqueue(4, tag, msg)
            opened = 1
        }
        return opened
    }

    /**
     * take blocks until an event arrives. The task for the matching native call receives event.tag
     * and event.msg when it is built, so returning the event to the pool in finally does not
     * change what is logged.
     */
    override fun run() {
        while (true) {
            var event: LogEvent? = null
            try {
                event = queue.take()
                val type = event.type
                when (type) {
                    0 -> BackgroundExecutor
                            .submit(0, RunSafelyLogV(event.tag, event.msg), 1)
                    1 -> BackgroundExecutor
                            .submit(0, RunSafelyLogD(event.tag, event.msg), 1)
                    2 -> BackgroundExecutor
                            .submit(0, RunSafelyLogI(event.tag, event.msg), 1)
                    3 -> BackgroundExecutor
                            .submit(0, RunSafelyLogW(event.tag, event.msg), 1)
                    4 -> BackgroundExecutor
                            .submit(0, RunSafelyLogE(event.tag, event.msg), 1)
                    else -> throw RuntimeException("invalid event:" + event.type + "," + event.tag + "," + event.msg)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
                // An interrupt during take leaves event null, so the loop goes back to waiting
                // rather than ending the thread.
                if (event == null) {
                    continue
                }
            } finally {
                // Returns each taken event to the pool, including when the dispatch throws, so
                // enqueue can reuse it.
                if (event != null) {
                    LogEvent.pool.release(event)
                }
            }
        }
    }

    /**
     * Changed only by setLevel, and only for values in 2..6.
     */
    var level = 2

    var thread: Thread? = null

    /**
     * Does nothing without an application context. Otherwise the LOCK-guarded check lets only the
     * first caller open the log and start the thread.
     */
    fun startWorker() {
        if (AppContext.context == null) {
            return
        }
        synchronized(LOCK) {
            if (initialized) {
                return
            }
            // Set before the log is opened, so later callers return at once, and a failed open is
            // not tried again from here.
            initialized = true
        }
        val logLevel = 4
        // Below Lollipop any failure is only logged. From Lollipop on, an UnsatisfiedLinkError
        // leads to a second try that first loads both libraries through LibraryLoader.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                openLog(AppContext.context, logLevel)
            } catch (n: Throwable) {
                android.util.Log.e("LogConfig", android.util.Log.getStackTraceString(n))
            }

        } else {
            try {
                openLog(AppContext.context, logLevel)
            } catch (t: UnsatisfiedLinkError) {
                try {
                    LibraryLoader.loadLibrary(AppContext.context, "c++_shared")
                    LibraryLoader.loadLibrary(AppContext.context, "bigoxlog")
                    openLog(AppContext.context, logLevel)
                } catch (n: Throwable) {
                    android.util.Log.e("LogConfig", android.util.Log.getStackTraceString(n))
                }

            }

        }
        // The queue thread starts whether or not openLog succeeded; events are queued only once
        // enabled is set and the library probe passes.
        thread = Thread(this, "XLOG_QUEUE")
        thread!!.start()
    }

    fun openLog(context: Context?, level: Int) {
        // Throws if either native library cannot be loaded; startWorker catches that.
        System.loadLibrary("c++_shared")
        System.loadLibrary("bigoxlog")
        enabled = true
        val processName = PackageUtils.currentProcessName()
        var prefix = AppContext.context.packageName
        if (TextUtils.isEmpty(prefix)) {
            prefix = ""
        }
        // File logs go to an xlog folder in the external files directory, and an xlog folder in
        // internal files is passed as the cache directory.
        logDir = context!!.getExternalFilesDir(null).toString() + File.separator + "xlog"
        cacheDir = context.filesDir.toString() + File.separator + "xlog"

        // Secondary processes get their own log file prefix.
        if (processName.indexOf(":") != -1) {
            // For example, package "com.example" in process "com.example:push" gives the prefix
            // "com.example_push".
            prefix = prefix + "_" + processName.substring(processName.indexOf(":") + 1)
        }
        setLevel(level, prefix, false)
    }

    private fun setLevel(level: Int, prefix: String?, debuggable: Boolean) {
        // Levels 2 to 6 are mapped through LEVEL_MAP; openLog passes 4, which becomes native level
        // 2. An out-of-range level is reported through this writer's own error method, which
        // queues it like any other message.
        if (level >= 2 && level <= 6 && enabled && initLogLibrary()) {
            android.util.Log.i("lorlator", "set log level->" + level)
            this.level = level
            val fileLevel = LEVEL_MAP[level]
            BackgroundExecutor.submit(0, RunSafelyAppendOpen(fileLevel, 0, cacheDir, logDir, prefix), 1)
        } else {
            error("lorlator", "invalid log level->" + level)
        }

        if (enabled && initLogLibrary()) {
            // Console output is opened separately from the file appender, using the debuggable
            // flag.
            BackgroundExecutor.submit(0, RunSafelyConsoleLogOpen(debuggable), 1)
        }
        // Runs even when the level was rejected or the library probe failed.
        Log.setLogImp(Xlog())
    }

    fun enqueue(logLevel: Int, tag: String, msg: String) {
        // Reuses a pooled LogEvent when one is free and allocates a new one otherwise; run gives
        // it back to the pool after dispatch.
        var event: LogEvent? = LogEvent.pool.acquire()
        if (event == null) {
            event = LogEvent()
        }
        event.type = logLevel
        event.tag = tag
        event.msg = msg
        queue.offer(event)
    }

    companion object {
        /**
         * Set once, under LOCK, by startWorker; every level method and flush check it first.
         */
        @JvmField @Volatile var initialized = false
        @JvmField @Volatile var enabled = true
        @JvmField @Volatile var logDir: String? = null
        @JvmField @Volatile var cacheDir: String? = null
        val LOCK = Any()
        /**
         * libLoaded records that the probe has run, and nativeReady records whether it succeeded.
         */
        @Volatile var libLoaded = false
        @Volatile var nativeReady = false
        /**
         * Assigned by getInstance; the level methods and flush dereference it with !! while
         * initialized is false.
         */
        @JvmField @Volatile var instance: XlogWriter? = null
        // Log level (2..6) -> native xlog level
        val LEVEL_MAP = SparseIntArray().apply {
            put(2, 0)
            put(3, 1)
            put(4, 2)
            put(5, 3)
            put(6, 4)
        }

        @JvmStatic
        fun getInstance(): XlogWriter? {
            // Double-checked creation under the class lock. The instance is stored only after
            // startWorker returns, so a second caller waits on the lock instead of seeing a writer
            // that has not started.
            if (instance == null) {
                synchronized(XlogWriter::class.java) {
                    if (instance == null) {
                        val writer = XlogWriter()
                        writer.startWorker()
                        instance = writer
                    }
                }
            }
            return instance
        }

        // The appender was opened on a log dir and the log library answers.
        @JvmStatic
        fun isOpen(): Boolean = logDir != null && initLogLibrary()

        // Probes the native log library once, loading it explicitly if the first probe fails.
        fun initLogLibrary(): Boolean {
            if (!libLoaded) {
                synchronized(LOCK) {
                    if (!libLoaded) {
                        try {
                            // The probe writes one message at each of six levels; any Throwable
                            // sends control to the path that reloads the libraries and probes
                            // again.
                            Log.i("t", "t")
                            Log.v("t", "t")
                            Log.w("t", "t")
                            Log.e("t", "t")
                            Log.d("t", "t")
                            Log.f("t", "t")
                            nativeReady = true
                        } catch (t: Throwable) {
                            var success = false
                            try {
                                System.loadLibrary("c++_shared")
                                System.loadLibrary("bigoxlog")
                                Log.i("t", "t")
                                Log.v("t", "t")
                                Log.w("t", "t")
                                Log.e("t", "t")
                                Log.d("t", "t")
                                Log.f("t", "t")
                                success = true
                            } catch (e: Throwable) {
                            }

                            if (success) {
                                nativeReady = true
                            }
                        }

                        // Set after both success and failure, so later calls skip the probe and
                        // return the stored nativeReady, which stays false after a failed reload.
                        libLoaded = true
                    }
                }
            }
            return nativeReady
        }
    }
}
