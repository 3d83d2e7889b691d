/*
 * Describes one user's entry in a live-transcoding layout: uid, x and y, width and height,
 * z-order, alpha and audio channel. It is Parcelable, and the Parcel constructor mirrors
 * writeToParcel's order.
 */
package com.ralbevan.mobile.mediasdk;

import android.os.Parcel;
import android.os.Parcelable;

public final class TranscodingUser implements Parcelable {

    final long mUid;

    final int mX;

    final int mY;

    final int mWidth;

    final int mHeight;

    final int mZOrder;

    final float mAlpha;

    final int mAudioChannel;

    /**
     * Values are stored without range checks, so negative sizes or any alpha value pass through
     * unchanged.
     */
    public TranscodingUser(
            long Uid,
            int X,
            int Y,
            int Width,
            int Height,
            int ZOrder,
            float Alpha,
            int AudioChannel) {
        this.mUid = Uid;
        this.mX = X;
        this.mY = Y;
        this.mWidth = Width;
        this.mHeight = Height;
        this.mZOrder = ZOrder;
        this.mAlpha = Alpha;
        this.mAudioChannel = AudioChannel;
    }

    public final long getUid() {
        return mUid;
    }

    public final int getX() {
        return mX;
    }

    public final int getY() {
        return mY;
    }

    public final int getWidth() {
        return mWidth;
    }

    public final int getHeight() {
        return mHeight;
    }

    public final int getZOrder() {
        return mZOrder;
    }

    public final float getAlpha() {
        return mAlpha;
    }

    public final int getAudioChannel() {
        return mAudioChannel;
    }

    @Override
    public final String toString() {
        return "TranscodingUser{"
                + "mUid=" + mUid
                + ",mX=" + mX
                + ",mY=" + mY
                + ",mWidth=" + mWidth
                + ",mHeight=" + mHeight
                + ",mZOrder=" + mZOrder
                + ",mAlpha=" + mAlpha
                + ",mAudioChannel=" + mAudioChannel
                + "}";
    }

    public static final Creator<TranscodingUser> CREATOR = new Creator<TranscodingUser>() {
        @Override
        public final TranscodingUser createFromParcel(Parcel in) {
            return new TranscodingUser(in);
        }

        @Override
        public final TranscodingUser[] newArray(int size) {
            return new TranscodingUser[size];
        }
    };

    /**
     * Reads a long, five ints, a float and an int, which is 8 + 20 + 4 + 4 = 36 bytes of payload,
     * in the same order writeToParcel writes them.
     */
    public TranscodingUser(Parcel in) {
        mUid = in.readLong();
        mX = in.readInt();
        mY = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mZOrder = in.readInt();
        mAlpha = in.readFloat();
        mAudioChannel = in.readInt();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUid);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mZOrder);
        dest.writeFloat(mAlpha);
        dest.writeInt(mAudioChannel);
    }
}
