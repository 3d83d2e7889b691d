/*
 * Runs a dedicated high-priority GL thread that renders off screen. launch() starts the thread and
 * waits briefly for setupGl, which either adopts an external renderer's context or builds its own
 * EGL core and off-screen surface. After a successful setup the thread calls onInit and then
 * loops: it serves a pending render request through onRenderFrame, runs at most one posted task,
 * and sleeps on the lock until requestRender, post or requestStop wakes it. On stop it calls
 * onRelease and tears down GL resources on the same thread; if setup fails, the failure callback
 * fires instead and no loop runs.
 */
package sg.lorlelia.beautysdk.buffer;

import android.opengl.GLES20;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sg.lorlelia.beautysdk.EnvInitListener;
import sg.lorlelia.beautysdk.FrameStatusListener;
import sg.lorlelia.beautysdk.proc.EglSurfaceController;
import sg.lorlelia.beautysdk.proc.GlOffScreenSurface;
import sg.lorlelia.beautysdk.util.FpsCounter;
import sg.lorlelia.beautysdk.util.Logger;

public final class OffScreenRenderThread extends Thread {

    private boolean gles3 = false;
    private final Object lock = new Object();
    /**
     * Set by requestRender and reset by the loop under lock, so several requests made before one
     * pass collapse into a single onRenderFrame call.
     */
    private boolean renderRequested;
    private boolean stopRequested;
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();
    public boolean setupSucceeded = false;
    /**
     * Counted down once after setupGl, so launch() returns when setup has finished or when its
     * timeout elapses, whichever comes first.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);
    public EnvInitListener failureCallback = null;
    private OffScreenRenderThread.RenderCallback listener;
    private int width;
    private int height;
    private volatile boolean fpsEnabled;
    private FpsCounter fpsCounter = new FpsCounter("MediaSDK#Render");
    private boolean glReady;
    private EglSurfaceController glContext;
    private GlOffScreenSurface surface;
    private boolean exclusiveContext;
    public WeakReference<FrameStatusListener> rendererRef;

    /**
     * exclusiveContext is set to true here; width and height size the off-screen surface and are
     * passed to the external renderer's isSupported check.
     */
    public OffScreenRenderThread(OffScreenRenderThread.RenderCallback listener, int width,
                                 int height, boolean sharedContext) {
        Logger.info("OffScreenRenderThread", "OffScreenRenderThread. width = " + width + ", height = " + height);
        this.listener = listener;
        this.width = width;
        this.height = height;
        this.exclusiveContext = true;
    }

    public final void setFailureCallback(EnvInitListener callback) {
        failureCallback = callback;
    }

    public final void setRenderer(WeakReference<FrameStatusListener> renderer) {
        rendererRef = renderer;
    }

    /**
     * The wait is capped at 500 ms, so if setup is slower this returns with setupSucceeded still
     * false; isSetupSucceeded can be checked later, and a failure is also reported through
     * failureCallback.
     */
    public final void launch() {
        start();

        try {
            this.initLatch.await(500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.info("OffScreenRenderThread", "launch. mSetupEnvSucceed = " + setupSucceeded);
    }

    public final boolean isSetupSucceeded() {
        return this.setupSucceeded;
    }

    /**
     * The flag is written under lock, and the loop checks it under the same lock before waiting,
     * so a request made just before the wait is not lost.
     */
    public final void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notify();
        }
    }

    public final void requestStop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notify();
        }
    }

    /**
     * Null tasks are ignored. The task list has its own monitor; the render lock is then notified
     * so that a waiting loop wakes up to run the task.
     */
    public final void post(Runnable task) {
        if (task != null) {
            synchronized (pendingTasks) {
                this.pendingTasks.add(task);
            }

            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public final void run() {
        // A Linux niceness of -19 is one step from the highest priority (-20) that Android threads
        // can take.
        android.os.Process.setThreadPriority(-19);
        setupSucceeded = setupGl();
        // Counted down whether or not setup worked, so launch() stops waiting in either case.
        initLatch.countDown();

        if (!setupSucceeded) {
            Logger.info("OffScreenRenderThread", "call setupGLEnv() failed");
            if (failureCallback != null) {
                failureCallback.envInitFailed();
            }

        } else {
            if (listener != null) {
                listener.onInit(gles3);
            }

            // Each pass handles at most one render and one posted task; because the wait below is
            // skipped while tasks remain, a queue of tasks drains one per pass, interleaved with
            // renders.
            while (!stopRequested) {
                boolean needRunNext = false;
                Runnable r = null;
                synchronized (lock) {
                    needRunNext = renderRequested;
                    renderRequested = false;
                }
                if (needRunNext && listener != null) {
                    listener.onRenderFrame();
                    if (fpsEnabled) {
                        fpsCounter.tick();
                    }
                }
                synchronized (pendingTasks) {
                    if (!pendingTasks.isEmpty()) {
                        r = pendingTasks.remove(0);
                    }
                }
                if (r != null) {
                    r.run();
                }

                synchronized (lock) {
                    try {
                        // Re-checks all three conditions under lock, so a request or task that
                        // arrived during the pass skips the wait; an interrupt only ends the wait
                        // and the loop goes on.
                        if ((!stopRequested) && (!renderRequested) && pendingTasks.isEmpty()) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            // onRelease runs before teardownGLEnv, so the callback can still use the GL context.
            if (listener != null) {
                listener.onRelease();
            }

            teardownGLEnv();
        }
    }

    /**
     * Returns at once if already set up. If rendererRef still holds a renderer that reports
     * support for this width and height, its context is used and gles3 comes from its isReady().
     * Otherwise an EGL core is created, gles3 is set when the core reports version 3, and an
     * off-screen surface of width by height is created and initialised. Any RuntimeException
     * yields false and leaves glReady false.
     */
    private boolean setupGl() {
        Logger.info("OffScreenRenderThread", "enter setupGLEnv");
        if (glReady) {
            return true;
        } else {
            boolean externalSupported = false;
            try {
                FrameStatusListener renderer;
                if ((renderer = getRenderer()) != null &&
                        (externalSupported = renderer.isSupported(width, height))) {
                    this.gles3 = renderer.isReady();
                }

                if (!externalSupported) {
                    Logger.info("OffScreenRenderThread", "initExclusiveContext");
                    this.glContext = GlOffScreenSurface.createEglCore(this.exclusiveContext);
                    if (this.glContext.getGlVersion() == 3) {
                        this.gles3 = true;
                    }

                    this.surface = new GlOffScreenSurface(this.glContext, width, height);
                    this.surface.init();
                }

                this.glReady = true;
                return true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                return false;
            }

        }
    }

    private FrameStatusListener getRenderer() {
        return rendererRef != null ? rendererRef.get() : null;
    }

    /**
     * Acts only after a successful setup. It releases the external renderer if it is still
     * reachable, then deletes the surface's three texture ids, marks them -1 and releases the
     * surface; glReady is cleared first, so a second call does nothing.
     */
    private void teardownGLEnv() {
        Logger.info("OffScreenRenderThread", "enter teardownGLEnv");
        if (this.glReady) {
            this.glReady = false;
            FrameStatusListener renderer;
            if ((renderer = getRenderer()) != null) {
                renderer.release();
            }

            if (this.surface != null) {
                GLES20.glDeleteTextures(1, this.surface.textureIds, 0);
                GLES20.glDeleteTextures(1, this.surface.textureIds, 1);
                GLES20.glDeleteTextures(1, this.surface.textureIds, 2);
                this.surface.textureIds[0] = -1;
                this.surface.textureIds[1] = -1;
                this.surface.textureIds[2] = -1;
                this.surface.release();
                this.surface = null;
            }

        }
    }

    /**
     * Called on the render thread: onInit once after setup with whether GLES 3 is available,
     * onRenderFrame once per consumed request, and onRelease once before teardown.
     */
    public interface RenderCallback {
        void onInit(boolean gles3);
        void onRenderFrame();
        void onRelease();
    }
}
