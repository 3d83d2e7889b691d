/*
 * Carries a channel's sid, a uid and its JoinChannelRes, plus a token that can be assigned later
 * through the public field.
 */
package sg.bigo.opensdk.lbs.endpoint;

import sg.bigo.opensdk.lbs.proto.JoinChannelRes;

public final class ChannelInfo2 {
    public long sid;
    public long uid;
    public JoinChannelRes msInfo;
    public byte[] token;

    public ChannelInfo2(long sid, long uid, JoinChannelRes msInfo) {
        this.sid = sid;
        this.uid = uid;
        this.msInfo = msInfo;
        // The token always starts out null.
        this.token = null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Only the token's length is printed, and it shows as 0 while the token is null.
        builder.append("ChannelInfo{sid=").append(this.sid).append(", uid=").append(this.uid)
                .append(", msinfo=").append(this.msInfo).append(", token len =")
                .append(this.token != null ? this.token.length : 0).append('}');
        return builder.toString();
    }
}
