package com.ralbevan.mobile.util;

/**
 * Native helpers for reading pixels through a GLES 3 pixel-pack buffer.
 */
public class PixelBufferUtil {
    /**
     * Binds the GLES 3 entry points the other two need; false when the device has none.
     */
    public static native boolean loadGLESv3();

    /**
     * Copies size bytes of the mapped pixel-pack buffer into out.
     */
    public static native boolean copyPixels(byte[] out, int size);

    /**
     * glReadPixels into the bound pixel-pack buffer at offset 0.
     */
    public static native void readPixels(int x, int y, int width, int height, int format, int type);
}
