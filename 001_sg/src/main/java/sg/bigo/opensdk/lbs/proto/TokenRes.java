/*
 * Reply to the token request: sequence id, a version int, app id, channel name and the token
 * string. marshall and unmarshall share the layout int, int, then three ProtoUtils strings, and
 * size() counts 8 fixed bytes plus the encoded size of each string. A buffer that runs short on
 * read is logged and rethrown as InvalidProtocolData.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.Log;

public final class TokenRes extends BaseResponse {
    public int seqId;
    public int version;
    public String appid;
    public String channelName;
    public String token;

    @Override
    public int uri() {
        return 29583;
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
        // 4 for seqId and 4 for version, plus the three encoded strings.
        return 4 + 4 + ProtoUtils.calcMarshallSize(appid) + ProtoUtils.calcMarshallSize(channelName)
                + ProtoUtils.calcMarshallSize(token);
    }

    @Override
    public String toString() {
        return "PCS_TokenRes{" +
                "seqId=" + seqId +
                ",version=" + version +
                ",appid=" + appid +
                ",channelName=" + channelName +
                ",token=" + token +
                "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // No result code is written here; only the fields declared in this class go on the wire,
        // and unmarshall reads the same set.
        out.putInt(seqId);
        out.putInt(version);
        ProtoUtils.marshall(out, appid);
        ProtoUtils.marshall(out, channelName);
        ProtoUtils.marshall(out, token);

        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {

        try {
            seqId = in.getInt();
            version = in.getInt();
            appid = ProtoUtils.unmarshallString(in);
            channelName = ProtoUtils.unmarshallString(in);
            token = ProtoUtils.unmarshallString(in);
        } catch (BufferUnderflowException e) {
            Log.e("unmarshall", e.toString());
            throw new InvalidProtocolData(e);
        }

    }

}
