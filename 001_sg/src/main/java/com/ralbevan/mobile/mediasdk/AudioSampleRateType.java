package com.ralbevan.mobile.mediasdk;

/**
 * Audio sample rate of a transcoded stream.
 */
public enum AudioSampleRateType {
    TYPE_44100
}
