/*
 * Stand-in for the xlog library's Log (outside code with a native part that cannot be had).
 * Lines go to the Xlog handed to setLogImp; before that they are dropped. Levels as the library
 * numbers them: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal.
 */
package sg.bigo.opensdk.xlog;

public class Log {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_FATAL = 5;

    private static volatile Xlog logImp;

    public static void setLogImp(Xlog imp) {
        logImp = imp;
    }

    public static void appenderFlush(boolean isSync) {
        Xlog imp = logImp;
        if (imp != null) {
            imp.flush();
        }
    }

    public static void v(String tag, String msg) {
        write(LEVEL_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(LEVEL_DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        write(LEVEL_INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        write(LEVEL_WARNING, tag, msg);
    }

    public static void e(String tag, String msg) {
        write(LEVEL_ERROR, tag, msg);
    }

    public static void f(String tag, String msg) {
        write(LEVEL_FATAL, tag, msg);
    }

    private static void write(int level, String tag, String msg) {
        Xlog imp = logImp;
        if (imp != null) {
            imp.write(level, tag, msg);
        }
    }
}
