/*
 * Request to join a channel, serialized as a flat run of ints, a long, a short, strings and an
 * int-to-string map in the order the class comment gives. marshall and unmarshall walk the fields
 * in the same order, and size() adds the same pieces, so adding a field means changing all three
 * at the same position. The map comes last, so every other field is read before the
 * variable-length config block.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

/**
 * PCS_SDKJoinChannel：SDK进频道
 * int seqId
 * string token
 * string channelName
 * long uid
 * short flag
 * string appId
 * string deviceId
 * int sdkVersion
 * int roomType
 * string countryCode
 * map<int,string>channelConfigs 频道额外参数
 */
public final class SDKJoinChannel implements ProtoMessage {
    public String token;
    public String channelName;
    public long uid;
    public short flag;
    public String appId;
    public String deviceId;
    public int sdkVersion;
    public int roomType;
    public String countryCode;
    /**
     * Starts empty; unmarshall decodes into this same map instead of assigning a new one.
     */
    public Map<Integer, String> channelConfigs = new HashMap<>();
public int seqId;
    public SDKJoinChannel() {
        
    }

    
@Override
public final int uri() {
        return 0x688f;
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
        // The fixed bytes total 22: seqId 4, uid 8, flag 2, sdkVersion 4 and roomType 4. The rest
        // is what ProtoUtils counts for the five strings and the config map.
        return 4+ProtoUtils.size(token)+ProtoUtils.size(channelName)+8+2
                +ProtoUtils.size(appId)+ProtoUtils.size(deviceId)
                +4+4+ProtoUtils.size(countryCode)+ProtoUtils.size(channelConfigs);
    }
    
    
@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_SDKJoinChannel{");
        sb.append("seqId=").append(this.seqId);
        sb.append(",token=").append(this.token);
        sb.append(",channelName=").append(this.channelName);
        sb.append(",uid=").append(this.uid);
        sb.append(",flag=").append(this.flag);
        sb.append(",appId=").append(this.appId);
        sb.append(",deviceId=").append(this.deviceId);
        sb.append(",sdkVersion=").append(this.sdkVersion);
        sb.append(",roomType=").append(this.roomType);
        sb.append(",countryCode=").append(this.countryCode);
        sb.append(",channelConfigs=").append(this.channelConfigs);
        sb.append("}");
        return sb.toString();
    }
    
    
@Override
public final ByteBuffer marshall(ByteBuffer out) {
                out.putInt(seqId);

        ProtoUtils.marshall(out, token);
        ProtoUtils.marshall(out, channelName);
        out.putLong(uid);
        // flag is a short, so it takes exactly 2 bytes and must be read back with getShort to keep
        // later offsets aligned.
        out.putShort(flag);
        ProtoUtils.marshall(out, appId);
        ProtoUtils.marshall(out, deviceId);
        out.putInt(sdkVersion);
        out.putInt(roomType);
        ProtoUtils.marshall(out, countryCode);
        // Only the value type is passed when writing, while unmarshall names both the key and
        // value types, Integer and String.
        ProtoUtils.marshall(out, channelConfigs, String.class);

        return out;
    }

    
@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        try {
                        this.seqId = in.getInt();

            this.token = ProtoUtils.unmarshallString(in);
            this.channelName = ProtoUtils.unmarshallString(in);

            this.uid = in.getLong();
            this.flag = in.getShort();
            this.appId = ProtoUtils.unmarshallString(in);
            this.deviceId = ProtoUtils.unmarshallString(in);
            this.sdkVersion = in.getInt();
            this.roomType = in.getInt();
            this.countryCode = ProtoUtils.unmarshallString(in);
            ProtoUtils.unmarshall(in, this.channelConfigs, Integer.class, String.class);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
