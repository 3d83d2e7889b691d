package sg.bigo.opensdk.api;

import java.util.List;

import sg.bigo.opensdk.api.impl.callback.CommonLbsCallback;
import sg.bigo.opensdk.lbs.proto.GetMediaServerRes;
import sg.bigo.opensdk.lbs.proto.GetSidByChannelNameRes;
import sg.bigo.opensdk.lbs.proto.JoinChannelRes;
import sg.bigo.opensdk.lbs.proto.SetRoomPriUserListRes;
import sg.bigo.opensdk.lbs.proto.z.SetPublishStreamUrlRes;

/**
 * The channel requests sent to the LBS.
 */
public interface IChannelLbsApi {
    void joinChannel(String token, long uid, String channelName, boolean isPk, CommonLbsCallback<JoinChannelRes> callback);

    void regetMediaServer(long sid, long uid, CommonLbsCallback<GetMediaServerRes> callback);

    void setChannelPriorityUserList(String token, String channelName, long uid, List<Long> uids, CommonLbsCallback<SetRoomPriUserListRes> callback);

    void getSidByChannelName(String token, String channelName, long uid, CommonLbsCallback<GetSidByChannelNameRes> callback);

    void preConnectLbs();

    void addPublishStreamUrl(String url, CommonLbsCallback<SetPublishStreamUrlRes> callback);

    void removePublishStreamUrl(String url, CommonLbsCallback<SetPublishStreamUrlRes> callback);
}
