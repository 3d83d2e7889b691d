/*
 * Request carrying a sequence id, a uid and an app id string, encoded as int, long, then the
 * string through ProtoUtils; size() adds the same parts so the buffer can be sized before
 * marshall. unmarshall reads them back in that order and turns a short buffer into
 * InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class GetUserInfoByUid implements ProtoMessage {
    public int seqId;
    public long uid;
    public String appId;

    @Override
    public int uri() {
        return 28815;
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
        // 4 bytes for seqId plus 8 for uid plus the encoded length of appId.
        return 4 + 8 + ProtoUtils.calcMarshallSize(appId);
    }

    @Override
    public String toString() {
        return "PCS_GetUserInfoByUid{" +
                "seqId=" + seqId +
                ",uid=" + uid +
                ",appId=" + appId +
                "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(uid);
        ProtoUtils.marshall(out, appId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {

        try {
            seqId = in.getInt();
            uid = in.getLong();
            appId = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }

    }
}
