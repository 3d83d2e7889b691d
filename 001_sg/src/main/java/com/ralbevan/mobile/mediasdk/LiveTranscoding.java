/*
 * Immutable set of transcoding output settings: video size, bitrate, frame rate, GOP and
 * low-latency flag; audio sample rate, bitrate, channels and profiles; image and color layers;
 * extra info; and a map of users keyed by long. Values are stored exactly as passed, with no
 * validation, and each is read through its own getter; toString prints all of them.
 */
package com.ralbevan.mobile.mediasdk;

import java.util.HashMap;

public final class LiveTranscoding {
    /**
     * Output frame dimensions are taken as given; zero or negative values are not rejected here.
     */
    final int mWidth;
    final int mHeight;
    final int mVideoBitrate;
    final int mVideoFramerate;
    final boolean mLowLatency;
    final int mVideoGop;
    final BigoImage mWatermark;
    final BigoImage mBackgroundImage;
    final AudioSampleRateType mAudioSampleRate;
    final int mAudioBitrate;
    final int mAudioChannels;
    final AudioCodecProfileType mAudioCodecProfile;
    final VideoCodecProfileType mVideoCodecProfile;
    /**
     * The color is held as text and is not parsed or checked in this class.
     */
    final String mBackgroundColor;
    final String mTranscodingExtraInfo;
    /**
     * Stored by reference, not copied, so later changes to the caller's map are visible through
     * getTranscodingUsers.
     */
    final HashMap<Long, TranscodingUser> mTranscodingUsers;

    /**
     * Takes sixteen arguments in field order. Several neighbours share the type int, so swapping
     * videoBitrate and videoFramerate, for example, still compiles.
     */
    public LiveTranscoding(int width, int height, int videoBitrate, int videoFramerate, boolean lowLatency,
                           int videoGop, BigoImage watermark, BigoImage backgroundImage, AudioSampleRateType audioSampleRate,
                           int audioBitrate, int audioChannels, AudioCodecProfileType audioCodecProfile,
                           VideoCodecProfileType videoCodecProfile, String backgroundColor, String transcodingExtraInfo,
                           HashMap<Long, TranscodingUser> transcodingUsers) {
        this.mWidth = width;
        this.mHeight = height;
        this.mVideoBitrate = videoBitrate;
        this.mVideoFramerate = videoFramerate;
        this.mLowLatency = lowLatency;
        this.mVideoGop = videoGop;
        this.mWatermark = watermark;
        this.mBackgroundImage = backgroundImage;
        this.mAudioSampleRate = audioSampleRate;
        this.mAudioBitrate = audioBitrate;
        this.mAudioChannels = audioChannels;
        this.mAudioCodecProfile = audioCodecProfile;
        this.mVideoCodecProfile = videoCodecProfile;
        this.mBackgroundColor = backgroundColor;
        this.mTranscodingExtraInfo = transcodingExtraInfo;
        this.mTranscodingUsers = transcodingUsers;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    public final int getVideoBitrate() {
        return mVideoBitrate;
    }

    public final int getVideoFramerate() {
        return mVideoFramerate;
    }

    public final boolean getLowLatency() {
        return mLowLatency;
    }

    public final int getVideoGop() {
        return mVideoGop;
    }

    public final BigoImage getWatermark() {
        return mWatermark;
    }

    public final BigoImage getBackgroundImage() {
        return mBackgroundImage;
    }

    public final AudioSampleRateType getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public final int getAudioBitrate() {
        return mAudioBitrate;
    }

    public final int getAudioChannels() {
        return mAudioChannels;
    }

    public final AudioCodecProfileType getAudioCodecProfile() {
        return mAudioCodecProfile;
    }

    public final VideoCodecProfileType getVideoCodecProfile() {
        return mVideoCodecProfile;
    }

    public final String getBackgroundColor() {
        return mBackgroundColor;
    }

    public final String getTranscodingExtraInfo() {
        return mTranscodingExtraInfo;
    }

    /**
     * Returns the stored map itself, so edits made through it change this object's user set even
     * though the field is final.
     */
    public final HashMap<Long, TranscodingUser> getTranscodingUsers() {
        return mTranscodingUsers;
    }

    @Override
    public final String toString() {
        // Nested values print through their own toString, and the user map prints in HashMap
        // iteration order, which is unspecified.
        return "LiveTranscoding{" +
                "mWidth=" + mWidth + "," +
                "mHeight=" + mHeight + "," +
                "mVideoBitrate=" + mVideoBitrate + "," +
                "mVideoFramerate=" + mVideoFramerate + "," +
                "mLowLatency=" + mLowLatency + "," +
                "mVideoGop=" + mVideoGop + "," +
                "mWatermark=" + mWatermark + "," +
                "mBackgroundImage=" + mBackgroundImage + "," +
                "mAudioSampleRate=" + mAudioSampleRate + "," +
                "mAudioBitrate=" + mAudioBitrate + "," +
                "mAudioChannels=" + mAudioChannels + "," +
                "mAudioCodecProfile=" + mAudioCodecProfile + "," +
                "mVideoCodecProfile=" + mVideoCodecProfile + "," +
                "mBackgroundColor=" + mBackgroundColor + "," +
                "mTranscodingExtraInfo=" + mTranscodingExtraInfo + "," +
                "mTranscodingUsers=" + mTranscodingUsers +
                "}";
    }
}
