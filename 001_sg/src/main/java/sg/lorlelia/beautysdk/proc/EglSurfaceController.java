/*
 * Sets up EGL for off-screen work. The constructor gets and initializes the default display, then
 * tries a GLES 3 config and context and falls back to GLES 2, sharing objects with sharedContext.
 * The display, context and config are package-visible so GlOffScreenSurface can create a pbuffer
 * on them. release unbinds, destroys and terminates, then resets the fields, so a second call only
 * resets them.
 */
package sg.lorlelia.beautysdk.proc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL display and context, GLES 3 when the device gives one, else GLES 2. Throws
 * RuntimeException when neither can be made.
 */
public final class EglSurfaceController {
    /**
     * Renderable-type bit that asks eglChooseConfig for configs able to run GLES 3 contexts.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;
    EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    EGLContext context = EGL14.EGL_NO_CONTEXT;
    EGLConfig config;
    private int glVersion;

    EglSurfaceController(EGLContext sharedContext) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Stops at the first version that yields a context. On a GLES 2-only device, the version-3
        // config or context fails, so context stays EGL_NO_CONTEXT and the loop tries again with
        // 2.
        for (int glesVersion = 3; glesVersion >= 2 && context == EGL14.EGL_NO_CONTEXT; glesVersion--) {
            int renderable = glesVersion == 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
            // Requires eight bits per RGBA channel and pbuffer support, because GlOffScreenSurface
            // makes a pbuffer with this config.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, renderable,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
                continue;
            }
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glesVersion, EGL14.EGL_NONE};
            EGLContext created = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
            if (created != null && created != EGL14.EGL_NO_CONTEXT) {
                context = created;
                config = configs[0];
                glVersion = glesVersion;
            }
        }
        // release runs before the throw so the initialized display is terminated; the caller never
        // receives an object it would have to release.
        if (context == EGL14.EGL_NO_CONTEXT) {
            release();
            throw new RuntimeException("unable to create EGL context");
        }
    }

    public int getGlVersion() {
        return glVersion;
    }

    void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds everything from this thread first, so the context is not left current while
            // it is destroyed and the display terminated.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
