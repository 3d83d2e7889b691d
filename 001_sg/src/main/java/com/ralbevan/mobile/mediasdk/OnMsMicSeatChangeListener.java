package com.ralbevan.mobile.mediasdk;

/**
 * Mic seat changes the native engine reports.
 */
public interface OnMsMicSeatChangeListener {
    void onMicSeatsUpdate(MsMicSeats micSeats);

    void onEnableMicRes(MsEnableMicRes enableMicRes);
}
