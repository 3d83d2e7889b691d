/*
 * Immutable holder of one long join-channel time in milliseconds, exposed by a getter and printed
 * by toString.
 */
package com.ralbevan.mobile.mediasdk;

public final class MediaChannelInfo {
    final long mJoinchannelMillisecond;

    public MediaChannelInfo(long joinchannelMillisecond) {
        this.mJoinchannelMillisecond = joinchannelMillisecond;
    }

    public final long getJoinchannelMillisecond() {
        return mJoinchannelMillisecond;
    }

    @Override
    public final String toString() {
        return "MediaChannelInfo{" +
                "mJoinchannelMillisecond=" + mJoinchannelMillisecond +
                "}";
    }
}
