/*
 * A Runnable that stores the Handler passed to its constructor, and a set of sampling fields. Its
 * static getTotalPss, which needs no instance, reads the process's total proportional set size
 * from Debug.MemoryInfo.
 */
package com.ralbevan.mobile.audio.monitor;

import android.os.Debug;
import android.os.Handler;

import com.ralbevan.mobile.util.ProcessInfo;

public final class MemoryPoller implements Runnable {
    private ProcessInfo statsCollector = new ProcessInfo();
    private long lastSampleTime = 0;
    private long previousSample = 0;
    private long startTime = 0;
    private long endTime = 0;
    private long accumulated = 0;
    public boolean running = true;
    private Handler handler = null;

    public MemoryPoller(final Handler handler) {
        this.handler = handler;
    }

    public static int getTotalPss() {
        Debug.MemoryInfo ml = new Debug.MemoryInfo();
        // getMemoryInfo fills the freshly created MemoryInfo, and the result is its total PSS in
        // kilobytes.
        Debug.getMemoryInfo(ml);
        int totalPss = ml.getTotalPss();
        return totalPss;
    }

    @Override
    public final void run() {
    }
}
