/*
 * Request that sends a list of uids for a channel, named by sid and channel name, along with the
 * sender's uid and an app id. The wire order is seqId, sid, channelName, uid, uidList, appId in
 * both marshall and unmarshall, and size() sums the same parts in that order so the output buffer
 * can be allocated beforehand.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class SetRoomPriUserListReq implements ProtoMessage {
    public int seqId;
    public long sid;
    public String channelName;
    public long uid;
    /**
     * Starts empty; unmarshall fills it through ProtoUtils and marshall writes it with Long as the
     * element type.
     */
    public List<Long> uidList = new ArrayList<>();
    public String appId;

    @Override
    public int uri() {
        return 513423;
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
        // The fixed parts are 4 for seqId and 8 each for sid and uid; the rest depends on the
        // contents of the strings and the list.
        return 4 + 8 + ProtoUtils.calcMarshallSize(channelName) + 8 + ProtoUtils.calcMarshallSize(uidList)
                + ProtoUtils.calcMarshallSize(appId);
    }

    @Override
    public String toString() {
        return "PCS_SetRoomPriUserListReq{seqId=" + seqId + ",sid=" + sid
                + ",channelName=" + channelName + ",uid=" + uid + ",uidList="
                + uidList + ",appId=" + appId + "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(sid);
        ProtoUtils.marshall(out, channelName);
        out.putLong(uid);

        // The element class given here must match the one unmarshall passes when reading, because
        // the list is decoded by that class.
        ProtoUtils.marshall(out, uidList, Long.class);
        ProtoUtils.marshall(out, appId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            seqId = in.getInt();
            sid = in.getLong();
            channelName = ProtoUtils.unmarshallString(in);
            uid = in.getLong();

            ProtoUtils.unmarshall(in, uidList, Long.class);
            appId = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

}
