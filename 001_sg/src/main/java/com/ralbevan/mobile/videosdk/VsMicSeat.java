/*
 * Immutable record of one mic seat: a user id, seat number, video and audio mute flags, timestamp,
 * extra info and channel name, with getters and a toString for logging. It implements Parcelable
 * so it can be written to and rebuilt from a Parcel; the Parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class VsMicSeat implements Parcelable {

    public VsMicSeat(long uid, int micNum, boolean VideoMuted, boolean AudioMuted, int timeStamp, String extraInfo, String channelName) {
        this.mUid = uid;
        this.mMicNum = micNum;
        this.mVideoMuted = VideoMuted;
        this.mAudioMuted = AudioMuted;
        this.mTimestamp = timeStamp;
        this.mExtraInfo = extraInfo;
        this.mChannelName = channelName;
    }

    public final long getUid() {
        return mUid;
    }

    public final int getMicNum() {
        return mMicNum;
    }

    public final boolean getVideoMuted() {
        return mVideoMuted;
    }

    public final boolean getAudioMuted() {
        return mAudioMuted;
    }

    public final int getTimestamp() {
        return mTimestamp;
    }

    public final String getExtraInfo() {
        return mExtraInfo;
    }

    public final String getChannelName() {
        return mChannelName;
    }

    public final String toString() {
        return ("VsMicSeat{mUid=" + mUid +
                ",mMicNum=" + mMicNum +
                ",mVideoMuted=" + mVideoMuted +
                ",mAudioMuted=" + mAudioMuted +
                ",mTimestamp=" + mTimestamp +
                ",mExtraInfo=" + mExtraInfo +
                ",mChannelName=" + mChannelName + "}");
    }

    final long mUid;
    final int mMicNum;
    final boolean mVideoMuted;
    final boolean mAudioMuted;
    final int mTimestamp;
    final String mExtraInfo;
    final String mChannelName;


    /**
     * Reads in the same order and types as writeToParcel; adding or reordering a field means
     * changing both, or later fields read the wrong bytes.
     */
    public VsMicSeat(Parcel in) {
        mUid = in.readLong();
        mMicNum = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads as true.
        mVideoMuted = in.readByte() != 0;
        mAudioMuted = in.readByte() != 0;
        mTimestamp = in.readInt();
        mExtraInfo = in.readString();
        mChannelName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUid);
        dest.writeInt(mMicNum);
        dest.writeByte((byte) (mVideoMuted ? 1 : 0));
        dest.writeByte((byte) (mAudioMuted ? 1 : 0));
        dest.writeInt(mTimestamp);
        dest.writeString(mExtraInfo);
        dest.writeString(mChannelName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this static field; reading a parcelled list of seats, as VsMicSeats
     * does, uses it to rebuild each element.
     */
    public static final Parcelable.Creator<VsMicSeat> CREATOR = new Creator<VsMicSeat>() {
        @Override
        public VsMicSeat createFromParcel(Parcel in) {
            return new VsMicSeat(in);
        }

        @Override
        public VsMicSeat[] newArray(int size) {
            return new VsMicSeat[size];
        }
    };
}
