/*
 * Describes, immutably, one user's placement in a transcoded layout: uid, position, size, z-order,
 * alpha and audio channel, each readable through a getter. The class is Parcelable, so instances
 * can be passed through Android Parcels. writeToParcel writes the eight fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in exactly that order.
 */
package sg.bigo.opensdk.api.struct;

import android.os.Parcel;
import android.os.Parcelable;

@DataClass
public class BigoTranscodingUser implements Parcelable {
    final long mUid;
    final int mX;
    final int mY;
    final int mWidth;
    final int mHeight;
    final int mZOrder;
    final float mAlpha;
    final int mAudioChannel;

    /**
     * Values are stored as given, without range checks; for example, alpha is not clamped and
     * width may be zero or negative.
     */
    public BigoTranscodingUser(final long uid, final int x, final int y,
                               final int width, final int height, final int zorder,
                               final float alpha, final int audioChannel) {
        this.mUid = uid;
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;
        this.mZOrder = zorder;
        this.mAlpha = alpha;
        this.mAudioChannel = audioChannel;
    }

    public long getUid() {
        return mUid;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getZOrder() {
        return mZOrder;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public int getAudioChannel() {
        return mAudioChannel;
    }

    @Override
    public String toString() {
        // The output is labelled TranscodingUser, not the class name. LiveTranscoding's toString
        // prints its user map through this method.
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

// Parcelable interface
    public static final Parcelable.Creator<BigoTranscodingUser> CREATOR =
            new Parcelable.Creator<BigoTranscodingUser>() {
                @Override
                public final BigoTranscodingUser createFromParcel(Parcel source) {
                    // Delegates to the Parcel constructor, which must consume exactly what
                    // writeToParcel produced.
                    return new BigoTranscodingUser(source);
                }

                @Override
                public final BigoTranscodingUser[] newArray(int size) {
                    // Required by Parcelable.Creator for typed arrays; the new array's elements
                    // start as null.
                    return new BigoTranscodingUser[size];
                }
            };

    /**
     * Reads must mirror writeToParcel field for field: a long uid, five ints, a float, then an
     * int. Adding, removing or reordering a field on only one side shifts every later value, for
     * example making mAlpha read the bits of an int.
     */
    public BigoTranscodingUser(Parcel source) {
        mUid = source.readLong();
        mX = source.readInt();
        mY = source.readInt();
        mWidth = source.readInt();
        mHeight = source.readInt();
        mZOrder = source.readInt();
        mAlpha = source.readFloat();
        mAudioChannel = source.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order here is the contract with the Parcel constructor above.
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
