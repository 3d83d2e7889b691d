/*
 * Tracks who is on the mic in the main channel and in an optional PK channel, and turns membership
 * changes into events. handleJoinChannel and handleJoinPKChannel record the accepted sids.
 * onMicUserUpdate then diffs each new snapshot for one of those sids against the previous one. It
 * fires leave and join events to the registered channel callbacks and, for remote users, to the
 * engine callback. handleLeaveChannel notifies callbacks and then clears all sids and snapshots.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.utils.Log;

class ChannelUserManager {

    private static final String TAG = Constants.getLogTag(ChannelUserManager.class);

    @NonNull
    private final IAVContext mIAVContext;
    @NonNull
    private final Set<IChannelCallback> mChannelCallbacks = new HashSet<>();

    private long mSid;
    private long mPkSid;

    /**
     * key: sid -> user_map
     */
    @NonNull
    private final Map<Long, Map<Long, ChannelMicUser>> mMicUsers = new HashMap<>();

    ChannelUserManager(@NonNull IAVContext context) {
        this.mIAVContext = context;
    }

    void addChannelCallback(IChannelCallback callback) {
        if (callback != null) {
            mChannelCallbacks.add(callback);
        }
    }

    void removeChannelCallback(IChannelCallback callback) {
        mChannelCallbacks.remove(callback);
    }

    void handleJoinChannel(long sid, long ownerId) {
        mSid = sid;

        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onJoinChannel(sid, ownerId);
        }
    }

    void handleLeaveChannel() {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onLeaveChannel();
        }
        // Callbacks run before the sids are cleared. No per-user leave events are sent for the
        // users still held in the snapshots.
        reset();
    }

    /**
     * 运算前后差异，处理用户加入与离开
     */
    void onMicUserUpdate(long sid, Map<Long, ChannelMicUser> currentMicUsers) {
        Log.i(TAG, "onMicUserUpdate, sid: " + sid + ", currentMicUsers: " + currentMicUsers);

        // Updates for any sid other than the joined channel or PK channel are dropped, so
        // handleJoinChannel or handleJoinPKChannel must come first.
        if (sid != mSid && sid != mPkSid) {
            Log.e(TAG, "can not update mic info for invalid sid: " + sid);
            return;
        }

        Map<Long, ChannelMicUser> lastMicUsers = mMicUsers.get(sid);
        if (lastMicUsers == null) {
            lastMicUsers = new HashMap<>();
        }
        // The caller's map itself becomes the baseline for the next diff, so it should not be
        // changed after this call.
        mMicUsers.put(sid, currentMicUsers);

        // Leaves are reported before joins. Example: last {1,2} and current {2,3} give an offline
        // event for user 1, then a join for user 3, while user 2 produces nothing.
        for (Map.Entry<Long, ChannelMicUser> entry : lastMicUsers.entrySet()) {
            if (!currentMicUsers.containsKey(entry.getKey())) {
                handleUserOffline(entry.getValue());
            }
        }

        for (Map.Entry<Long, ChannelMicUser> entry : currentMicUsers.entrySet()) {
            if (!lastMicUsers.containsKey(entry.getKey())) {
                handleUserJoined(entry.getValue());
            }
        }
    }

    void handleJoinPKChannel(long sid) {
        this.mPkSid = sid;

        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onJoinPkChannel(sid);
        }
    }

    void handleLeavePKChannel() {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onLeavePkChannel();
        }
        mPkSid = 0;
    }

    private void handleUserJoined(@NonNull ChannelMicUser user) {
        Log.i(TAG, "handleUserJoined: " + user);

        dispatchMicUserJoin(user);

        StreamState state = mIAVContext.getMediaSdkState();
        // The engine callback is skipped for the local user; channel callbacks still get the event.
        if (user.uid != state.uid) {
            mIAVContext.getAVEngineCallback().onUserJoined(user,
                    mIAVContext.getStatisticsManager().getElapsedTsFromJoinChannel());
        }
    }

    private void handleUserOffline(@NonNull ChannelMicUser user) {
        Log.i(TAG, "handleUserOffline: " + user);

        dispatchMicUserLeave(user);

        StreamState state = mIAVContext.getMediaSdkState();
        if (user.uid != state.uid) {
            mIAVContext.getAVEngineCallback().onUserOffline(user,
                    0);
        }
    }

    @NonNull
    Map<Long, ChannelMicUser> getMicUsers() {
        Map<Long, ChannelMicUser> res = new HashMap<>();

        // Merges every stored snapshot into a new map. A uid present under both sids keeps
        // whichever snapshot is iterated last, and the HashMap gives no fixed order.
        for (Map<Long, ChannelMicUser> userMap : mMicUsers.values()) {
            res.putAll(userMap);
        }

        return res;
    }

    private void dispatchMicUserJoin(ChannelMicUser user) {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onMicUserJoin(user);
        }
    }

    private void dispatchMicUserLeave(ChannelMicUser user) {
        for (IChannelCallback callback : mChannelCallbacks) {
            callback.onMicUserLeave(user);
        }
    }

    private void reset() {
        mSid = 0;
        mPkSid = 0;
        mMicUsers.clear();
    }
}
