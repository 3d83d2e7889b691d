package com.ralbevan.mobile.videosdk;

/**
 * In-place and copying YUV/RGBA transforms of the native video engine.
 */
public class VideoTransform {
    public static native void upsideDownYv12(byte[] yuv, int width, int height);

    public static native void convertMirroredImageYv12(byte[] yuv, int width, int height);

    public static native void convertNv21toYuv420p(byte[] data, int width, int height);

    public static native void convert420ptoNv21(byte[] data, int width, int height);

    public static native void convertRGBAto420p(byte[] yuv, byte[] rgba, int width, int height, boolean flag, int colorStandard);

    public static native void scale(byte[] src, int srcWidth, int srcHeight, int regionWidth, int regionHeight,
                                    byte[] dst, int dstWidth, int dstHeight);

    public static native void scaleYuv420p(byte[] dst, int dstWidth, int dstHeight, byte[] src, int srcWidth, int srcHeight);
}
