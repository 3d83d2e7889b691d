package sg.bigo.opensdk.audio;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;

/**
 * Media service.
 */
public interface MediaService {

    /**
     * start service.
     */
    void startService();

    /**
     * stop service.
     */
    void stopService();

    /**
     * return true if service not stopped.
     */
    boolean isActive();

    /**
     * request lbs info.
     *
     * @param channelInfo channel info
     * @return true if request success
     */
    boolean requestLbs(ChanInfo channelInfo);

    /**
     * pause service.
     */
    void pauseService();

    /**
     * set lbs listener.
     *
     * @param listener lbs listener
     */
    void setLbsListener(ChannelInfo2 listener);

    /**
     * resume service.
     */
    void resumeService();

    /**
     * push buffer.
     *
     * @param buffer byte buffer
     */
    void pushBuffer(ByteBuffer buffer);

    /**
     * set media side callback.
     *
     * @param callback see BigoMediaSideCallback.
     */
    void setSideCallback(BigoMediaSideCallback callback);

    /**
     * set connect state listener.
     *
     * @param listener connect state callback.
     */
    void setConnectListener(ConnectStateListener listener);
}
