/*
 * Represents a mic-seat snapshot: a sid, a version number and the list of MsMicSeat entries. It is
 * Parcelable, writing two longs and then the list, and reading them back in the same order.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class MsMicSeats implements Parcelable {

    final long mSid;

    final long mVersion;

    /**
     * The list reference is final but not its contents, and getMicSeats returns this same list.
     */
    final ArrayList<MsMicSeat> mMicSeats;

    public MsMicSeats(
            long Sid,
            long Version,
            ArrayList<MsMicSeat> MicSeats) {
        this.mSid = Sid;
        this.mVersion = Version;
        this.mMicSeats = MicSeats;
    }

    public final long getSid() {
        return mSid;
    }

    public final long getVersion() {
        return mVersion;
    }

    public final ArrayList<MsMicSeat> getMicSeats() {
        return mMicSeats;
    }

    @Override
    public final String toString() {
        return "MsMicSeats{"
                + "mSid=" + mSid
                + ",mVersion=" + mVersion
                + ",mMicSeats=" + mMicSeats
                + "}";
    }

    public static final Creator<MsMicSeats> CREATOR = new Creator<MsMicSeats>() {
        @Override
        public final MsMicSeats createFromParcel(Parcel in) {
            return new MsMicSeats(in);
        }

        @Override
        public final MsMicSeats[] newArray(int size) {
            return new MsMicSeats[size];
        }
    };

    public MsMicSeats(Parcel in) {
        mSid = in.readLong();
        mVersion = in.readLong();
        // readList fills an existing list, so one is created first; a null list comes back empty.
        mMicSeats = new ArrayList<MsMicSeat>();
        // This class's loader resolves the MsMicSeat creator for each element.
        in.readList(mMicSeats, getClass().getClassLoader());
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSid);
        dest.writeLong(mVersion);
        dest.writeList(mMicSeats);
    }
}
