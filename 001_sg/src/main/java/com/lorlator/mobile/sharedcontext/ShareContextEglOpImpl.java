/*
 * Drives a shared EGL context through ContextManager, holding it as a long handle where 0 means
 * none. onEnterGLThread creates the context and makes it current. For a texture view it is bound
 * to the view's SurfaceTexture; otherwise it is created with no window argument. In the
 * non-texture case, attach and detach later create and destroy the window surface in a queued
 * task, blocking the caller for up to TIMEOUT seconds. onSwapGLThread swaps only while a surface
 * exists and detach has not flagged it gone. onExitGLThread releases the handle and any Surface
 * wrapper.
 */
package com.lorlator.mobile.sharedcontext;

import android.opengl.EGL14;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sg.bigo.opensdk.utils.Log;

public class ShareContextEglOpImpl implements IEglOperation {
    private static final String TAG = "ShareContextEglOpImpl";
    protected static final long TIMEOUT = 5;

    /**
     * 0 means no context. Set in onEnterGLThread and reset to 0 by onExitGLThread, or when
     * makeCurrent fails for a texture view.
     */
    private long mEGLContextHandle = 0;
    /**
     * True only after createEGLSurface returned EGL_SUCCESS and before destroySurface has run. In
     * texture view mode it stays false, and isEGLSurfaceReady ignores it.
     */
    private boolean mEGLSurfaceCreated = false;
    /**
     * Set on the caller's thread by attach and detach, so onSwapGLThread can stop swapping as soon
     * as detach starts, before the queued destroy has run.
     */
    private boolean mSurfaceValidOnUIThread = true;
    /**
     * Surface wrapping the SurfaceTexture on API 19 and above, kept so that it can be released
     * later.
     */
    private Surface mTextureSurface = null;
    boolean mIsTextureView = false;
    IEglCallback mEglCallback;

    public ShareContextEglOpImpl(boolean isTextureView, IEglCallback eglCB){
        mIsTextureView = isTextureView;
        mEglCallback = eglCB;
    }


    @Override
    public void detachSurfaceFromContext(){
        if (mIsTextureView) {
            return;
        }

        Log.i(TAG, "[detachSurfaceFromContext] begin");

        mSurfaceValidOnUIThread = false;

        final CountDownLatch waitLatch = new CountDownLatch(1);
        mEglCallback.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "[detachSurfaceFromContext] run begin");

                try {
                    // destroySurface acts only when a context and a surface both exist, so a
                    // second detach just calls onDetachSurface again.
                    destroySurface();
                    mEglCallback.onDetachSurface();
                } finally {
                    waitLatch.countDown();
                }

                Log.i(TAG, "[detachSurfaceFromContext] run end ");
            }
        });

        try {
            // If the wait times out, the method returns while the task may still be pending, and
            // swaps stay blocked by the cleared flag.
            waitLatch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        if (waitLatch.getCount() == 0){
            Log.i(TAG, "[detachSurfaceFromContext] wait ok");
        } else {
            Log.e(TAG, "[detachSurfaceFromContext] wait error/timeout");
        }

        mSurfaceValidOnUIThread = false;

        Log.i(TAG, "[detachSurfaceFromContext] end ");
    }

    @Override
    public void attachSurfaceToContext(final SurfaceHolder holder) {
        if (mIsTextureView) {
            return;
        }

        Log.i(TAG, "[attachSurfaceToContext] begin " + String.valueOf(holder));

        // Set before the task runs, so a swap in between is gated only by mEGLSurfaceCreated until
        // the new surface exists.
        mSurfaceValidOnUIThread = true;

        final CountDownLatch waitLatch = new CountDownLatch(1);
        mEglCallback.queueEvent(new Runnable(){
            @Override
            public void run() {
                try {
                    mEglCallback.onAttachSurface();
                    reCreateSurface(holder);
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
    public boolean isEGLSurfaceReady() { return mIsTextureView ? true : mEGLSurfaceCreated; }

    private void destroySurface() {
        if(mEGLContextHandle!=0 && mEGLSurfaceCreated) {
            if (!ContextManager.destroyEGLSurface(mEGLContextHandle)) {
                Log.e(TAG, "[detachSurfaceFromContext] fail");
            }
            // Cleared even when destroyEGLSurface reports failure; that failure is only logged.
            mEGLSurfaceCreated = false;
        }
        // Still true here only when the handle is 0, for example after onExitGLThread released the
        // context while a surface existed.
        if (mEGLSurfaceCreated) {
            Log.e(TAG, String.format(
                    Locale.ENGLISH,
                    "[detachSurfaceFromContext] lost surface context %d surface %b",
                    mEGLContextHandle,
                    mEGLSurfaceCreated));
        }
    }

    private void reCreateSurface(SurfaceHolder holder) {
        if (mEGLContextHandle != 0) {
            int result;
            // API 18 and below pass the SurfaceHolder itself, later versions pass its Surface.
            if (isUnderKitKat()) {
                result = ContextManager.createEGLSurface(mEGLContextHandle, holder);
            } else {
                result = ContextManager
                    .createEGLSurface(mEGLContextHandle, holder.getSurface());
            }
            // Overwritten on every attempt, so a failed recreate also reports the surface as not
            // ready.
            mEGLSurfaceCreated = (result == EGL14.EGL_SUCCESS);

            if (mEGLSurfaceCreated) {
                Log.e(TAG, "[attachSurfaceToContext] ok");
                // The new surface is made current right away. A makeCurrent failure is logged, but
                // the surface still counts as created.
                if (EGL14.EGL_SUCCESS != ContextManager.makeCurrent(mEGLContextHandle)) {
                    Log.e(TAG, "[attachSurfaceToContext] make fail");
                } else {
                    Log.e(TAG, "[attachSurfaceToContext] make ok");
                    EglHelper.dumpGPUInfo();
                }
            } else {
                Log.e(TAG, "[attachSurfaceToContext] create fail " + String.valueOf(result));
            }
        } else {
            Log.e(TAG, "[attachSurfaceToContext] fail mEGLContextHandle = nil ");
        }

    }

    @Override
    public boolean onEnterGLThread() {
        if (mIsTextureView) {
            // Same split as in reCreateSurface: API 18 and below pass the SurfaceTexture, later
            // versions a Surface wrapping it. That Surface is released in onExitGLThread, or below
            // when no usable context results.
            if (isUnderKitKat()) {
                mEGLContextHandle = ContextManager
                        .createSharedWindowContext(mEglCallback.getSurfaceTexture());
            } else {
                mTextureSurface = new Surface(mEglCallback.getSurfaceTexture());
                mEGLContextHandle = ContextManager.createSharedWindowContext(mTextureSurface);
            }
            Log.i(TAG,
                    "[onEnterGLThread] createSharedWindowContext " + Long
                            .toHexString(mEGLContextHandle));
            if (mEGLContextHandle != 0) {
                boolean makeResult = false;
                // A context that cannot be made current is released and the handle reset to 0.
                // This also triggers the Surface release below and makes this method return false.
                if (EGL14.EGL_SUCCESS == ContextManager.makeCurrent(mEGLContextHandle)) {
                    makeResult = true;
                }
                if (!makeResult) {
                    Log.e(TAG, "[initGL] createSharedWindowContext make fail");
                    ContextManager.releaseSharedContext(mEGLContextHandle);
                    mEGLContextHandle = 0;
                } else {
                    EglHelper.dumpGPUInfo();
                }
            }
            if (mEGLContextHandle == 0 && mTextureSurface != null) {
                mTextureSurface.release();
                mTextureSurface = null;
            }
        } else {
            // Reuses an existing handle, so entering twice without an exit does not create another
            // context. The result of makeCurrent is not checked here.
            if (mEGLContextHandle == 0) {
                mEGLContextHandle = ContextManager.createSharedContext();
            }

            if (mEGLContextHandle != 0) {
                ContextManager.makeCurrent(mEGLContextHandle);
            }
        }
        // A false result makes EglOperationProxy fall back to the exclusive implementation.
        return (mEGLContextHandle != 0);
    }

    @Override
    public void onExitGLThread() {
        Log.e(TAG, "[onExitGLThread]  "+ Long.toHexString(mEGLContextHandle) );
        ContextManager.releaseSharedContext(mEGLContextHandle);
        mEGLContextHandle = 0;
        if (mTextureSurface != null) {
            mTextureSurface.release();
            mTextureSurface = null;
        }
    }

    @Override
    public int onSwapGLThread() {
        if (mIsTextureView) {
            return ContextManager.swapBuffer(mEGLContextHandle);
        } else {
            // Reports EGL_SUCCESS without swapping while detach has flagged the surface gone, so
            // the lost surface is not returned as an error code.
            if (!mSurfaceValidOnUIThread) {
                Log.e(TAG, "[onSwapGLThread] surface lost on ui thread");
                return EGL14.EGL_SUCCESS;
            }

            // With no surface yet, for example before attach or after a failed create, the swap is
            // skipped and success is still returned.
            if (mEGLSurfaceCreated ) {
                return ContextManager.swapBuffer(mEGLContextHandle);
            } else {
                Log.i(TAG, String.format(
                    Locale.ENGLISH,
                    "[onSwapGLThread] swap no context %d or no surface %b",
                    mEGLContextHandle,
                    mEGLSurfaceCreated));
            }

            return EGL14.EGL_SUCCESS;
        }
    }

    /**
     * True for API 18 (JELLY_BEAN_MR2) and below.
     */
    private boolean isUnderKitKat() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
