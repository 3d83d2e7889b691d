/*
 * Request to fetch media servers again for a uid and sid, carrying a short flag and the app id in
 * both int and string form. marshall and unmarshall use the order seqId, uid, sid, flag, appIdInt,
 * appIdStr, and size() adds the fixed part kept in baseSize to the encoded length of the string.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class ReGetMediaServer implements ProtoMessage {

    /**
     * 4 for seqId, 8 for uid, 8 for sid, 2 for flag and 4 for appIdInt make 26 fixed bytes; every
     * instance shares this value.
     */
    static int baseSize = 4 + 8 + 8 + 2 + 4;
    public int seqId;
    public long uid;
    public long sid;
    public short flag;
    public int appIdInt;
    public String appIdStr;

    public ReGetMediaServer() {
    }

    @Override
    public int uri() {
        return 29839;
    }

    @Override
    public int seq() {
        return seqId;
    }

    @Override
    public void setSeq(int seqId) {
        this.seqId = seqId;
    }

    @Override
    public String toString() {
        return "PCS_SDKReGetMediaServer{" +
                "seqId=" + seqId +
                ", uid=" + uid +
                ", sid=" + sid +
                ", flag=" + flag +
                ", appIdInt=" + appIdInt +
                ", appIdStr='" + appIdStr + '\'' +
                '}';
    }

    @Override
    public int size() {
        return baseSize + ProtoUtils.calcMarshallSize(appIdStr);
    }

    @Override
    public ByteBuffer marshall(ByteBuffer bb) {
        bb.putInt(seqId);
        bb.putLong(uid);
        bb.putLong(sid);
        bb.putShort(flag);
        bb.putInt(appIdInt);
        ProtoUtils.marshall(bb, appIdStr);
        return bb;
    }

    @Override
    public void unmarshall(ByteBuffer bb) throws InvalidProtocolData {
        // A BufferUnderflowException from any of these reads is rethrown as InvalidProtocolData,
        // and fields read before it stay set.
        try {
            seqId = bb.getInt();
            uid = bb.getLong();
            sid = bb.getLong();
            flag = bb.getShort();
            appIdInt = bb.getInt();
            appIdStr = ProtoUtils.unmarshallString(bb);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
