/*
 * Holds an sid, a version number and a list of VsMicSeat entries, and writes them to and reads
 * them back from a Parcel in that order.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class VsMicSeats implements Parcelable {

    public VsMicSeats(long sid, long version, ArrayList<VsMicSeat> micSeats) {
        this.mSid = sid;
        this.mVersion = version;
        // Keeps the caller's list itself, not a copy; getMicSeats returns that same list, so
        // changes through either are seen here.
        this.mMicSeats = micSeats;
    }

    public final long getSid() {
        return mSid;
    }

    public final long getVersion() {
        return mVersion;
    }

    public final ArrayList<VsMicSeat> getMicSeats() {
        return mMicSeats;
    }

    public final String toString() {
        return ("VsMicSeats{mSid=" + mSid +
                ",mVersion=" + mVersion +
                ",mMicSeats=" + mMicSeats + "}");
    }

    final long mSid;
    final long mVersion;
    final ArrayList<VsMicSeat> mMicSeats;


    public VsMicSeats(Parcel in) {
        mSid = in.readLong();
        mVersion = in.readLong();
        mMicSeats = new ArrayList<>();
        // The class loader lets readList resolve the VsMicSeat elements; the list is created first
        // because readList appends into it.
        in.readList(mMicSeats, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSid);
        dest.writeLong(mVersion);
        // Each element is written with its class name followed by its own writeToParcel output.
        dest.writeList(mMicSeats);
    }

    public static final Parcelable.Creator<VsMicSeats> CREATOR = new Creator<VsMicSeats>() {
        @Override
        public VsMicSeats createFromParcel(Parcel in) {
            return new VsMicSeats(in);
        }

        @Override
        public VsMicSeats[] newArray(int size) {
            return new VsMicSeats[size];
        }
    };
}
