package com.ralbevan.mobile.videosdk;

/**
 * Clamping helpers for the touch zoom and focus-area math.
 */
public final class MathUtils {
    private MathUtils() {
    }

    public static int clamp(int x, int min, int max) {
        return x < min ? min : (x > max ? max : x);
    }

    public static float clamp(float x, float min, float max) {
        return x < min ? min : (x > max ? max : x);
    }
}
