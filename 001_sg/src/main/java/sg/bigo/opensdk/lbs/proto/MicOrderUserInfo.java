/*
 * Encodes one user entry of uid, timestamp and micFlag as a fixed 16-byte Marshallable record. It
 * has no uri or sequence id, unlike the message classes beside it.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.Marshallable;
import sg.bigo.opensdk.utils.Log;

public class MicOrderUserInfo implements Marshallable {
    public long uid;
    public int timestamp;
    public int micFlag;
    public String nickname;

    @Override
    public int size() {
        // 8 bytes for uid plus 4 each for timestamp and micFlag.
        return 16;
    }

    @Override
    public String toString() {
        return "MicOrderUserInfo{" +
                "uid=" + uid +
                ",timestamp=" + timestamp +
                ",micFlag=" + micFlag +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // The order uid, timestamp, micFlag must stay identical in unmarshall.
        out.putLong(uid);
        out.putInt(timestamp);
        out.putInt(micFlag);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            uid = in.getLong();
            timestamp = in.getInt();
            micFlag = in.getInt();
        } catch (BufferUnderflowException e) {
            // The error is logged, then wrapped so callers only need to handle
            // InvalidProtocolData.
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
