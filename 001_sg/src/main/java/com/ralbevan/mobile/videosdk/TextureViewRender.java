/*
 * Draws a GLES20ImageRender into a TextureView's SurfaceTexture on a dedicated RenderThread, which
 * owns the EGL display, context and window surface. The thread starts as soon as the texture
 * exists, either already in the constructor or later through the listener. It is stopped and
 * joined when the texture is destroyed. Callers on other threads talk to the thread only through
 * the shared flags update, toUpdateRender and requestDraw. They set these under mLock and then
 * notify it, which wakes the thread from its wait. A render handed over by update() gets
 * onSurfaceCreated and onSurfaceChanged on the render thread before its first onDrawFrame, so all
 * its GL work runs on the thread whose context is current.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.ralbevan.mobile.util.Logger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Draws a GLES20ImageRender onto a TextureView from its own EGL thread
 */
class TextureViewRender {
    private static final String TAG = TextureViewRender.class.getSimpleName();

    /**
     * The fields below are read by RenderThread and written by caller threads or the listener.
     */
    TextureView view;
    GLES20ImageRender render;
    /**
     * Render waiting to be installed; set by update() and cleared by the render thread once it has
     * moved it into render.
     */
    GLES20ImageRender toUpdateRender;
    /**
     * update makes the thread rerun its setup block, requestDraw asks for one more frame, and
     * drawPreview remembers the last setDrawPreview value so it can be applied to each newly
     * installed render.
     */
    boolean update;
    boolean requestDraw;
    boolean drawPreview;
    RenderThread mRenderThread;
    SurfaceTexture mSurface;
    int mSurfaceWidth;
    int mSurfaceHeight;
    EGL10 mEgl;
    /**
     * Guards the handoff flags and is the monitor RenderThread waits on; every setter notifies it
     * after changing a flag.
     */
    final Object mLock = new Object();
    EGLDisplay mEglDisplay;
    EGLConfig mEglConfig;
    EGLContext mEglContext;
    EGLSurface mEglSurface;

    TextureViewRender(TextureView view) {
        this.view = view;
        // The tag points back to this object, so code holding only the TextureView can reach its
        // renderer.
        view.setTag(this);
        view.setSurfaceTextureListener(mSurfaceTextureListener);
        // When the texture already exists, onSurfaceTextureAvailable is not called for it, so the
        // thread is started here with the view's current size instead.
        if (view.isAvailable()) {
            Logger.info(TAG, "texture already available");
            mSurface = view.getSurfaceTexture();
            mSurfaceWidth = view.getWidth();
            mSurfaceHeight = view.getHeight();
            if (mRenderThread != null) {
                Logger.warn(TAG, "previous thread not stopped");
            }
            mRenderThread = new RenderThread();
            mRenderThread.start();
        }
    }

    TextureView view() {
        return view;
    }

    /**
     * Logs the latest EGL error code, if any, without throwing, so initGL and deinitGL carry on
     * after a failed step.
     */
    private void checkEglError() {
        int error = mEgl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            Logger.error(TAG, "EGL error = 0x" + Integer.toHexString(error));
        }
    }

    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.info(TAG, "onSurfaceTextureAvailable");
            mSurface = surface;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (mRenderThread != null) {
                Logger.warn(TAG, "previous thread not stopped");
            }
            // Each available surface gets a new thread; an earlier reference is only warned about
            // and then overwritten.
            mRenderThread = new RenderThread();
            mRenderThread.start();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.info(TAG, "onSurfaceTextureSizeChanged");
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // The current or pending render is kept; the thread only reruns onSurfaceChanged with
            // the new size and then draws.
            synchronized (mLock) {
                update = true;
                mLock.notify();
            }
            requestRender();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            Logger.info(TAG, "onSurfaceTextureDestroyed");
            // Blocks until the render thread has left its loop and released EGL; returning true
            // lets the TextureView release the SurfaceTexture itself.
            stopRunning();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Internal thread to draw the video frame
     */
    class RenderThread extends Thread {

        /**
         * mStopped ends the loop; mStarted records that a render has been set up once, so the
         * first pass runs the setup block even without an update request.
         */
        boolean mStopped;
        boolean mStarted;

        /**
         * Creates the display, context and a window surface on mSurface, then makes them current
         * on this thread; every GL call made later in run depends on this.
         */
        private void initGL() {
            mEgl = (EGL10) EGLContext.getEGL();

            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            checkEglError();

            int[] version = new int[2];

            mEgl.eglInitialize(mEglDisplay, version);

            checkEglError();

            int[] configsNum = new int[1];
            EGLConfig[] configs = new EGLConfig[1];

            int[] configSpec = new int[]{
                    EGL10.EGL_RENDERABLE_TYPE, 4,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };

            // Only one config is asked for, and the first match is used for both the context and
            // the window surface.
            mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, configsNum);
            mEglConfig = configs[0];

            int[] attr = new int[]{
                    0x3098, 2, EGL10.EGL_NONE
            };

            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, attr);

            checkEglError();

            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurface, null);

            checkEglError();

            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

            checkEglError();
        }

        /**
         * Undoes initGL in reverse order: unbind the context, destroy the surface and the context,
         * then terminate the display.
         */
        private void deinitGL() {
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

            checkEglError();

            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);

            checkEglError();

            mEgl.eglDestroyContext(mEglDisplay, mEglContext);

            checkEglError();

            mEgl.eglTerminate(mEglDisplay);

            checkEglError();
        }

        @Override
        public void run() {
            initGL();
            while (!mStopped) {
                // Example: after update(r) while render is null, the first branch installs r and
                // calls onSurfaceCreated, onSurfaceChanged runs with the stored size, and
                // requestDraw is set so r is drawn in the same pass.
                if (update || !mStarted) {
                    Logger.info(TAG, "RenderThread update=" + update + " mStarted=" + mStarted
                            + " render=" + System.identityHashCode(render)
                            + " toUpdateRender=" + System.identityHashCode(toUpdateRender));
                    // A new pending render replaces the current one; the replaced render gets no
                    // further calls from this loop.
                    if (render != toUpdateRender && toUpdateRender != null) {
                        render = toUpdateRender;
                        toUpdateRender = null;
                        render.setDrawPreview(drawPreview);
                        render.onSurfaceCreated(null, mEglConfig);
                    } else if (!mStarted && render != null) {
                        render.setDrawPreview(drawPreview);
                        render.onSurfaceCreated(null, mEglConfig);
                    }
                    // Cleared before the setup calls, so an update() that arrives while they run
                    // sets the flag again and is handled on the next pass.
                    update = false;
                    if (render != null) {
                        render.onSurfaceChanged(null, mSurfaceWidth, mSurfaceHeight);
                        mStarted = true;
                        requestDraw = true;
                    }
                }

                if (requestDraw && render != null) {
                    synchronized (mLock) {
                        // Cleared before drawing, so a request made while onDrawFrame runs
                        // produces one more frame instead of being absorbed.
                        requestDraw = false;
                    }
                    render.onDrawFrame(null);
                    mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
                    render.notifyDrawEvent();
                }
                synchronized (mLock) {
                    try {
                        // Waits only when nothing is pending, and checks this while holding the
                        // lock, so a flag set and notified since the draw is seen and no wake-up
                        // is lost; an interrupt only reruns the loop.
                        if (!mStopped && !update && !(requestDraw && render != null)) {
                            mLock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
            // EGL is released on the same thread that created it, after the loop ends.
            deinitGL();
        }

        void stopRunning() {
            mStopped = true;
        }
    }

    /**
     * The value is stored even without a render, so the render installed next still receives it
     * through the setup block.
     */
    void setDrawPreview(boolean drawPreview) {
        this.drawPreview = drawPreview;
        if (render != null) {
            synchronized (mLock) {
                render.setDrawPreview(drawPreview);
                requestDraw = true;
                mLock.notify();
            }
        }
    }

    /**
     * Runs render.updateVertexBuffer on the caller's thread while holding the lock, then asks the
     * render thread for a frame.
     */
    void updateVertexBuffer() {
        if (render != null) {
            synchronized (mLock) {
                render.updateVertexBuffer();
                requestDraw = true;
                mLock.notify();
            }
        }
    }

    /**
     * Same pattern as updateVertexBuffer, calling the render's updateDisplay instead.
     */
    void updateDisplay() {
        if (render != null) {
            synchronized (mLock) {
                render.updateDisplay();
                requestDraw = true;
                mLock.notify();
            }
        }
    }

    void requestRender() {
        synchronized (mLock) {
            requestDraw = true;
            mLock.notify();
        }
    }

    /**
     * Sets the stop flag under the lock and notifies, so a thread parked in wait wakes and exits.
     * The call then joins it; if join throws, the exception is swallowed and mRenderThread keeps
     * its reference.
     */
    void stopRunning() {
        synchronized (mLock) {
            mRenderThread.stopRunning();
            mLock.notify();
        }
        try {
            mRenderThread.join();
            mRenderThread = null;
        } catch (Exception e) {
        }
    }

    /**
     * Re-registers the listener and hands the render to the thread. If no thread is running, the
     * render waits in toUpdateRender and is installed on the first pass of the next thread.
     */
    void update(GLES20ImageRender render) {
        view.setSurfaceTextureListener(mSurfaceTextureListener);
        synchronized (mLock) {
            update = true;
            toUpdateRender = render;
            mLock.notify();
        }
    }
}
