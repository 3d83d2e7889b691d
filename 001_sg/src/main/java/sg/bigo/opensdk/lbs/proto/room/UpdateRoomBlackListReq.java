/*
 * Encodes and decodes a request that updates a room's blacklist. It carries the owner id, sid, a
 * versioned token, a set of ids to add, a set of ids to remove and an app id. size(), marshall and
 * unmarshall all walk one field order. unmarshall fills the two preallocated sets in place and
 * reports a truncated buffer as InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class UpdateRoomBlackListReq implements ProtoMessage {
    public int seqId;
    public long owner;
    public long sid;
    public int tokenVer;
    public String token;
    /**
     * Both sets start empty, so an update with nothing to add or remove can still be sized and
     * marshalled. A Set stores each id once.
     */
    public Set<Long> addBlackList = new HashSet<>();
    public Set<Long> delBlackList = new HashSet<>();
    public String appId;

    @Override
    public int uri() {
        return 60559;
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
        // The 24 fixed bytes are seqId 4 + owner 8 + sid 8 + tokenVer 4. The token, both sets and
        // appId add their ProtoUtils sizes.
        return 24
                + ProtoUtils.stringSize(token)
                + ProtoUtils.collectionSize(addBlackList)
                + ProtoUtils.collectionSize(delBlackList)
                + ProtoUtils.stringSize(appId);
    }

    @Override
    public String toString() {
        return "PCS_UpdateRoomBlackList{"
                + "seqId=" + seqId
                + ",owner=" + owner
                + ",sid=" + sid
                + ",tokenVer=" + tokenVer
                + ",token=" + token
                + ",addBlackList=" + addBlackList
                + ",delBlackList=" + delBlackList
                + ",appId=" + appId
                + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(owner);
        out.putLong(sid);
        out.putInt(tokenVer);
        ProtoUtils.marshallString(out, token);
        // addBlackList is written before delBlackList. Swapping the two here or in unmarshall
        // would turn additions into removals.
        ProtoUtils.marshallCollection(out, addBlackList, Long.class);
        ProtoUtils.marshallCollection(out, delBlackList, Long.class);
        ProtoUtils.marshallString(out, appId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            owner = in.getLong();
            sid = in.getLong();
            tokenVer = in.getInt();
            token = ProtoUtils.unmarshallString(in);
            // The ids are added into the existing set instances, with Long.class as the element
            // type to decode.
            ProtoUtils.unmarshallCollection(in, addBlackList, Long.class);
            ProtoUtils.unmarshallCollection(in, delBlackList, Long.class);
            appId = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
