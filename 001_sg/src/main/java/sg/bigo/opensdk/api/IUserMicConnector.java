package sg.bigo.opensdk.api;

import java.util.Map;

import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.lbs.proto.MicOrderUserInfo;

/**
 * Mic seats: sends the local role to the media servers and merges the seat lists they and the LBS
 * report.
 */
public interface IUserMicConnector {
    void sendClientRoleToServer(int clientRole);

    void onSendClientRoleResult(int sourceMs, long sid, long seqId, long resCode, long orderVersion, Map<Long, ChannelMicUser> nowMicSeats);

    void onSendClientRoleTimeout(long[] seqIds, int mediaType);

    String getNowChannelNameBySid(long sid);

    void onMicStatusUpdate(int sourceMs, long sid, long version, Map<Long, ChannelMicUser> nowMicUsers);

    void onMicStatusFromLbs(String channelName, long sid, long version, Map<Short, MicOrderUserInfo> users);
}
