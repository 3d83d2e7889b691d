/*
 * Request registering an account string for an app and a device, tagged with the SDK version. The
 * layout is seqId, then the three strings appId, userAccount and deviceId, then sdkVersion as a
 * trailing int; size() counts the two ints as 4+...+4. Carrying no result code, it implements
 * ProtoMessage directly instead of extending BaseResponse.
 */
package sg.bigo.opensdk.lbs.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;

public final class RegisterLocalUserAccount implements ProtoMessage {
    public String appId;
    public String userAccount;
    public String deviceId;
    public int sdkVersion;

    public int seqId;


    public RegisterLocalUserAccount() {

    }

@Override
public final int uri() {
        return 0x648f;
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
        return 4+ProtoUtils.size(appId)+ProtoUtils.size(userAccount)+ProtoUtils.size(deviceId)+4;
    }


@Override
public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PCS_RegisterLocalUserAccount{");
        sb.append("seqId=").append(this.seqId);
        sb.append(",appId=").append(this.appId);
        sb.append(",userAccount=").append(this.userAccount);
        sb.append(",deviceId=").append(this.deviceId);
        sb.append(",sdkVersion=").append(this.sdkVersion);
        sb.append("}");
        return sb.toString();
    }


@Override
public final ByteBuffer marshall(ByteBuffer out) {
        out.putInt(seqId);

        ProtoUtils.marshall(out, appId);
        ProtoUtils.marshall(out, userAccount);
        ProtoUtils.marshall(out, deviceId);

        // Written after the strings, so a reader must decode all three strings before it reaches
        // the version.
        out.putInt(sdkVersion);

        return out;
    }


@Override
public final void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        // An underflow becomes InvalidProtocolData without logging, and the fields read before it
        // keep their values.
        try {
            this.seqId = in.getInt();

            this.appId = ProtoUtils.unmarshallString(in);
            this.userAccount = ProtoUtils.unmarshallString(in);
            this.deviceId = ProtoUtils.unmarshallString(in);

            this.sdkVersion = in.getInt();

        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }
}
