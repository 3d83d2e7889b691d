/*
 * Tracks the local user's mic requests (client role) to the media servers and keeps the channel's
 * mic-seat state in step with what the servers report. A role change is sent as a user policy
 * through the audio or video service. While one request is waiting for an answer, later requests
 * go into a single pending slot, which is sent when the result or a timeout arrives, or when the
 * media server reconnects. Mic-seat lists from role results, status pushes and LBS are filtered by
 * session id and a per-session version before going to the channel, audio and video managers.
 * Channel callbacks record the main and PK session ids and clear all state on leave.
 */
package sg.bigo.opensdk.api.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.lbs.proto.MicOrderUserInfo;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.audio.ConnectStateListener;
import sg.bigo.opensdk.audio.SessionInfo;

public class UserMicConnector implements sg.bigo.opensdk.api.IUserMicConnector {

    private static final String TAG = sg.bigo.opensdk.api.impl.Constants.getLogTag(UserMicConnector.class);
    /**
     * Marks that no role is in flight or queued; the only roles accepted are 0 and 1.
     */
    private static final int ROLE_NONE = -1;
    /**
     * Bit in a user's flags; for example, flags 3 mean both audio and video are muted.
     */
    private static final int AUDIO_MUTED_MASK = 1;
    private static final int VIDEO_MUTED_MASK = 2;
    /**
     * Role of the request now awaiting a server answer, or ROLE_NONE; isSending is derived from
     * this field alone.
     */
    private int mSendingClientRole = ROLE_NONE;
    /**
     * Holds at most one queued role, and a newer request overwrites it.
     */
    private int mPendingClientRole = ROLE_NONE;
    private boolean mVSConnected;
    private boolean mMSConnected;
    private long mSid;
    private long mPKSid;
    /**
     * Highest mic-order version applied for mSid. Updates at or below it are dropped, and it is
     * reset to 0 on leave.
     */
    private long mMicOrderVersion;
    private long mPkMicOrderVersion;
    private static final int DEFAULT_MIC_NUM = 0xFFFF;
    /**
     * Limits a timed-out request to one retry until the next role result clears it.
     */
    private boolean mHasRetry;

    private IAVContext mAvContext;

    UserMicConnector(IAVContext avContext) {
        mAvContext = avContext;
        avContext.getChannelManager().addChannelCallback(new IChannelCallback.Simple() {

            @Override
            public void onLeaveChannel() {
                reset();
            }

            @Override
            public void onJoinChannel(long sid, long uid) {
                mSid = sid;
            }

            @Override
            public void onJoinPkChannel(long pkSid) {
                mPKSid = pkSid;
            }

            @Override
            public void onLeavePkChannel() {
                // An empty seat map one version above the last PK version passes the stale check,
                // so the managers clear the PK seats. It must run before mPKSid is zeroed so that
                // updateMicState still routes it to the PK version counter.
                updateMicState(mPKSid, mPkMicOrderVersion + 1, 0, Collections.emptyMap());
                mPKSid = 0;
                mPkMicOrderVersion = 0;
            }
        });
        // The video state only decides whether a timeout can retry over video; the media-server
        // state below gates every normal send.
        mAvContext.getVideoService().setConnectListener((ConnectStateListener) this::onVSConnectStateChanged);
        mAvContext.getAudioService().setConnectListener(this::onMSConnectStateChanged);
    }

    @Override
    public synchronized void sendClientRoleToServer(int clientRole) {
        Log.i(TAG, String.format(Locale.getDefault(), "sendClientRoleToServer,clientRole(%d),mSendingClientRole(%d),mSendingClientRole(%d)",
                clientRole, mSendingClientRole, mPendingClientRole));

        // 0: audience, 1: broadcaster
        if (clientRole != 0 && clientRole != 1) {
            Log.e(TAG, "client role invalid: " + clientRole);
            return;
        }

        // Only the media-server link gates sending. The role waits in the pending slot and is sent
        // from onMSConnectStateChanged.
        if (!mMSConnected) {
            Log.i(TAG, " ms and vs both disconnected");
            mPendingClientRole = clientRole;
            return;
        }

        // While a request is in flight, asking again for the in-flight role cancels any queued
        // change, since that role's answer is already coming. Any other role replaces the queued
        // one.
        if (isSending()) {
            if (mSendingClientRole == clientRole) {
                mPendingClientRole = ROLE_NONE;
                return;
            }
            if (mPendingClientRole == clientRole) {
                return;
            }
            mPendingClientRole = clientRole;
            return;
        }

        doSendClientRoleLocked(clientRole);
    }

    /**
     * Runs under the object lock. Returns true if the queued role was sent; otherwise it clears
     * mSendingClientRole, which ends the round trip.
     */
    private boolean trySendPendingClientRoleLocked() {
        if (mPendingClientRole != ROLE_NONE) {
            doSendClientRoleLocked(mPendingClientRole);
            mPendingClientRole = ROLE_NONE;
            return true;
        }
        mSendingClientRole = ROLE_NONE;
        return false;
    }

    private void doSendClientRoleLocked(int clientRole) {
        Log.i(TAG, "doSendClientRoleLocked: " + clientRole);
        mSendingClientRole = clientRole;

        // Role 1 is broadcaster, which asks the server for a mic seat; role 0 gives it up.
        boolean isMicOn = (mSendingClientRole == 1);
        mAvContext.getAudioService().setUserPolicy(mSid, isMicOn, DEFAULT_MIC_NUM);
    }

    /**
     * Used only by timeout retries, to send over a chosen service: 2 is audio, any other value is
     * video.
     */
    private void doSendClientRoleLocked(int clientRole, int source) {
        Log.i(TAG, "doSendClientRoleLocked: " + clientRole + ",source: " + source);
        mSendingClientRole = clientRole;

        boolean isMicOn = (mSendingClientRole == 1);
        // source 2 goes through the audio service, anything else through the video service
        if (source == 2) {
            mAvContext.getAudioService().setUserPolicy(mSid, isMicOn, DEFAULT_MIC_NUM);
        } else {
            mAvContext.getVideoService().setUserPolicy(mSid, isMicOn, DEFAULT_MIC_NUM);
        }
    }

    private boolean isSending() {
        if (mSendingClientRole != ROLE_NONE) {
            return true;
        }
        return false;
    }

    private synchronized void onVSConnectStateChanged(boolean isConnect) {
        Log.i(TAG, "onVSConnectStateChanged: " + isConnect);
        mVSConnected = isConnect;
    }

    private synchronized void onMSConnectStateChanged(boolean connected) {
        Log.i(TAG, "onMSConnectStateChanged: " + connected);
        mMSConnected = connected;
        // Skipped while a request is in flight, so a reconnect does not send a second concurrent
        // request.
        if (connected && !isSending()) {
            trySendPendingClientRoleLocked();
        }
    }

    @Override
    public synchronized void onSendClientRoleResult(int sourceMs, long sid, long seqId, long resCode, long orderVersion, Map<Long, ChannelMicUser> nowMicSeats) {
        Log.i(TAG, "onSendClientRoleResult "
                + " sourceMs = [" + sourceMs + "]"
                + " sid = [" + sid + "]"
                + " seqId = [" + seqId + "]"
                + " resCode = [" + resCode + "]"
                + " orderVersion = [" + orderVersion + "]"
                + " nowMicSeats = [" + nowMicSeats + "] ");

        // Clears the retry flag so the next request's timeout may retry once again.
        mHasRetry = false;
        // A non-zero code is only logged, and the returned seat list is still applied.
        if (resCode != 0) {
            Log.e(TAG, "onSendClientRoleResult error: " + resCode);
        }

        // A result for another session returns before any state change, so mSendingClientRole
        // stays set.
        if (sid != mSid) {
            Log.w(TAG, "sid not equal: " + sid + "," + mSid);
            return;
        }

        updateMicState(sid, orderVersion, sourceMs, nowMicSeats);
        // If nothing is queued, the final role is worked out from the seat list just applied
        // rather than from what was requested.
        if (!trySendPendingClientRoleLocked()) {
            checkClientRole();
        }
    }

    /**
     * Being in the seat list counts as broadcaster and being absent as audience. correctClientRole
     * runs only when the SDK state disagrees, but onClientRoleChanged fires every time, with (0,
     * 1, user) or (1, 0, null).
     */
    private void checkClientRole() {
        ChannelMicUser nowUser = mAvContext.getChannelManager().getChannelUser().get(mAvContext.getMediaSdkState().uid);
        Log.i(TAG, "checkClientRole: " + nowUser);

        if (nowUser != null) {
            if (mAvContext.getMediaSdkState().isAudience()) {
                mAvContext.getChannelManager().correctClientRole(1);
            }
            mAvContext.getAVEngineCallback().onClientRoleChanged(0, 1, nowUser);
        } else {
            if (mAvContext.getMediaSdkState().isBroadcaster()) {
                mAvContext.getChannelManager().correctClientRole(0);
            }
            mAvContext.getAVEngineCallback().onClientRoleChanged(1, 0, null);
        }
    }

    @Override
    public synchronized void onSendClientRoleTimeout(long[] seqIds, int mediaType) {
        Log.e(TAG, "onSendClientRoleTimeout: " + Arrays.toString(seqIds));
        // retry once through the other connected service
        int retrySource = -1;
        // A timeout on media type 2 retries over video (source 1) if the video service is
        // connected; a timeout on type 1 retries over audio (source 2) if the media server is
        // connected. Any other case leaves retrySource at -1.
        if (mediaType == 2 && mVSConnected) {
            retrySource = 1;
        } else if (mediaType == 1 && mMSConnected) {
            retrySource = 2;
        }
        // A retry needs a request in flight, a connected alternate service and no earlier retry
        // since the last result.
        if (mSendingClientRole != ROLE_NONE && retrySource != -1 && !mHasRetry) {
            mHasRetry = true;
            // A queued role is sent instead of repeating the in-flight one, since it is the newer
            // intent.
            if (mPendingClientRole != ROLE_NONE) {
                doSendClientRoleLocked(mPendingClientRole, retrySource);
                mPendingClientRole = ROLE_NONE;
            } else {
                doSendClientRoleLocked(mSendingClientRole, retrySource);
            }
            Log.w(TAG, "retry to send clientRole to server "
                    + " + source " + retrySource
                    + " mPendingClientRole " + mPendingClientRole
                    + " mSendingClientRole " + mSendingClientRole);
            return;
        }
        // When no retry is possible, a queued role is still sent. Otherwise the role is settled
        // from the seat list and error -20 is reported.
        if (!trySendPendingClientRoleLocked()) {
            checkClientRole();
            mAvContext.getAVEngineCallback().onError(-20);
        } else {
            Log.e(TAG, "sendClientRoleTimeout, do nothing");
        }
    }

    @Override
    public String getNowChannelNameBySid(long sid) {
        //先赋值为普通频道
        String channelName = mAvContext.getMediaSdkState().channelName;
        // The PK session is named by its session key, or by an empty string when the state has no
        // session.
        if (sid == mPKSid) {
            SessionInfo sessionInfo = mAvContext.getMediaSdkState().getSession();

            if (sessionInfo == null) {
                channelName = "";
            } else {
                channelName = sessionInfo.sessionKey;
            }
        }
        return channelName;
    }

    @Override
    public void onMicStatusUpdate(int sourceMs, long sid, long version, Map<Long, ChannelMicUser> nowMicUsers) {
        Log.i(TAG, "onMicStatusUpdate "
                + " sourceMs = [" + sourceMs + "]"
                + " sid = [" + sid + "]"
                + " version = [" + version + "]"
                + " nowMicUsers = [" + nowMicUsers + "] ");

        // Accepts pushes for both the main and the PK session.
        if (sid != mSid && sid != mPKSid) {
            Log.w(TAG, "sid not invalid: " + sid + ", currentSid: " + mSid + ", pkSid: " + mPKSid);
            return;
        }

        ChannelMicUser oldMyMicUser = mAvContext.getChannelManager().getChannelUser().get(mAvContext.getMediaSdkState().uid);
        updateMicState(sid, version, sourceMs, nowMicUsers);
        ChannelMicUser nowMicUser = mAvContext.getChannelManager().getChannelUser().get(mAvContext.getMediaSdkState().uid);
        // True only when the local user appears or disappears; moving between seats does not
        // count.
        boolean changed = (nowMicUser != null) != (oldMyMicUser != null);
        // Corrected only for the main session and only when no request is in flight, because
        // otherwise the pending result will settle the role.
        if (changed && !isSending() && sid == mSid) {
            //服务器出麦与客户端逻辑出麦不一致,且客户端没有发送上麦/下麦请求才认为是服务器异常
            Log.w(TAG, "my mic status changed after update,before: " + (oldMyMicUser != null) + ",after: " + (nowMicUser != null));
            checkClientRole();
        }
    }

    @Nullable
    private Map<Long, ChannelMicUser> parseChannelMicUser(String channelName, long sid, long[] usersData,
                                                          String[] nicknames) {
        // usersData holds (uid, tag) pairs, so a null or odd-length array returns null, which
        // updateMicState rejects. nicknames needs at least length / 2 entries.
        if (usersData == null || usersData.length % 2 != 0) {
            Log.e(TAG, "mic info invalid: " + Arrays.toString(usersData));
            return null;
        }

        Map<Long, ChannelMicUser> micUsers = new HashMap<>();
        final int userNum = usersData.length / 2;
        for (int userIndex = 0; userIndex < userNum; ++userIndex) {
            long uid = usersData[userIndex * 2];
            long userTag = usersData[userIndex * 2 + 1];
            // Tag layout: channel id in the high 32 bits, flags in bits 16 to 31, mic index in the
            // low 16. For example, 0x0000000500030002 gives channel 5, flags 3 (both muted) and
            // mic 2.
            int channelId = (int) (userTag >>> 32);
            int userFlags = (int) ((userTag >>> 16) & 0xFFFF);
            int micIndex = (int) (userTag & 0xFFFF);

            ChannelMicUser micUser = new ChannelMicUser(channelName, sid, uid, micIndex,
                    (userFlags & VIDEO_MUTED_MASK) != 0, (userFlags & AUDIO_MUTED_MASK) != 0,
                    channelId, nicknames[userIndex]);
            micUsers.put(uid, micUser);
        }

        return micUsers;
    }

    /**
     * Applies a seat list only if its version is newer than the last one applied for that session.
     * Versions are kept separately for the main and PK sessions.
     */
    private void updateMicState(long sid, long version, int sourceMs, @Nullable Map<Long, ChannelMicUser> users) {
        Log.i(TAG, "updateMicState: " + sid + ",version: " + version + ",source: " + sourceMs + ",users: " + users);
        if (users == null) {
            Log.e(TAG, "users invalid, data format may wrong");
            return;
        }
        if (sid == mPKSid) {
            if (version <= mPkMicOrderVersion) {
                Log.w(TAG, "ignore pk expire update event, newest: " + mPkMicOrderVersion + ",expired: " + version);
                return;
            }
            mPkMicOrderVersion = version;
        } else {
            // With mMicOrderVersion at 7, an update with version 7 is dropped and one with version
            // 8 is applied.
            if (version <= mMicOrderVersion) {
                Log.w(TAG, "ignore expire update event, newest: " + mMicOrderVersion + ",expired: " + version);
                return;
            }
            mMicOrderVersion = version;
        }
        // Mute flags are split into per-uid maps, one for the audio manager and one for the video
        // manager.
        Map<Long, Boolean> audioMutedInfo = new HashMap<>();
        Map<Long, Boolean> videoMutedInfo = new HashMap<>();
        for (ChannelMicUser u : users.values()) {
            audioMutedInfo.put(u.uid, u.audioMuted);
            videoMutedInfo.put(u.uid, u.videoMuted);
        }

        mAvContext.getChannelManager().onMicUserUpdate(sid, users);
        mAvContext.getAudioManager().onServerMutedStatusUpdate(sid, audioMutedInfo);
        mAvContext.getVideoManager().onServerMutedStatusUpdate(sid, videoMutedInfo);
    }

    @Override
    public void onMicStatusFromLbs(String channelName, long sid, long version, Map<Short, MicOrderUserInfo> users) {
        // LBS data is applied with source 0 and goes through the same version check as the server
        // pushes.
        updateMicState(sid, version, 0, parseChannelMicUser(channelName, sid, users));
    }

    private Map<Long, ChannelMicUser> parseChannelMicUser(String channelName, long sid, Map<Short, MicOrderUserInfo> usersData) {
        Map<Long, ChannelMicUser> micUsers = new HashMap<>();
        // Keys are mic indexes, but the result is keyed by uid, so a uid found at two indexes
        // keeps whichever entry the HashMap visits last.
        for (Map.Entry<Short, MicOrderUserInfo> user : usersData.entrySet()) {
            short micIndex = user.getKey();
            MicOrderUserInfo userInfo = user.getValue();

            ChannelMicUser micUser = new ChannelMicUser(channelName, sid, userInfo.uid, micIndex,
                    (userInfo.micFlag & VIDEO_MUTED_MASK) != 0,
                    (userInfo.micFlag & AUDIO_MUTED_MASK) != 0, userInfo.timestamp,
                    userInfo.nickname);
            micUsers.put(userInfo.uid, micUser);
        }

        return micUsers;

    }

    /**
     * A broadcaster releases its mic through both services before mSid is cleared, because
     * setUserPolicy needs the old session id.
     */
    private synchronized void reset() {
        if (mAvContext.getMediaSdkState().isBroadcaster()) {
            mAvContext.getVideoService().setUserPolicy(mSid, false, DEFAULT_MIC_NUM);
            mAvContext.getAudioService().setUserPolicy(mSid, false, DEFAULT_MIC_NUM);
        }

        mSid = 0;
        mPKSid = 0;
        mMicOrderVersion = 0;
        mPkMicOrderVersion = 0;
        mVSConnected = false;
        mMSConnected = false;
        mSendingClientRole = ROLE_NONE;
        mPendingClientRole = ROLE_NONE;
        mHasRetry = false;
    }
}
