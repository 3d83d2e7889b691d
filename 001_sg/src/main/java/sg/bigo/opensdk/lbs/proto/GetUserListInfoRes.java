/*
 * Response to the batch lookup, carrying the requester's uid and a list of UserInfo entries. Its
 * header puts seqId before the result code, the reverse of the other responses in this package, so
 * its marshall and unmarshall must keep that order rather than copy those classes.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class GetUserListInfoRes extends BaseResponse {
    public long uid;
    public List<UserInfo> userList = new ArrayList<>();
    
public int seqId;

    public GetUserListInfoRes() {
        
    }
    
@Override
public final int uri() {
        return 0xdd8f;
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
        // 16 fixed bytes for seqId, code and uid, plus the list size that ProtoUtils computes from
        // the UserInfo entries.
        return 4+4+8+ProtoUtils.size(userList);
    }
    
    
@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_GetUserListInfoRes{");
        sb.append("seqId=").append(this.seqId);
        sb.append(",resCode=").append(this.code);
        sb.append(",uid=").append(this.uid);
        sb.append(",userList=").append(this.userList);
        sb.append("}");
        return sb.toString();
    }
    
    
@Override
public final ByteBuffer marshall(ByteBuffer out) {
                out.putInt(seqId);
        out.putInt(code);
        out.putLong(uid);

                ProtoUtils.marshall(out, userList, UserInfo.class);

        return out;
    }

    
@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
                        this.seqId = in.getInt();
            this.code = in.getInt();
            this.uid = in.getLong();

                        // Entries are decoded into the existing userList; a failure partway
                        // through throws after seqId, code and uid are already set.
                        ProtoUtils.unmarshallList(in, userList, UserInfo.class);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }
    }
}
