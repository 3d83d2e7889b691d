/*
 * Token request carrying a sequence id, a uid, an app id, a cert string and a channel name.
 * marshall writes an int and a long, then the three strings through ProtoUtils, and unmarshall
 * reads them back in the same order. size() adds the 12 fixed bytes to the encoded length of each
 * string, so a buffer of that size fits the whole message.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class Token implements ProtoMessage {
    public int seqId;
    public long uid;
    public String appid;
    public String cert;
    public String channelName;

    @Override
    public int uri() {
        return 29327;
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
        // 12 fixed bytes (4 for seqId, 8 for uid) plus the encoded length of appid, cert and
        // channelName.
        return 4 + 8 + ProtoUtils.calcMarshallSize(appid) + ProtoUtils.calcMarshallSize(cert)
                + ProtoUtils.calcMarshallSize(channelName);
    }

    @Override
    public String toString() {
        return "PCS_Token{" +
                "seqId=" + seqId +
                ",uid=" + uid +
                ",appid=" + appid +
                ",cert=" + cert +
                ",channelName=" + channelName +
                "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);
        out.putLong(uid);
        // The three strings go in the order appid, cert, channelName, and unmarshall reads them in
        // that same order because nothing on the wire labels them.
        ProtoUtils.marshall(out, appid);
        ProtoUtils.marshall(out, cert);
        ProtoUtils.marshall(out, channelName);

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {

        try {
            seqId = in.getInt();
            uid = in.getLong();
            appid = ProtoUtils.unmarshallString(in);
            cert = ProtoUtils.unmarshallString(in);
            channelName = ProtoUtils.unmarshallString(in);

        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }

    }
}
