/*
 * Immutable reply to a mic-enable request. It holds the id and sequence id that pair it with its
 * request, a result code where 0 means success, the latest mic-seat mapping version and the list
 * of seats. It is Parcelable, so it can travel in a Parcel. The Parcel constructor must read the
 * fields in the same order writeToParcel writes them: four longs, then the list.
 */
package com.ralbevan.mobile.videosdk;

import java.util.ArrayList;

public final class VsEnableMicRes implements android.os.Parcelable {

    /**
     * 返回id, 与req中的id一致
     */
    final long mSid;

    /**
     * 请求维度的一个唯一id, 将req/res配对
     */
    final long mSeqId;

    /**
     * 返回码, 0表示成功
     */
    final long mResCode;

    /**
     * 最新的麦位映射表的版本
     */
    final long mOrderVersion;

    /**
     * 位于语音房内的麦位信息
     */
    final ArrayList<VsMicSeat> mMicSeats;

    /**
     * The seat list is stored as passed in, and getMicSeats returns that same list, so changes to
     * it are visible through this object.
     */
    public VsEnableMicRes(
            long mSid_,
            long mSeqId_,
            long mResCode_,
            long mOrderVersion_,
            ArrayList<VsMicSeat> mMicSeats_) {
        mSid = mSid_;
        mSeqId = mSeqId_;
        mResCode = mResCode_;
        mOrderVersion = mOrderVersion_;
        mMicSeats = mMicSeats_;
    }

    public final long getSid() {
        return mSid;
    }

    public final long getSeqId() {
        return mSeqId;
    }

    public final long getResCode() {
        return mResCode;
    }

    public final long getOrderVersion() {
        return mOrderVersion;
    }

    public final ArrayList<VsMicSeat> getMicSeats() {
        return mMicSeats;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("VsEnableMicRes{");
        stringBuilder.append("mSid");
        stringBuilder.append('=');
        stringBuilder.append(mSid);
        stringBuilder.append(",mSeqId");
        stringBuilder.append('=');
        stringBuilder.append(mSeqId);
        stringBuilder.append(",mResCode");
        stringBuilder.append('=');
        stringBuilder.append(mResCode);
        stringBuilder.append(",mOrderVersion");
        stringBuilder.append('=');
        stringBuilder.append(mOrderVersion);
        stringBuilder.append(",mMicSeats");
        stringBuilder.append('=');
        stringBuilder.append(mMicSeats);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor.
     */
    public static final android.os.Parcelable.Creator<VsEnableMicRes> CREATOR = new android.os.Parcelable.Creator<VsEnableMicRes>() {
        @Override
        public final VsEnableMicRes createFromParcel(android.os.Parcel parcel) {
            return new VsEnableMicRes(parcel);
        }
        @Override
        public final VsEnableMicRes[] newArray(int size) {
            return new VsEnableMicRes[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: sid, seqId, resCode, orderVersion, then the list. A
     * new list is created first, so mMicSeats is not null after this constructor runs.
     */
    public VsEnableMicRes(android.os.Parcel parcel) {
        mSid = parcel.readLong();
        mSeqId = parcel.readLong();
        mResCode = parcel.readLong();
        mOrderVersion = parcel.readLong();
        mMicSeats = new ArrayList<>();
        // Elements are rebuilt with this class's class loader.
        parcel.readList(mMicSeats, getClass().getClassLoader());
    }

    @Override
    public final int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(android.os.Parcel parcel, int flags) {
        // Any change to this order must be matched in the Parcel constructor, or every later field
        // would be read from the wrong position.
        parcel.writeLong(mSid);
        parcel.writeLong(mSeqId);
        parcel.writeLong(mResCode);
        parcel.writeLong(mOrderVersion);
        parcel.writeList(mMicSeats);
    }
}
