/*
 * Wire message with uri 60047 that names a room owner, a room sid and a set of uids to kick, along
 * with a block time, a kickAll flag, a versioned token and an appId. marshall writes the
 * fixed-width fields first, then the token string, the uid set and appId. unmarshall reads them
 * back in exactly that order. size must match what marshall writes so the caller can allocate the
 * buffer.
 */
package sg.bigo.opensdk.lbs.proto.room;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

/**
 * kick user from room.
 */
public final class KickUser implements ProtoMessage {
    public int seqId;

    public long owner;

    public long sid;

    public int blockTime;

    public int kickAll;

    public int tokenVer;

    public String token;

    /**
     * Created up front because both marshall and unmarshall hand this set to ProtoUtils.
     */
    public Set<Long> kickUids = new HashSet<>();

    public String appId;

    public KickUser() {

    }

    @Override
    public final int uri() {
        return 60047;
    }

    @Override
    public final void setSeq(int seq) {
        this.seqId = seq;
    }

    @Override
    public final int seq() {
        return this.seqId;
    }

    @Override
    public final int size() {
        // The 32 fixed bytes are seqId 4 + owner 8 + sid 8 + blockTime 4 + kickAll 4 + tokenVer 4.
        // The variable parts are measured by ProtoUtils.
        return 32 + ProtoUtils.stringSize(token) + ProtoUtils.collectionSize(kickUids) + ProtoUtils.stringSize(appId);
    }

    @Override
    public final String toString() {
        return "PCS_KickUser{" + "seqId=" + seqId + ",owner=" + owner + ",sid=" + sid + ",blockTime=" + blockTime +
                ",kickAll=" + kickAll + ",tokenVer=" + tokenVer + ",token=" + token +
                ",kickUids=" + kickUids + ",appId=" + appId + "}";
    }

    @Override
    public final ByteBuffer marshall(ByteBuffer buffer) {
        buffer.putInt(this.seqId);
        buffer.putLong(this.owner);
        buffer.putLong(this.sid);
        buffer.putInt(this.blockTime);
        buffer.putInt(this.kickAll);
        buffer.putInt(this.tokenVer);
        ProtoUtils.marshallString(buffer, this.token);
        // Uids go out in HashSet iteration order, which the receiver must not rely on.
        ProtoUtils.marshallCollection(buffer, this.kickUids, Long.class);
        ProtoUtils.marshallString(buffer, this.appId);
        return buffer;
    }

    @Override
    public final void unmarshall(ByteBuffer buffer) throws InvalidProtocolData {
        try {
            this.seqId = buffer.getInt();
            this.owner = buffer.getLong();
            this.sid = buffer.getLong();
            this.blockTime = buffer.getInt();
            this.kickAll = buffer.getInt();
            this.tokenVer = buffer.getInt();
            this.token = ProtoUtils.unmarshallString(buffer);
            ProtoUtils.unmarshallCollection(buffer, this.kickUids, Long.class);
            this.appId = ProtoUtils.unmarshallString(buffer);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
