/*
 * A mutable settings holder for a transcoded live stream: output size, video bitrate, frame rate,
 * GOP, images, audio and codec options, and the users to place in the layout. Every field has a
 * default, so callers only need to set what differs. Several fields are marked deprecated, but
 * they are still kept and still printed by toString.
 */
package sg.bigo.opensdk.api.struct;

import com.ralbevan.mobile.mediasdk.AudioCodecProfileType;
import com.ralbevan.mobile.mediasdk.AudioSampleRateType;
import com.ralbevan.mobile.mediasdk.VideoCodecProfileType;

import java.util.HashMap;

@DataClass
public class LiveTranscoding {
    /**
     * The default output is 720 wide and 1080 tall, a portrait 2:3 frame.
     */
    public int width = 720;
    public int height = 1080;
    public int videoBitrate = 1000;
    public int videoFramerate = 15;
    @Deprecated
    public boolean lowLatency = false;
    public int videoGop = 24;
    @Deprecated
    public BigoImageConfig watermark = new BigoImageConfig("", 0, 0, 0, 0);
    /**
     * Starts with an empty path and four zero values, the same as the watermark default.
     */
    public BigoImageConfig backgroundImage = new BigoImageConfig("", 0, 0, 0, 0);
    @Deprecated
    public AudioSampleRateType audioSampleRateType= AudioSampleRateType.TYPE_44100;
    @Deprecated
    public int audioBitrate= 48;
    @Deprecated
    public int audioChannels= 2;
    @Deprecated
    public AudioCodecProfileType audioCodecProfile= AudioCodecProfileType.LC_AAC;
    @Deprecated
    public VideoCodecProfileType videoCodecProfile= VideoCodecProfileType.HIGH;
    @Deprecated
    public String backgroundColor= "";
    /**
     * Starts empty. Putting a second user under an existing key replaces the earlier one, and
     * HashMap iteration order does not follow insertion order.
     */
    public HashMap<Long, BigoTranscodingUser> transcodingUsers = new HashMap<>();

    @Override
    public String toString() {
        // Every field is printed, including the deprecated ones. backgroundColor is wrapped in
        // single quotes.
        return "LiveTranscoding{" +
                "width=" + width +
                ", height=" + height +
                ", videoBitrate=" + videoBitrate +
                ", videoFramerate=" + videoFramerate +
                ", lowLatency=" + lowLatency +
                ", videoGop=" + videoGop +
                ", watermark=" + watermark +
                ", backgroundImage=" + backgroundImage +
                ", audioSampleRate=" + audioSampleRateType +
                ", audioBitrate=" + audioBitrate +
                ", audioChannels=" + audioChannels +
                ", audioCodecProfile=" + audioCodecProfile +
                ", videoCodecProfile=" + videoCodecProfile +
                ", backgroundColor='" + backgroundColor + '\'' +
                ", transcodingUsers=" + transcodingUsers +
                '}';
    }
}
