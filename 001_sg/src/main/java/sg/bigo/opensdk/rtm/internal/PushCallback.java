package sg.bigo.opensdk.rtm.internal;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.opensdk.proto.ProtoMessage;

/**
 * Handler for server pushed protocols
 */
public abstract class PushCallback<E extends ProtoMessage> extends ProtocolCallback<E> {
    /**
     * Seeded with uptime truncated to int so ids differ between runs; incrementing wraps on
     * overflow.
     */
    private static AtomicInteger sHashCodeGenerator = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private int mHashCode;

    public PushCallback() {
        // Each instance gets its own id, which drives both hashCode and equals.
        mHashCode = sHashCodeGenerator.addAndGet(1);
    }

    public abstract void onPush(E res);

    /**
     * Does receive NOT fully unmarshalled push message?
     * Do NOT override this method if you don't want receive RAW push message
     * @return false by default
     */
    public boolean needRawPush() {
        return false;
    }

    /**
     * Receive RAW push message
     * @param byteBuffer the NOT unmarshalled push message content
     * @param uri push message uri
     * @param version push message version
     */
    public void onPush(ByteBuffer byteBuffer, int uri, int version, String peerIpAddr) {
        // override by your own logic
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object object) {
        // Two push callbacks are equal only when their ids match.
        if (object != null && object instanceof PushCallback) {
            PushCallback that = (PushCallback) object;
            if (this.mHashCode == that.mHashCode) {
                return true;
            } else {
                return false;
            }
        } else {
            // Any other argument, including null, falls back to identity and gives false.
            return super.equals(object);
        }
    }
}
