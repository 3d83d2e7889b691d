/*
 * Holds the reply to a media-server lookup: request id, sid and uid, two lists of IpInfo endpoints
 * (media and video), a reserved int and a result code, and converts it to and from a ByteBuffer.
 * marshall and unmarshall use the same field order, with resCode last, and size() sums the same
 * fields so a caller can allocate the buffer first. On read, resCode is optional and keeps its
 * value (200 by default) when the buffer ends right after the video list.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

public final class GetMediaServerRes extends BaseResponse {
    public int reqId;
    public long sid;
    public long uid;
    /**
     * Default kept when an incoming message stops before the trailing short; see unmarshall.
     */
    public short resCode = 200;
    public List<IpInfo> mediaProxyInfo = new ArrayList<>();
    public List<IpInfo> videoProxyInfo = new ArrayList<>();
    public int reserved = 0;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("resCode:").append(resCode);
        // Masking with 0xffffffffL prints reqId as an unsigned value, so a reqId of -1 shows as
        // 4294967295.
        builder.append(" mReqId:").append(reqId & 0xffffffffL);
        builder.append(" uid:").append(uid);
        builder.append(" sid:").append(sid);
        builder.append(" mMediaProxyInfo size:").append(mediaProxyInfo.size());
        builder.append(" mVideoProxyInfo size:").append(videoProxyInfo.size()).append("\n");
        for (IpInfo info : mediaProxyInfo) {
            builder.append("[MS]").append(info.toString()).append("\n");
        }

        for (IpInfo videoServer : videoProxyInfo) {
            builder.append("[VS]").append(videoServer.toString()).append("\n");
        }

        return builder.toString();
    }

    @Override
    public int uri() {
        return 30095;
    }

    @Override
    public int seq() {
        return reqId;
    }

    @Override
    public void setSeq(int seq) {
        reqId = seq;
    }

    @Override
    public int size() {
        // Counts reqId (4), sid (8), uid (8), both lists, reserved (4) and resCode (2); the order
        // in the sum differs from the wire order but the total is the same.
        return 4 + 8 + 8 + ProtoUtils.calcMarshallSize(mediaProxyInfo) + ProtoUtils.calcMarshallSize
                (videoProxyInfo) + 4 + 2;
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(reqId);
        out.putLong(sid);
        out.putLong(uid);
        out.putInt(reserved);

        // The buffer returned by ProtoUtils is the one used for the following writes.
        out = ProtoUtils.marshall(out, mediaProxyInfo, IpInfo.class);
        out = ProtoUtils.marshall(out, videoProxyInfo, IpInfo.class);
        out.putShort(resCode);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            reqId = in.getInt();
            sid = in.getLong();
            uid = in.getLong();
            reserved = in.getInt();
            ProtoUtils.unmarshall(in, mediaProxyInfo, IpInfo.class);
            ProtoUtils.unmarshall(in, videoProxyInfo, IpInfo.class);
            // resCode is read only if bytes remain, so a shorter message still decodes with
            // resCode left at its current value.
            if (in.hasRemaining()) {
                resCode = in.getShort();
            }
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            Log.e("unmarshall", e.toString());
            // An underflow anywhere is reported as InvalidProtocolData; fields read before the
            // failure stay set.
            throw new InvalidProtocolData(e);
        }
    }
}
