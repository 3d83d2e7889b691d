package sg.lorlelia.beautysdk.jni;

import java.nio.ByteBuffer;

/**
 * Frame operations of the native image library. Frames are planar I420 (YV12 layout names the
 * same planes) unless a name says NV21 or RGBA; conversions marked in place rewrite their array.
 */
public final class VideoTools {
    // in place
    public static native void convertNv21ToYuv420p(byte[] data, int width, int height);

    public static native void convertYuv420pToNv21(byte[] data, int width, int height);

    public static native void upsideDownYv12(byte[] data, int width, int height);

    public static native void convertMirroredImageYv12(byte[] data, int width, int height);

    public static native void touchimageWithStrength(byte[] data, int width, int height, int mode, int strength);

    public static native boolean IsBlackFrame(byte[] data, int width, int height, int blockSize, float ratio);

    // dst and src of the same frame; dst of a rotation is height x width
    public static native void rotate90(byte[] dst, byte[] src, int width, int height);

    public static native void rotate270(byte[] dst, byte[] src, int width, int height);

    public static native void convertRgbaTo420p(byte[] dst, byte[] rgba, int width, int height);

    public static native void convertRgbaTo420p(byte[] dst, byte[] rgba, int width, int height, boolean flag, int colorSpace);

    // a regionWidth x regionHeight region of src, scaled into dst
    public static native void scale(byte[] src, int srcWidth, int srcHeight, int regionWidth, int regionHeight,
                                    byte[] dst, int dstWidth, int dstHeight);

    public static native void scaleYuv420p(byte[] dst, int dstWidth, int dstHeight, byte[] src, int srcWidth, int srcHeight);

    public static native void rgbaToYuv420(byte[] dst, ByteBuffer rgba, int width, int height, int stride, int colorSpace);

    public static native void yuv420ToRgba(ByteBuffer dst, byte[] src, int width, int height, int mode, int colorSpace);

    public static native void closeAutoToucher();
}
