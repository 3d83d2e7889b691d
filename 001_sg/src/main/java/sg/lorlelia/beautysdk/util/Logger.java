/*
 * Static logging front end that forwards each call to a sink: a custom LogSink when one is set,
 * otherwise a default sink that maps each level to the matching android.util.Log method (info to
 * Log.i, debug to Log.d, warn to Log.w, error to Log.e). Every method reads the custom sink once
 * into a local, so the null check and the call use the same reference.
 */
package sg.lorlelia.beautysdk.util;

import android.util.Log;

public final class Logger {

    /**
     * Passes tag, message and throwable to logcat unchanged.
     */
    private static LogSink defaultSink = new LogSink() {
        @Override
        public final void info(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public final void debug(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public final void debug(String tag, String msg, Throwable th) {
            Log.d(tag, msg, th);
        }

        @Override
        public final void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public final void warn(String tag, String msg, Throwable th) {
            Log.w(tag, msg, th);
        }

        @Override
        public final void error(String tag, String msg) {
            Log.e(tag, msg);
        }

        @Override
        public final void error(String tag, String msg, Throwable th) {
            Log.e(tag, msg, th);
        }
    };
    /**
     * Checked on every call; while it is null, output goes to logcat through defaultSink.
     */
    private static LogSink customSink = null;

    public static void info(String tag, String msg) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.info(tag, msg);
    }

    public static void debug(String tag, String msg) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable th) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.debug(tag, msg, th);
    }

    public static void warn(String tag, String msg) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable th) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.warn(tag, msg, th);
    }

    public static void error(String tag, String msg) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable th) {
        LogSink sink = customSink;
        if (sink == null) {
            sink = defaultSink;
        }

        sink.error(tag, msg, th);
    }

    /**
     * Implementations receive the tag, message and optional throwable exactly as they were passed
     * to Logger's static methods, with one method per level and overload.
     */
    public interface LogSink {
        void info(String tag, String msg);

        void debug(String tag, String msg);

        void debug(String tag, String msg, Throwable th);

        void warn(String tag, String msg);

        void warn(String tag, String msg, Throwable th);

        void error(String tag, String msg);

        void error(String tag, String msg, Throwable th);
    }
}
