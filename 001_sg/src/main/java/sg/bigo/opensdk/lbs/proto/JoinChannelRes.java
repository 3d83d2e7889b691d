/*
 * Decodes and encodes the server's answer to a channel join: result code, sequence id, channel
 * name, cookie, ids and timestamps, media and video endpoint lists, a mic seat map and several
 * optional trailing fields. unmarshall reads a fixed core up to flag, then stops quietly before
 * whichever optional group the buffer lacks, and once mapUscUid2Mic is read it copies nicknames
 * into the MicOrderUserInfo entries of micUserNew. getErrorCode maps the inherited code to a
 * negative error number, and getMicUids collects the uids held in micUserNew.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

public final class JoinChannelRes extends BaseResponse {

    public int seqId;
    public String channelName;
    public byte[] cookie;
    public long uid;
    public long sid;
    public int timestamp;
    public int sidTimestamp;
    public int tokenRemainSeconds;
    public List<IpInfo> mediaProxyInfo = new ArrayList<>();
    public List<IpInfo> videoProxyInfo = new ArrayList<>();
    public long micVersion;
    /**
     * Seat entries keyed by a short and filled by unmarshall; the nicknames inside are set from
     * mapUscUid2Mic.
     */
    public Map<Short, MicOrderUserInfo> micUserNew = new HashMap<>();
    public int flag;
    public String appidStr;
    public int appId;
    public String sidInfo;
    /**
     * Lookup from uid to nickname that unmarshall uses to fill the micUserNew nicknames.
     */
    public Map<Long, String> mapUscUid2Mic = new HashMap<>();
    /**
     * Extra trailing fields, read only when the message carries the complete optional tail.
     */
    public long extraLong1 = 0;
    public long extraLong2 = 0;
    public Byte extraByte = (byte) 0;

    public boolean isValid() {
        // True when code is 10 or when tokenRemainSeconds is 0; either condition alone is enough.
        return (code == 10 || tokenRemainSeconds == 0);
    }

    private boolean isNotFound() {
        return code == 404;
    }

    private boolean isLimited() {
        return code == 510;
    }

    private boolean isChannelFull() {
        return code == 2;
    }

    private boolean isUserBanned() {
        return code == 3;
    }

    /**
     * Checks the named codes in order: 404 gives -3, 2 gives -5, 3 gives -6, 510 gives -7, -1
     * passes through as -1, and every other code, 10 included, gives -2.
     */
    public int getErrorCode() {
        if (isNotFound()) {
            return -3;
        }
        if (isChannelFull()) {
            return -5;
        }
        if (isUserBanned()) {
            return -6;
        }
        if (isLimited()) {
            return -7;
        }
        if (code == -1) {
            return -1;
        }

        return -2;
    }

    @Override
    public int uri() {
        return 27023;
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
        // The 69 fixed bytes in sLen are code, seqId, timestamp, sidTimestamp, tokenRemainSeconds,
        // flag and appId at 4 each (28), plus uid, sid, micVersion, extraLong1 and extraLong2 at 8
        // each (40), plus extraByte (1).
        int mediaProxyInfoSize = ProtoUtils.calcMarshallSize(mediaProxyInfo);
        int videoProxyInfoSize = ProtoUtils.calcMarshallSize(videoProxyInfo);
        int micUserNewSize = ProtoUtils.calcMarshallSize(micUserNew);
        int mapUscUid2MicSize = ProtoUtils.calcMarshallSize(mapUscUid2Mic);

        // appidStr and sidInfo are counted here too
        int sLen = 69 + ProtoUtils.calcMarshallSize(channelName) + ProtoUtils.calcMarshallSize(cookie)
                + mediaProxyInfoSize + videoProxyInfoSize + micUserNewSize
                + mapUscUid2MicSize + ProtoUtils.calcMarshallSize(appidStr)
                + ProtoUtils.calcMarshallSize(sidInfo);
        return sLen;
    }

    @Override
    public String toString() {
        return "PCS_SDKJoinChannelRes{"
                + "resCode=" + code
                + ",seqId=" + seqId
                + ",channelName=" + channelName
                + ",cookie=" + cookie
                + ",uid=" + uid
                + ",sid=" + sid
                + ",timestamp=" + timestamp
                + ",sidTimestamp=" + sidTimestamp
                + ",tokenRemainSeconds=" + tokenRemainSeconds
                + ",mediaProxyInfo=" + mediaProxyInfo
                + ",videoProxyInfo=" + videoProxyInfo
                + ",micVersion=" + micVersion
                + ",micUserNew=" + micUserNew
                + ",flag=" + flag
                + ",appidStr=" + appidStr
                + ",appId=" + appId
                + ",sidInfo=" + sidInfo
                + ",mapUscUid2Mic=" + mapUscUid2Mic
                + "}";
    }

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        // Field order here must match unmarshall exactly; the code is written first, ahead of
        // seqId.
        out.putInt(code);
        out.putInt(seqId);
        ProtoUtils.marshall(out, channelName);
        ProtoUtils.marshall(out, cookie);
        out.putLong(uid);
        out.putLong(sid);
        out.putInt(timestamp);
        out.putInt(sidTimestamp);
        out.putInt(tokenRemainSeconds);
        ProtoUtils.marshall(out, mediaProxyInfo, IpInfo.class);
        ProtoUtils.marshall(out, videoProxyInfo, IpInfo.class);
        out.putLong(micVersion);
        ProtoUtils.marshall(out, micUserNew, MicOrderUserInfo.class);
        out.putInt(flag);
        ProtoUtils.marshall(out, appidStr);
        out.putInt(appId);
        ProtoUtils.marshall(out, sidInfo);
        // The uid-to-nickname map follows sidInfo, and the extra tail comes after it.
        ProtoUtils.marshall(out, mapUscUid2Mic, String.class);
        // extral data.
        out.putLong(extraLong1);
        out.putLong(extraLong2);
        // extraByte is unboxed and written as a single byte, the last of the 69 fixed bytes.
        out.put(extraByte);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
            code = in.getInt();
            seqId = in.getInt();
            channelName = ProtoUtils.unmarshallString(in);
            cookie = ProtoUtils.unmarshallBytes(in);
            uid = in.getLong();
            sid = in.getLong();
            timestamp = in.getInt();
            sidTimestamp = in.getInt();
            tokenRemainSeconds = in.getInt();
            ProtoUtils.unmarshall(in, mediaProxyInfo, IpInfo.class);
            ProtoUtils.unmarshall(in, videoProxyInfo, IpInfo.class);
            micVersion = in.getLong();
            ProtoUtils.unmarshall(in, micUserNew, Short.class,
                    MicOrderUserInfo.class);
            flag = in.getInt();

            // Shorter replies may end after flag; returning here leaves appidStr, appId and all
            // later fields at their previous values without raising an error.
            if (!in.hasRemaining()) {
                return;
            }
            appidStr = ProtoUtils.unmarshallString(in);
            appId = in.getInt();

            // The same early stop applies before sidInfo and the fields after it.
            if (!in.hasRemaining()) {
                return;
            }
            sidInfo = ProtoUtils.unmarshallString(in);
            // If the message ends here, mapUscUid2Mic stays as it was and the nickname fill below
            // is skipped.
            if (!in.hasRemaining()) {
                return;
            }
            ProtoUtils.unmarshall(in, mapUscUid2Mic, Long.class, String.class);

            // fill user nick name from mapUscUid2Mic
            for (Map.Entry<Short, MicOrderUserInfo> iter : micUserNew
                    .entrySet()) {
                String nickName = mapUscUid2Mic
                        .get(iter.getValue().uid);
                iter.getValue().nickname = (nickName != null ? nickName : "");
            }

            // The extra fields have no hasRemaining guard, so a message that ends after
            // mapUscUid2Mic raises an underflow here, after the nicknames were already filled.
            extraLong1 = in.getLong();
            extraLong2 = in.getLong();
            extraByte = in.get();
        } catch (BufferUnderflowException e) {
            // Any underflow in the mandatory part, or in an optional group that is only partly
            // present, becomes InvalidProtocolData.
            Log.e("PCS_SDKJoinChannelRes", e.toString());
            throw new InvalidProtocolData(e);
        }
    }

    /**
     * Builds a new set on each call, so a uid that sits on several seats appears once, and
     * changing the set does not affect micUserNew.
     */
    public Set<Long> getMicUids() {
        Set<Long> uids = new HashSet<>();
        for (Map.Entry<Short, MicOrderUserInfo> iter : micUserNew
                .entrySet()) {
            uids.add(iter.getValue().uid);
        }
        return uids;
    }

}
