/*
 * Encodes and decodes a request that makes a room public. It carries sid, uid, a block time, two
 * sets of user ids and an app id. size() gives the byte count for marshall, and unmarshall reads
 * the same order back, filling the preallocated sets. A truncated buffer is reported as
 * InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class SetPublicRoomReq implements ProtoMessage {
    public int seqId;
    public long sid;
    public long uid;
    public int blockTime;
    /**
     * Both sets start empty so they can be sized, written or filled without a null check. A Set
     * holds each id once.
     */
    public Set<Long> blockUidList = new HashSet<>();
    public Set<Long> blackUidList = new HashSet<>();
    public String appId;

    @Override
    public int uri() {
        return 59535;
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
        // The 24 fixed bytes are seqId 4 + sid 8 + uid 8 + blockTime 4. Both collections and appId
        // add their ProtoUtils sizes.
        return 24 + ProtoUtils.collectionSize(blockUidList) + ProtoUtils.collectionSize(blackUidList) + ProtoUtils.stringSize(appId);
    }

    @Override
    public String toString() {
        return "PCS_setPublicRoom{"
                + "seqId=" + seqId
                + ",sid=" + sid
                + ",uid=" + uid
                + ",blockTime=" + blockTime
                + ",blockUidList=" + blockUidList
                + ",blackUidList=" + blackUidList
                + ",appId=" + appId
                + '}';
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(sid);
        out.putLong(uid);
        out.putInt(blockTime);
        // blockUidList goes before blackUidList. unmarshall relies on this order to put ids back
        // into the right set.
        ProtoUtils.marshallCollection(out, blockUidList, Long.class);
        ProtoUtils.marshallCollection(out, blackUidList, Long.class);
        ProtoUtils.marshallString(out, appId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            sid = in.getLong();
            uid = in.getLong();
            blockTime = in.getInt();
            // The decoded ids are added into the existing set instances rather than into new sets.
            ProtoUtils.unmarshallCollection(in, blockUidList, Long.class);
            ProtoUtils.unmarshallCollection(in, blackUidList, Long.class);
            appId = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
