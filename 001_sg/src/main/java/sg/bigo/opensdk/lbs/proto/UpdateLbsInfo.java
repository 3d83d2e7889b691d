/*
 * Request that holds only a sequence id: size() is 4, marshall writes it as one int, and
 * unmarshall reads it back and turns a buffer with fewer than 4 bytes left into
 * InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;

// PCS_SDKUpdateLbsInfo
public final class UpdateLbsInfo
        implements ProtoMessage {
    public int seqId;

    @Override
    public int uri() {
        return 768399;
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
        return 4;
    }

    @Override
    public String toString() {
        return "PCS_SDKUpdateLbsInfo{" +
                "seqid=" + seqId +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
