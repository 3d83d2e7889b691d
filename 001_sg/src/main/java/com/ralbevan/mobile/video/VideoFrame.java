/*
 * Mutable holder for one video frame's format, size, four timestamps and Y and UV buffers.
 */
package com.ralbevan.mobile.video;

public final class VideoFrame {

    public int format;
    public int width;
    public int height;
    public long receivedTime;
    public long sentTime;
    public long startTime;
    public long endTime;
    public byte[] yData;
    public byte[] uvData;
}
