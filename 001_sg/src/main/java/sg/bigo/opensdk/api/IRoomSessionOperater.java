package sg.bigo.opensdk.api;

import java.util.Set;

import sg.bigo.opensdk.api.callback.RoomOperateCallback;

/**
 * Room session operations sent to the LBS for the channel joined: role, private and public room,
 * white and black lists, kicks.
 */
public interface IRoomSessionOperater {
    void initRoom(int role, long uid, long sid, String bigoChannelName);

    void switchRole(int role);

    void leaveRoom();

    void switchToPrivateRoom(int tokenVer, String token, Set<Long> uids, RoomOperateCallback callback);

    void updateWhiteUids(int tokenVer, String token, Set<Long> addWhiteUids, Set<Long> delWhiteUids, RoomOperateCallback callback);

    void switchToPublicRoom(Set<Long> filterUids, int filterTime, Set<Long> backlistUids, RoomOperateCallback callback);

    void updateBlackList(int tokenVer, String token, Set<Long> addBlackList, Set<Long> delBlackList, RoomOperateCallback callback);

    void kickUser(int tokenVer, String token, Set<Long> uids, int blockTime, RoomOperateCallback callback);

    void kickAll(int tokenVer, String token, int blockTime, RoomOperateCallback callback);
}
