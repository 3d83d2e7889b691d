package app.log;

/**
 * One queued log line: type is the writer's level (0 verbose .. 4 error). Events are reused
 * through pool.
 */
public class LogEvent {

    public static final Pool pool = new Pool(64);

    public int type;
    public String tag;
    public String msg;

    /**
     * Keeps up to maxSize released events; acquire returns null when none is free.
     */
    public static final class Pool {
        private final LogEvent[] events;
        private int size;

        Pool(int maxSize) {
            events = new LogEvent[maxSize];
        }

        public synchronized LogEvent acquire() {
            if (size == 0) {
                return null;
            }
            LogEvent event = events[--size];
            events[size] = null;
            return event;
        }

        public synchronized void release(LogEvent event) {
            event.tag = null;
            event.msg = null;
            if (size < events.length) {
                events[size++] = event;
            }
        }
    }
}
