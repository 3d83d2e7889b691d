/*
 * Reply to a uid-list update for a channel, carrying the inherited result code plus sid, channel
 * name, uid and seqId. Unlike the request, the code goes first and seqId last on the wire;
 * marshall, unmarshall and size() all follow that layout.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class SetRoomPriUserListRes extends BaseResponse {
    public int seqId;
    public long sid;
    public String channelName;
    public long uid;

    public SetRoomPriUserListRes() {
    }

    /**
     * Lets a caller build a reply that has only a result code, with every other field left at its
     * default.
     */
    public SetRoomPriUserListRes(int resCode) {
        this.code = resCode;
    }

    @Override
    public int uri() {
        return 513935;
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
        // 4 for the code, 8 for sid, the encoded channel name, 8 for uid and 4 for seqId.
        return 4 + 8 + ProtoUtils.calcMarshallSize(channelName) + 8 + 4;
    }

    @Override
    public String toString() {
        return "PCS_SetRoomPriUserListRes{resCode=" + code
                + ",sid=" + sid
                + ",channelName=" + channelName
                + ",uid=" + uid
                + ",seqId=" + seqId
                + "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(code);
        out.putLong(sid);
        ProtoUtils.marshall(out, channelName);
        out.putLong(uid);
        out.putInt(seqId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            code = in.getInt();
            sid = in.getLong();
            channelName = ProtoUtils.unmarshallString(in);
            uid = in.getLong();
            // seqId is the final field, so a reply cut short loses the sequence id first and fails
            // with InvalidProtocolData.
            seqId = in.getInt();
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

}
