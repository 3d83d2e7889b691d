package app.log;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each line to every writer at the level its android.util.Log priority names; a throwable
 * is appended to the message as its stack trace. Returns how many writers took the line.
 */
public class LogDispatcher {

    public final List<LogOutput> writers = new CopyOnWriteArrayList<>();

    public int log(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            msg = msg + '\n' + Log.getStackTraceString(tr);
        }
        int taken = 0;
        for (LogOutput writer : writers) {
            if (writer == null) {
                continue;
            }
            switch (priority) {
                case Log.VERBOSE:
                    taken += writer.verbose(tag, msg);
                    break;
                case Log.DEBUG:
                    taken += writer.debug(tag, msg);
                    break;
                case Log.INFO:
                    taken += writer.info(tag, msg);
                    break;
                case Log.WARN:
                    taken += writer.warn(tag, msg);
                    break;
                case Log.ERROR:
                case Log.ASSERT:
                    taken += writer.error(tag, msg);
                    break;
                default:
                    break;
            }
        }
        return taken;
    }
}
