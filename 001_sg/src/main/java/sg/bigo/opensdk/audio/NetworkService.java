package sg.bigo.opensdk.audio;

import java.util.List;

import sg.bigo.opensdk.rtm.IpInfo;

/**
 * Network info.
 *
 */
public interface NetworkService extends MediaService {

    /**
     * set network type.
     *
     * @param type network type
     */
    void setNetworkType(int type);

    /**
     * set streaming user's policy.
     *
     * @param uid      streaming user id.
     */
    void setUserPolicy(long uid, boolean isPublish, int policy);

    /**
     * set streaming user's priority.
     *
     * @param priority priority
     */
    void setUserLevel(long uid, int priority);

    /**
     * Set user ip list.
     *
     */
    void setUserIps(long uid, List<IpInfo> ips);

    /**
     * AudioService and VideoService both extend this interface. Every audio or video service
     * therefore accepts these network settings.
     */
    void setPriority(int priority);

    void setQuality(int quality);
}
