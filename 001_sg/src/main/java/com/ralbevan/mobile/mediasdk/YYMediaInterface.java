/*
 * Wraps a native media engine behind one Java object: onCreate builds the JNI proxy that most
 * methods forward to, and onDestroy releases and drops it. Native connection events return through
 * the listener installed by setMediaReadyListener and are reposted to MediaMessageHandler as
 * message 1, with the status and its payload appended in order. Android audio state is read
 * through the bound service and pushed into AudioParams. Volume syncs are debounced on the daemon
 * handler and run only after the first status 901 that follows a connect. startMedia and stopMedia
 * bracket a session, wiring a network-change receiver and a MemoryPoller around the native start
 * and stop calls.
 */
package com.ralbevan.mobile.mediasdk;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.AudioVolumeController;
import com.ralbevan.mobile.audio.NetworkChangeMsRequester;
import com.ralbevan.mobile.audio.cap.AudioProcessConfig;
import com.ralbevan.mobile.audio.monitor.MemoryPoller;
import com.ralbevan.mobile.audio.callback.NewMsRequester;
import com.ralbevan.mobile.sdk.core.DeviceUtils;
import com.ralbevan.mobile.sdk.core.SdkConfig;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.Counter;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;
import com.ralbevan.mobile.video.daemon.DaemonHandler;
import com.ralbevan.mobile.video.network.NetworkChangeReceiver;
import com.ralbevan.mobile.model.FrameRecord;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Methods that use mJniProxy without a null check work only between onCreate and onDestroy.
 * Methods that read mService return 0 or do nothing until onServiceBound has run.
 */
public class YYMediaInterface {
    /**
     * Tag passed to every Logger call in this class.
     */
    private final static String TAG = "yy-media";
    private final static int CPUUSAGE_INTERVAL = 2500;

    /**
     * Set by onServiceBound. It supplies the AudioManager for the volume and speaker methods and
     * is the constructor argument of the network listener.
     */
    private YYMediaService mService = null;
    /**
     * Taken from DaemonHandler at construction. It posts the debounced volume task and is handed
     * to each MemoryPoller that startMedia creates.
     */
    private Handler mHandler = null;
    /**
     * Snapshot written by prepare and replayed by networkOP for code 305. While it is null,
     * networkOP logs an error and returns without calling native code.
     */
    private FrameRecord mLoginInfo = null;

    /**
     * Created in onCreate and set to null in onDestroy. Methods that check it for null fall back
     * to a default return value instead of calling native code.
     */
    private YYMediaJniProxy mJniProxy = null;
    /**
     * Built in onServiceBound. startMedia registers its receiver and stopMedia unregisters it.
     */
    private NetworkChangeMsRequester mNetStateListener = null;
    /**
     * Replaced by a new instance on each startMedia. stopMedia only clears its running flag, so
     * getStatistics still returns the last instance afterwards.
     */
    private MemoryPoller mCpuMemoryStatistcs = null;

    /**
     * Package-private, and the only outlet for sendMediaMessage, so every callback forwarded from
     * native code lands here.
     */
    MediaMessageHandler mMessageHandler = null;

    /**
     * Does no native work. onCreate must run before any method that touches mJniProxy.
     */
    public YYMediaInterface(MediaMessageHandler mhandler) {
        mMessageHandler = mhandler;
        mHandler = DaemonHandler.getHandler();
    }

    /**
     * Enums are sent by ordinal(), so reordering the constants of AppType or AppSubType changes
     * the values the native side receives. The returned flag is the native creation result, but
     * machine info and CPU features are sent whether or not it succeeded.
     */
    public boolean onCreate(Context context, AppType appType, AppSubType appSubType) {
        mJniProxy = new YYMediaJniProxy();
        mJniProxy.setYYMediaInterface(this);
        boolean flag = mJniProxy.yymedia_createSdkIns(context, appType.ordinal(), appSubType.ordinal());
        // Model and device strings are encoded with the platform default charset before crossing
        // JNI.
        mJniProxy.yymedia_set_machine_info(Build.MODEL.getBytes(), Build.DEVICE.getBytes());
        // Passes the maximum CPU frequency and core count as read by DeviceUtils at creation time;
        // they are not refreshed later.
        mJniProxy.yymedia_set_cpu_features(DeviceUtils.readMaxCpuFreq(), DeviceUtils.getCpuCoreCount());
        return flag;
    }

    /**
     * Gives the network listener the same throttled mRequestMSListener that status 920 uses, so
     * both paths share one timestamp and one minimum interval.
     */
    public void onServiceBound(YYMediaService svc) {
        mService = svc;
        mNetStateListener = new NetworkChangeMsRequester(mService);
        mNetStateListener.msListener = mRequestMSListener;
    }

    /**
     * Releases the native instance first, then detaches the ready listener and the back-reference
     * before dropping the proxy. After this only the null-checked methods can be called.
     */
    public void onDestroy() {
        mJniProxy.yymedia_releaseSdkIns();
        mJniProxy.setMediaReadyListener(null);
        mJniProxy.setYYMediaInterface(null);
        mJniProxy = null;
    }

    /**
     * The varargs become an Object[] with primitives autoboxed. The result is whatever
     * MediaMessageHandler.sendMessage returns.
     */
    public boolean sendMediaMessage(int what, Object... msgs) {
        return mMessageHandler.sendMessage(what, msgs);
    }

    /**
     * Throttles requests for a fresh media-server list. The method is synchronized on this
     * anonymous instance, so the read, compare and write of mLastRequestTs cannot interleave
     * between callers.
     */
    private NewMsRequester mRequestMSListener = new NewMsRequester() {
        // Starts at 0 and is compared against uptimeMillis, which counts from boot, so the first
        // request passes once uptime exceeds 3000 ms.
        private long mLastRequestTs = 0;
        // The gap must be strictly greater than this; a gap of exactly 3000 ms is rejected.
        private static final int MIN_REQUEST_INTERV = 3000;

        @Override
        public synchronized void requestNewMS() {

            // uptimeMillis is monotonic and unaffected by wall-clock changes. Example: last send
            // at 8000 and now 10500 gives 2500, which is rejected; now 11100 gives 3100, which
            // sends and stores 11100.
            final long now = SystemClock.uptimeMillis();
            final long interv = now - mLastRequestTs;
            if (interv > MIN_REQUEST_INTERV) {
                Logger.info(TAG, "[yymedia-service]send MEDIA_REGET_MS_LIST message!");
                // Posts message 1 with 920, the same pair the status listener holds back for
                // status 920, so the handler sees it only when the throttle allows it.
                sendMediaMessage(1, 920);
                // Updated only on a successful send, so rejected calls do not push the next
                // allowed time further out.
                mLastRequestTs = now;
            } else {
                Logger.warn(TAG, "[yymedia-service]ReGetMSAddr() already triggered before:" + interv);
            }
        }
    };


    //since Time Delay for system change , use Runable
    private final static int DELAY_SYSTEM_VOLUMN_CHANGE = 500;

    /**
     * Reads the stream chosen by AudioVolumeController when it runs, not when it was posted. It
     * does nothing if the service is not bound yet or AudioParams has no instance.
     */
    private Runnable changeSystemVolTask = new Runnable() {
        @Override
        public void run() {
            // Raw stream volume and maximum are passed on as read; any scaling is left to
            // AudioParams.changeSystemVol.
            if (mService != null) {
                final AudioManager aManager =
                        (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
                int streamType = AudioVolumeController.getStreamType();
                int sysVol = aManager.getStreamVolume(streamType);
                int maxVol = aManager.getStreamMaxVolume(streamType);
                final AudioParams instParams = AudioParams.inst();
                if (instParams != null) {
                    instParams.changeSystemVol(sysVol, maxVol);
                }
            }
        }
    };

    /**
     * Reset to false by connect, disconnect and disconnectForResident, and set to true by the
     * first status 901 afterwards. While false, changeSystemVol does nothing.
     */
    private boolean mLoginedOnce = false;

    /**
     * Debounces volume syncs: each call removes any pending task and reposts it with a 500 ms
     * delay. Example: calls at 0, 200 and 400 ms give one run at about 900 ms. Calls made before
     * the first 901 are dropped, not queued.
     */
    public void changeSystemVol(int sysVol) {
        if (mHandler != null && mLoginedOnce) {
            mHandler.removeCallbacks(changeSystemVolTask);
            mHandler.postDelayed(changeSystemVolTask, DELAY_SYSTEM_VOLUMN_CHANGE);
        }
    }

    /**
     * Reads the same stream that the delayed volume task uses and returns
     * AudioParams.adjustVolume's result. It returns 0 when the service is unbound or AudioParams
     * has no instance.
     */
    public int adjustSystemVol(boolean onCall, boolean increase) {
        if (mService != null) {
            AudioDeviceManager.getInstance();
            final AudioManager aManager =
                    (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

            int streamType = AudioVolumeController.getStreamType();
            int sysVol = aManager.getStreamVolume(streamType);
            int maxVol = aManager.getStreamMaxVolume(streamType);
            final AudioParams instParams = AudioParams.inst();
            return (instParams != null ? instParams.adjustVolume(sysVol, maxVol, onCall, increase) : 0);
        }
        return 0;
    }

    /**
     * Integer arithmetic truncates toward zero: extra 3 of max 8 gives 300 / 8 = 37.
     */
    public int getExtraVolPercentage() {
        final AudioParams inst = AudioParams.inst();
        return inst.getExtraVol() * 100 / inst.getExtraVolMax();
    }

    /**
     * Integer percentage of the stream's maximum, truncated: volume 7 of max 15 gives 700 / 15 =
     * 46. Returns 0 when the service is unbound.
     */
    public int getSysVolPercentage() {
        if (mService != null) {
            AudioDeviceManager.getInstance();
            final AudioManager aManager =
                    (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

            int streamType = AudioVolumeController.getStreamType();
            int sysVol = aManager.getStreamVolume(streamType);
            int maxVol = aManager.getStreamMaxVolume(streamType);
            return sysVol * 100 / maxVol;
        }
        return 0;
    }

    /**
     * Installs a new listener on each call. Every overload posts message 1 with the status first
     * and the remaining arguments in declared order, so the handler must unpack them by position
     * and type.
     */
    public void setMediaReadyListener() {
        mJniProxy.setMediaReadyListener(new YYMedia.OnMediaConnectionStatusListener() {
            @Override
            public void onMediaConnectionStatusChange(int status, long cid) {
                // Status and connection id are forwarded unchanged.
                sendMediaMessage(1, status, cid);
            }

            @Override
            public void onMediaConnectionStatusChange(int status) {

                // The flag is set before changeSystemVol because that method checks it; in the
                // other order the first sync after a connect would be dropped.
                if (status == 901 && !mLoginedOnce) {
                    mLoginedOnce = true;
                    changeSystemVol(-1);
                }

                // Runs on every 901, including the first, and pushes Counter.getCount() as the
                // local IP. updateLocalIp checks the proxy for null, so this is harmless after
                // onDestroy.
                if (status == 901) {
                    updateLocalIp(Counter.getCount());
                }

                // Status 920 goes to the throttled requester, which posts message 1 with 920
                // itself when allowed. Every other status, including 901, is forwarded as-is.
                if (status == 920) {
                    mRequestMSListener.requestNewMS();
                } else {
                    sendMediaMessage(1, status);
                }
            }

            @Override
            public void onMediaConnectionStatusChange(
                    int status,
                    int port,
                    int[] ips,
                    short[][] tcpports,
                    short[][] udpports,
                    long sid,
                    long uid,
                    byte[] loginReqinByte,
                    int exchangeKeyLen,
                    int version) {
                // Address arrays and the login bytes go to the handler by reference, in the same
                // order as the parameters.
                sendMediaMessage(1,
                        status,
                        port,
                        ips,
                        tcpports,
                        udpports,
                        sid,
                        uid,
                        loginReqinByte,
                        exchangeKeyLen,
                        version);
            }

            @Override
            public void onMediaConnectionStatusChange(
                    int status,
                    long cid,
                    long nickNameCrc,
                    short value) {
                // Connection id, nickname CRC and value follow the status in that order.
                sendMediaMessage(1,
                        status,
                        cid,
                        nickNameCrc,
                        value);
            }

            @Override
            public void onMediaConnectionStatusChange(int status, long[] tracks) {
                sendMediaMessage(1, status, tracks);
            }

            @Override
            public void onMediaConnectionStatusChange(
                    int status,
                    String publicStr,
                    HashMap<String, String> strMap,
                    HashMap<String, Long> longMap) {
                // The maps are passed by reference, so the handler sees the same instances the
                // native callback supplied.
                sendMediaMessage(1,
                        status,
                        publicStr,
                        strMap,
                        longMap);
            }
        });
    }

    /**
     * Forwards both arrays unchanged, with no null check; setConfigs is the guarded variant.
     */
    public void setCallConfig(int[] keys, int[] vals) {
        mJniProxy.setCallConfig(keys, vals);
    }

    public void enableAnyFrame(boolean enabled) {
        mJniProxy.yymedia_enable_any_frame(enabled);
    }

    public void setBackground(boolean status) {
        mJniProxy.yymedia_set_background(status);
    }

    public void setRemoteBackground(long uid, boolean status) {
        mJniProxy.yymedia_set_remote_background(uid, status);
    }

    public void enableMicTest(boolean enable) {
        mJniProxy.yymedia_enable_mic_test(enable);
    }

    /**
     * Always returns true, whatever the native call does.
     */
    public boolean setConnectionNumber(int number) {
        mJniProxy.yymedia_set_conn_number(number);
        return true;
    }

    public void setVadConfig(int mode, int length) {
        mJniProxy.yymedia_set_vad_config(mode, length);
    }

    /**
     * Stores the timeout in SdkConfig so startMedia can send it again, and sends it now paired
     * with the current enabled flag.
     */
    public void setPeerAliveThreshold(int seconds) {
        SdkConfig.getInstance().timeoutSeconds = seconds;
        mJniProxy.yymedia_enable_peer_alive_check(SdkConfig.getInstance().enabled, seconds);
    }

    /**
     * Mirror of setPeerAliveThreshold: stores the flag, then sends it with the stored timeout, so
     * the two setters can be called in either order.
     */
    public void enablePeerAliveCheck(boolean enabled) {
        SdkConfig.getInstance().enabled = enabled;
        mJniProxy.yymedia_enable_peer_alive_check(enabled,
                SdkConfig.getInstance().timeoutSeconds);
    }

    public void setSessionType(SessionType type) {
        // Sent by ordinal, like the other enum arguments in this class.
        mJniProxy.yymedia_set_session_type(type.ordinal());
    }
    public void setAppId(int appId) {
        mJniProxy.yymedia_set_app_id(appId);
    }

    /**
     * The first two types go by ordinal; type3 and type4 are passed through as plain ints.
     */
    public void setAppType(AppType type1, AppSubType type2, int type3, int type4){
        mJniProxy.yymedia_set_app_type(type1.ordinal(), type2.ordinal(), type3, type4);
    }
    public void setNewEncoderType(int encoderType){

    }
    /**
     * Silently does nothing before onCreate or after onDestroy.
     */
    public void setAudioProfile(int scenario, int profile){
        if(mJniProxy!=null){
            mJniProxy.yymedia_set_audio_profile(scenario, profile);
        }
    }
    public void pollyMedia_setUseCommunicationMode(boolean enabled){
        mJniProxy.pollyMedia_setUseCommunicationMode(enabled);
    }
    public void setPlayerRole(PlayerRole playerRole) {
        mJniProxy.yymedia_set_player_role(playerRole.ordinal());
    }

    public void precautionMicconnect(PlayerRole playerRole) {
        mJniProxy.yymedia_precaution_micconnect(playerRole.ordinal());
    }

    public void setHasMicconnectUser(boolean has) {
        mJniProxy.yymedia_set_has_micconnect_user(has);
    }

    public void setMicconnectMode(int mode) {
        mJniProxy.yymedia_set_micconnect_mode(mode);
    }

    public void setSeatUids(long[] uids) {
        mJniProxy.yymedia_set_seat_uids(uids);
    }

    public void setIsLiveHost(boolean isHost) {
        mJniProxy.yymedia_set_is_live_host(isHost);
    }

    /**
     * A null for either array makes this a no-op instead of passing it to native code.
     */
    public void setConfigs(int[] type, int[] value) {
        if ((type == null) || (value == null)) {
            return;
        }

        mJniProxy.setCallConfig(type, value);
    }

    public byte[] getConnectorTrace() {
        return mJniProxy.yymedia_get_connector_trace_data();
    }

    public void setExchangeInfoWithPC(byte[] data, boolean isQUIC, boolean islowest, boolean support2) {
        mJniProxy.yymedia_set_exchange_info_with_pc(data, isQUIC, islowest, support2);
    }
    public byte[] getExchangeInfoWithPC(boolean is_reg, boolean isQUIC, boolean islowest, long mainUid) {
        return mJniProxy.yymedia_get_exchange_info_with_pc(is_reg, isQUIC, islowest, mainUid);
    }
    /**
     * Maps the current speakerphone state to 1 or 0. AudioParams and AECM are updated only when
     * AudioParams has an instance, but the native speaker switch runs either way.
     */
    public void changeSpeakerType() {
        if (mService != null) {
            final AudioManager aManager =
                    (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);

            boolean onSpeak = aManager.isSpeakerphoneOn();
            int speakerType = onSpeak ? 1 : 0;
            final AudioParams instParams = AudioParams.inst();
            if (instParams != null) {
                instParams.changeSpeakerType(speakerType);
                enableAEC(true);
            }
            mJniProxy.yymedia_switch_to_speaker(speakerType == 1);
        }
    }

    public void setAudioQuality(int audioQuality) {
        mJniProxy.yymedia_set_audio_quality(audioQuality);
    }

    public void sendCalleeAnswered() {
        mJniProxy.yymedia_send_callee_answered();
    }

    /**
     * Guarded like setCountry and setJoinChannelProtocolVersion, so it may run before onCreate
     * without effect.
     */
    public void setOperator(String operator, int green) {
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_operator(operator, green);
        }
    }

    public void setCountry(String country) {
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_country(country);
        }
    }

    public void setJoinChannelProtocolVersion(int version) {
        if (mJniProxy != null) {
            mJniProxy.yymedia_set_join_channel_protocol_version(version);
        }
    }

    /**
     * Touches only AudioProcessConfig and never the proxy, so it works before onCreate and after
     * onDestroy.
     */
    public void enableAEC(boolean on)
    {
        AudioProcessConfig.enableAecm(on);
    }

    public void setStereoPlayer(boolean stereo)
    {
        mJniProxy.yymedia_set_use_stereo_player(stereo);
    }

    /**
     * Besides the native flag, this also writes the same value into
     * SdkConfig.getInstance().debugMode.
     */
    public void setIsGroupCall(boolean bEnabled)
    {
        SdkConfig.getInstance().debugMode = bEnabled;
        mJniProxy.yymedia_set_is_group_call(bEnabled);
    }

    public void enableCompactVoiceHeader(boolean enable) {
        mJniProxy.yymedia_enable_compact_voice_header(enable);
    }

    public void setIsCaller(boolean isCaller) {
        mJniProxy.yymedia_set_is_caller(isCaller);
    }

    public void enableP2p(boolean enabled, boolean needQos) {
        mJniProxy.yymedia_enable_p2p(enabled, needQos);
    }

    /**
     * Both flags are passed straight to native code; this class keeps no mute state.
     */
    public void muteMe(boolean mute, boolean ignorePlaybackFlag) {
        mJniProxy.yymedia_mute_me(mute, ignorePlaybackFlag);
    }

    public void muteRemoteAudioStream(long uid, boolean mute) {
        mJniProxy.yymedia_mute_remote_audio_stream(uid, mute);
    }


    public void muteAllRemoteAudioStreams(boolean mute) {
        mJniProxy.yymedia_mute_all_remote_audio_streams(mute);
    }


    public void setDefaultMuteAllRemoteAudioStreams(boolean mute) {
        mJniProxy.yymedia_set_default_mute_all_remote_audio_streams(mute);
    }


    /**
     * The uid, flag and string are forwarded unchanged; their meaning is defined by the native
     * side.
     */
    public void enableMic(long uid, boolean enabled, int flag, String str) {
        mJniProxy.yymedia_enable_mic(uid, enabled, flag, str);
    }

    public void getRoomUserList(long sid, int flag) {
        mJniProxy.yymedia_get_room_user_list(sid, flag);
    }

    public void fixCompactHeader(boolean fix) {
        mJniProxy.yymedia_setFixCompactHeader(fix);
    }

    public void setCallAccepted(boolean bAccepted) {
        mJniProxy.yymedia_set_call_accepted(bAccepted);
    }

    public void setUidHq(long hqUid) {
        mJniProxy.yymedia_set_uid_hq(hqUid);
    }

    public int getCaptureTimestampHq() {
        return mJniProxy.yymedia_get_capture_timestamp_hq();
    }

    public int getCurPlayTimestampHq() {
        return mJniProxy.yymedia_get_cur_play_timestamp_hq();
    }

    /**
     * The paired arrays are passed together, matching resumeMediaFromServer's argument order.
     */
    public void pauseMediaFromServer(long sid, int recvSet, long[] list, int[] values) {
        mJniProxy.yymedia_pause_media_from_server(sid, recvSet, list, values);
    }

    public void resumeMediaFromServer(long sid, int recvSet, long[] list, int[] values) {
        mJniProxy.yymedia_resume_media_from_server(sid, recvSet, list, values);
    }

    public void mutePlayer(boolean enabled) {
        mJniProxy.yymedia_mute_player(enabled);
    }

    public void pauseMedia() {
        mJniProxy.yymedia_pause_media();
    }

    public void resumeMedia() {
        mJniProxy.yymedia_resume_media();
    }

    public void enableReverb(boolean enabled) {
        mJniProxy.yymedia_enable_reverb(enabled);
    }

    public void setVolLevel(int volLevel) {
        mJniProxy.yymedia_set_volume_level(volLevel);
    }

    public void sendTransmissionData(byte[] data, long uid, int seq, boolean flag) {
        mJniProxy.yymedia_send_transmission_data(data, uid, seq, flag);
    }

    public void enableSendDoubleVoice(boolean value) {
        mJniProxy.yymedia_enable_send_double_voice(value);
    }

    public void enableYYCallAudioRS(boolean value) {
        mJniProxy.yymedia_enable_app_rs(value);
    }

    public void enableSupportFastMode(boolean value) {
        mJniProxy.yymedia_enable_support_fast_mode(value);
    }

    public boolean isFastModeEnable() {
        return mJniProxy.yymedia_is_fast_mode_enable();
    }

    public void getFastStat(int[] values) {
        mJniProxy.yymedia_get_fast_stat(values);
    }

    public void enableNewRS(boolean value) {
        mJniProxy.yymedia_enable_new_rs(value);
    }

    public void enableVoipCall(boolean value) {
        mJniProxy.yymedia_enable_voip_call(value);
    }

    public void enableAudioLoop(boolean value) {
        mJniProxy.yymedia_enable_audio_loop(value);
    }

    public void enableMultiFrameSwitch(boolean value) {
        mJniProxy.yymedia_enable_multiframe_switch(value);
    }

    public void enableCongAvoid(boolean value) {
        mJniProxy.yymedia_enable_app_cong_avoid(value);
    }

    public void setPlayerMaxCount(int count) {
        mJniProxy.yymedia_set_max_player_count(count);
    }

    /**
     * The ringtone bytes are handed to native code as given; preloadRingtone and
     * playPreloadedRingtone are the by-name alternative.
     */
    public void playRingtone(byte[] data, boolean loop) {
        mJniProxy.yymedia_play_ringtone(data, loop);
    }

    public void preloadRingtone(String def_resname){
        mJniProxy.yymedia_preload_ringtone(def_resname);
    }

    public void playPreloadedRingtone(boolean mMedia){
        mJniProxy.yymedia_play_preloaded_ringtone(mMedia);
    }

    public void stopPlayRingtone(){
        mJniProxy.yymedia_stop_play_ringtone();
    }

    public void addDtmfEvent(byte data){
        mJniProxy.yymedia_add_dtmf_event(data);
    }

    // -------------network config---------
    public void prepare(long startTime, long endTime, int count, long durationMs,
            byte[] payload, long lastUpdateTime, long sequence, int mode, byte type,
            int size, byte status, byte[] extra) {
        // Replaces any earlier snapshot. The payload and extra arrays are stored by reference, so
        // a caller who changes them before networkOP changes what code 305 sends.
        mLoginInfo = new FrameRecord();
        mLoginInfo.startTime = startTime;
        mLoginInfo.endTime = endTime;
        mLoginInfo.count = count;
        mLoginInfo.durationMs = durationMs;
        mLoginInfo.payload = payload;
        mLoginInfo.lastUpdateTime = lastUpdateTime;
        mLoginInfo.sequence = sequence;
        mLoginInfo.mode = mode;
        mLoginInfo.type = type;
        mLoginInfo.size = size;
        mLoginInfo.status = status;
        mLoginInfo.extra = extra;
    }

    /**
     * Converts the server list, then routes on what: 305 replays the prepare snapshot and 301
     * updates the server list. The uid and sid arguments reach only the branches that use them.
     */
    public void networkOP(int what, List<IPInfo> ips, long sid, int uid) {
        if (mLoginInfo == null) {
            Logger.error(TAG, "no available loginfo.");
            return;
        }
        // Three parallel arrays, where index i of each describes the same server; the port lists
        // pass through DeviceUtils.toShortArray. They are built before the switch, even for
        // unknown codes.
        int[] ipList = new int[ips.size()];
        short[][] tcp = new short[ips.size()][];
        short[][] udp = new short[ips.size()][];

        int index = 0;
        for (IPInfo ipInfo : ips) {
            Logger.debug(TAG, "networkOP " + ipInfo.toString());
            ipList[index] = ipInfo.ip;
            tcp[index] = DeviceUtils.toShortArray(ipInfo.tcpPorts);
            udp[index] = DeviceUtils.toShortArray(ipInfo.udpPorts);
            index++;
        }

        switch (what) {
            // Sends the whole stored snapshot with the converted addresses and uid, so prepare
            // must have run with current values first.
            case 305: {
                mJniProxy.yymedia_prepare(mLoginInfo.startTime, mLoginInfo.endTime, mLoginInfo.count,
                    mLoginInfo.durationMs, mLoginInfo.payload, mLoginInfo.lastUpdateTime,
                    mLoginInfo.sequence, mLoginInfo.mode, mLoginInfo.type, mLoginInfo.size,
                    mLoginInfo.status, ipList, tcp, udp, mLoginInfo.extra, uid);
                Logger.error(TAG, "[yyservice]reset media server addr:" + ips.size());
                break;
            }

            // Sends only the new address arrays with sid and uid; the stored snapshot is not
            // reused here.
            case 301: {
                mJniProxy.yymedia_update_ms(ipList, tcp, udp, sid, uid);
                Logger.error(TAG, "[yyservice]reget media server addr result:" + ips + ",sid="
                        + sid);
                break;
            }
            // Unknown codes are logged and nothing is sent.
            default: {
                Logger.warn(TAG, "[YYMediaService]unknown network OP:" + what);
            }
        }
    }

    /**
     * 开始音频处理核心工作线程
     */

    public void startMedia() {
        // Loads audio params, wires network listening, creates the poller, pushes stereo and
        // peer-alive settings, initialises the UDP port map, and starts the native engine last so
        // it starts with that configuration applied.
        AudioParams.inst().loadParams();

        // Network listening is skipped entirely if onServiceBound never ran.
        if (mNetStateListener != null) {
            NetworkChangeMsRequester listener = mNetStateListener;
            NetworkChangeReceiver receiver = listener.networkReceiver;
            // add the listener to the receiver only once
            synchronized (receiver.listeners) {
                if (receiver.listeners != null) {
                    boolean found = false;
                    // Compares the listener against each referent with equals; references already
                    // cleared yield null and never match, so the listener is added at most once
                    // per list.
                    for (WeakReference<?> reference : receiver.listeners) {
                        if (listener.equals(reference.get())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Wrapped in a WeakReference, so the receiver's list does not keep the
                        // listener alive by itself.
                        receiver.listeners.add(new WeakReference<>(listener));
                    }
                }
            }
            // Registers for connectivity changes on the listener's own context. registered lets
            // stopMedia know it must unregister, and skipFirstChange is set on every start.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            listener.context.registerReceiver(listener.networkReceiver, filter);
            listener.registered = true;
            listener.skipFirstChange = true;
        }

        // A fresh poller on the daemon handler each start; the previous instance is no longer
        // reachable through this class.
        mCpuMemoryStatistcs = new MemoryPoller(mHandler);

        // Stereo output follows the playback controller when the device manager exists, and
        // defaults to true otherwise.
        if (AudioDeviceManager.getInstance() != null)
            mJniProxy.yymedia_set_use_stereo_player(AudioDeviceManager.getInstance().getPlaybackController().isStereo());
        else
            mJniProxy.yymedia_set_use_stereo_player(true);
        // Re-sends the values stored by setPeerAliveThreshold and enablePeerAliveCheck, so
        // settings made earlier are pushed again here.
        mJniProxy.yymedia_enable_peer_alive_check(SdkConfig.getInstance().enabled,
                SdkConfig.getInstance().timeoutSeconds);
        // The port map is initialised before yymedia_start.
        mJniProxy.initGlobalRecvUdpPortMap();
        mJniProxy.yymedia_start();
    }

    /**
     * Tears down what startMedia set up, in the same order, and stops the native engine last.
     */
    public void stopMedia() {
        if (mNetStateListener != null) {
            NetworkChangeMsRequester listener = mNetStateListener;
            NetworkChangeReceiver receiver = listener.networkReceiver;
            synchronized (receiver.listeners) {
                if (receiver.listeners != null) {
                    // Clears every reference and then empties the whole list, which removes all
                    // listeners held by the receiver, not only this one.
                    for (WeakReference<?> reference : receiver.listeners) {
                        reference.clear();
                    }
                    receiver.listeners.clear();
                }
            }
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; the flag keeps a second stopMedia from reaching it.
            if (listener.registered) {
                listener.context.unregisterReceiver(listener.networkReceiver);
                listener.registered = false;
            }
        }

        if (mCpuMemoryStatistcs != null) {
            // Only the flag is cleared; the poller stays referenced for getStatistics.
            mCpuMemoryStatistcs.running = false;
        }
        mJniProxy.yymedia_stop();
    }

    /**
     * Resetting the flag makes volume syncs wait for the next 901 from this connection.
     */
    public void connect() {
        mLoginedOnce = false;
        mJniProxy.yymedia_connect();
    }

    public void disconnect() {
        // Audio params are stored before the native disconnect, so the values in effect during the
        // call are the ones kept.
        AudioParams.inst().storeAudioParams();
        mLoginedOnce = false;
        mJniProxy.yymedia_disconnect();
    }

    public void disconnectForResident() {
        // Same order as disconnect: store params, reset the flag, then the resident variant of the
        // native disconnect.
        AudioParams.inst().storeAudioParams();
        mLoginedOnce = false;
        mJniProxy.yymedia_disconnectForResident();
    }

    /**
     * 加入频道
     */
    public void joinChannel(long sid, int subcid, long uid, int cid, List<IPInfo> ips,
            byte[] ext, int encryptType) {
        // Same conversion as networkOP, but no prepare snapshot is needed; the arrays go straight
        // into the join call.
        int[] ipList = new int[ips.size()];
        short[][] tcp = new short[ips.size()][];
        short[][] udp = new short[ips.size()][];

        int index = 0;
        for (IPInfo ipInfo : ips) {
            ipList[index] = ipInfo.ip;
            tcp[index] = DeviceUtils.toShortArray(ipInfo.tcpPorts);
            udp[index] = DeviceUtils.toShortArray(ipInfo.udpPorts);
            index++;
        }

        mJniProxy.yymedia_join_channel(sid, subcid, uid, cid, ipList, tcp, udp, ext, encryptType);
    }

    /**
     * 离开频道
     */
    public void leaveChannel() {
        mJniProxy.yymedia_leave_channel();
    }

    /**
     * 加入赛频道
     */
    public void joinPkChannel(long topSid, long uid, int joinAppId, byte[] ips,
                              int voiceCidForConnV2, List<IPInfo> ips2, byte[] exInfoV2, int encryType){
        // Only ips2 is converted into parallel arrays; the ips byte array is forwarded as raw
        // bytes.
        int[] ipList = new int[ips2.size()];
        short[][] tcp = new short[ips2.size()][];
        short[][] udp = new short[ips2.size()][];

        int index = 0;
        for (IPInfo ipInfo : ips2) {
            ipList[index] = ipInfo.ip;
            tcp[index] = DeviceUtils.toShortArray(ipInfo.tcpPorts);
            udp[index] = DeviceUtils.toShortArray(ipInfo.udpPorts);
            index++;
        }

        mJniProxy.yymedia_join_pk_channel(topSid, uid, joinAppId, ips, voiceCidForConnV2,
                ipList, tcp, udp, exInfoV2, encryType);
    }

    public void leavePkChannel(long mediaSrvSid){
        mJniProxy.yymedia_leave_pk_channel(mediaSrvSid);
    }

    public void sendMediaSideInfo(byte[] data) {
        mJniProxy.yymedia_sendMediaSideInfo(data);
    }

    public void setMediaSideCallback() {
        mJniProxy.yymedia_setMediaSideCallback();
    }

    public void startRecord() {
        mJniProxy.yymedia_start_capture();
    }
    public void stopRecord() {
        mJniProxy.yymedia_stop_capture();
    }
    public void startKaraoke(String filePath, final int mPlayOutVol, final boolean onlyPc) {
        // Volume and the PC-only flag are passed at start; later changes go through the karaoke
        // volume setters.
        mJniProxy.yymedia_start_karaoke(filePath, mPlayOutVol, onlyPc);
    }

    public void stopKaraoke() {
        mJniProxy.yymedia_stop_karaoke();
    }

    public void pauseKaraoke() {
        mJniProxy.yymedia_pause_karaoke();
    }

    public void resumeKaraoke() {
        mJniProxy.yymedia_resume_karaoke();
    }

    public int getKaraokeFileDuration() {
        return mJniProxy.yymedia_get_karaoke_file_duration();
    }

    public int getKaraokeCurrentPlayPosition() {
        return mJniProxy.yymedia_get_karaoke_current_play_position();
    }

    public int setKaraokeCurrentPlayPosition(int pos) {
        return mJniProxy.yymedia_set_karaoke_current_play_position(pos);
    }

    public void setKaraokeVolume(int vol) {
        mJniProxy.yymedia_set_karaoke_volume(vol);
    }

    public int getKaraokeVolume() {
        return mJniProxy.yymedia_get_karaoke_volume();
    }

    public void setKaraokePlayoutVolume(int vol) {
        mJniProxy.yymedia_set_karaoke_playout_volume(vol);
    }

    public int getKaraokePlayoutVolume() {
        return mJniProxy.yymedia_get_karaoke_playout_volume();
    }

    public void setKaraokeMixsendVolume(int vol) {
        mJniProxy.yymedia_set_karaoke_mixsend_volume(vol);
    }

    public int getKaraokeMixsendVolume() {
        return mJniProxy.yymedia_get_karaoke_mixsend_volume();
    }

    public void setKaraokeLoopcount(int loopTimes) {
        mJniProxy.yymedia_set_karaoke_loopcount(loopTimes);
    }

    public void setKaraokeTone(int tone) {
        mJniProxy.yymedia_set_karaoke_tone(tone);
    }

    public int getKaraokeTone() {
        return mJniProxy.yymedia_get_karaoke_tone();
    }

    /**
     * The equalizer preset lives in AudioParams rather than native code; set does nothing, and get
     * returns 0, when AudioParams has no instance.
     */
    public void setKaraokeEqualizerPreset(int preset) {
        final AudioParams instParams =AudioParams.inst();
        if (instParams != null) {
            instParams.setKaraokeEqualizerPreset(preset);
        }
    }

    public int getKaraokeEqualizerPreset() {
        final AudioParams instParams =AudioParams.inst();
        if (instParams != null) {
            return instParams.getKaraokeEqualizerPreset();
        }
        return 0;
    }

    public void setMicVolume(int vol) {
        mJniProxy.yymedia_set_mic_volume(vol);
    }

    public int getMicVolume() {
        return mJniProxy.yymedia_get_mic_volume();
    }

    public int getMicMinVolume() {
        return mJniProxy.yymedia_get_mic_min_volume();
    }

    public int getMicMaxVolume() {
        return mJniProxy.yymedia_get_mic_max_volume();
    }

    public int getKaraokeMinVolume() {
        return mJniProxy.yymedia_get_karaoke_min_volume();
    }

    public int getKaraokeMaxVolume() {
        return mJniProxy.yymedia_get_karaoke_max_volume();
    }

    public void addKaraokeSoundEffect(int level, String filePath) {
        mJniProxy.yymedia_add_karaoke_sound_effect(level, filePath);
    }

    public void stopKaraokeSoundEffect(int soundId) {
        mJniProxy.yymedia_stop_karaoke_sound_effect(soundId);
    }

    public void playSoundEffectFile(String filePath) {
        mJniProxy.yymedia_play_sound_effect_file(filePath);
    }

    public void stopPlaySoundEffectFile() {
        mJniProxy.yymedia_stop_play_sound_effect_file();
    }

    // -------------------statistics--------------

    public void stopStatistics() {
        // Stops native statistics only; the MemoryPoller is stopped separately by stopMedia.
        mJniProxy.yymedia_stop_statistics();
    }

    public void updatePeersNetworkType(int type, int subType) {
        mJniProxy.yymedia_update_peers_network_type(type, subType);
    }

    /**
     * Null-guarded because it is also called from the 901 branch of the connection listener.
     */
    public void updateLocalIp(int ip) {
        if (mJniProxy != null) {
            mJniProxy.yymedia_update_localIp(ip);
        }
    }

    public int getRTT() {
        return mJniProxy.yymedia_get_rtt();
    }

    public int getRTTMS() {
        return mJniProxy.yymedia_get_rttMs();
    }

    public int getRTTRS() {
        return mJniProxy.yymedia_get_rttRs();
    }

    public void getAudioPlayStat(int[] values) {
        mJniProxy.yymedia_get_audio_play_stat(values);
    }

    public void getAudioSendStat(int[] values) {
        mJniProxy.yymedia_get_audio_send_stat(values);
    }

    public int getMissingRate() {

        // The loss rate is returned exactly as native code reports it, with no scaling here.
        return mJniProxy.yymedia_get_play_loss_rate();
    }

    public int getKeyAudioPacketPaddingSize() {
        return mJniProxy.yymedia_get_key_audiopacket_paddingsize();
    }

    public void enableMultiConferenceLivePolicy(boolean enable) {

        mJniProxy.yymedia_enable_multiconference_live_policy(enable);
    }

    public int getBytesRead() {
        return mJniProxy.yymedia_get_bytes_read();
    }

    public int getBytesWrite() {
        return mJniProxy.yymedia_get_bytes_write();
    }

    public int getBytesReadPerSecond() {
        return mJniProxy.yymedia_get_bytes_read_per_second();
    }

    public int getBytesWritePerSecond() {
        return mJniProxy.yymedia_get_bytes_write_per_second();
    }

    public long getTotalBytesRead() {
        return mJniProxy.yymedia_get_total_bytes_read();
    }

    public long getTotalBytesWrite() {
        return mJniProxy.yymedia_get_total_bytes_write();
    }

    public int getFirstConnectionType() {
        return mJniProxy.yymedia_get_first_connection_type();
    }

    public int getSocketType() {
        return mJniProxy.yymedia_get_socket_type();
    }

    public int getEncryptionStatus() {
        return mJniProxy.yymedia_get_encryption_status();
    }

    public int getVoiceBrokenTime() {
        return mJniProxy.yymedia_get_voice_broken_time();
    }

    public int getVoiceBrokenCount() {
         return mJniProxy.yymedia_get_voice_broken_count();
    }
    public void getAvSyncStatus(int[] values) {
         mJniProxy.yymedia_get_avsync_status(values);
    }

    public boolean isInP2pMode() {
        return mJniProxy.yymedia_is_in_p2p_mode();
    }

    public boolean isAudioRSEnable() {
        return mJniProxy.yymedia_is_rs_enable();
    }

    public void setDebugMode(boolean bEnabled, int type) {
        mJniProxy.yymedia_set_debug_mode(bEnabled, type);
    }

    public void enableResident() {
        mJniProxy.yymedia_enableResident();
    }

    public void setStatId(int callId) {
        mJniProxy.yymedia_setStatId(callId);
    }

    public void initLog() {
        mJniProxy.yymedia_initLog();
    }

    /*******************
     * 录音回放相关接口区
     **********************************************/
    void enablePlayRecord(boolean enable, int sampleRate) {
        // Package-private recorder controls; a playback session is started with playRecorderStart
        // and then processed or cancelled with the two process calls.
        mJniProxy.yymedia_enable_play_record(enable, sampleRate);
    }

    /**
     * Native code fills a two-element array; the first value becomes the Long and the second is
     * narrowed to int. Example: {1234, 5000} gives Pair(1234L, 5000).
     */
    Pair<Long, Integer> playRecorderStart(String fileName) {
        long array[] = new long[2];
        mJniProxy.yymedia_play_recorder_start(fileName, array);
        return new Pair<Long, Integer>(array[0], (int) array[1]);
    }

    void playRecorderStartProcess() {
        Logger.info(TAG, "playRecorderStartProcess");
        mJniProxy.yymedia_play_recorder_start_process();
    }

    void playRecorderCancelProcess() {
        Logger.info(TAG, "playRecorderCancelProcess");
        mJniProxy.yymedia_play_recorder_cancel_process();
    }

    public void setLogHandler(Logger.LogSink logSink) {
        // Clears the Logger sink before handing the new sink to the native proxy.
        Logger.clearSink();
        mJniProxy.setLogHandler(logSink);
    }

    public void putGameData(byte[] data, int len) {
        mJniProxy.yymedia_put_game_data(data, len);
    }

    public void resetGameStatus() {
        mJniProxy.yymedia_reset_game_status();
    }

    public void setGameTransModel(int model) {
        mJniProxy.yymedia_set_game_data_trans_model(model);
    }

    public void setOnMicStatus(boolean isOnMic) {
        // On mic selects jitter mode 0 and off mic selects mode 1.
        mJniProxy.yymedia_set_jitter_mode(isOnMic ? 0 : 1);
    }
    public void setStatEventListener(YYMedia.StatEventListener listener){
        mJniProxy.setStatEventListener(listener);
    }
    public int getAudioStatByType(int statType){
        return mJniProxy.yymedia_get_statistics_data_by_type(statType);
    }
    public byte[] onReportTimer(int evt_type, long sid){
        return mJniProxy.yymedia_on_report_timer(evt_type, sid);
    }

    /**
     * Null until the first startMedia, then the most recent poller.
     */
    public MemoryPoller getStatistics(){
        return mCpuMemoryStatistcs;
    }

    public void setSdkDataListener(YYMedia.SdkDataListener listener){
        mJniProxy.setSdkDataListener(listener);
    }

    public void setRecordMuteCapture(boolean enabled){
        mJniProxy.yymedia_mute_capture(enabled);
    }

    public void setChannelExtraData(String extrainfo, String conf){
        mJniProxy.yymedia_set_channel_extradata(extrainfo, conf);
    }

    public void enableInEarMonitoring(boolean enabled){
        // The in-ear monitoring calls are null-guarded, so they do nothing before onCreate or
        // after onDestroy.
        if(mJniProxy!=null){
            mJniProxy.pollyMedia_enableInEarMonitoring(enabled);
        }
    }

    public void setInEarMonitoringVolume(int maxVol){
        if(mJniProxy!=null){
            mJniProxy.pollyMedia_setInEarMonitoringVolume(maxVol);
        }
    }
    public void setInEarMonitoringVolumeRange(int min, int max){
        if(mJniProxy!=null){
            mJniProxy.pollyMedia_setInEarMonitoringVolumeRange(min, max);
        }
    }

    public double getEffectsVolume(){
        // Returns 1.0 when no proxy exists, instead of a native reading.
        double ret=1.0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_getEffectsVolume();
        }
        return ret;
    }

    public int setEffectsVolume(double vol){
        // Every effect call below returns 0 when the proxy is missing, which cannot be told apart
        // from a native result of 0.
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_setEffectsVolume(vol);
        }
        return ret;
    }

    public int setVolumeOfEffect(int soundId, double vol){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_setVolumeOfEffect(soundId, vol);
        }
        return ret;
    }

    public int playEffect(int soundId,
                          String filePath,
                          int loopCount,
                          double pitch,
                          double pan,
                          double gain,
                          boolean startOffset,
                          boolean saveAsMp3){
        // All eight arguments are forwarded in order; the 0 default applies only when the proxy is
        // missing.
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_playEffect(soundId,
                    filePath, loopCount, pitch, pan, gain, startOffset, saveAsMp3);
        }
        return ret;
    }

    public int stopEffect(int soundId){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_stopEffect(soundId);
        }
        return ret;
    }

    public int stopAllEffects(){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_stopAllEffects();
        }
        return ret;
    }

    public int preloadEffect(int soundId, String filePath){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_preloadEffect(soundId, filePath);
        }
        return ret;
    }

    public int unloadEffect(int soundId){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_unloadEffect(soundId);
        }
        return ret;
    }

    public int pauseEffect(int soundId){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_pauseEffect(soundId);
        }
        return ret;
    }

    public int pauseAllEffects(){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_pauseAllEffects();
        }
        return ret;
    }

    public int resumeEffect(int soundId){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_resumeEffect(soundId);
        }
        return ret;
    }

    public int resumeAllEffects(){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_resumeAllEffects();
        }
        return ret;
    }

    public int getEffectFileDuration(int soundId){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_getEffectFileDuration(soundId);
        }
        return ret;
    }

    public int getCurrentEffectFilePlayPosition(int soundId){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_getCurrentEffectFilePlayPosition(soundId);
        }
        return ret;
    }

    public int setCurrentEffectFilePlayPosition(int soundId, int pos){
        int ret=0;
        if(mJniProxy!=null){
            ret = mJniProxy.pollyMedia_setCurrentEffectFilePlayPosition(soundId, pos);
        }
        return ret;
    }

    public void setAudioFrameListenerState(boolean state){
        if(mJniProxy!=null){
           mJniProxy.pollyMedia_setAudioFrameListenerState(state);
        }
    }

    /**
     * The long is passed through unchanged; its meaning is defined by native code.
     */
    public int setNativeAudioFrameListener(long listener){
        int ret=0;
        if (mJniProxy != null) {
            ret = mJniProxy.pollyMedia_setNativeAudioFrameListener(listener);
        }
        return ret;
    }

    /**
     * Interval, smoothing and the voice-activity flag are forwarded unchanged when a proxy exists.
     */
    public void enableAudioVolumeIndication(int interval,int smooth,boolean vad) {
        if(mJniProxy!=null){
            mJniProxy.pollyMedia_enableAudioVolumeIndication(interval,smooth,vad);
        }
    }
}
