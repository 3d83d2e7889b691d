/*
 * Encodes and decodes a request that makes a room private. It carries sid, uid, an access token
 * with its version, an append flag, two id sets to add and remove, and an app id. size(), marshall
 * and unmarshall all cover the same fields in the same order. The two sets are created empty with
 * the object, and unmarshall fills those same instances rather than replacing them.
 */
package sg.bigo.opensdk.lbs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class SetPrivateRoomReq implements ProtoMessage{
    public int seqId;
    public long sid;
    public long uid;
    public int accessTokenVer;
    public String accessToken;
    public int isAppendFlag;
    /**
     * The sets are created up front because marshall, size and unmarshall hand them straight to
     * ProtoUtils. A Set keeps each id once, so adding a duplicate id does not change what is sent.
     */
    public Set<Long> addWhiteUidList = new HashSet<>();
    public Set<Long> delWhiteUidList = new HashSet<>();
    public String appId;

    @Override
    public int uri() {
        return 59023;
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
        // The 28 fixed bytes are seqId 4 + sid 8 + uid 8 + accessTokenVer 4 + isAppendFlag 4. The
        // token string, both id sets and appId add what ProtoUtils reports for them.
        return 28
                + ProtoUtils.stringSize(accessToken)
                + ProtoUtils.collectionSize(addWhiteUidList)
                + ProtoUtils.collectionSize(delWhiteUidList)
                + ProtoUtils.stringSize(appId);
    }

    @Override
    public String toString() {
        return "PCS_setPrivateRoom{"
                + "seqId=" + seqId
                + ",sid=" + sid
                + ",uid=" + uid
                + ",accessTokenVer=" + accessTokenVer
                + ",accessToken=" + accessToken
                + ",isAppendFlag=" + isAppendFlag
                + ",addWhiteUidList=" + addWhiteUidList
                + ",delWhiteUidList=" + delWhiteUidList
                + ",appId=" + appId
                + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(sid);
        out.putLong(uid);
        out.putInt(accessTokenVer);
        // The token string sits between accessTokenVer and isAppendFlag. Moving it, or any other
        // field, would break decoding on the other side.
        ProtoUtils.marshallString(out, accessToken);
        out.putInt(isAppendFlag);
        ProtoUtils.marshallCollection(out, addWhiteUidList, Long.class);
        ProtoUtils.marshallCollection(out, delWhiteUidList, Long.class);
        ProtoUtils.marshallString(out, appId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            sid = in.getLong();
            uid = in.getLong();
            accessTokenVer = in.getInt();
            accessToken = ProtoUtils.unmarshallString(in);
            isAppendFlag = in.getInt();
            // The decoded ids go into the existing sets. Long.class tells ProtoUtils which element
            // type to read.
            ProtoUtils.unmarshallCollection(in, addWhiteUidList, Long.class);
            ProtoUtils.unmarshallCollection(in, delWhiteUidList, Long.class);
            // appId comes after both collections, so it can only be read correctly if both
            // collection lengths were decoded correctly.
            appId = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
