package com.ralbevan.mobile.codec;

import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

/**
 * The hardware decoder of the video engine; setJniObject hands this object to the native side,
 * which then drives open, putFrame and getFrame. The codec list arrives later through setConfig.
 */
public class MediaCodecDecoder2ForYyvideo extends MediaCodecDecoder2 {

    public MediaCodecDecoder2ForYyvideo(YYVideoJniProxy proxy) {
        super(proxy, null, "yyvideo");
    }

    public native void setJniObject();
}
