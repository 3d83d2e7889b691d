package sg.lorlelia.beautysdk.effect.venus;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * The GLES major version as the package manager states it and as EGL finds it, for the Venus
 * start-up log.
 */
final class DeviceInfo {
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    /**
     * The major version from the system's OpenGL ES feature; 1 when none is stated.
     */
    static int getPmCode(Context context) {
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features != null) {
            for (FeatureInfo feature : features) {
                // The OpenGL ES feature is the one without a name.
                if (feature.name == null && feature.reqGlEsVersion != 0) {
                    return (feature.reqGlEsVersion & 0xffff0000) >> 16;
                }
            }
        }
        return 1;
    }

    /**
     * 3 when EGL offers a GLES 3 config, 2 when it offers GLES 2 only, 0 when EGL is unusable.
     */
    static int getDetCode() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return 0;
        }
        int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        boolean gles3 = EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0;
        return gles3 ? 3 : 2;
    }
}
