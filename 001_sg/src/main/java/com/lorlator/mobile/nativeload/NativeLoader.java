package com.lorlator.mobile.nativeload;

/**
 * Loads the beauty engine's native libraries by name.
 */
public final class NativeLoader {
    public static void loadLibrary(String name) {
        System.loadLibrary(name);
    }
}
