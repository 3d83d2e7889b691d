/*
 * Lazily starts one HandlerThread named "daemon" and returns a Handler on its Looper. The method
 * is synchronized, so concurrent first calls share one thread, and posted work runs serially on
 * it.
 */
package com.ralbevan.mobile.video.daemon;

import android.os.Handler;
import android.os.HandlerThread;

public final class DaemonHandler {

    private static HandlerThread thread = null;

    private static Handler handler = null;

    public static synchronized Handler getHandler() {
        if (thread == null) {
            thread = new HandlerThread("daemon");
            thread.start();
        }

        if (handler == null) {
            handler = new Handler(thread.getLooper());
        }

        return handler;
    }
}
