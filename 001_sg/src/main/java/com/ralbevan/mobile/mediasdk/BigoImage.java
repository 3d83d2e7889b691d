package com.ralbevan.mobile.mediasdk;

/**
 * Immutable image placed on a transcoded stream: URL and its rectangle, stored as given.
 */
public final class BigoImage {
    final String mUrl;
    final int mX;
    final int mY;
    final int mWidth;
    final int mHeight;

    public BigoImage(String url, int x, int y, int width, int height) {
        this.mUrl = url;
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
    }
}
