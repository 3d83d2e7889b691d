/*
 * Static logging facade for the compression code. Each static level method passes its message,
 * with the fixed tag, to the current LogImp. The default LogImp formats the message and writes it
 * either to Android's Log or to standard output, depending on the flag set by init. It then hands
 * the text to an optional LogCallback. setLogImp can swap in a replacement that bypasses both of
 * these.
 */
package sg.bigo.compress;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SDKLog {

    private static final String TAG = "CompressSDK";
    /**
     * Selects the output sink for the default implementation only. It stays false until
     * init(true), so output goes to System.out with a level prefix.
     */
    private static Boolean mUseLog = false;

    /**
     * Called by the default implementation after every message. It always receives TAG as "from",
     * even when printErrStackTrace was given a different tag.
     */
    private static LogCallback mLogCallback;
    public static void setLogCallback(LogCallback mLogCallback) {
        SDKLog.mLogCallback = mLogCallback;
    }

    public enum LogLevel {
        v, i, w, d, e
    }

    public interface LogImp {
        void v(String tag, String msg, Object... obj);

        void i(String tag, String msg, Object... obj);

        void w(String tag, String msg, Object... obj);

        void d(String tag, String msg, Object... obj);

        void e(String tag, String msg, Object... obj);

        void printErrStackTrace(String tag, Throwable tr,
                String format, Object... obj);
    }

    public interface LogCallback {
        void traceLog(String from, String msg, LogLevel level);
    }

    /**
     * Each method formats the text, writes it to the chosen sink, and then notifies the callback,
     * so the callback sees exactly the text that was printed.
     */
    private static LogImp debugLog = new LogImp() {
        @Override
        public void v(String tag, String msg, Object... obj) {
            // obj is null only when a caller passes null explicitly. A plain v("x") passes an
            // empty array, so String.format still runs and any '%' in msg is read as a format
            // specifier.
            String log = obj == null ? msg : String.format(msg, obj);
            if(mUseLog) {
                Log.v(tag, log);
            }else {
                System.out.println(String.format("[VERBOSE][%s]%s", tag, log));
            }
            if (mLogCallback != null) {
                mLogCallback.traceLog(TAG, log, LogLevel.v);
            }
        }

        @Override
        public void i(String tag, String msg, Object... obj) {
            String log = obj == null ? msg : String.format(msg, obj);
            if(mUseLog) {
                Log.i(tag, log);
            }else {
                System.out.println(String.format("[INFO][%s]%s", tag, log));
            }
            if (mLogCallback != null) {
                mLogCallback.traceLog(TAG, log, LogLevel.i);
            }
        }

        @Override
        public void d(String tag, String msg, Object... obj) {
            String log = obj == null ? msg : String.format(msg, obj);
            if(mUseLog) {
                Log.d(tag, log);
            }else {
                System.out.println(String.format("[DEBUG][%s]%s", tag, log));
            }
            if (mLogCallback != null) {
                mLogCallback.traceLog(TAG, log, LogLevel.d);
            }
        }

        @Override
        public void w(String tag, String msg, Object... obj) {
            String log = obj == null ? msg : String.format(msg, obj);
            if(mUseLog) {
                Log.w(tag, log);
            }else {
                System.out.println(String.format("[WARN][%s]%s", tag, log));
            }
            if (mLogCallback != null) {
                mLogCallback.traceLog(TAG, log, LogLevel.w);
            }
        }

        @Override
        public void e(String tag, String msg, Object... obj) {
            String log = obj == null ? msg : String.format(msg, obj);
            if(mUseLog) {
                Log.e(tag, log);
            }else {
                System.out.println(String.format("[ERROR][%s]%s", tag, log));
            }
            if (mLogCallback != null) {
                mLogCallback.traceLog(TAG, log, LogLevel.e);
            }
        }

        @Override
        public void printErrStackTrace(String tag, Throwable tr,
                String format, Object... obj) {
            String log = obj == null ? format : String.format(
                    format, obj);
            // Reached when both format and obj are null. Without this, the concatenation below
            // would begin with "null".
            if (log == null) {
                log = "";
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            tr.printStackTrace(pw);
            // The trace follows two spaces. For example, "failed" becomes "failed
            // java.io.IOException: ..." with its frames on the following lines.
            log += "  " + sw.toString();
            if(mUseLog) {
                Log.e(tag, log);
            }else {
                System.out.println(String.format("[ERROR][%s]%s", tag, log));
            }
            if (mLogCallback != null) {
                mLogCallback.traceLog(TAG, log, LogLevel.e);
            }
        }
    };

    /**
     * Shared by all static wrappers. Setting it to null makes them silently drop every message,
     * and the callback is not notified either.
     */
    private static LogImp logImp = debugLog;

    private SDKLog() {
    }

    /**
     * Replaces the default implementation, so from then on mUseLog and mLogCallback are consulted
     * only if the new implementation uses them.
     */
    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static LogImp getImpl() {
        return logImp;
    }

    public static void v(String msg, Object... obj) {
        if (logImp != null) {
            logImp.v(TAG, msg, obj);
        }
    }

    public static void e(String msg, Object... obj) {
        if (logImp != null) {
            logImp.e(TAG, msg, obj);
        }
    }

    public static void w(String msg, Object... obj) {
        if (logImp != null) {
            logImp.w(TAG, msg, obj);
        }
    }

    public static void i(String msg, Object... obj) {
        if (logImp != null) {
            logImp.i(TAG, msg, obj);
        }
    }

    public static void d(String msg, Object... obj) {
        if (logImp != null) {
            logImp.d(TAG, msg, obj);
        }
    }

    /**
     * Unlike the level methods, this passes the caller's tag through rather than TAG.
     */
    public static void printErrStackTrace(String tag, Throwable tr,
            String format, Object... obj) {
        if (logImp != null) {
            logImp.printErrStackTrace(tag, tr, format, obj);
        }
    }

    /**
     * Can be called at any time and takes effect on the next message. It has no effect once
     * setLogImp has replaced the default implementation.
     */
    public static void init(boolean useLog) {
        mUseLog = useLog;
    }
}
