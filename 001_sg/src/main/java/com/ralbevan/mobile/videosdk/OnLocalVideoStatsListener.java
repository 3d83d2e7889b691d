package com.ralbevan.mobile.videosdk;

/**
 * Called by the native video engine with the statistics of the local video stream.
 */
public interface OnLocalVideoStatsListener {
    void onLocalVideoStats(LocalVideoStats stats);
}
