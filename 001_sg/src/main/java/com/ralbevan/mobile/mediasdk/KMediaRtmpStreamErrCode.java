package com.ralbevan.mobile.mediasdk;

/**
 * Error code of one RTMP stream as the native engine reports it; the ordinal follows
 * AVEngineConstant.RtmpStreamingErrorCode.
 */
public enum KMediaRtmpStreamErrCode {
    OK,
    INVALID_PARAMETERS,
    INTERNAL_SERVER_ERROR
}
