/*
 * Wire message with uri 18434 that sends a stream URL for a channel. It carries appId, token, uid,
 * sid, channel name, join timestamp, a one-byte type, the url and a one-byte certType. marshall
 * mixes string and fixed-width fields, and unmarshall must mirror that order exactly, because any
 * reordering shifts every later field. size gives the byte count marshall writes.
 */
package sg.bigo.opensdk.lbs.proto.z;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

/**
 * Client publish stream url to server.
 */
public final class SetPublishStreamUrl implements ProtoMessage {
    public int seqId;
    public String appId;
    public String token;
    public long uid;
    public long sid;
    public String channelName;
    public long joinChannelTs;
    /**
     * type and certType each occupy a single byte on the wire.
     */
    public byte type;
    public String url;
    public byte certType;

    public SetPublishStreamUrl() {

    }

    @Override
    public final int uri() {
        return 18434;
    }

    @Override
    public final void setSeq(int seq) {
        this.seqId = seq;
    }

    @Override
    public final int seq() {
        return this.seqId;
    }

    @Override
    public final int size() {
        // The 30 fixed bytes are seqId 4 + uid 8 + sid 8 + joinChannelTs 8 + type 1 + certType 1.
        // The four strings are sized by ProtoUtils.
        return 30 + ProtoUtils.stringSize(appId) + ProtoUtils.stringSize(token) +
                ProtoUtils.stringSize(channelName) + ProtoUtils.stringSize(url);
    }

    @Override
    public final String toString() {
        return "PCS_SetPublishStreamUrl{" + "seqId=" + seqId + ",appId=" + appId + ",token=" + token +
                ",uid=" + uid + ",sid=" + sid + ",channelName=" + channelName +
                ",joinchannelTs=" + joinChannelTs + ",type=" + type + ",url=" + url + ",certType=" + certType + "}";
    }

    @Override
    public final ByteBuffer marshall(ByteBuffer buffer) {
        buffer.putInt(this.seqId);
        ProtoUtils.marshallString(buffer, this.appId);
        ProtoUtils.marshallString(buffer, this.token);
        buffer.putLong(this.uid);
        buffer.putLong(this.sid);
        ProtoUtils.marshallString(buffer, this.channelName);
        buffer.putLong(this.joinChannelTs);
        buffer.put(this.type);
        ProtoUtils.marshallString(buffer, this.url);
        // certType is the final byte, after the url string.
        buffer.put(this.certType);
        return buffer;
    }

    @Override
    public final void unmarshall(ByteBuffer buffer) throws InvalidProtocolData {
        try {
            this.seqId = buffer.getInt();
            this.appId =  ProtoUtils.unmarshallString(buffer);
            this.token =  ProtoUtils.unmarshallString(buffer);
            this.uid = buffer.getLong();
            this.sid = buffer.getLong();
            this.channelName =  ProtoUtils.unmarshallString(buffer);
            this.joinChannelTs = buffer.getLong();
            this.type = buffer.get();
            this.url =  ProtoUtils.unmarshallString(buffer);
            this.certType = buffer.get();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
