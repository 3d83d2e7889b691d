/*
 * Immutable value holding the join-channel time in milliseconds, passed to
 * VideoCrossPlatformApi.preSetJoinChannelInfo.
 */
package com.ralbevan.mobile.videosdk;

public final class VideoChannelInfo {

    /**
     * 加入频道时间
     */
    final long mJoinchannelMillisecond;

    public VideoChannelInfo(long mJoinchannelMillisecond_) {
        mJoinchannelMillisecond = mJoinchannelMillisecond_;
    }

    public final long getJoinchannelMillisecond() {
        return mJoinchannelMillisecond;
    }

    @Override
    public final String toString() {
        // Renders as VideoChannelInfo{mJoinchannelMillisecond=<value>}.
        StringBuilder stringBuilder = new StringBuilder("VideoChannelInfo{");
        stringBuilder.append("mJoinchannelMillisecond");
        stringBuilder.append('=');
        stringBuilder.append(mJoinchannelMillisecond);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
