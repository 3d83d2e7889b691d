/*
 * Immutable report of an RTMP stream's state for one session id; the url, state and error code are
 * fixed at construction and read back through getters.
 */
package com.ralbevan.mobile.mediasdk;

public final class KAudioSdkRtmpStreamStateInfo {
    final long mSid;
    final String mRtmpUrl;
    final KMediaRtmpStreamState mState;
    final KMediaRtmpStreamErrCode mErrCode;

    /**
     * Stores the references as given with no null checks, so any getter may return null.
     */
    public KAudioSdkRtmpStreamStateInfo(long sid, String rtmpUrl, KMediaRtmpStreamState state, KMediaRtmpStreamErrCode errCode) {
        this.mSid = sid;
        this.mRtmpUrl = rtmpUrl;
        this.mState = state;
        this.mErrCode = errCode;
    }

    public final long getSid() {
        return mSid;
    }

    public final String getRtmpUrl() {
        return mRtmpUrl;
    }

    public final KMediaRtmpStreamState getState() {
        return mState;
    }

    public final KMediaRtmpStreamErrCode getErrCode() {
        return mErrCode;
    }

    /**
     * Null fields print as the text null through string concatenation.
     */
    @Override
    public final String toString() {
        return "KAudioSdkRtmpStreamStateInfo{" +
                "mSid=" + mSid + "," +
                "mRtmpUrl=" + mRtmpUrl + "," +
                "mState=" + mState + "," +
                "mErrCode=" + mErrCode +
                "}";
    }
}
