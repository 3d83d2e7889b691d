package sg.bigo.opensdk.rtm.internal;

import java.util.concurrent.TimeUnit;

public final class TimeoutConfig {
    // Maximum allowed timeout for any network scenario in milliseconds
    private static final int MAX_TIMEOUT_MS = (int) TimeUnit.MINUTES.toMillis(5);

    // Cached timeout values for different network types in milliseconds
    private static int cachedTimeoutType2 = 0;
    private static int cachedTimeoutType3 = 0;
    /**
     * All caches start at 0, which counts as unset because only positive values are used.
     */
    private static int cachedTimeoutType1 = 0;
    private static int cachedTimeoutDefault = 0;

    /**
     * Starts at 3, so type-3 timeouts apply until this changes.
     */
    private static int networkType = 3;

    // Default wait time for session request in milliseconds
    public static int getRequestTimeout() {
        // Type 2 network timeout
        if (networkType == 2) {
            return 25000;
        }
        // Type 3 network timeout
        else if (networkType == 3) {
            return 20000;
        }
        // Default network timeout
        return 8000;
    }

    // Default wait time for session response in milliseconds
    public static int getResponseTimeout() {
        // Type 2 network response timeout
        if (networkType == 2) {
            return 20000;
        }
        // Type 3 network response timeout
        else if (networkType == 3) {
            return 15000;
        }
        // Default network response timeout
        return 10000;
    }


    /**
     * Retry timeout for network requests.
     * Uses the cached value for the network type when it is positive, otherwise
     * a per-type default; the result is limited to 5 minutes.
     *
     * @return The retry timeout in milliseconds
     */
    public static int getRetryTimeout() {
        if (networkType == 2) {
            int networkTimeout = (cachedTimeoutType2 > 0) ? cachedTimeoutType2 : 20000;
            // A cached value is capped, e.g. 400000 becomes 300000; defaults are already below the
            // cap.
            return Math.min(MAX_TIMEOUT_MS, networkTimeout);
        } else if (networkType == 3) {
            int networkTimeout = (cachedTimeoutType3 > 0) ? cachedTimeoutType3 : 15000;
            return Math.min(MAX_TIMEOUT_MS, networkTimeout);
        } else {
            int networkTimeout = (cachedTimeoutDefault > 0) ? cachedTimeoutDefault : 10000;
            return Math.min(MAX_TIMEOUT_MS, networkTimeout);
        }
    }

    /**
     * Timeout for the given level.
     * <ul>
     *   <li>Level 1: 2 seconds</li>
     *   <li>Level 3: 3 seconds</li>
     *   <li>Level 2 and any other: 4 seconds</li>
     * </ul>
     *
     * @param code The level
     * @return The timeout in milliseconds
     */
    public static int getTimeoutForLevel(int code) {
        // Also the result for level 2 and for any unlisted level.
        int timeoutMillis = 4000;
        if (code == 1) {
            timeoutMillis = 2000;
        } else if (code == 3) {
            timeoutMillis = 3000;
        } else if (code == 2) {
            timeoutMillis = 4000;
        }
        return timeoutMillis;
    }
}
