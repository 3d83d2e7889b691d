/*
 * Loads the native libraries behind its native methods and wraps native EGL context creation,
 * release and make-current calls. It also keeps a per-thread flag that says whether the calling
 * thread holds a shared context. Each create wrapper sets the flag when the native call returns a
 * non-zero handle, and clears it and logs the thread when the handle is zero. A successful release
 * clears the flag, and a failed makeCurrent clears it too. isShared reads the flag for the calling
 * thread.
 */
package com.lorlator.mobile.sharedcontext;

import android.util.Log;

public class ContextManager {
    private static final String TAG = ContextManager.class.getSimpleName();

    static {
        // The libraries load once, in this order, in the class initializer, so the native methods
        // below are bound before any static method of the class can run.
        System.loadLibrary("c++_shared");
        System.loadLibrary("sdkLog");
        System.loadLibrary("sharedcontext");
    }

    /**
     * Each thread gets its own Boolean starting at false, so isShared on a thread that never
     * created a context returns false rather than null.
     */
    private static ThreadLocal<Boolean> sIsSharedThread = new ThreadLocal<Boolean>() {
        @Override
        protected final Boolean initialValue() {
            return Boolean.valueOf(false);
        }
    };

    public static native void config(boolean legacySharedContext, boolean exclusiveContext);

    /**
     * The surface is passed through untouched. A zero handle means no shared context was created,
     * and the flag is then forced to false for this thread even if an earlier call had set it.
     */
    public static long createSharedWindowContext(Object surface) {
        long result = native_createSharedWindowContext(surface);
        if (result != 0) {
            markShared();
        } else {
            Log.e(TAG, "[createSharedWindowContext]  NOT SUPPORT SHARED  TID: "
                    + Thread.currentThread().getId() + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    public static long createSharedPbufferContext(int width, int height) {
        long result;
        result = native_createSharedPbufferContext(width, height);
        if (result != 0) {
            markShared();
        } else {
            Log.e(TAG, "[createSharedPbufferContext] NOT SUPPORT SHARED  TID: "
                    + Thread.currentThread().getId() + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    public static long createSharedContext() {
        long result;
        result = native_createSharedContext();
        if (result != 0) {
            markShared();
        } else {
            Log.e(TAG, "[createSharedContext] NOT SUPPORT SHARED  TID: "
                    + Thread.currentThread().getId() + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    /**
     * A failed release leaves the per-thread flag as it was and only logs the handle, so the
     * thread may still report itself as shared.
     */
    public static boolean releaseSharedContext(long ctxHandle) {
        boolean result;
        result = native_releaseSharedContext(ctxHandle);
        if (result) {
            clearShared();
        } else {
            Log.e(TAG, "[releaseSharedContext] ctxHandle is invalid? " + ctxHandle);
        }

        return result;
    }

    /**
     * The raw native result is returned to the caller. A successful call does not set the flag;
     * only a failure changes it, by clearing it.
     */
    public static int makeCurrent(long ctxHandle) {
        int result;
        result = native_makeCurrent(ctxHandle);
        // Any result other than 0x3000 counts as failure here.
        if (result != 0x3000) {
            Log.e(TAG, "[makeCurrent] NOT SUPPORT SHARED  TID: " + Thread.currentThread().getId()
                    + " NAME:" + Thread.currentThread().getName());
            clearShared();
        }

        return result;
    }

    public static native boolean isGLES30Enabled();

    /**
     * get statistics
     */
    public static native boolean getStatResult(int[] stats, int[] cores);

    public static native void getCoreNumber(int[] big, int[] small);

    private static native long native_createSharedWindowContext(Object surface);

    private static native long native_createSharedPbufferContext(int width, int height);

    private static native long native_createSharedContext();

    private static native boolean native_releaseSharedContext(long ctxHandle);

    private static native int native_makeCurrent(long ctxHandle);

    public static native int swapBuffer(long ctxHandle);

    public static native long createContext();

    public static native int createEGLSurface(long currCtx, Object surface);

    public static native boolean destroyEGLSurface(long id);

    public static native int[] getEglResult();

    /**
     * Writes only the calling thread's slot, so marking on one thread never affects what isShared
     * returns on another.
     */
    private static void markShared() {
        sIsSharedThread.set(Boolean.valueOf(true));
    }

    /**
     * Marks the calling thread shared again, after a context made current elsewhere was restored.
     */
    public static void recoverMarkShared() {
        markShared();
    }

    private static void clearShared() {
        sIsSharedThread.set(Boolean.valueOf(false));
    }

    /**
     * Safe to unbox without a null check because the thread-local's initial value is false and
     * only Boolean values are ever set.
     */
    public static boolean isShared() {
        return sIsSharedThread.get().booleanValue();
    }
}
// vi: sw=4 ts=4 et
