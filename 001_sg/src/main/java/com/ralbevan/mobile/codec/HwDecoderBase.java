/*
 * Abstract contract for a hardware decoder: subclasses report a config value, accept a frame in a
 * ByteBuffer, and convert a buffer between source and destination sizes.
 */
package com.ralbevan.mobile.codec;

import java.nio.ByteBuffer;

public abstract class HwDecoderBase {
    public abstract int getHWDecoderCfg();

    public abstract int codec_hardware_decoder_put_frame(ByteBuffer byteBuffer);

    public abstract int codec_convert2Yuv420p(int colorFormat, ByteBuffer byteBuffer, int srcWidth, int srcHeight, int srcStride, int parammetr, int dstWidth, int dstHeight, int dstStride);
}
