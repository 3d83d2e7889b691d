/*
 * Response message carrying a user's uid, numeric app id, account string and string app id,
 * encoded to and from a ByteBuffer in one fixed field order. The result code inherited from
 * BaseResponse is written first, then seqId. size() must stay in step with marshall(), and
 * unmarshall() must read in the same order, or buffer sizing and decoding drift apart.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class GetUserInfoByUidRes extends BaseResponse {
    public long uid;
    public int appId;
    public String userAccount;
    public String appIdStr;
    

public int seqId;


    public GetUserInfoByUidRes() {
        
    }
    
@Override
public final int uri() {
        return 0x718f;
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
        // 20 fixed bytes for code, seqId, uid and appId, plus whatever ProtoUtils counts for each
        // of the two strings.
        return 4+4+8+4+ProtoUtils.size(userAccount)+ProtoUtils.size(appIdStr);
    }
    
    
@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_GetUserInfoByUidRes{");
        sb.append("resCode=").append(this.code);
        sb.append(",seqId=").append(this.seqId);
        sb.append(",uid=").append(this.uid);
        sb.append(",appId=").append(this.appId);
        sb.append(",userAccount=").append(this.userAccount);
        sb.append(",appIdStr=").append(this.appIdStr);
        sb.append("}");
        return sb.toString();
    }
    
    
@Override
public final ByteBuffer marshall(ByteBuffer out) {
        out.putInt(code);
        out.putInt(seqId);
        out.putLong(uid);
        out.putInt(appId);

        ProtoUtils.marshall(out, userAccount);
        ProtoUtils.marshall(out, appIdStr);

        return out;
    }

    
@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // On a short buffer the fields read before the failure keep their values, so a caught
        // InvalidProtocolData leaves the object half filled.
        try {
            this.code = in.getInt();
            this.seqId = in.getInt();
            this.uid = in.getLong();
            this.appId = in.getInt();

            this.userAccount = ProtoUtils.unmarshallString(in);
            this.appIdStr = ProtoUtils.unmarshallString(in);

        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
