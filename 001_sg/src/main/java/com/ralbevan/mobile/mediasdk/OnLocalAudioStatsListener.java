package com.ralbevan.mobile.mediasdk;

/**
 * Local audio stats the native engine reports.
 */
public interface OnLocalAudioStatsListener {
    void onLocalAudioStats(LocalAudioStats newStats);
}
