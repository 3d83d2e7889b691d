/*
 * Hooks that the EGL operation classes call back into. queueEvent receives the tasks that attach
 * and detach then wait on, and the other methods manage the exclusive window context and report
 * surface attach and detach.
 */
package com.lorlator.mobile.sharedcontext;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

interface IEglCallback {
    void queueEvent(Runnable r);
    
    void detachExclusiveWindow();

    boolean attachExclusiveWindow(SurfaceHolder holder);

    void initExclusiveWindowContext(SurfaceTexture surfaceTexture);

    void deinitExclusiveWindowContext();

    SurfaceTexture getSurfaceTexture();

    void onAttachSurface();

    void onDetachSurface();
}
