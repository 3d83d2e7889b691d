/*
 * Holds one process-wide map from Integer to Integer, created when the class loads.
 */
package com.ralbevan.mobile.audio.cache;

import java.util.HashMap;

public final class ValueCache {
    public static final HashMap<Integer, Integer> cache;

    static {
        cache = new HashMap<Integer, Integer>();
    }
}
