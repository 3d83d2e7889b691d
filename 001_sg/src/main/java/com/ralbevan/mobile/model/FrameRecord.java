/*
 * Plain mutable holder for one frame's timing, counters, payload bytes, type and status, with zero
 * or null defaults and no behavior of its own.
 */
package com.ralbevan.mobile.model;

public final class FrameRecord {

    public long startTime = 0L;
    public long endTime = 0L;
    public int count = 0;
    public long durationMs = 0L;
    public byte[] payload = null;
    public long lastUpdateTime = 0L;
    public long sequence = 0L;
    public int mode = 0;
    public byte type = 0;
    public int size = 0;
    public byte status = 0;
    public byte[] extra = null;
}
// vi: sw=4 ts=4 et
