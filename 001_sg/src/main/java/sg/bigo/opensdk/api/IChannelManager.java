package sg.bigo.opensdk.api;

import java.util.List;
import java.util.Set;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.struct.LiveTranscoding;

/**
 * Channel operations an app reaches through the engine: profile and role, join and leave, PK,
 * users, priority list, room administration, transcoding and publish urls.
 */
public interface IChannelManager {
    void setChannelProfile(int mode);

    void setClientRole(int role);

    void joinChannel(String token, String channelName, long uid, String extraInfo, @NonNull JoinChannelCallback callback);

    void joinChannelWithUserAccount(String token, String channelName, String userAccount, String extraInfo, @NonNull JoinChannelCallback callback);

    void joinPKChannel(String token, String channelName, String extraInfo, long uid, @NonNull JoinChannelCallback callback);

    void renewToken(String token, boolean checkToken, int remainTime);

    void leaveChannel();

    int getConnectionState();

    void leavePKChannel();

    void queryChannelUsers(int type, @NonNull OnChannelUsersCallback callback);

    void setChannelPriorityUids(String token, String channelName, long uid, List<Long> uidList, @NonNull OnSetPriorityUidListCallback callback);

    void switchToPrivacyRoom(int opId, String channelName, Set<Long> whiteUids, RoomOperateCallback callback);

    void updateWhiteList(int opId, String channelName, Set<Long> addUids, Set<Long> delUids, RoomOperateCallback callback);

    void switchToPublicRoom(Set<Long> allowed, int opId, Set<Long> blacks, RoomOperateCallback callback);

    void updateBlackUids(int opId, String channelName, Set<Long> addUids, Set<Long> delUids, RoomOperateCallback callback);

    void kickUser(int opId, String channelName, Set<Long> kickUids, int duration, RoomOperateCallback callback);

    void kickAll(int opId, String channelName, int duration, RoomOperateCallback callback);

    void preConnectLbs();

    int setLiveTranscoding(LiveTranscoding lt);

    void stopLiveTranscoding();

    int addPublishStreamUrl(String url);

    int removePublishStreamUrl(String url);

    void setChannelExtraData(String cname, String key, String extra);
}
