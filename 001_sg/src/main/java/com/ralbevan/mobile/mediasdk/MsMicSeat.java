/*
 * Holds one mic seat's state: a uid, a seat number, video and audio mute flags, an int timestamp,
 * extra info and a channel name. It is Parcelable, and the Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them: long, int, byte, byte, int, String, String. Any
 * field added or reordered must change both methods together.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class MsMicSeat implements Parcelable {

    final long mUid;

    final int mMicNum;

    final boolean mVideoMuted;

    final boolean mAudioMuted;

    /**
     * An int, so the timestamp is limited to a 32-bit signed range.
     */
    final int mTimestamp;

    final String mExtraInfo;

    final String mChannelName;

    /**
     * Stores the values with no checks; the strings may be null.
     */
    public MsMicSeat(
            long Uid,
            int MicNum,
            boolean VideoMuted,
            boolean AudioMuted,
            int Timestamp,
            String ExtraInfo,
            String ChannelName) {
        this.mUid = Uid;
        this.mMicNum = MicNum;
        this.mVideoMuted = VideoMuted;
        this.mAudioMuted = AudioMuted;
        this.mTimestamp = Timestamp;
        this.mExtraInfo = ExtraInfo;
        this.mChannelName = ChannelName;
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

    @Override
    public final String toString() {
        return "MsMicSeat{"
                + "mUid=" + mUid
                + ",mMicNum=" + mMicNum
                + ",mVideoMuted=" + mVideoMuted
                + ",mAudioMuted=" + mAudioMuted
                + ",mTimestamp=" + mTimestamp
                + ",mExtraInfo=" + mExtraInfo
                + ",mChannelName=" + mChannelName
                + "}";
    }

    public static final Creator<MsMicSeat> CREATOR = new Creator<MsMicSeat>() {
        @Override
        public final MsMicSeat createFromParcel(Parcel in) {
            return new MsMicSeat(in);
        }

        @Override
        public final MsMicSeat[] newArray(int size) {
            return new MsMicSeat[size];
        }
    };

    /**
     * Each read must match the write at the same position, because a Parcel has no field names and
     * a mismatch shifts every later value.
     */
    public MsMicSeat(Parcel in) {
        mUid = in.readLong();
        mMicNum = in.readInt();
        mVideoMuted = in.readByte() != 0;     //mVideoMuted == true if byte != 0
        mAudioMuted = in.readByte() != 0;     //mAudioMuted == true if byte != 0
        mTimestamp = in.readInt();
        // readString returns null when writeString was given null, so null extra info or channel
        // names survive a round trip.
        mExtraInfo = in.readString();
        mChannelName = in.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUid);
        dest.writeInt(mMicNum);
        dest.writeByte((byte) (mVideoMuted ? 1 : 0));     //if mVideoMuted == true, byte == 1
        dest.writeByte((byte) (mAudioMuted ? 1 : 0));     //if mAudioMuted == true, byte == 1
        dest.writeInt(mTimestamp);
        dest.writeString(mExtraInfo);
        dest.writeString(mChannelName);
    }
}
