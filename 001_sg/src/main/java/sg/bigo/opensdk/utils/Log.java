/*
 * Routes logging calls at five levels to a replaceable backend. Every static call checks sLog and
 * uses it when set, otherwise it falls back to a built-in ILog that forwards straight to
 * android.util.Log with the same tag, message and throwable. Installing a backend with setLog
 * affects all later calls from any caller, and setting null restores the default.
 * printMethodCallStack reuses the same routing to write the current thread's stack one frame per
 * line.
 */
package sg.bigo.opensdk.utils;

import java.util.Map;

import sg.bigo.common.annotation.Keep;

@Keep
public class Log {
    /**
     * Default backend used whenever no custom ILog is installed; it adds no formatting of its own.
     */
    private static ILog sDefaultLog = new ILog() { 
        
        public final void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }
        
        public final void v(String tag, String msg, Throwable tr) {
            android.util.Log.v(tag, msg, tr);
        }

        
        public final void i(String tag, String msg) {
            android.util.Log.i(tag, msg);
        }

        
        public final void i(String tag, String msg, Throwable tr) {
            android.util.Log.i(tag, msg, tr);
        }
        
        
        public final void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        
        public final void d(String tag, String msg, Throwable tr) {
            android.util.Log.d(tag, msg, tr);
        }
        
        
        public final void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        
        public final void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }
        
        
        public final void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        
        public final void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }
    };

    /**
     * Custom backend; null means the default is in use.
     */
    private static ILog sLog = null;
    
    /**
     * Returns only the custom backend, so it gives null while the default forwarding is active.
     */
    public static ILog getLoger(){
        return sLog;
    }
    
    public static void setLog(ILog log){
        sLog = log;
    }
    
    /**
     * Each level method below repeats this null check on every call, so a backend swapped in later
     * takes effect at once.
     */
    public static void v(String tag, String msg) {
        if (sLog == null) {
            sDefaultLog.v(tag, msg);
        } else {
            sLog.v(tag, msg);
        }
    };

    public static void v(String tag, String msg, Throwable tr) {
        if (sLog == null) {
            sDefaultLog.v(tag, msg, tr);
        } else {
            sLog.v(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (sLog == null) {
            sDefaultLog.i(tag, msg);
        } else {
            sLog.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sLog == null) {
            sDefaultLog.i(tag, msg, tr);
        } else {
            sLog.i(tag, msg, tr);
        }        
    }

    public static void d(String tag, String msg) {
        if (sLog == null) {
            sDefaultLog.d(tag, msg);
        } else {
            sLog.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sLog == null) {
            sDefaultLog.d(tag, msg, tr);
        } else {
            sLog.d(tag, msg, tr);
        }        
    }

    public static void w(String tag, String msg) {
        if (sLog == null) {
            sDefaultLog.w(tag, msg);
        } else {
            sLog.w(tag, msg);
        }        
    }

    
    public static void w(String tag, String msg, Throwable tr) {
        if (sLog == null) {
            sDefaultLog.w(tag, msg, tr);
        } else {
            sLog.w(tag, msg, tr);
        }        
    }
    
    public static void e(String tag, String msg) {
        if (sLog == null) {
            sDefaultLog.e(tag, msg);
        } else {
            sLog.e(tag, msg);
        }        
    }
    
    public static void e(String tag, String msg, Throwable tr) {
        if (sLog == null) {
            sDefaultLog.e(tag, msg, tr);
        } else {
            sLog.e(tag, msg, tr);
        }        
    }
    
    /**
     * Looks up the current thread in the map of all thread stacks and logs each frame at info
     * level, most recent call first; nothing is logged when no trace is found or it is empty.
     */
    public static void printMethodCallStack(String tag) {
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        StackTraceElement[] elements = (StackTraceElement[])map.get(Thread.currentThread());
        if (elements != null) {
            if (elements.length != 0) {
                StackTraceElement[] traceElements = elements; 
                int length = elements.length;
                for (int i = 0; i < length; i++) {
                      StackTraceElement element = traceElements[i];                    
                      // String.valueOf turns a null tag into the text null rather than passing
                      // null to the backend.
                      i(String.valueOf(tag), element.toString());
                    
                }            
            }
        }
    }
  
    
    /**
     * Contract a custom backend must implement: each of verbose, info, debug, warn and error in a
     * plain form and a form with a throwable.
     */
    @Keep
    public static abstract interface ILog{
        public void v(String tag, String msg);

        public void v(String tag, String msg, Throwable tr);
        
        public void i(String tag, String msg);

        public void i(String tag, String msg, Throwable tr);
        
        public void d(String tag, String msg);

        public void d(String tag, String msg, Throwable tr);
        
        public void w(String tag, String msg);

        public void w(String tag, String msg, Throwable tr);
        
        public void e(String tag, String msg);

        public void e(String tag, String msg, Throwable tr);
    }
    
    
}
