package com.ralbevan.mobile.mediasdk;

/**
 * Live transcoding state the native engine reports.
 */
public interface LiveTranscodingCallback {
    void onLiveTranscodingStateChanged(KAudioSdkRtmpStreamStateInfo rtmpStreamStateInfo);

    void onLiveTranscodingInfoUpdated();
}
