package com.ralbevan.mobile.videosdk;

/**
 * Called by the native video engine when the mic seats change or an enable-mic request is
 * answered.
 */
public interface OnVsMicSeatChangeListener {
    void onMicSeatsUpdate(VsMicSeats seats);

    void onEnableMicRes(VsEnableMicRes res);
}
