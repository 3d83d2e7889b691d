/*
 * Measures frame rate from tick() calls. The first tick starts the clock and later ticks count
 * frames; once at least two seconds have passed, fps becomes frames per second over that window
 * and the count restarts.
 */
package sg.lorlelia.beautysdk.util;

import android.os.SystemClock;

public final class FpsCounter {
    private long reportIntervalMs;
    private int fps = 0;
    private long lastTimeMs = 0L;
    private long elapsedMs = 0L;
    private long frameCount = 0L;
    private String name = null;
    private boolean started = false;
    private boolean reported = false;

    public FpsCounter(String name) {
        this.name = name;
        this.reportIntervalMs = 2000L;
    }

    public final synchronized void tick() {
        if (!this.started) {
            started = true;
            frameCount = 1L;
            lastTimeMs = SystemClock.elapsedRealtime();
        } else {
            ++frameCount;
            long now = SystemClock.elapsedRealtime();
            elapsedMs = now - lastTimeMs;
            if (elapsedMs >= reportIntervalMs) {
                reported = true;
                // For example, 60 frames over 2000 ms gives 1000*60/2000 = 30; multiplying before
                // dividing keeps the integer division precise.
                fps = (int) (1000L * frameCount / elapsedMs);
                lastTimeMs = now;
                // Reset to 0, not 1, so the tick that closes a window is not counted in the next
                // one.
                frameCount = 0L;
            }
        }
    }
}
