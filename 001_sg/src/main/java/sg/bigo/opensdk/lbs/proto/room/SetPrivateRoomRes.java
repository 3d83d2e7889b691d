/*
 * Holds the reply to the private-room request: seqId, the inherited result code, sid and uid, all
 * fixed-width. The encoding is always 24 bytes. marshall and unmarshall share the order seqId,
 * code, sid, uid, and a short buffer raises InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public final class SetPrivateRoomRes extends BaseResponse {
    public int seqId;
    public long sid;
    public long uid;

    @Override
    public int uri() {
        return 59279;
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
        // 4 (seqId) + 4 (code) + 8 (sid) + 8 (uid) = 24 bytes.
        return 24;
    }

    @Override
    public String toString() {
        return "PCS_setPrivateRoomRes{"
                + "seqId=" + seqId
                + ",resCode=" + code
                + ",sid=" + sid
                + ",uid=" + uid
                + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(code);
        out.putLong(sid);
        out.putLong(uid);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // The read order mirrors marshall. If the buffer runs out partway, it is reported as
            // InvalidProtocolData, and fields already read keep their new values.
            seqId = in.getInt();
            code = in.getInt();
            sid = in.getLong();
            uid = in.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
