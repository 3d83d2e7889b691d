/*
 * Common contract of the shared-context and exclusive-context EGL implementations, through which
 * EglOperationProxy forwards every call.
 */
package com.lorlator.mobile.sharedcontext;

import android.view.SurfaceHolder;

interface IEglOperation {
    void detachSurfaceFromContext();
    
    void attachSurfaceToContext(SurfaceHolder holder);
    
    boolean isEGLSurfaceReady();

    boolean onEnterGLThread();

    void onExitGLThread();

    int onSwapGLThread();
}
