package com.ralbevan.mobile.videosdk;

import java.nio.ByteBuffer;

/**
 * Frame operations of the native video engine: black-frame test, skin smoothing, rotation and
 * RGBA/YUV conversion.
 */
public class AutoToucherWrapper {
    public static native boolean IsBlackFrame(byte[] yuv, int width, int height, int blackLevel, float blackRatio);

    public static native void bigo_touchimageWithStrength(byte[] yuv, int width, int height, int mode, int strength);

    public static native void bigo_rotate90(byte[] dst, byte[] src, int width, int height);

    public static native void bigo_rotate270(byte[] dst, byte[] src, int width, int height);

    public static native void bigo_rgbaToYuv420(byte[] yuv, ByteBuffer rgba, int width, int height, int stride, int colorStandard);

    public static native void bigo_yuv420ToRgba(ByteBuffer rgba, byte[] yuv, int width, int height, int mode, int colorStandard);

    public static native void bigo_closeAutoToucher();
}
