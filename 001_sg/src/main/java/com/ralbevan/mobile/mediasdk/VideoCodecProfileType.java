package com.ralbevan.mobile.mediasdk;

/**
 * Video codec profile of a transcoded stream.
 */
public enum VideoCodecProfileType {
    HIGH
}
