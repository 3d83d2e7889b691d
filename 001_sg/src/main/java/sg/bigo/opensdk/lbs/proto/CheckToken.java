/*
 * Encodes and decodes a token-check request holding a user id, app id, channel name, token and a
 * one-byte cert type. size() gives the encoded byte count, so a caller can allocate a buffer
 * before calling marshall. unmarshall reads the fields back in the same fixed order and reports a
 * short buffer as InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class CheckToken implements ProtoMessage {
    public int seqId;
    public long uid;
    public String appId;
    public String channelName;
    public String token;
    public byte certType;

    @Override
    public int uri() {
        return 30351;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seq) {
        seqId = seq;
    }

    @Override
    public int size() {
        // The fixed part is 13 bytes: 4 for seqId, 8 for uid and 1 for certType. Each of the three
        // strings adds whatever ProtoUtils.stringSize reports for it.
        return 13 + ProtoUtils.stringSize(appId) + ProtoUtils.stringSize(channelName) + ProtoUtils.stringSize(token);
    }

    @Override
    public String toString() {
        return "PCS_CheckToken{" + "seqId=" + seqId + ",uid=" + uid + ",appId=" + appId + ",channelName=" + channelName
                + ",token=" + token + ",certType=" + certType +'}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // This write order has to match the read order in unmarshall, because the encoding carries
        // only values and no field markers.
        out.putInt(seqId);
        out.putLong(uid);
        ProtoUtils.marshallString(out, appId);
        ProtoUtils.marshallString(out, channelName);
        ProtoUtils.marshallString(out, token);
        out.put(certType);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            uid = in.getLong();
            appId = ProtoUtils.unmarshallString(in);
            channelName = ProtoUtils.unmarshallString(in);
            token = ProtoUtils.unmarshallString(in);
            // certType is the last byte read, so its value depends on every string before it
            // having been decoded at the right length.
            certType = in.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
