package sg.bigo.opensdk.api;

import java.util.Map;

import sg.bigo.opensdk.api.struct.ChannelMicUser;

/**
 * The channel manager as the other modules of the engine see it: channel callbacks, mic users,
 * connection state, and the steps of the join flow.
 */
public interface IChannelManagerEx extends IChannelManager {
    void correctClientRole(int role);

    void regetChannelReq(long cid, long sid);

    void ensurePrepared();

    void release();

    void onQueryChannelUserListResult(long[] uids);

    void onQueryChannelUserListTimeout(long[] uids);

    void onMicUserUpdate(long anchor, Map<Long, ChannelMicUser> micUids);

    void addChannelCallback(IChannelCallback callback);

    Map<Long, ChannelMicUser> getChannelUser();

    void onConnectionStateChanged(int state, int reason);

    void removeChannelCallback(IChannelCallback callback);
}
