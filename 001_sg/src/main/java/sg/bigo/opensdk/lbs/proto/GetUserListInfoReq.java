/*
 * Request for details on a batch of users: a seqId, the requesting uid, a list of uids to look up
 * and an app id. marshall writes them in that order, and size() sums the same parts, though it
 * lists uid's 8 bytes before seqId's 4.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class GetUserListInfoReq implements ProtoMessage {
    /**
     * Starts as an empty list, and unmarshall decodes into this same instance instead of assigning
     * a new one.
     */
    public List<Long> uidList = new ArrayList<>();
    public String appId;
public int seqId;
public long uid;
    public GetUserListInfoReq() {
        
    }

    
@Override
public final int uri() {
        return 0xdc8f;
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
        return 8+4+ProtoUtils.size(uidList)+ProtoUtils.size(appId);
    }
    
    
@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_GetUserListInfoReq{");
        sb.append("seqId=").append(this.seqId);
        sb.append(",uid=").append(this.uid);
        sb.append(",uidList=").append(this.uidList);
        sb.append(",appId=").append(this.appId);
        sb.append("}");
        return sb.toString();
    }
    
    
@Override
public final ByteBuffer marshall(ByteBuffer out) {
                out.putInt(seqId);
        out.putLong(uid);

                ProtoUtils.marshall(out, uidList, Long.class);
        ProtoUtils.marshall(out, appId);

        return out;
    }

    
@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
                        this.seqId = in.getInt();
            this.uid = in.getLong();

                        // Decodes into uidList in place; appId can be read only after the whole
                        // list has been consumed.
                        ProtoUtils.unmarshallList(in, uidList, Long.class);
            this.appId = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
