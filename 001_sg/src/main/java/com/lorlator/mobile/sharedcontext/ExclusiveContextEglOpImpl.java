/*
 * Runs EGL work through the callback's own window context, with no shared context handle. Attach
 * and detach post a task through queueEvent and block the caller for up to TIMEOUT seconds until
 * it runs. That task sets mEGLSurfaceCreated, which isEGLSurfaceReady reports. For a texture view,
 * attach and detach do nothing and the surface always counts as ready. Entering and exiting the GL
 * thread init and deinit the callback's window context, and a swap always reports EGL_SUCCESS.
 */
package com.lorlator.mobile.sharedcontext;

import android.opengl.EGL14;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sg.bigo.opensdk.utils.Log;

public class ExclusiveContextEglOpImpl implements IEglOperation {
    private static final String TAG = "ExclusiveContextEglOpImpl";
    /**
     * Seconds that attach and detach wait for their queued task before logging a timeout and
     * returning anyway.
     */
    protected static final long TIMEOUT = 5;

    boolean mIsTextureView = false;
    IEglCallback mEglCallback;
    /**
     * Written by the tasks queued through the callback and read by isEGLSurfaceReady.
     */
    private boolean mEGLSurfaceCreated = false;

    public ExclusiveContextEglOpImpl(boolean isTextureView, IEglCallback eglCB){
        mIsTextureView = isTextureView;
        mEglCallback = eglCB;
    }


    @Override
    public void detachSurfaceFromContext(){
        if (mIsTextureView) {
            return;
        }

        Log.i(TAG, "[detachSurfaceFromContext] begin");

        final CountDownLatch waitLatch = new CountDownLatch(1);
        mEglCallback.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[detachSurfaceFromContext] run begin");

                try {
                    mEglCallback.detachExclusiveWindow();
                } finally {
                    // Cleared in finally so the surface counts as gone and the waiter is released
                    // even if detachExclusiveWindow throws.
                    mEGLSurfaceCreated = false;
                    waitLatch.countDown();
                }

                Log.i(TAG, "[detachSurfaceFromContext] run end ");
            }
        });

        try {
            // On timeout the method still returns, and the queued task may run later and change
            // mEGLSurfaceCreated after this call has ended.
            waitLatch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag for the caller. The count stays at 1, so the branch
            // below logs an error.
            Thread.currentThread().interrupt();
        }

        if (waitLatch.getCount() == 0){
            Log.i(TAG, "[detachSurfaceFromContext] wait ok");
        } else {
            Log.e(TAG, "[detachSurfaceFromContext] wait error/timeout");
        }

        Log.i(TAG, "[detachSurfaceFromContext] end ");
    }

    @Override
    public void attachSurfaceToContext(final SurfaceHolder holder) {
        if (mIsTextureView) {
            return;
        }

        Log.i(TAG, "[attachSurfaceToContext] begin");

        final CountDownLatch waitLatch = new CountDownLatch(1);
        mEglCallback.queueEvent(new Runnable(){
            @Override
            public void run() {
                mEglCallback.onAttachSurface();
                try {
                    // The flag is set only when the attach succeeds. On failure it keeps its
                    // earlier value.
                    if (!mEglCallback.attachExclusiveWindow(holder)) {
                        Log.e(TAG, "[attachSurfaceToContext] Exclusive Window fail");
                    } else {
                        mEGLSurfaceCreated = true;
                    }
                } finally {
                    waitLatch.countDown();
                }
            }
        });

        try {
            waitLatch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        if (waitLatch.getCount() == 0){
            Log.i(TAG, "[attachSurfaceToContext] wait ok");
        } else {
            Log.e(TAG, "[attachSurfaceToContext] wait error/timeout");
        }

        Log.i(TAG, "[attachSurfaceToContext] end");
    }

    @Override
    public boolean isEGLSurfaceReady() { return mIsTextureView?true:mEGLSurfaceCreated; }

    @Override
    public boolean onEnterGLThread() {
        Log.i(TAG, "[onEnterGLThread] fail to init venus, do NOT create shared context ");
        mEglCallback.initExclusiveWindowContext(mEglCallback.getSurfaceTexture());
        return true;
    }

    @Override
    public void onExitGLThread() {
        mEglCallback.deinitExclusiveWindowContext();
    }

    @Override
    public int onSwapGLThread() {
        return EGL14.EGL_SUCCESS;
    }
}
