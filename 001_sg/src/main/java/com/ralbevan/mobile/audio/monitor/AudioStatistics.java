package com.ralbevan.mobile.audio.monitor;

import android.content.Context;

/**
 * Audio buffer statistics that the engine reads through AudioParams.getIntParamFromJava: the
 * jitter of the record and playback threads and how often the AudioTrack buffer ran low. Each read
 * resets what it returned, so a value covers the time since the previous read.
 */
public final class AudioStatistics {

    /**
     * Largest interval in ms between two successive buffer events since the last reset. start and
     * reset both forget the previous event, so the first event after them only sets the baseline.
     */
    public static final class BufferJitter {
        private long lastEventMs = 0;
        private int maxIntervalMs = 0;

        public synchronized void start() {
            lastEventMs = 0;
        }

        /**
         * glitch (a record overflow or a playback stall) is part of the thread's report; the
         * interval is measured the same way with or without it.
         */
        public synchronized void onEvent(long nowMs, boolean glitch) {
            if (lastEventMs > 0 && nowMs >= lastEventMs) {
                maxIntervalMs = (int) Math.max(maxIntervalMs, nowMs - lastEventMs);
            }
            lastEventMs = nowMs;
        }

        public synchronized int getValue() {
            return maxIntervalMs;
        }

        public synchronized void reset() {
            lastEventMs = 0;
            maxIntervalMs = 0;
        }
    }

    /**
     * Counts of AudioTrack writes that found the buffer empty (left0) or holding 20 ms or less
     * (left20).
     */
    public static final class AudioTrackBufferStat {
        public int left0 = 0;
        public int left20 = 0;

        public void reset() {
            left0 = 0;
            left20 = 0;
        }
    }

    public final BufferJitter recordBufferJitter = new BufferJitter();
    public final BufferJitter playBufferJitter = new BufferJitter();
    public final AudioTrackBufferStat trackBufferStat = new AudioTrackBufferStat();

    public AudioStatistics(Context context) {
    }
}
