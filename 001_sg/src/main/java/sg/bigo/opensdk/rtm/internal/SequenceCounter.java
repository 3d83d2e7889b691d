package sg.bigo.opensdk.rtm.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counter seeded with the current time
 */
public final class SequenceCounter {
    public final AtomicInteger sequence;

    public SequenceCounter() {
        // The int cast drops the high bits of the millis; increments wrap on overflow.
        sequence = new AtomicInteger((int) System.currentTimeMillis());  // start from the millis of now
    }
}
