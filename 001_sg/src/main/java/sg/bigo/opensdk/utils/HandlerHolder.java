/*
 * Lazily creates five background HandlerThreads, one per task area, each with its own Handler.
 * Each getter is synchronized on the class. It starts its thread once, then wraps that thread's
 * Looper in a NamedHandler, so every caller of the same getter shares one thread. Nothing here
 * ever quits these threads. postOrRun lets callers hand work to any handler and falls back to
 * running the work inline.
 */
package sg.bigo.opensdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Handlers for bigosdk.
 */
public final class HandlerHolder {

    private static Handler daemonHandler;
    private static HandlerThread daemonThread;

    private static Handler requestHandler;
    private static HandlerThread requestThread;

    private static Handler mediaHandler;
    private static HandlerThread mediaThread;

    private static Handler rtmHandler;
    private static HandlerThread rtmThread;

    private static Handler otherHandler;
    private static HandlerThread otherThread;

    /**
     * The thread is started before getLooper is called, because getLooper waits for a started
     * thread's Looper to be ready. The thread and the handler are checked separately, but both are
     * created on the first call and reused after that.
     */
    public static synchronized Handler getDaemonHandler() {
        if(daemonThread == null) {
            daemonThread = new HandlerThread("bigosdk-daemon");
            daemonThread.start();
        }
        if(daemonHandler == null) {
            daemonHandler = new NamedHandler(
                    daemonThread.getLooper(), "handler");
        }
        return daemonHandler;
    }

    public static synchronized Handler getRequestHandler() {
        if(requestThread == null) {
            requestThread = new HandlerThread("bigosdk-req");
            requestThread.start();
        }
        if(requestHandler == null) {
            requestHandler = new NamedHandler(
                    requestThread.getLooper(), "reqHandler");
        }
        return requestHandler;
    }

    public static synchronized Handler getMediaHandler() {
        if(mediaThread == null) {
            mediaThread = new HandlerThread("mediasdk_api_call_and_callback");
            mediaThread.start();
        }
        if(mediaHandler == null) {
            mediaHandler = new NamedHandler(
                    mediaThread.getLooper(), "mediasdk_api_call_and_callback");
        }
        return mediaHandler;
    }

    public static synchronized Handler getRtmHandler() {
        if(rtmThread == null) {
            rtmThread = new HandlerThread("rtm_call_timer");
            rtmThread.start();
        }
        if(rtmHandler == null) {
            rtmHandler = new NamedHandler(
                    rtmThread.getLooper(), "rtm_call_timer_call_and_callback");
        }
        return rtmHandler;
    }

    public static synchronized Handler getOtherHandler() {
        if (otherThread == null) {
            otherThread = new HandlerThread("bigosdk-other");
            otherThread.start();
        }
        if (otherHandler == null) {
            otherHandler = new NamedHandler(
                    otherThread.getLooper(), "otherHandler");
        }
        return otherHandler;
    }

    /**
     * Both overrides only call the superclass, so messages are handled exactly as a plain Handler
     * would handle them. The name is kept per instance.
     */
    static final class NamedHandler extends Handler {
        private String threadName;

        private NamedHandler(Looper looper, String name) {
            super(looper);
            threadName = name;
        }

        @Override
        public final void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
        }

        @Override
        public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

    /**
     * Posts the action to the handler; runs it on the calling thread if posting fails.
     */
    public static void postOrRun(Handler handler, Runnable action) {
        // The result starts as false, so any exception thrown by post sends the code into the
        // inline run in the finally block.
        boolean result = false;
        try {
            // Handler.post returns false when the target Looper is quitting. In that case the
            // action runs on the calling thread instead of being lost.
            result = handler.post(action);
        } catch (IllegalArgumentException e) {
            android.util.Log.e("BigDaemonoSdkDaemon", "safePostOrExecute: " + e);
        } catch (IllegalStateException e) {
            android.util.Log.e("BigDaemonoSdkDaemon", "safePostOrExecute: " + e);
        } finally {
            // This also runs when an exception other than the two caught ones escapes post. The
            // action runs first, and then that exception propagates to the caller.
            if (!result) {
                action.run();
            }
        }
    }
}
