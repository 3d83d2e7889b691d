/*
 * Response to account registration, returning a uid and the account string. It follows the common
 * response header of result code then seqId, and is decoded field by field in the exact order that
 * marshall writes.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class RegisterLocalUserAccountRes extends BaseResponse {
    public long uid;
    public String userAccount;

    public int seqId;


    public RegisterLocalUserAccountRes() {

    }

@Override
public final int uri() {
        return 0x658f;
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
        // 16 fixed bytes for code, seqId and uid, plus the encoded account string.
        return 4+4+8+ProtoUtils.size(userAccount);
    }


@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_RegisterLocalUserAccountRes{");
        sb.append("resCode=").append(this.code);
        sb.append(",seqId=").append(this.seqId);
        sb.append(",uid=").append(this.uid);
        sb.append(",userAccount=").append(this.userAccount);
        sb.append("}");
        return sb.toString();
    }


@Override
public final ByteBuffer marshall(ByteBuffer out) {
        out.putInt(code);
        out.putInt(seqId);

        // uid comes before the string here, unlike the account-lookup response, which puts it
        // last.
        out.putLong(uid);
        ProtoUtils.marshall(out, userAccount);

        return out;
    }


@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // Reads mirror marshall one for one; on underflow the error is logged and rethrown, and
        // the fields already read keep their values.
        try {
            this.code = in.getInt();
            this.seqId = in.getInt();
            this.uid = in.getLong();
            this.userAccount = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
