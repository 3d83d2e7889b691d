/*
 * Manages joining and leaving an audio/video channel. A join may first resolve a user account to a
 * uid through the user account manager. It then asks the LBS layer for the channel. On success it
 * writes sid, uid and appId into the shared StreamState, prepares the audio and video services,
 * hands them the channel details and initializes the room. Each asynchronous request captures
 * mSdkState.sessionId and compares it on response, so a reply for an earlier session is dropped.
 * leaveChannel resets that state and stops the services. The class also forwards PK-channel, room
 * moderation, transcoding, publish-url and user-query calls to helpers, and keeps a timer that
 * reports a reconnect timeout.
 */
package sg.bigo.opensdk.api.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.IChannelLbsApi;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IRoomSessionOperater;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.impl.callback.CommonLbsCallback;
import sg.bigo.opensdk.api.struct.ChannelMicUser;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.audio.AudioService;
import sg.bigo.opensdk.audio.SessionInfo;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;
import sg.bigo.opensdk.lbs.endpoint.LbsCallback;
import sg.bigo.opensdk.lbs.proto.CheckToken;
import sg.bigo.opensdk.lbs.proto.CheckTokenRes;
import sg.bigo.opensdk.lbs.proto.GetMediaServerRes;
import sg.bigo.opensdk.lbs.proto.JoinChannelRes;
import sg.bigo.opensdk.lbs.proto.SetRoomPriUserListRes;
import sg.bigo.opensdk.lbs.proto.room.SdkType;
import sg.bigo.opensdk.stat.StatManager;
import sg.bigo.opensdk.stat.device.UserEvent;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.MediaConverter;

/**
 * Builds its helpers from the same IAVContext, so the user manager, LBS api, room operator and
 * user query all work against one context; the StreamState it reads is taken from that context
 * once, in the constructor.
 */
public class ChannelManager implements IChannelManagerEx {

    private static final String TAG = Constants.getLogTag(ChannelManager.class);

    /**
     * True from ensurePrepared until release; both are synchronized on this instance, and
     * setChannelProfile reads the flag under the same lock.
     */
    private boolean mMediaSdkPrepared;
    private IAVContext mAvContext;
    /**
     * Holds the session fields (state, sessionId, sid, uid, mode, role, token, PK session), which
     * join, leave and role changes read and rewrite.
     */
    @NonNull
    private StreamState mSdkState;
    @NonNull
    private final IChannelLbsApi mIChannelLbsApi;
    @NonNull
    private final ChannelUserManager mChannelUserManager;
    private final ChannelUserQueryImpl mUserQuery;
    /**
     * elapsedRealtime of the last regetChannelReq that was actually sent; 0 means none since
     * construction or the last leaveChannel.
     */
    private long mLastRegetTs;

    private IRoomSessionOperater mRoomOperateManager;

    ChannelManager(IAVContext avContext) {
        mAvContext = avContext;
        mSdkState = mAvContext.getMediaSdkState();

        mChannelUserManager = new ChannelUserManager(mAvContext);
        mIChannelLbsApi = new ChannelLbsApi(avContext);
        mRoomOperateManager = new RoomSessionOperater(avContext);
        mUserQuery = new ChannelUserQueryImpl(this, mAvContext);

        mAvContext.getVideoService().isActive();
        mAvContext.getAudioService().isActive();
    }

    @Override
    public void setChannelProfile(int mode) {
        // A new mode with the media services already started stops them through release, so the
        // next join restarts them via ensurePrepared. The flag is copied under the lock and
        // release is called outside the block, since release takes the lock itself.
        if (mode != mSdkState.mode) {
            boolean mediaPrepared;
            synchronized (this) {
                mediaPrepared = mMediaSdkPrepared;
            }
            if (mediaPrepared) {
                release();
            }
        }

        mSdkState.mode = mode;
        // Every profile change resets the role to 1 without force. If the role is already 1,
        // nothing is resent.
        setClientRole(1, false);

        mAvContext.getStatisticsManager().notifyEvent(UserEvent
                .factory.setChannelMode(mode));
        Log.i(TAG, "setChannelMode " + mode);
    }

    @Override
    public void setClientRole(int role) {
        setClientRole(role, false);
        Log.i(TAG, "setClientRole " + role);
    }

    /**
     * Any role other than 1 is described as audience, including the 0 that leaveChannel stores.
     */
    private String getClientRoleDesc(int role) {
        return role == 1 ? "broadcast" : "audience";
    }

    /**
     * The role is stored even outside a channel. This lets a role chosen before joining be
     * applied later by internalJoinChannel with force=true. The role reaches the room, the
     * services and the server only when there is a uid and media is prepared. Force resends it
     * even when it did not change.
     */
    private void setClientRole(int role, boolean force) {
        int oldRole = mSdkState.role;
        Log.i(TAG, "markClientRole -> role:" + getClientRoleDesc(role)
                + ", oldRole:" + getClientRoleDesc(oldRole) + ", force:" + force);

        // The statistics event is sent on every call, even when the role is unchanged and nothing
        // else happens.
        mAvContext.getStatisticsManager().notifyEvent(
                UserEvent.factory.roleEvent(role, mSdkState.hasSid()));

        mSdkState.role = role;
        // Example: role 1 requested while already 1 with force false only logs "not changed". The
        // same call with force true, as internalJoinChannel makes it, resends the role to the
        // room, both services and the server, provided a sid exists and media is prepared.
        if (oldRole != role || force) {
            if (mSdkState.hasSid() && mMediaSdkPrepared) {
                mRoomOperateManager.switchRole(role);
                mAvContext.getAudioService().setNetworkType(role);
                mAvContext.getVideoService().setNetworkType(role);
                mAvContext.getUserMicConnector().sendClientRoleToServer(role);
            } else {
                Log.i(TAG, "setClientRole but no in channel");
            }
        } else {
            Log.i(TAG, "setClientRole role not changed role is " + oldRole);
        }
    }

    /**
     * Unlike setClientRole, this skips the changed-or-forced test and the prepared check, and does
     * not send the role to the server. It updates the room and both services whenever hasSid()
     * holds.
     */
    @Override
    public void correctClientRole(int role) {
        Log.i(TAG, "correctClientRole -> clientRole:" + getClientRoleDesc(role));

        mAvContext.getStatisticsManager().notifyEvent(
                UserEvent.factory.roleEvent(role, mSdkState.hasSid()));

        mSdkState.role = role;
        if (mSdkState.hasSid()) {
            mRoomOperateManager.switchRole(role);
            mAvContext.getAudioService().setNetworkType(role);
            mAvContext.getVideoService().setNetworkType(role);
        } else {
            Log.i(TAG, "correctClientRole but not in channel");
        }
    }

    /**
     * A join is accepted only while getState() is 0; any other state fails with -10 and leaves the
     * state untouched. startSession runs before the LBS request, so the sessionId captured in
     * joinChannelWithUid comes after it.
     */
    @Override
    public void joinChannel(String token, String channelName, long uid, String extraInfo,
            @NonNull JoinChannelCallback callback) {
        if (mSdkState.getState() != 0) {
            callback.onFailed(-10);
            return;
        }

        mSdkState.startSession(channelName);
        Log.i(TAG, "joinChannelWithUserAccount: has uid " + uid + " we can markJoinChannel directly");
        joinChannelWithUid(token, uid, channelName, extraInfo, callback);
    }

    /**
     * Same gate as joinChannel, but the account is stored in userInfo and must be turned into a
     * uid before the channel request is sent.
     */
    @Override
    public void joinChannelWithUserAccount(String token, String channelName, String userAccount,
            String extraInfo, @NonNull JoinChannelCallback callback) {
        if (mSdkState.getState() != 0) {
            callback.onFailed(-10);
            return;
        }

        mSdkState.startSession(channelName);
        mSdkState.userInfo.userAccount = userAccount;
        Log.i(TAG, "joinChannelWithUserAccount: no uid we should get uid first before markJoinChannel");
        registerUserAccountThenJoinChannel(token, channelName, userAccount, extraInfo, callback);
    }

    /**
     * The Handler is bound to the calling thread's looper, so the success path resumes on that
     * thread. The sessionId read here lets a late reply from an earlier session be discarded.
     */
    private void registerUserAccountThenJoinChannel(String token, String channelName,
            String userAccount, String extraInfo, @NonNull JoinChannelCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("registerUserAccountThenJoinChannel JoinChannelCallback is null");
        }

        Log.i(TAG, "queryUserInfoByAccount userAccount " + userAccount);

        long sessionIdWhenCall = mSdkState.sessionId;
        Handler callHandler = new Handler(Looper.myLooper());
        mAvContext.getUserAccountManager().registerLocalUserAccount(userAccount,
                new OnUserInfoNotifyCallback() {
                    @Override
                    public void onNotifyUserInfo(UserInfo userInfo) {
                        // The stale check runs on the calling thread after the post. If the user
                        // has since left or started another join, the uid is not used.
                        HandlerHolder.postOrRun(callHandler, () -> {
                            if (sessionIdWhenCall != mSdkState.sessionId) {
                                Log.w(TAG, "ignore last register user account response");
                                return;
                            }
                            joinChannelWithUid(token, userInfo.uid, channelName, extraInfo, callback);
                        });
                    }

                    @Override
                    public void onFailed(int error) {
                        Log.e(TAG, "queryUserInfoByAccount userAccount onFailed:" + error);
                        if (sessionIdWhenCall == mSdkState.sessionId) {
                            leaveChannel();
                        }
                        callback.onFailed(error);
                    }
                });
    }

    /**
     * Sends the join request and handles the reply on the caller's looper. A reply is applied only
     * if the session id still matches and getState() is 1; a state mismatch fails with -11.
     */
    private void joinChannelWithUid(String token, long uid, String cname, String extraInfo,
            @NonNull JoinChannelCallback callback) {

        final long startTs = SystemClock.elapsedRealtime();
        final long sessionId = mSdkState.sessionId;
        Log.i(TAG, "joinChannel with role " + (mSdkState.isBroadcaster() ? " broadcaster " : " audience "));
        Handler callHandler = new Handler(Looper.myLooper());
        mIChannelLbsApi.joinChannel(token, uid, cname, false,
                new CommonLbsCallback<JoinChannelRes>() {
                    @Override
                    public void onRes(JoinChannelRes res, long seqId) {
                        HandlerHolder.postOrRun(callHandler, () -> {
                            android.util.Log.e(TAG, "onRes: looper" + Looper.myLooper());
                            if (sessionId != mSdkState.sessionId) {
                                Log.w(TAG, "ignore last join channel response");
                                return;
                            }
                            if (mSdkState.getState() != 1) {
                                Log.w(TAG, "state invalid: " + mSdkState.getState());
                                callback.onFailed(-11);
                                return;
                            }
                            // Order matters here. markConnected comes first. renewToken with
                            // checkToken true only stores the token and schedules expiry from the
                            // server's remaining seconds. sid and uid are stored before
                            // internalJoinChannel because its forced setClientRole forwards the
                            // role only when hasSid() holds.
                            if (res.isSuccess()) {
                                // Join latency in milliseconds, from the request to the processed
                                // reply, reported to the callback and to ChanInfo.
                                int duration = (int) (SystemClock.elapsedRealtime() - startTs);
                                // Extra info is kept per sid in the static map and cleared on
                                // leaveChannel. A null extraInfo is skipped, since
                                // ConcurrentHashMap rejects null values.
                                if (extraInfo != null) {
                                    sChannelExtraInfos.put(res.sid, extraInfo);
                                }
                                mSdkState.markConnected();
                                renewToken(token, true, res.tokenRemainSeconds);
                                mSdkState.sid = res.sid;
                                mSdkState.uid = res.uid;

                                internalJoinChannel(res, token, extraInfo, duration);

                                mSdkState.appId = res.appId;
                                mAvContext.getVideoService().setPriority(res.appId);
                                mAvContext.getAudioService().setPriority(res.appId);

                                mSdkState.joinTimestamp = res.timestamp;
                                mAvContext.getVideoService().setQuality(res.timestamp);
                                mAvContext.getAudioService().setQuality(res.timestamp);
                                mRoomOperateManager.initRoom(mSdkState.role, res.uid, res.sid,
                                        res.channelName);
                                mAvContext.getDeveloperInfo().setAppid(res.appId);

                                // The caller learns of success only after the services, room and
                                // developer appId are set up. The mic list from the same reply is
                                // pushed to the mic connector afterwards.
                                callback.onSuccess(new ChannelInfo(res.channelName, res.uid,
                                        res.sid, duration, res.getMicUids()));

                                mAvContext.getUserMicConnector().onMicStatusFromLbs(
                                        res.channelName, res.sid, res.micVersion, res.micUserNew);
                            } else if (res.isValid()) {
                                Log.e(TAG, "PCS_SDKJoinChannelRes:Failed " + res.code);
                                mAvContext.getTokenManager().onTokenVerifyError(token);
                                callback.onTokenVerifyError(token);
                                leaveChannel();
                            } else {
                                Log.e(TAG, "PCS_SDKJoinChannelRes:Failed " + res.code);
                                callback.onFailed(res.getErrorCode());
                                leaveChannel();
                            }
                        });
                    }
                });
    }

    /**
     * Starts the media services if needed, then gives both the same ChanInfo built from the reply
     * and the token's bytes in the platform default charset. It registers sid and uid with the
     * user manager, then forces the stored role, which may have been chosen before joining, out to
     * the room, services and server.
     */
    private void internalJoinChannel(JoinChannelRes res, String token, String extraInfo, int duration) {
        ensurePrepared();
        AudioService audioService = mAvContext.getAudioService();
        VideoService videoService = mAvContext.getVideoService();
        ChanInfo chanInfo = new ChanInfo(res.sid, res, token.getBytes(),
                duration, res.extraLong2);
        audioService.requestLbs(chanInfo);
        videoService.requestLbs(chanInfo);
        Log.d(TAG, "channelInfo " + chanInfo.toString());
        mChannelUserManager.handleJoinChannel(res.sid, res.uid);

        setClientRole(mSdkState.role, true);
    }

    /**
     * Throttles requests to one per 5000 ms. Example: a call at 10000 sends and stores 10000; a
     * call at 13000 gives a difference of 3000 and returns; a call at 15000 gives 5000, not below
     * the limit, so it sends. Math.abs keeps the test symmetric.
     */
    @Override
    public void regetChannelReq(long cid, long sid) {
        long ts = SystemClock.elapsedRealtime();
        if (mLastRegetTs != 0 && Math.abs(ts - mLastRegetTs) < 5000) {
            return;
        }
        mLastRegetTs = ts;
        final long sessionId = mSdkState.sessionId;
        mIChannelLbsApi.regetMediaServer(cid, sid,
                new CommonLbsCallback<GetMediaServerRes>() {
                    @Override
                    public void onRes(GetMediaServerRes res, long seqId) {
                        // The current sessionId is read on the reply so checkAndProcGroupNotExist
                        // can tell whether the user left or rejoined after the request.
                        long cur = mSdkState.sessionId;
                        checkAndProcGroupNotExist(sessionId, cur, res);
                        // New proxy addresses are applied only when the reply's sid is nonzero and
                        // equals the current sid; replies for another channel are ignored.
                        if (mSdkState.sid == res.sid && res.sid != 0) {
                            mAvContext.getAudioService()
                                    .setUserIps(res.sid, res.mediaProxyInfo);
                            mAvContext.getVideoService().setUserIps(res.sid,
                                    res.videoProxyInfo);
                        }
                    }

                    // Reports engine error -15 only when all of these hold: the session is the
                    // same as when the request was sent, a sid is held, resCode is 408 and the
                    // reply's sid matches. Otherwise it stays silent.
                    private void checkAndProcGroupNotExist(
                            long oldSessionId,
                            long curSessionId,
                            GetMediaServerRes res) {
                        boolean notify = false;
                        if (oldSessionId == curSessionId) {
                            notify = mSdkState.hasSid() &&
                                    res.resCode == 408 &&
                                    mSdkState.sid == res.sid;
                        }

                        if (notify) {
                            mAvContext.getAVEngineCallback().onError(-15);
                        }
                    }
                });
    }

    /**
     * Idempotent. The first call starts both services and sets the flag; later calls do nothing
     * until release clears it. The lock keeps two threads from starting the services twice.
     */
    @Override
    public synchronized void ensurePrepared() {
        if (!mMediaSdkPrepared) {
            doPrepare();
            mMediaSdkPrepared = true;
        }
    }

    private void doPrepare() {
        AudioService audioService = mAvContext.getAudioService();
        VideoService videoService = mAvContext.getVideoService();

        audioService.isActive();
        videoService.isActive();

        audioService.startService();
        videoService.startService();
    }

    /**
     * The reconnect timeout is cancelled first, so a pending timer cannot report a drop after the
     * user has left. Then users, room and services are torn down, the join statistics are
     * reported, the state is reset and, last, the services are stopped through release.
     */
    @Override
    public void leaveChannel() {
        Log.i(TAG, "leaveChannel");
        HandlerHolder.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable);

        mChannelUserManager.handleLeaveChannel();

        mRoomOperateManager.leaveRoom();

        mAvContext.getAudioService().pauseService();
        mAvContext.getVideoService().pauseService();

        mAvContext.getStatisticsManager().notifyEvent(UserEvent.factory.leaveChannel());

        StatManager mSdkStatistics = mAvContext.getStatisticsManager().getStatManager();
        // A LinkedHashMap keeps the report's keys in the order they are inserted below.
        Map<String, String> resultMap = new LinkedHashMap<>();
        resultMap.put("role", String.valueOf(mSdkStatistics.clientRole));
        resultMap.put("error", String.valueOf(mSdkStatistics.lastSDKErr));
        resultMap.put("connectTs", String.valueOf(mSdkStatistics.netConnectedTime));
        resultMap.put("firstAudioPkgTs",
                String.valueOf(mSdkStatistics.firstAudioPkgTs));
        resultMap.put("firstVideoPkgTs",
                String.valueOf(mSdkStatistics.firstVideoPkgTime));
        resultMap.put("firstAudioDecodeTs",
                String.valueOf(mSdkStatistics.firstAudioDecodeTime));
        resultMap.put("firstVideoDecodeTs",
                String.valueOf(mSdkStatistics.firstVideoDecodeTime));
        resultMap.put("firstAudioPlayTs",
                String.valueOf(mSdkStatistics.firstAudioFrameTime));
        resultMap.put("firstVideoPlayTs",
                String.valueOf(
                        mSdkStatistics.firstVideoFrameTime));
        // The report type passed here is 2.
        mAvContext.getAVEngineCallback()
                .onReport(2,
                        resultMap);

        mAvContext.getTokenManager().stopCheckTask();
        mLastRegetTs = 0;
        // With sessionId reset, any callback that captured a nonzero session id before leaving
        // fails its stale check and is ignored.
        mSdkState.sessionId = 0L;
        mSdkState.state = 0;
        mSdkState.channelName = "";
        mSdkState.sid = 0;
        mSdkState.uid = 0;
        mSdkState.appId = 0;
        mSdkState.joinTimestamp = 0;
        // After leaving, mode returns to 1 and role to 0.
        mSdkState.mode = 1;
        mSdkState.role = 0;
        mSdkState.enabled = true;
        mSdkState.userInfo = new UserInfo(0, "");
        mSdkState.token = "";
        mSdkState.session = null;

        // Clears extra info for every sid, not only the current one, because the map is static.
        sChannelExtraInfos.clear();

        release();
    }

    /**
     * Stops both services only if they were started; repeated calls are harmless. It is
     * synchronized against ensurePrepared, so the flag and the service state change together.
     */
    @Override
    public synchronized void release() {
        if (mMediaSdkPrepared) {
            AudioService audioService = mAvContext.getAudioService();
            VideoService videoService = mAvContext.getVideoService();

            audioService.stopService();
            videoService.stopService();
            mMediaSdkPrepared = false;
        }
    }

    /**
     * Stores the token in the session state before scheduling its expiry, so a later check reads
     * the newest token.
     */
    private void updateTokenExpireTask(String token, int remainTime) {
        mSdkState.token = token;
        mAvContext.getTokenManager().updateTokenExpireTask(token, remainTime);
    }

    /**
     * checkToken true means the remaining lifetime is already known, as from a join reply, so the
     * token is stored and scheduled directly. With false, a CheckToken request goes to the LBS.
     * Success schedules expiry with the server's remaining time; failure reports engine error -16
     * and keeps the old token.
     */
    @Override
    public void renewToken(String token, boolean checkToken, int remainTime) {
        mAvContext.getStatisticsManager().notifyEvent(
                UserEvent.factory.tokenEvent(token, (short) (checkToken ? 1 : 0), remainTime));

        if (checkToken) {
            updateTokenExpireTask(token, remainTime);
        } else {
            CheckToken req = new CheckToken();
            // The sid is cast to int for the sequence id, so only its low 32 bits are kept.
            req.seqId = (int) mAvContext.getMediaSdkState().sid;
            req.uid = mAvContext.getMediaSdkState().uid;
            req.appId = mAvContext.getDeveloperInfo().getAppIdStr();
            req.channelName = mAvContext.getMediaSdkState().channelName;
            req.token = token;
            req.certType = SdkType.AV_SDK.val();
            Log.i(TAG, "getTokenInner PCS_CheckToken " + req.toString());
            mAvContext.getLbs().send(req, new LbsCallback<CheckTokenRes>() {
                @Override
                protected void onRes(CheckTokenRes res) {
                    if (res.isSuccess()) {
                        Log.i(TAG, "getTokenInner PCS_CheckTokenRes " + res.toString());
                        updateTokenExpireTask(token, res.tokenRemainTime);
                    } else {
                        Log.e(TAG, "getTokenInner failed: " + res.code);
                        mAvContext.getAVEngineCallback().onError(-16);
                    }
                }
            });
        }
    }

    /**
     * Connection state is taken from the audio service alone.
     */
    @Override
    public int getConnectionState() {
        return mAvContext.getAudioService().getAudioState();
    }

    /**
     * Unlike joinChannel, this does not check or change the session state, does not post to a
     * handler and does not leave on failure. Success is tested as code 200, and a valid non-200
     * reply is reported as a token error.
     */
    @Override
    public void joinPKChannel(String token, String channelName, String extraInfo, long uid,
            @NonNull JoinChannelCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("JoinChannelCallback callback is null");
        }

        final long sessionIdWhenCall = mSdkState.sessionId;
        final long start = SystemClock.elapsedRealtime();
        mIChannelLbsApi.joinChannel(token, uid, channelName, true,
                new CommonLbsCallback<JoinChannelRes>() {
                    @Override
                    public void onRes(JoinChannelRes res, long seqId) {
                        if (sessionIdWhenCall != mSdkState.sessionId) {
                            Log.w(TAG, "ignore last join pk channel response");
                            return;
                        }
                        if (200 == res.code) {
                            internalJoinPkChannel(res);
                            callback.onSuccess(new ChannelInfo(res.channelName, res.uid, res.sid,
                                    (int) (SystemClock.elapsedRealtime() - start),
                                    res.getMicUids()));
                        } else if (res.isValid()) {
                            callback.onTokenVerifyError(token);
                        } else {
                            callback.onFailed(res.getErrorCode());
                        }
                    }
                });
    }

    /**
     * Stores the PK channel as a SessionInfo whose endTime holds the sid and startTime the uid;
     * setLiveTranscoding later reads endTime as the channel id. Both services get the PK channel
     * details as their LBS listener.
     */
    private void internalJoinPkChannel(JoinChannelRes res) {
        SessionInfo session = new SessionInfo(res.channelName);
        session.endTime = res.sid;
        session.startTime = res.uid;
        mSdkState.setSession(session);

        ChannelInfo2 channelInfo2 = new ChannelInfo2(res.sid, res.uid, res);
        mAvContext.getAudioService().setLbsListener(channelInfo2);
        mAvContext.getVideoService().setLbsListener(channelInfo2);

        // More than one mic user in a PK channel is only logged; the full list is still passed to
        // the mic connector below.
        if (res.micUserNew.size() > 1) {
            Log.e(TAG, "PK channel can only has one mic user");
        }

        mChannelUserManager.handleJoinPKChannel(res.sid);
        mAvContext.getUserMicConnector().onMicStatusFromLbs(
                res.channelName, res.sid, res.micVersion, res.micUserNew);
    }

    /**
     * Resumes both services and clears the PK session, so setLiveTranscoding falls back to channel
     * id 0 afterwards.
     */
    @Override
    public void leavePKChannel() {
        mAvContext.getAudioService().resumeService();
        mAvContext.getVideoService().resumeService();
        mChannelUserManager.handleLeavePKChannel();
        mSdkState.setSession(null);
        mAvContext.getStatisticsManager().notifyEvent(UserEvent.factory.leavePkChannel());
    }

    /**
     * The query runs through mUserQuery. Its results and timeouts come back through the next two
     * methods, which hand them to the same object.
     */
    @Override
    public void queryChannelUsers(int type, @NonNull OnChannelUsersCallback callback) {
        mUserQuery.query(type, callback);
    }

    @Override
    public void onQueryChannelUserListResult(long[] uids) {
        mUserQuery.handleResult(uids);
    }

    @Override
    public void onQueryChannelUserListTimeout(long[] uids) {
        mUserQuery.handleTimeout(uids);
    }

    @Override
    public void setChannelPriorityUids(String token, String channelName, long uid,
            List<Long> uidList,
            @NonNull OnSetPriorityUidListCallback callback) {
        // A successful reply calls onSuccess; any other reply passes the reply's code to onFailed.
        mIChannelLbsApi.setChannelPriorityUserList(token, channelName, uid, uidList,
                new CommonLbsCallback<SetRoomPriUserListRes>() {
                    @Override
                    public void onRes(SetRoomPriUserListRes res, long seqId) {
                        if (res.isSuccess()) {
                            callback.onSuccess();
                        } else {
                            callback.onFailed(res.code);
                        }
                    }
                });
    }

    /**
     * These room operations pass straight to the room operator, which holds the role and room set
     * up by initRoom.
     */
    @Override
    public void switchToPrivacyRoom(int opId, String channelName, Set<Long> whiteUids,
            RoomOperateCallback callback) {
        mRoomOperateManager.switchToPrivateRoom(opId, channelName, whiteUids, callback);
    }

    @Override
    public void updateWhiteList(int opId, String channelName, Set<Long> addUids, Set<Long> delUids,
            RoomOperateCallback callback) {
        mRoomOperateManager.updateWhiteUids(opId, channelName, addUids, delUids, callback);
    }

    @Override
    public void switchToPublicRoom(Set<Long> allowed, int opId, Set<Long> blacks,
            RoomOperateCallback callback) {
        mRoomOperateManager.switchToPublicRoom(allowed, opId, blacks, callback);
    }

    @Override
    public void updateBlackUids(int opId, String channelName, Set<Long> addUids, Set<Long> delUids,
            RoomOperateCallback callback) {
        mRoomOperateManager.updateBlackList(opId, channelName, addUids, delUids, callback);
    }

    @Override
    public void kickUser(int opId, String channelName, Set<Long> kickUids, int duration,
            RoomOperateCallback callback) {
        mRoomOperateManager.kickUser(opId, channelName, kickUids, duration, callback);
    }

    @Override
    public void kickAll(int opId, String channelName, int duration,
            RoomOperateCallback callback) {
        mRoomOperateManager.kickAll(opId, channelName, duration, callback);
    }

    @Override
    public void preConnectLbs() {
        mIChannelLbsApi.preConnectLbs();
    }

    /**
     * Fails with -19 when no sid is held. The SDK's transcoding settings are copied into the media
     * library's type, with images and users converted and an empty string passed as one field. The
     * library's return value is passed back unchanged.
     */
    @Override
    public int setLiveTranscoding(LiveTranscoding lt) {
        if (!mSdkState.hasSid()) {
            return -19;
        }

        com.ralbevan.mobile.mediasdk.LiveTranscoding transcoding =
                new com.ralbevan.mobile.mediasdk.LiveTranscoding(lt.width,
                        lt.height,
                        lt.videoBitrate,
                        lt.videoFramerate,
                        lt.lowLatency,
                        lt.videoGop,
                        MediaConverter.toBigoImage(lt.watermark),
                        MediaConverter.toBigoImage(lt.backgroundImage),
                        lt.audioSampleRateType,
                        lt.audioBitrate,
                        lt.audioChannels,
                        lt.audioCodecProfile,
                        lt.videoCodecProfile,
                        lt.backgroundColor,
                        "",
                        MediaConverter.toTranscodingUsers(lt.transcodingUsers));

        SessionInfo session = mSdkState.getSession();
        // Outside a PK channel there is no session, and 0 is passed as the channel id.
        final long cid = session == null ? 0 : session.endTime;

        final int ret = MediaCrossPlatformApi.instance().setLiveTranscoding(
                mSdkState.appId, cid, transcoding);
        Log.i(TAG, "setLiveTranscoding result is " + ret);
        return ret;
    }

    @Override
    public void stopLiveTranscoding() {
        MediaCrossPlatformApi.instance().stopLiveTranscoding();
    }

    /**
     * Checks run in a fixed order, and the first failure wins: mode 0 gives -17, a null or empty
     * url gives -18, no sid gives -4, otherwise 0. Example: mode 0 with an empty url returns -17,
     * not -18.
     */
    private int checkCurStreamState(String url) {
        if (0 == mSdkState.mode) {
            return -17;
        }
        if (TextUtils.isEmpty(url)) {
            return -18;
        }
        if (!mSdkState.hasSid()) {
            return -4;
        }

        return 0;
    }

    /**
     * Returns 0 once the request is sent. The server's code reaches the media library later
     * through setRtmpUrlRes with true for add.
     */
    @Override
    public int addPublishStreamUrl(String url) {
        int error = checkCurStreamState(url);
        if (error != 0) {
            Log.i(TAG, "addPublishStreamUrl  url = [" + url + "] sth wrong " + error);
            return error;
        }

        mIChannelLbsApi.addPublishStreamUrl(url,
                (res, seqId) -> MediaCrossPlatformApi.instance()
                        .setRtmpUrlRes(true, url, res.code, res.seqId));

        return error;
    }

    /**
     * Mirrors addPublishStreamUrl; the asynchronous result is sent to the media library with false
     * for remove.
     */
    @Override
    public int removePublishStreamUrl(String url) {
        int error = checkCurStreamState(url);
        if (error != 0) {
            Log.i(TAG, "removePublishStreamUrl  url = [" + url + "] sth wrong " + error);
            return error;
        }

        mIChannelLbsApi.removePublishStreamUrl(url,
                (res, seqId) -> MediaCrossPlatformApi.instance()
                        .setRtmpUrlRes(false, url, res.code, res.seqId));

        return error;
    }

    /**
     * Static, so it is shared by every ChannelManager. It is a ConcurrentHashMap because it is
     * written from join replies and cleared from leaveChannel, and it accepts no null keys or
     * values.
     */
    public static Map<Long, String> sChannelExtraInfos = new ConcurrentHashMap<>();
    /**
     * 2 * 60 * 1000 = 120000 ms, the time a reconnect may last before a timeout is reported.
     */
    public static final int MS_RECONNECT_TIMEOUT_TIME = 2 * 60 * 1000;

    @Override
    public void setChannelExtraData(String cname, String key, String extra) {
    }

    @Override
    public void onMicUserUpdate(long anchor, Map<Long, ChannelMicUser> micUids) {
        mChannelUserManager.onMicUserUpdate(anchor, micUids);
    }

    @Override
    public void addChannelCallback(IChannelCallback callback) {
        mChannelUserManager.addChannelCallback(callback);
    }

    @Override
    public Map<Long, ChannelMicUser> getChannelUser() {
        return mChannelUserManager.getMicUsers();
    }

    /**
     * The engine callback is told first, whatever the state. Without a sid, any pending timeout is
     * cancelled and nothing else happens.
     */
    @Override
    public void onConnectionStateChanged(int state, int reason) {
        mAvContext.getAVEngineCallback().onConnectionStateChanged(state, reason);
        if (!mSdkState.hasSid()) {
            HandlerHolder.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable);
            return;
        }

        // State 3 is treated as reconnecting and state 2 as connected. Other states leave the
        // timer as it is.
        final boolean connecting = state == 3;
        final boolean connected = state == 2;
        if (connecting) {
            Log.i(TAG, "start reconnect timeout task");
            // start or continue reconnect timer
            HandlerHolder.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable);
            HandlerHolder.getMediaHandler().postDelayed(mMsReconnectTimeoutRunable,
                    MS_RECONNECT_TIMEOUT_TIME);
        } else if (connected) {
            // cancel reconnect timeout task
            HandlerHolder.getMediaHandler().removeCallbacks(mMsReconnectTimeoutRunable);
        }
    }

    /**
     * Runs on the media handler after 120000 ms of reconnecting and reports state 4 with reason 1.
     * A state 2 report, losing the sid or leaveChannel cancels it first.
     */
    private final Runnable mMsReconnectTimeoutRunable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "mMsReconnectTimeoutRunable executed");
            mAvContext.getAVEngineCallback().onConnectionStateChanged(4, 1);
        }
    };

    @Override
    public void removeChannelCallback(IChannelCallback callback) {
        // Removes the listener from the user manager, which holds the callbacks added by
        // addChannelCallback.
        mChannelUserManager.removeChannelCallback(callback);
    }
}
