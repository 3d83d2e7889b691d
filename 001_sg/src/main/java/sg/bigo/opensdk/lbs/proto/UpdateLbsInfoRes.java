/*
 * Reply to the lbs info update, carrying three lists of strings (hardcode, backup, domainNames)
 * and a list of integer ports after the sequence id. marshall and unmarshall both use the order
 * seqId, hardcode, backup, domainNames, ports, and size() sums the same parts. Any underflow while
 * reading is logged and rethrown as InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

// PCS_SDKUpdateLbsInfoRes
public final class UpdateLbsInfoRes extends BaseResponse {

    public int seqId;
    /**
     * The lists start empty, so toString and size work before any unmarshall.
     */
    public List<String> hardcode = new ArrayList<>();
    public List<String> backup = new ArrayList<>();
    public List<String> domainNames = new ArrayList<>();
    public List<Integer> ports = new ArrayList<>();

    @Override
    public int uri() {
        return 768655;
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
        int hardSize = ProtoUtils.calcMarshallSize(hardcode);
        int backupSize = ProtoUtils.calcMarshallSize(backup);
        int domainSize = ProtoUtils.calcMarshallSize(domainNames);
        int portSize = ProtoUtils.calcMarshallSize(ports);
        // 4 for seqId plus the encoded size of each list.
        return 4 + hardSize + backupSize + domainSize + portSize;
    }

    @Override
    public String toString() {
        return "PCS_SDKUpdateLbsInfoRes{" +
                "seqid=" + seqId + ", hardcode=" + hardcode +
                ", backup=" + backup +
                ", domainNames=" + domainNames +
                ", ports=" + ports +
                '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        ProtoUtils.marshall(out, hardcode, String.class);
        ProtoUtils.marshall(out, backup, String.class);
        ProtoUtils.marshall(out, domainNames, String.class);
        // ports uses Integer as its element type, unlike the three String lists, and unmarshall
        // passes the same class when reading it.
        ProtoUtils.marshall(out, ports, Integer.class);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            ProtoUtils.unmarshall(in, hardcode, String.class);
            ProtoUtils.unmarshall(in, backup, String.class);
            ProtoUtils.unmarshall(in, domainNames, String.class);
            ProtoUtils.unmarshall(in, ports, Integer.class);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
