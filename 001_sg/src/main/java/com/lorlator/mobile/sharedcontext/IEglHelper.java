/*
 * Contract a render thread uses on its EGL helper: surface and context state queries, entering,
 * leaving and swapping the GL thread, and attaching or detaching the drawing surface.
 */
package com.lorlator.mobile.sharedcontext;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

/**
 * What a render thread asks of its EglHelper.
 */
public interface IEglHelper {
    boolean isEGLSurfaceReady();

    boolean isReserveContext();

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void enterGLThread();

    void exitGLThread();

    boolean isExclusiveContext();

    boolean isGLES30Enabled();

    void onSwapGLThread();

    void detachSurfaceFromContext();

    void attachSurfaceToContext(SurfaceHolder surfaceHolder);
}
