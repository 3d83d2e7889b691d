/*
 * An immutable frame format and size that can cross process or component boundaries as an Android
 * Parcelable. writeToParcel writes the format ordinal, width and height in that order. The Parcel
 * constructor reads them back in the same order, and CREATOR is the hook Android uses to call that
 * constructor. Any change to the field order must be made in both places.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class LorleliaVideoFrameParam implements Parcelable {
    final LorleliaVideoFrameFormat mFormat;
    final int                     mWidth;
    final int                     mHeight;

    public LorleliaVideoFrameParam(LorleliaVideoFrameFormat format, int width, int height){

        mFormat = format;
        mWidth = width;
        mHeight = height;
    }

    public final LorleliaVideoFrameFormat getFormat() {
        return mFormat;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    @Override
    public final String toString() {
        // With width 640 and height 480, the output ends "mWidth=640,mHeight=480}"; the format
        // prints through its own toString.
        return new StringBuilder().append("LorleliaVideoFrameParam{")
                .append("mFormat=").append(mFormat).append(",")
                .append("mWidth=").append(mWidth).append(",")
                .append("mHeight=").append(mHeight)
                .append("}")
                .toString();
    }

    /**
     * Android finds this static field by reflection to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<LorleliaVideoFrameParam> CREATOR =
            new Parcelable.Creator<LorleliaVideoFrameParam>() {
                public final LorleliaVideoFrameParam createFromParcel(Parcel in) {
                    return new LorleliaVideoFrameParam(in);
                }

                // The array is returned filled with nulls; the framework fills it in.
                public final LorleliaVideoFrameParam[] newArray(int size) {
                    return new LorleliaVideoFrameParam[size];
                }
            };

    public LorleliaVideoFrameParam(Parcel in) {
        // An ordinal outside values() makes this throw ArrayIndexOutOfBoundsException.
        mFormat = LorleliaVideoFrameFormat.values()[in.readInt()];
        mWidth = in.readInt();
        mHeight = in.readInt();
    }

    public final int describeContents() {
        // Zero because the parcel holds only ints and no file descriptors.
        return 0;
    }

    public final void writeToParcel(Parcel out, int flags) {
        // The format is sent by ordinal, so reordering the LorleliaVideoFrameFormat constants
        // changes how sent values decode.
        out.writeInt(mFormat.ordinal());
        out.writeInt(mWidth);
        out.writeInt(mHeight);
    }
}
