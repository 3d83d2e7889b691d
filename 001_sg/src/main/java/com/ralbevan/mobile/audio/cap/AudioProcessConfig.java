package com.ralbevan.mobile.audio.cap;

/**
 * Process-wide capture processing switch: whether the mobile echo canceller (AECM) is wanted.
 * YYMediaInterface.enableAEC sets it from the speakerphone state when the audio service starts.
 */
public final class AudioProcessConfig {

    private static volatile boolean aecmEnabled = false;

    private AudioProcessConfig() {
    }

    public static void enableAecm(boolean enable) {
        aecmEnabled = enable;
    }
}
