/*
 * Chooses a shared-context or an exclusive-context EGL implementation at construction and forwards
 * every IEglOperation call to the chosen one. If the shared one cannot enter the GL thread, it is
 * replaced once by an exclusive one, and all later calls go to that replacement.
 */
package com.lorlator.mobile.sharedcontext;

import android.view.SurfaceHolder;

import sg.bigo.opensdk.utils.Log;

public class EglOperationProxy implements IEglOperation {
    final IEglCallback mEglCallback;
    final boolean mIsTextureView;
    /**
     * Not final because onEnterGLThread may swap it for the exclusive fallback, so calls made
     * before entry go to the first choice.
     */
    IEglOperation mEglOpImpl;

    public EglOperationProxy(boolean isTextureView, boolean useSharedContext, IEglCallback eglCB) {
        this.mIsTextureView = isTextureView;
        this.mEglCallback = eglCB;
        if (useSharedContext) {
            mEglOpImpl           = new ShareContextEglOpImpl(mIsTextureView, mEglCallback);
        } else {
            mEglOpImpl = new ExclusiveContextEglOpImpl(mIsTextureView, mEglCallback);
        }
    }

    @Override
    public boolean onEnterGLThread() {
        // The fallback's own result is not checked, so this method returns true on both paths.
        if(!mEglOpImpl.onEnterGLThread()) {
            Log.i("ContentValues", "ShareContext onEnterGLThread fail, create ExclusiveContext");
            mEglOpImpl = new ExclusiveContextEglOpImpl(mIsTextureView, mEglCallback);
            mEglOpImpl.onEnterGLThread();
        }

        return true;
    }

    @Override
    public void onExitGLThread() {
        mEglOpImpl.onExitGLThread();
    }

    @Override
    public int onSwapGLThread() {
        return mEglOpImpl.onSwapGLThread();
    }


    @Override
    public void detachSurfaceFromContext() {
        mEglOpImpl.detachSurfaceFromContext();
    }

    @Override
    public void attachSurfaceToContext(SurfaceHolder holder) {
        mEglOpImpl.attachSurfaceToContext(holder);
    }

    @Override
    public boolean isEGLSurfaceReady() { return mEglOpImpl.isEGLSurfaceReady(); }
}
