/*
 * Holds a reply carrying a sequence id, the inherited result code, an owner id and a sid, all of
 * fixed width. marshall and unmarshall use the same order, seqId, code, owner, sid. A truncated
 * buffer raises InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public final class KickUserRes extends BaseResponse {
    public int seqId;
    public long owner;
    public long sid;

    @Override
    public int uri() {
        return 60303;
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
        // 4 (seqId) + 4 (code) + 8 (owner) + 8 (sid) = 24 bytes.
        return 24;
    }

    @Override
    public String toString() {
        return "PCS_KickUserRes{"
                + "seqId=" + seqId
                + ",resCode=" + code
                + ",owner=" + owner
                + ",sid=" + sid
                + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(code);
        out.putLong(owner);
        out.putLong(sid);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            // A buffer with fewer than 24 bytes left fails at the first read that runs past the
            // end. Fields read before that point keep their new values.
            seqId = in.getInt();
            code = in.getInt();
            owner = in.getLong();
            sid = in.getLong();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
