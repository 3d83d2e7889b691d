package com.ralbevan.mobile.mediasdk;

/**
 * Audio codec profile of a transcoded stream.
 */
public enum AudioCodecProfileType {
    LC_AAC
}
