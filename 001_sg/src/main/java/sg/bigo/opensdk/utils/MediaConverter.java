/*
 * Converts SDK structures to and from the media and video SDK types. Image settings and
 * transcoding layouts go out as BigoImage and TranscodingUser, while seat lists from the Ms and Vs
 * types, whether from a seat update or an enable-mic response, come back as ChannelMicUser maps
 * keyed by uid.
 */
package sg.bigo.opensdk.utils;

import com.ralbevan.mobile.mediasdk.BigoImage;
import com.ralbevan.mobile.mediasdk.MsEnableMicRes;
import com.ralbevan.mobile.mediasdk.MsMicSeat;
import com.ralbevan.mobile.mediasdk.MsMicSeats;
import com.ralbevan.mobile.mediasdk.TranscodingUser;
import com.ralbevan.mobile.videosdk.VsEnableMicRes;
import com.ralbevan.mobile.videosdk.VsMicSeat;
import com.ralbevan.mobile.videosdk.VsMicSeats;

import java.util.HashMap;
import java.util.Map;

import sg.bigo.opensdk.api.struct.BigoImageConfig;
import sg.bigo.opensdk.api.struct.BigoTranscodingUser;
import sg.bigo.opensdk.api.struct.ChannelMicUser;

public final class MediaConverter {
    /**
     * Copies the url, position and size fields one to one.
     */
    public static final BigoImage toBigoImage(BigoImageConfig config) {
        return new BigoImage(config.mUrl, config.mX, config.mY, config.mWidth, config.mHeight);
    }

    /**
     * Keys of the result are the input map's keys, not the uid read from each value; a null map
     * throws.
     */
    public static final HashMap<Long, TranscodingUser> toTranscodingUsers(HashMap<Long, BigoTranscodingUser> bigoTusers) {
        HashMap tusers = new HashMap();
        for (Map.Entry entry : bigoTusers.entrySet()) {
            Long uid = (Long) entry.getKey();
            BigoTranscodingUser bigoTuser = (BigoTranscodingUser) entry.getValue();
            TranscodingUser user = new TranscodingUser(bigoTuser.getUid(), bigoTuser.getX(), bigoTuser.getY(), bigoTuser.getWidth(), bigoTuser.getHeight(), bigoTuser.getZOrder(), bigoTuser.getAlpha(), bigoTuser.getAudioChannel());
            tusers.put(uid, user);
        }
        return tusers;
    }

    /**
     * Each seat becomes a ChannelMicUser carrying the given mic string and the container's sid;
     * seats sharing a uid collapse, the later one replacing the earlier in the map.
     */
    public static final Map<Long, sg.bigo.opensdk.api.struct.ChannelMicUser> toMsMicUsers(String mic, MsMicSeats seats) {
        Map seatmap = new HashMap();
        for (MsMicSeat seat : seats.getMicSeats()) {
            ChannelMicUser user = new ChannelMicUser(mic, seats.getSid(), seat.getUid(), seat.getMicNum(), seat.getVideoMuted(), seat.getAudioMuted(), seat.getTimestamp(), seat.getExtraInfo());
            seatmap.put(Long.valueOf(user.uid), user);
        }
        return seatmap;
    }

    /**
     * Same mapping as toMsMicUsers for the Vs seat types.
     */
    public static final Map<Long, sg.bigo.opensdk.api.struct.ChannelMicUser> toVsMicUsers(String mic, VsMicSeats seats) {
        Map seatmap = new HashMap();
        for (VsMicSeat seat : seats.getMicSeats()) {
            ChannelMicUser user = new ChannelMicUser(mic, seats.getSid(), seat.getUid(), seat.getMicNum(), seat.getVideoMuted(), seat.getAudioMuted(), seat.getTimestamp(), seat.getExtraInfo());
            seatmap.put(Long.valueOf(user.uid), user);
        }
        return seatmap;
    }

    /**
     * Same mapping, reading the seats and sid from an enable-mic response instead of a seat list.
     */
    public static final Map<Long, sg.bigo.opensdk.api.struct.ChannelMicUser> toMsEnableMicUsers(String mic, MsEnableMicRes res) {
        Map seatmap = new HashMap();
        for (MsMicSeat seat : res.getMicSeats()) {
            ChannelMicUser user = new ChannelMicUser(mic, res.getSid(), seat.getUid(), seat.getMicNum(), seat.getVideoMuted(), seat.getAudioMuted(), seat.getTimestamp(), seat.getExtraInfo());
            seatmap.put(Long.valueOf(user.uid), user);
        }
        return seatmap;
    }

    /**
     * Vs form of toMsEnableMicUsers; duplicate uids keep the last seat.
     */
    public static final Map<Long, sg.bigo.opensdk.api.struct.ChannelMicUser> toVsEnableMicUsers(String mic, VsEnableMicRes res) {
        Map seatmap = new HashMap();
        for (VsMicSeat seat : res.getMicSeats()) {
            ChannelMicUser user = new ChannelMicUser(mic, res.getSid(), seat.getUid(), seat.getMicNum(), seat.getVideoMuted(), seat.getAudioMuted(), seat.getTimestamp(), seat.getExtraInfo());
            seatmap.put(Long.valueOf(user.uid), user);
        }
        return seatmap;
    }
}
