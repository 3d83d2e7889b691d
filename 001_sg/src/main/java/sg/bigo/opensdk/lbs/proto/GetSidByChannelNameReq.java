/*
 * Encodes and decodes a request that sends a channel name together with the user id, app id,
 * device id and token. marshall and unmarshall walk the fields in one shared order, and size()
 * gives the byte count marshall will need. A buffer that ends too early surfaces as
 * InvalidProtocolData instead of BufferUnderflowException.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class GetSidByChannelNameReq implements ProtoMessage {
    public int seqId;
    public String channelName;
    public long uid;
    public String appId;
    public String deviceId;
    public String token;

    @Override
    public int uri() {
        return 56975;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seq) {
        this.seqId = seq;
    }

    @Override
    public int size() {
        // The 12 fixed bytes are seqId (4) and uid (8). The four strings add their
        // ProtoUtils.stringSize lengths on top.
        return 12 + ProtoUtils.stringSize(channelName) + ProtoUtils.stringSize(appId) + ProtoUtils.stringSize(deviceId) + ProtoUtils.stringSize(token);
    }

    @Override
    public String toString() {
        return "PCS_GetSidByChannelNameReq{seqId=" + seqId + ",channelName=" + channelName + ",uid=" + uid +  ",appId=" + appId + ",deviceId=" + deviceId + ",token=" + token + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // The wire order is seqId, channelName, uid, appId, deviceId, token. unmarshall must read
        // in exactly this order, or every field after the first mismatch is decoded from the wrong
        // bytes.
        out.putInt(seqId);
        ProtoUtils.marshallString(out, channelName);
        out.putLong(uid);
        ProtoUtils.marshallString(out, appId);
        ProtoUtils.marshallString(out, deviceId);
        ProtoUtils.marshallString(out, token);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            channelName = ProtoUtils.unmarshallString(in);
            uid = in.getLong();
            appId = ProtoUtils.unmarshallString(in);
            deviceId = ProtoUtils.unmarshallString(in);
            token = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
