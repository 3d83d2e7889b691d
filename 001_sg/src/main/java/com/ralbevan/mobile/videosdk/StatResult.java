package com.ralbevan.mobile.videosdk;

/**
 * One stat report from the native video engine, filled by YYVideoJniProxy.getStatResult.
 */
public class StatResult {
    public String bwListJson;
    public int id;
    public int curLevel;
    public int jitterLen;
    public int decCapacity;
    public int recvBitrate;
    public int netType;
    public int stuckTime;
    public int stuckCount;
    public int adaptiveCodeRateOpen;
}
