/*
 * Response message with uri 19202 carrying a result code along with appId, uid and sid. The
 * inherited code field is written and read second, after seqId, and is then followed by appId and
 * the two longs.
 */
package sg.bigo.opensdk.lbs.proto.z;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class SetPublishStreamUrlRes extends BaseResponse {
    public int seqId;
    public String appId;
    public long uid;
    public long sid;


    public SetPublishStreamUrlRes() {

    }

    @Override
    public final int uri() {
        return 19202;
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
        // The 24 fixed bytes are seqId 4 + code 4 + uid 8 + sid 8, plus the appId string as sized
        // by ProtoUtils.
        return 24 + ProtoUtils.stringSize(appId);
    }

    @Override
    public final String toString() {
        return "PCS_SetPublishStreamUrlRes{" + "seqId=" + seqId + ",resCode=" + code +
                ",appId=" + appId + ",uid=" + uid + ",sid=" + sid + "}";
    }

    @Override
    public final ByteBuffer marshall(ByteBuffer buffer) {
        buffer.putInt(this.seqId);
        // code belongs to BaseResponse, and it is serialized here between seqId and appId.
        buffer.putInt(this.code);
        ProtoUtils.marshallString(buffer, this.appId);
        buffer.putLong(this.uid);
        buffer.putLong(this.sid);
        return buffer;
    }

    @Override
    public final void unmarshall(ByteBuffer buffer) throws InvalidProtocolData {
        try {
            this.seqId = buffer.getInt();
            this.code = buffer.getInt();
            this.appId = ProtoUtils.unmarshallString(buffer);
            this.uid = buffer.getLong();
            this.sid = buffer.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
