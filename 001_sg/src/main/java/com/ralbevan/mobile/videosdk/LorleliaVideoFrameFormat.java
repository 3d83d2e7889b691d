package com.ralbevan.mobile.videosdk;

/**
 * Pixel layout of a raw custom-capture frame. LorleliaVideoFrameParam parcels the ordinal.
 */
public enum LorleliaVideoFrameFormat {
    I420,
    RGBA32
}
