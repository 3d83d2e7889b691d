/*
 * Holds the reply that pairs a channel name with a long sid, plus the inherited result code. The
 * fields are read and written in the order seqId, code, channelName, sid. A decode failure is
 * logged and then rethrown as InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class GetSidByChannelNameRes extends BaseResponse {
    public int seqId;
    public String channelName;
    public long sid;

    public GetSidByChannelNameRes() {
    }

    /**
     * Builds a reply with the given sid and code set to 200. seqId stays 0 and channelName stays
     * null until they are assigned.
     */
    public GetSidByChannelNameRes(long sid) {
        this.sid = sid;
        code = 200;
    }

    @Override
    public int uri() {
        return 57231;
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
        // The 16 fixed bytes are seqId (4), code (4) and sid (8). channelName adds its
        // ProtoUtils.stringSize length.
        return 16 + ProtoUtils.stringSize(channelName);
    }

    @Override
    public String toString() {
        return "PCS_GetSidByChannelNameRes{seqId=" + seqId + ",resCode=" + code + ",channelName=" + channelName + ",sid=" + sid + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(code);
        ProtoUtils.marshallString(out, channelName);
        out.putLong(sid);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            code = in.getInt();
            channelName = ProtoUtils.unmarshallString(in);
            sid = in.getLong();
        } catch (BufferUnderflowException e) {
            // The underflow is logged before it is wrapped, so the failure appears in the log even
            // if a caller swallows the exception.
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
