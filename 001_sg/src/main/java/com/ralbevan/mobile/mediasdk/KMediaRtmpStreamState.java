package com.ralbevan.mobile.mediasdk;

/**
 * State of one RTMP stream as the native engine reports it; the ordinal follows
 * AVEngineConstant.RtmpStreamingState.
 */
public enum KMediaRtmpStreamState {
    IDLE,
    RUNNING,
    FAILURE
}
