/*
 * Holds the reply to a token check: a sequence id, the result code inherited from BaseResponse and
 * a remaining-time value. All three are ints written one after another, so the encoding is always
 * 12 bytes.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;

public final class CheckTokenRes extends BaseResponse {
    public int seqId;
    public int tokenRemainTime;

    @Override
    public int uri() {
        return 30607;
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
        // Three 4-byte ints: seqId, code and tokenRemainTime.
        return 12;
    }

    @Override
    public String toString() {
        return "PCS_CheckTokenRes{" + "seqId=" + seqId + ",resCode=" + code + ",tokenRemainTime=" + tokenRemainTime + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putInt(code);
        out.putInt(tokenRemainTime);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // An underflow here means fewer than 12 bytes were left in the buffer. It is rethrown as
        // InvalidProtocolData, so callers handle a single exception type.
        try {
            seqId = in.getInt();
            code = in.getInt();
            tokenRemainTime = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
