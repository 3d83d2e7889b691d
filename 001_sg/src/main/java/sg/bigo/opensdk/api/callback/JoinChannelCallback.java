package sg.bigo.opensdk.api.callback;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.impl.ChannelInfo;

/**
 * Result of one join attempt. A token verification failure gets its own callback with a message;
 * any other failure carries only an error code.
 */
public interface JoinChannelCallback {
    /**
     * it'll be call when join channel successed.
     *
     * @param channelInfo channelInfo
     */
    void onSuccess(@NonNull ChannelInfo channelInfo);

    /**
     * it'll be call when join channel failed to verify token
     *
     * @param msg error msg
     */
    void onTokenVerifyError(String msg);

    /**
     * it'll be call when join channel failed by others
     *
     * @param errCode error code
     */
    void onFailed(int errCode);
}
