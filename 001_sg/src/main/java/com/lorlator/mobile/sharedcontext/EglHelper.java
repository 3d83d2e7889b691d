/*
 * Owns the EGL display, config, context and window surface for an exclusive context, and hands
 * shared-context work to an EglOperationProxy built with this object as its callback. A typical
 * exclusive run is: setSurfaceTexture, then initExclusiveWindowContext, which tries GLES30 and
 * falls back to GLES20, then attachExclusiveWindow or detachExclusiveWindow to swap surfaces,
 * onSwapGLThread to present, and deinitExclusiveWindowContext to tear down. isReserveContext
 * decides whether onAttachSurface and onDetachSurface enter and exit the GL thread through the
 * proxy.
 */
package com.lorlator.mobile.sharedcontext;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import sg.bigo.opensdk.utils.Log;

public class EglHelper implements IEglCallback, IEglHelper {
    private static final String TAG = "EglHelper";
    /**
     * Every EGL call in this class goes through this EGL10 instance, obtained once in the
     * constructor.
     */
    protected EGL10 mEgl;
    /**
     * The display, context and surface start at EGL's "none" values, and methods compare against
     * these to tell whether each object currently exists.
     */
    private EGLDisplay mEglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLConfig mEglConfig;
    private EGLContext mEglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL10.EGL_NO_SURFACE;
    private boolean mGLES30Enabled = false;
    private boolean mGLES30Preferred = false;
    /**
     * Volatile, so a read through isExclusiveContext on another thread sees the true written at
     * the start of initExclusiveWindowContext.
     */
    private volatile boolean mExclusiveContext = false;
    /**
     * The default is overwritten by the constructor; it only matters to isReserveContext when the
     * view is not a TextureView.
     */
    private boolean mIsLowMemoryDevice = true;
    private boolean mIsTextureView;
    private SurfaceTexture mSurfaceTexture = null;
    private IRenderThreadCallback mRenderThreadCallback;
    public IEglOperation mEglOpImpl;

    public EglHelper(boolean isGLES30Preferred, boolean isTextureView, boolean exclusiveContext, boolean isLowMemoryDevice, IRenderThreadCallback renderThreadCallback) {
        mEgl = (EGL10) EGLContext.getEGL();
        mGLES30Preferred = isGLES30Preferred;
        // The proxy gets this helper as its callback, so its enter, exit and swap logic can call
        // back into this object.
        mEglOpImpl = new EglOperationProxy(isTextureView, exclusiveContext, this);
        mRenderThreadCallback = renderThreadCallback;
        mIsLowMemoryDevice = isLowMemoryDevice;
        mIsTextureView = isTextureView;
    }

    /**
     * Create unique context
     */
    @Override
    public void initExclusiveWindowContext(SurfaceTexture surfaceTexture) {
        // Set before any EGL work, so isExclusiveContext reports true even if the initialization
        // below fails.
        mExclusiveContext = true;
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // A failed eglInitialize is only logged; the method goes on and tries to choose a config
        // and create a context anyway.
        boolean ret = mEgl.eglInitialize(mEglDisplay, version);
        Log.d(TAG, "[initEx] egl version " + version[0] + "." + version[1]);
        if (!ret) {
            Log.d(TAG, "[initEx] error " + checkEglError());
        }

        // enable GLES30 if needed
        if (mGLES30Preferred) {
            if (Build.VERSION.SDK_INT >= 18 /* Build.VERSION_CODES.JELLY_BEAN_MR2 */) {
                mEglConfig = getConfig(true /* GL_ES3_BIT_KHR */);
                int[] contextAttrs = new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGL10.EGL_NONE
                };
                try {
                    // The ES3 attempt uses the config chosen with the ES3 bit and shares with no
                    // other context.
                    mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
                    if (mEglContext == EGL10.EGL_NO_CONTEXT) {
                        Log.e(TAG, "[initEx] error " + checkEglError());
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from context creation is logged and treated as
                    // no context, which sends control to the GLES20 fallback.
                    e.printStackTrace();
                    Log.w(TAG, "[initEx] create GLES30 context failed", e);
                    mEglContext = EGL10.EGL_NO_CONTEXT;
                }
                // checkEglError reads and resets the pending EGL error. If any error is pending,
                // even with a context created, that context is destroyed and reset so the GLES20
                // path runs instead.
                if (!checkEglError() && mEglContext != EGL10.EGL_NO_CONTEXT) {
                    mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                    mEglContext = EGL10.EGL_NO_CONTEXT;
                }
            }
        }

        // fall back to GLES20
        if (mEglContext == EGL10.EGL_NO_CONTEXT) {
            // Reached when GLES30 is not preferred, the SDK is below 18, or the ES3 attempt left
            // no context; the config is chosen again without the ES3 bit.
            mEglConfig = getConfig(false);
            int[] contextAttrs = new int[]{
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            try {
                mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
                if (mEglContext == EGL10.EGL_NO_CONTEXT) {
                    Log.e(TAG, "[initEx] error " + checkEglError());
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.w(TAG, "[initEx] create GLES20 failed", e);
            }
            // The result is ignored; the call only logs and clears any pending EGL error before
            // continuing.
            checkEglError();
            Log.i(TAG, "[initEx] create context: GLES20");
        } else {
            // This is the only place mGLES30Enabled becomes true, so it reflects a GLES30 context
            // that survived the error check above.
            mGLES30Enabled = true;
            Log.i(TAG, "create context: GLES30");
        }

        // the window surface is made from the texture set via setSurfaceTexture
        if (mSurfaceTexture != null) {
            // The surface is created here only if setSurfaceTexture ran before this method;
            // otherwise the context exists without a surface until attachExclusiveWindow supplies
            // one.
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceTexture, null);
            if (mEglSurface == EGL10.EGL_NO_SURFACE) {
                Log.e(TAG, "[initEx] error " + checkEglError());
            }
            checkEglError();
            // On success the context and surface are bound to the calling thread, which must then
            // be the thread that issues GL calls.
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                Log.e(TAG, "[initEx] eglMakeCurrent error " + checkEglError());
            } else {
                dumpGPUInfo();
            }
        }
    }

    @Override
    public boolean isEGLSurfaceReady() {
        return mEglOpImpl.isEGLSurfaceReady();
    }

    @Override
    public boolean isReserveContext() {
        // Worked cases: a TextureView always reserves; a SurfaceView on a low-memory device
        // returns false, so each attach enters and each detach exits the GL thread; a SurfaceView
        // on any other device reserves.
        boolean reserveContext;
        // we reserve context in exclusive TextureView

        if (mIsTextureView) {
            reserveContext = true;
        } else if (mIsLowMemoryDevice) {
            reserveContext = false;
        } else {
            reserveContext = true;
        }
        return reserveContext;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public void onAttachSurface() {
        // create context when it needs
        if (!isReserveContext()) {
            // Only non-reserving setups enter here, so a reserved context survives surface detach
            // and reattach.
            enterGLThread();
        }
    }

    @Override
    public void onDetachSurface() {
        // destroy context
        if (!isReserveContext()) {
            exitGLThread();
        }
    }

    @Override
    public boolean attachExclusiveWindow(SurfaceHolder surfaceHolder) {
        // Requires initExclusiveWindowContext to have produced a context; without one, nothing
        // changes and false is returned.
        if (mEglContext != EGL10.EGL_NO_CONTEXT) {
            if (mEglSurface != EGL10.EGL_NO_SURFACE) {
                // The old surface is destroyed first, so at most one window surface belongs to
                // this helper at a time.
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surfaceHolder, null);
            if (mEglSurface == EGL10.EGL_NO_SURFACE) {
                Log.e(TAG, "[setupExclusiveWindow] eglCreateWindowSurface fail " + checkEglError());
                // The old surface is already gone at this point, so on failure mEglSurface stays
                // at none and swaps go through the proxy.
                return false;
            }
            if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                Log.e(TAG, "[setupExclusiveWindow] eglMakeCurrent fail " + checkEglError());
                // The new surface stays stored even though binding failed.
                return false;
            }
            Log.e(TAG, "[setupExclusiveWindow] ok");
            dumpGPUInfo();
            return true;
        }

        Log.e(TAG, "[setupExclusiveWindow] fail without mEglContext");
        return false;
    }

    @Override
    public void queueEvent(Runnable r) {
        // Forwards to the render-thread callback given in the constructor, which runs the task.
        mRenderThreadCallback.queueEvent(r);
    }

    @Override
    public void detachExclusiveWindow() {
        // Only the surface is released; the context stays, so attachExclusiveWindow can bind a new
        // surface without reinitializing.
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }
    }

    @Override
    public void deinitExclusiveWindowContext() {
        // Unbinds the current context and surfaces first, so the surface and context destroyed
        // below are not current on this thread.
        if (!mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
            Log.e(TAG, "[deinitExclusive] 1 error " + checkEglError());
        }

        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            if (!mEgl.eglDestroySurface(mEglDisplay, mEglSurface)) {
                Log.e(TAG, "[deinitExclusive] 2 error " + checkEglError());
            }
            mEglSurface = EGL10.EGL_NO_SURFACE;
        }

        // After the context is destroyed and the display terminated, initExclusiveWindowContext
        // must run again before attachExclusiveWindow can succeed.
        if (!mEgl.eglDestroyContext(mEglDisplay, mEglContext)) {
            Log.e(TAG, "[deinitExclusive] 3 error " + checkEglError());
        }
        mEglContext = EGL10.EGL_NO_CONTEXT;

        if (!mEgl.eglTerminate(mEglDisplay)) {
            Log.e(TAG, "[deinitExclusive] 4 error " + checkEglError());
        }
    }

    /**
     * Asks for 8-bit red, green, blue and alpha with no depth or stencil. When es3 is true, 0x0040
     * is ORed with the ES2 bit in the renderable type.
     */
    private EGLConfig getConfig(boolean es3) {
        int[] attrib_list = new int[] {
                EGL14.EGL_RENDERABLE_TYPE, (es3 ? (0x0040 | EGL14.EGL_OPENGL_ES2_BIT) : EGL14.EGL_OPENGL_ES2_BIT),
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] num_config = new int[1];
        // Only one config is requested; a failed choose returns null.
        if (!mEgl.eglChooseConfig(mEglDisplay, attrib_list, configs, configs.length, num_config)) {
            return null;
        }
        // When the call succeeds but no config matches, the array slot keeps its default and null
        // is returned.
        return configs[0];
    }

    @Override
    public void enterGLThread() {
        // Context setup is delegated to the proxy; the two checks that follow only log and clear
        // any GL or EGL error it left.
        mEglOpImpl.onEnterGLThread();
        checkGLError();
        checkEglError();
    }

    @Override
    public void exitGLThread() {
        mEglOpImpl.onExitGLThread();
    }

    @Override
    public boolean isExclusiveContext() {
        return mExclusiveContext;
    }

    @Override
    public boolean isGLES30Enabled() {
        return mGLES30Enabled;
    }

    /**
     * glGetError returns and clears one error flag; the method returns true only when none was
     * set.
     */
    private boolean checkGLError() {
        int errCode = GLES20.glGetError();
        String errStr = null;
        if (errCode != GLES20.GL_NO_ERROR) {
            errStr = "GL error = 0x" + Integer.toHexString(errCode);

            Log.e(TAG, errStr);

        }

        return (errCode == GLES20.GL_NO_ERROR);
    }

    /**
     * The log message includes the current stack trace. Reading the error resets EGL's error
     * state, so a later check reports only newer failures.
     */
    private boolean checkEglError() {
        int errCode = mEgl.eglGetError();
        String errStr = null;
        if (errCode != EGL10.EGL_SUCCESS) {
            errStr = "EGL error = 0x" + Integer.toHexString(errCode) + android.util.Log.getStackTraceString(new Throwable());

            Log.e(TAG, errStr);

        }

        return (errCode == EGL10.EGL_SUCCESS);
    }

    static void dumpGPUInfo() {
    }

    @Override
    public void onSwapGLThread() {
        // When this helper owns a window surface, it swaps that surface directly; otherwise the
        // proxy performs the swap and returns an EGL status code.
        if (mEglSurface != EGL10.EGL_NO_SURFACE) {
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
        } else {
            int ret = mEglOpImpl.onSwapGLThread();
            if (ret != EGL10.EGL_SUCCESS) {
                Log.e(TAG, "[run] no swap , error " + ret);
                // After a failed proxy swap, the GL error is checked only to log out-of-memory
                // separately; nothing is retried.
                if (GLES20.glGetError() == GLES20.GL_OUT_OF_MEMORY) {
                    Log.e(TAG, "[run] OOM ");
                }
            }
        }
    }

    @Override
    public void detachSurfaceFromContext() {
        // Both surface-to-context operations are handled entirely by the proxy; this helper's own
        // surface field is not touched.
        mEglOpImpl.detachSurfaceFromContext();
    }

    @Override
    public void attachSurfaceToContext(SurfaceHolder surfaceHolder) {
        mEglOpImpl.attachSurfaceToContext(surfaceHolder);
    }
}
// vi: sw=4 ts=4 et
