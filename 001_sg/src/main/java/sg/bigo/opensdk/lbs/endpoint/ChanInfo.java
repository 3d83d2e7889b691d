/*
 * Holds what is known about one joined channel: its sid, the JoinChannelRes, a token, a round-trip
 * time and the join timestamp. These are all public mutable fields, filled by the constructor.
 */
package sg.bigo.opensdk.lbs.endpoint;

import java.util.Arrays;

import sg.bigo.opensdk.lbs.proto.JoinChannelRes;

public final class ChanInfo {
    public long sid;
    public JoinChannelRes msInfo;
    public byte[] token;
    public int rtt;
    public long joinChannelTs;

    public ChanInfo(long sid, JoinChannelRes msInfo, byte[] token, int rtt, long joinChannelTs) {
        this.sid = sid;
        this.msInfo = msInfo;
        this.token = token;
        this.rtt = rtt;
        this.joinChannelTs = joinChannelTs;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Token bytes are printed element by element through Arrays.toString, and a null token
        // prints as "null".
        builder.append("ChanInfo{").append("sid=").append(this.sid)
                .append(", msinfo=").append(this.msInfo)
                .append(", token=").append(Arrays.toString(this.token))
                .append(", rtt=").append(this.rtt).append(", joinChannelTs=").append(this.joinChannelTs)
                .append('}');
        return builder.toString();
    }
}
