/*
 * A plain record of a channel's mic entry: channel name, sid, uid, micNum, two mute flags, an int
 * timestamp and extra text, all held in public mutable fields. Three constructors fill different
 * subsets of these fields, so which fields hold defaults depends on the constructor used.
 */
package sg.bigo.opensdk.api.struct;

@DataClass
public class ChannelMicUser {
    public String channelName;
    public long sid;
    public long uid;
    public int micNum;
    public boolean videoMuted;
    public boolean audioMuted;
    public int timestamp;
    public String extrainfo;

    /**
     * The mute flags stay false and extrainfo stays null, unlike the seven-argument form, which
     * sets extrainfo to an empty string.
     */
    public ChannelMicUser(String channelName, long sid, long uid, int micNum, int timestamp) {
        this.channelName = channelName;
        this.sid = sid;
        this.uid = uid;
        this.micNum = micNum;
        this.timestamp = timestamp;
    }

    public ChannelMicUser(String channelName, long sid, long uid, int micNum, boolean videoMuted, boolean audioMuted, int timestamp) {
        // Delegates to the full constructor with empty extra info.
        this(channelName,sid,uid,micNum,videoMuted,audioMuted,timestamp,"");
    }
    public ChannelMicUser(String channelName, long sid, long uid, int micNum, boolean videoMuted, boolean audioMuted, int timestamp,String extraInfo) {
        this.channelName = channelName;
        this.sid = sid;
        this.uid = uid;
        this.micNum = micNum;
        this.videoMuted = videoMuted;
        this.audioMuted = audioMuted;
        this.timestamp = timestamp;
        this.extrainfo=extraInfo;
    }

    @Override
    public String toString() {
        // extrainfo is not included in this output, so two instances that differ only in extra
        // info print the same text.
        return "ChannelMicUser{" +
                "channelName=" + channelName +
                ", sid=" + sid +
                ", uid=" + uid +
                ", micNum=" + micNum +
                ", videoMuted=" + videoMuted +
                ", audioMuted=" + audioMuted +
                ", timestamp=" + timestamp +
                '}';
    }
}
