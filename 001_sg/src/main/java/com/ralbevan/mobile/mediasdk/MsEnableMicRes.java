/*
 * Carries the result of a mic-enable request: a sid, a sequence id, a result code, an order
 * version and a list of MsMicSeat entries. It implements Parcelable so it can be passed through
 * Android Parcels. writeToParcel and the Parcel constructor must use the same field order: four
 * longs, then the list.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class MsEnableMicRes implements Parcelable {

    final long mSid;

    final long mSeqId;

    final long mResCode;

    final long mOrderVersion;

    /**
     * Only the reference is final; the list is stored and returned as given, so changes made
     * through getMicSeats() are visible to every holder.
     */
    final ArrayList<MsMicSeat> mMicSeats;

    public MsEnableMicRes(
            long Sid,
            long SeqId,
            long ResCode,
            long OrderVersion,
            ArrayList<MsMicSeat> MicSeats) {
        this.mSid = Sid;
        this.mSeqId = SeqId;
        this.mResCode = ResCode;
        this.mOrderVersion = OrderVersion;
        this.mMicSeats = MicSeats;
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

    public final ArrayList<MsMicSeat> getMicSeats() {
        return mMicSeats;
    }

    @Override
    public final String toString() {
        return "MsEnableMicRes{"
                + "mSid=" + mSid
                + ",mSeqId=" + mSeqId
                + ",mResCode=" + mResCode
                + ",mOrderVersion=" + mOrderVersion
                + ",mMicSeats=" + mMicSeats
                + "}";
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<MsEnableMicRes> CREATOR = new Creator<MsEnableMicRes>() {
        @Override
        public final MsEnableMicRes createFromParcel(Parcel in) {
            return new MsEnableMicRes(in);
        }

        @Override
        public final MsEnableMicRes[] newArray(int size) {
            return new MsEnableMicRes[size];
        }
    };

    public MsEnableMicRes(Parcel in) {
        mSid = in.readLong();
        mSeqId = in.readLong();
        mResCode = in.readLong();
        mOrderVersion = in.readLong();
        // A fresh list is created because readList appends into an existing list; a null list
        // written by writeList reads back as an empty list, not null.
        mMicSeats = new ArrayList<MsMicSeat>();
        // This class's loader is used to instantiate the MsMicSeat elements written by writeList.
        in.readList(mMicSeats, getClass().getClassLoader());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSid);
        dest.writeLong(mSeqId);
        dest.writeLong(mResCode);
        dest.writeLong(mOrderVersion);
        dest.writeList(mMicSeats);
    }
}
