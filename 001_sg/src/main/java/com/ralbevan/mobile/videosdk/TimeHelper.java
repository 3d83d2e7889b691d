/*
 * Measures the time between paired before() and after() calls in windows of at least 2000 ms of
 * uptime. When a window closes, it logs the average cost and the two tracked maxima, then resets.
 * after() also copies these results into the save fields under saveLock, so serialize() can read a
 * consistent snapshot from another thread while measurement goes on.
 */
package com.ralbevan.mobile.videosdk;

import android.os.SystemClock;

import com.ralbevan.mobile.util.Logger;

public class TimeHelper {
    private static final String TAG = "imofps";
    private String TimeTag;

    private static final int TEST_DURATION = 2000;

    public TimeHelper(String TimeTag) {
        this.TimeTag = TimeTag;
    }

    private long startTime = 0;
    private long totalCost =0;
    private long totalFrame =0;
    private long maxTime =0;
    private long max2Time = 0;
    private float avgCost =0;

    private final Object saveLock = new Object();
    private float saveAvgCost =0;
    private long saveMaxTime =0;
    private long saveMax2Time = 0;

    /**
     * Volatile so before() and after() may run on different threads; reset to 0 at the end of each
     * after().
     */
    private volatile long beforeTime = 0;

    public void before() {
        beforeTime = SystemClock.uptimeMillis();
    }


    /**
     * Each new maximum pushes the old one into max2Time. For costs 10, 30, 20 this gives maxTime
     * 30 and max2Time 10, because 20 is not above 30. The window starts at the first after() and
     * closes at the first after() at least 2000 ms later.
     */
    public void after() {
        long now = SystemClock.uptimeMillis();
        long cost = now - beforeTime;
        if (cost > maxTime) {
            max2Time = maxTime;
            maxTime = cost;
        }
        totalCost += cost;
        totalFrame += 1;

        if (startTime == 0) {
            startTime = now;
        } else {
            if (now - startTime >= TEST_DURATION) {
                // calculate
                avgCost = totalCost *1.0f / totalFrame;

                update();

                Logger.error(TAG, String.format("[" + TimeTag + "] avg %f max %d %d ", avgCost, maxTime, max2Time));

                // reset
                totalCost = 0;
                totalFrame = 0;
                // With startTime back at 0, the next after() opens a new window.
                startTime = 0;
                max2Time = maxTime = 0;
            }
        }

        beforeTime = 0;
    }

    public void serialize(StringBuilder sb) {
        synchronized (saveLock) {
            sb.append(String.format("[" + TimeTag + "] avg %f max %d %d \n", saveAvgCost, saveMaxTime, saveMax2Time));
        }
    }

    /**
     * Publishes the latest window results under saveLock, where serialize reads them.
     */
    public void update() {
        synchronized (saveLock) {
            saveAvgCost = avgCost;
            saveMaxTime = maxTime;
            saveMax2Time = max2Time;
        }
    }
}
