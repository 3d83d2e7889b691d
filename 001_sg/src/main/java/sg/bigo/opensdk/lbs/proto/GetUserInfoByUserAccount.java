/*
 * Request message asking for a user by app id and account string; it writes seqId and then the two
 * strings, and unmarshall reads them back in that same order. Unlike the responses here it has no
 * result code, so its only fixed part is the 4-byte seqId.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class GetUserInfoByUserAccount implements ProtoMessage {
    public String appId;
    public String userAccount;

    public int seqId;


    public GetUserInfoByUserAccount() {

    }

@Override
public final int uri() {
        return 0x6e8f;
    }

    
@Override
public final int seq() {
        return seqId;
    }

    
@Override
public final void setSeq(int seq) {
        seqId = seq;
    }


@Override
public final int size() {
        // With the two strings sized by ProtoUtils as a and b, the total is 4 + a + b, matching
        // the three writes in marshall.
        return 4+ProtoUtils.size(appId)+ProtoUtils.size(userAccount);
    }


@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_GetUserInfoByUserAccount{");
        sb.append("seqId=").append(this.seqId);
        sb.append(",appId=").append(this.appId);
        sb.append(",userAccount=").append(this.userAccount);
        sb.append("}");
        return sb.toString();
    }


@Override
public final ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);

        ProtoUtils.marshall(out, appId);
        ProtoUtils.marshall(out, userAccount);

        return out;
    }


@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Unlike the response classes, an underflow here is wrapped without logging.
        try {
            this.seqId = in.getInt();

            this.appId = ProtoUtils.unmarshallString(in);
            this.userAccount = ProtoUtils.unmarshallString(in);

        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
