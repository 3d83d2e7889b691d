package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;

/**
 * Media configs the native engine hands over, keyed by config id.
 */
public interface OnMediaConfigsCallback {
    void onMediaConfigsUpdate(HashMap<Integer, Integer> configs);
}
