/*
 * Response to an account lookup, returning the app id, the account and the resolved uid behind a
 * result code and seqId. The long uid comes last on the wire, after the two variable-length
 * strings, so decoding must read both strings before it can reach it.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class GetUserInfoByUserAccountRes extends BaseResponse {
    public String appId;
    public String userAccount;
    public long uid;

    public int seqId;


    public GetUserInfoByUserAccountRes() {

    }

@Override
public final int uri() {
        return 0x6f8f;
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
        // The terms follow marshall order except the 8-byte uid, which is listed last to match its
        // place after the strings; the fixed part comes to 16 bytes.
        return 4+4+ProtoUtils.size(appId)+ProtoUtils.size(userAccount)+8;
    }


@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_GetUserInfoByUserAccountRes{");
        sb.append("resCode=").append(this.code);
        sb.append(",seqId=").append(this.seqId);
        sb.append(",appId=").append(this.appId);
        sb.append(",userAccount=").append(this.userAccount);
        sb.append(",uid=").append(this.uid);
        sb.append("}");
        return sb.toString();
    }


@Override
public final ByteBuffer marshall(ByteBuffer out) {
        out.putInt(code);
        out.putInt(seqId);

        ProtoUtils.marshall(out, appId);
        ProtoUtils.marshall(out, userAccount);

        // Kept after the strings, because moving it would shift every later offset for any peer
        // that reads this layout.
        out.putLong(uid);

        return out;
    }


@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // A truncated buffer is logged and rethrown as InvalidProtocolData, and code and seqId
        // stay set if they were already read.
        try {
            this.code = in.getInt();
            this.seqId = in.getInt();

            this.appId = ProtoUtils.unmarshallString(in);
            this.userAccount = ProtoUtils.unmarshallString(in);

            this.uid = in.getLong();

        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
