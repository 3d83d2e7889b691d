package sg.lorlelia.beautysdk.proc;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * A pbuffer surface made current on the calling thread, for rendering off screen. textureIds
 * holds the three texture ids the owner deletes before release.
 */
public final class GlOffScreenSurface {
    private final EglSurfaceController eglCore;
    private final int width;
    private final int height;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    public int[] textureIds = {-1, -1, -1};

    /**
     * exclusiveContext makes a context of its own; otherwise the new context shares objects with
     * the one current on this thread.
     */
    public static EglSurfaceController createEglCore(boolean exclusiveContext) {
        return new EglSurfaceController(exclusiveContext ? EGL14.EGL_NO_CONTEXT : EGL14.eglGetCurrentContext());
    }

    public GlOffScreenSurface(EglSurfaceController eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.width = width;
        this.height = height;
    }

    /**
     * Throws RuntimeException when the surface cannot be made or made current.
     */
    public void init() {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config, attributes, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            surface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        if (!EGL14.eglMakeCurrent(eglCore.display, surface, surface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void release() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(eglCore.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglCore.display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
        eglCore.release();
    }
}
