/*
 * Adapts the media engine to the audio service interface for a multi-party room. It configures and
 * starts the engine, joins and rejoins media channels, and relays engine events to the context's
 * channel manager, mic connector and engine callback. The expected order is: isActive binds the
 * engine and registers the cross-platform listeners, startService configures and starts media, and
 * requestLbs joins (the first join prepares and connects, later calls rejoin). pauseService leaves
 * the channel, and stopService tears the engine down. Connection status codes pass through
 * handleMediaStatus and updateConnectState, which keep connectState and notify registered
 * ConnectStateListeners. Many other methods forward a single call to the engine or to the
 * cross-platform API singleton.
 */
package sg.bigo.opensdk.audio;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.mediasdk.KAudioSdkRtmpStreamStateInfo;
import com.ralbevan.mobile.mediasdk.LiveTranscodingCallback;
import com.ralbevan.mobile.mediasdk.LocalAudioStats;
import com.ralbevan.mobile.mediasdk.MediaChannelInfo;
import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;
import com.ralbevan.mobile.mediasdk.MsEnableMicRes;
import com.ralbevan.mobile.mediasdk.MsMicSeats;
import com.ralbevan.mobile.mediasdk.OnLocalAudioStatsListener;
import com.ralbevan.mobile.mediasdk.OnMsMicSeatChangeListener;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.AudioProfileType;
import com.ralbevan.mobile.util.AudioScenarioType;
import com.ralbevan.mobile.util.ExtraLongKey;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SessionType;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.ChannelManager;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.EntityTransverter;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;
import sg.bigo.opensdk.lbs.proto.JoinChannelRes;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.stat.device.SDKEvent.SDKEventFactory;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.MediaConverter;
import sg.bigo.opensdk.utils.PrintUtils;

public class AudioService2
        implements YYMedia.OnMediaConnectionStatusListener, YYMedia.SdkDataListener, AudioService {
    private static final String TAG = Constants.getLogTag(AudioService2.class);

    /**
     * Application context taken in the constructor; startService uses it for the audio system
     * service and for the network type, country and operator lookups.
     */
    private Context context;

    private IAVContext avContext;

    /**
     * Engine created once in the constructor and used for the object's whole life; stopService
     * releases its resources but never replaces this reference.
     */
    public YYMedia mediaEngine;

    /**
     * True after the first successful requestLbs join, and it chooses between firstJoin and
     * reJoin. Only stopService clears it, so a pauseService keeps later joins on the reJoin path.
     */
    private boolean started;

    /**
     * Stream settings given at construction; the role (isBroadcaster), uid, sid, mode, enabled and
     * session are read from it at start, stop and join time.
     */
    private StreamState config;

    /**
     * Listeners told true or false whenever updateConnectState reports a change; being a set,
     * adding the same listener twice still notifies it once.
     */
    private final Set<ConnectStateListener> connectStateListeners = new HashSet<>();

    /**
     * Last value passed to setDtx; the engine player is muted while this is false. pauseService
     * resets it to true, and role changes and PK joins apply it again.
     */
    private boolean localPlayerEnabled = true;

    /**
     * Speaking flags fed by the engine listeners registered in startService; notifySpeakerChange
     * combines this flag and remoteSpeakers into one array.
     */
    private boolean localSpeaking = false;

    /**
     * Replaced wholesale on each remote speaker update, so it holds only the latest reported list;
     * duplicate uids within one update collapse into one entry.
     */
    private Set<Long> remoteSpeakers = new HashSet<>();

    /**
     * Connection state reported to the channel manager: 0 after construction or pauseService, then
     * 1, 2, 3 or 4 as set by updateConnectState; only 2 is reported to listeners as connected.
     */
    private int connectState = 0;

    /**
     * Engine config pairs replaced by setVolumeMap and pushed to the engine only in startService;
     * both methods synchronize on this map.
     */
    private Map<Integer, Integer> configs = new HashMap<>();

    /**
     * Profile stored by adjustVolume together with audioScenario and applied again in
     * startService, so a value set before start survives into the configured engine.
     */
    private int audioProfile = AudioProfileType.AUDIO_PROFILE_UNKONOWN.ordinal();

    private int audioScenario = AudioScenarioType.AUDIO_SCENARIO_UNKONOWN.ordinal();

    private boolean inEarMonitor = false;

    /**
     * Guard flags that keep the karaoke and effect status listeners registered on the engine at
     * most once; startService and stopService clear them so the next use registers again.
     */
    private boolean karaokeListenerAdded = false;

    private boolean effectListenerAdded = false;

    /**
     * Forwards local stats straight to the engine callback on the thread the cross-platform API
     * calls it on, without posting to the media handler.
     */
    private OnLocalAudioStatsListener localAudioStatsListener = new OnLocalAudioStatsListener() {
        @Override
        public void onLocalAudioStats(LocalAudioStats newStats) {
            avContext.getAVEngineCallback().onLocalAudioStats(newStats);
        }
    };

    /**
     * Created by the first setStream call and reused by every later call.
     */
    private AudioVolumeListener volumeListener = null;

    /**
     * Registered with the cross-platform API in isActive. Both events are posted to the media
     * handler, so the engine callback runs on that handler's thread, and the RTMP state object is
     * read inside the posted task.
     */
    private LiveTranscodingCallback transcodingCallback = new LiveTranscodingCallback() {
        @Override
        public void onLiveTranscodingStateChanged(KAudioSdkRtmpStreamStateInfo rtmpStreamStateInfo) {
            HandlerHolder.getMediaHandler().post(() -> avContext.getAVEngineCallback()
                    .onRtmpStreamingStateChanged(rtmpStreamStateInfo.getRtmpUrl(),
                            rtmpStreamStateInfo.getState(), rtmpStreamStateInfo.getErrCode()));
        }

        @Override
        public void onLiveTranscodingInfoUpdated() {
            HandlerHolder.getMediaHandler()
                    .post(() -> avContext.getAVEngineCallback().onTranscodingUpdated());
        }
    };

    /**
     * Registered in isActive. Each event is posted to the media handler. There, the channel name
     * is looked up from the event's sid and the payload is converted before it goes to the mic
     * connector.
     */
    private OnMsMicSeatChangeListener micSeatListener = new OnMsMicSeatChangeListener() {
        @Override
        public void onMicSeatsUpdate(MsMicSeats micSeats) {
            HandlerHolder.getMediaHandler().post(() -> {
                Log.i(TAG, "onMicSeatsUpdate  micSeats = [" + micSeats + "] ");
                String nowChannelName = avContext.getUserMicConnector()
                        .getNowChannelNameBySid(micSeats.getSid());
                avContext.getUserMicConnector().onMicStatusUpdate(2,
                        micSeats.getSid(), micSeats.getVersion(),
                        MediaConverter.toMsMicUsers(nowChannelName, micSeats));
            });
        }

        @Override
        public void onEnableMicRes(MsEnableMicRes enableMicRes) {
            HandlerHolder.getMediaHandler().post(() -> {
                Log.i(TAG, "onEnableMicRes  res = [" + enableMicRes + "] ");
                String nowChannelName = avContext.getUserMicConnector()
                        .getNowChannelNameBySid(enableMicRes.getSid());
                avContext.getUserMicConnector().onSendClientRoleResult(
                        2, enableMicRes.getSid(),
                        enableMicRes.getSeqId(), enableMicRes.getResCode(),
                        enableMicRes.getOrderVersion(),
                        MediaConverter.toMsEnableMicUsers(nowChannelName, enableMicRes));
            });
        }
    };

    private boolean karaokeEnable = false;

    /**
     * Stores references and builds the engine; nothing starts here. The sub type chosen from
     * SUPPORT_VIDEO alone is overridden in startService, which also requires config.enabled for
     * the party sub type.
     */
    public AudioService2(Context context, IAVContext avContext, @NonNull StreamState config) {
        this.avContext = avContext;
        this.config = config;
        this.context = context.getApplicationContext();

        // The engine receives the caller's context as given, while the field keeps the application
        // context.
        mediaEngine = new YYMedia(context, AppType.MultiConference);
        mediaEngine
                .setAppSubType(Constants.SUPPORT_VIDEO ? AppSubType.MultiConferenceParty
                        : AppSubType.MultiConferencePartyAudio);
        Log.v(TAG, "AudioService create");

    }


    /**
     * A null observer clears the engine's frame listener; any other observer is wrapped in an
     * AudioFrameListener first. Always returns 0.
     */
    @Override
    public int registerObserver(IAudioFrameObserver ob) {
        AudioFrameListener listener = null;
        if (ob != null) {
            listener = new AudioFrameListener(ob);
        }
        mediaEngine.setAudioFrameListener(listener);
        return 0;
    }

    @Override
    public int getUserVolume(long uid) {
        return mediaEngine.setNativeAudioFrameListener(uid);
    }

    /**
     * The first call creates and registers the volume listener; every call passes the three
     * indication parameters to the engine.
     */
    @Override
    public void setStream(int min, int med, boolean mask) {
        if (this.volumeListener == null) {
            this.volumeListener = new AudioVolumeListener();
            mediaEngine.setAudioVolumeInfoListener(this.volumeListener);
        }
        this.mediaEngine.pollyMedia_enableAudioVolumeIndication(min, med, mask);
    }

    /**
     * 获取mediaSdk的统计信息
     */
    @Override
    public byte[] getRawData(int reportId, long symId) {
        // Returns the engine's report bytes for the given report id and symId.
        return this.mediaEngine.onReportTimer(reportId, symId);
    }


    /**
     * Installs one effect-player status listener that forwards to the engine callback. startMix
     * and startRecord call this before touching an effect, so the listener is in place before the
     * effect plays.
     */
    private void registerEffectListener() {
        if (!effectListenerAdded) {
            mediaEngine.setAudioEffectFilePlayerStatusListener(
                    (effectFileID, code, arg1) -> avContext.getAVEngineCallback()
                            .onAudioEffectStateChange(effectFileID, code, arg1));
            effectListenerAdded = true;
        }
    }

    private void notifySpeakerChange() {
        // The local user comes first, then the remote speakers in set iteration order, which is
        // not defined. For example, local speaking with remote speakers 7 and 9 gives a
        // three-element array that starts with config.uid.
        int speakerCount = remoteSpeakers.size() + (localSpeaking ? 1 : 0);
        // With nobody speaking, the callback gets null rather than an empty array.
        if (speakerCount <= 0) {
            avContext.getAVEngineCallback().onSpeakerChange(null);
            return;
        }
        int index = 0;
        long[] speakers = new long[speakerCount];
        if (localSpeaking) {
            speakers[index++] = config.uid;
        }

        for (long uid : remoteSpeakers) {
            speakers[index++] = uid;
        }
        avContext.getAVEngineCallback().onSpeakerChange(speakers);
    }

    /**
     * Configures the engine and starts media; isActive is expected to have bound the engine first.
     * Values from earlier setVolumeMap and adjustVolume calls are applied here. The configs,
     * session type, profile, role and listeners are all set before startMedia, and the speaker
     * listeners are attached after it.
     */
    @Override
    public void startService() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final boolean isDebug = Constants.DEBUG_ENABLED;
        mediaEngine.setDebugMode(isDebug, !isDebug ? -1 : 3);
        if (isDebug) {
            mediaEngine.initLog();
        }
        mediaEngine.setLogHandler(LogHandlerProvider.getLogHandler());
        // Copies the map into parallel key and value arrays under the map's lock; for {1=5, 2=7}
        // the engine gets keys [1,2] and values [5,7] in iteration order. An empty map sends
        // nothing.
        synchronized (configs) {
            if (configs.size() > 0) {
                int[] keys = new int[configs.size()];
                int[] values = new int[configs.size()];
                int index = 0;
                for (Integer key : configs.keySet()) {
                    keys[index] = key;
                    values[index] = configs.get(key);
                    index++;
                }
                mediaEngine.setConfigs(keys, values);
            }
        }
        mediaEngine.setSessionType(SessionType.Room);
        //设置音频模式和场景
        mediaEngine.pollyMedia_setAudioProfile(audioProfile, audioScenario, true);
        // The party sub type needs both SUPPORT_VIDEO and config.enabled; otherwise the audio-only
        // sub type is used.
        mediaEngine.setAppType(AppType.MultiConference,
                Constants.SUPPORT_VIDEO && config.enabled
                        ? AppSubType.MultiConferenceParty
                        : AppSubType.MultiConferencePartyAudio);
        mediaEngine.setLiveVideoHost(config.isBroadcaster());
        mediaEngine.setProxy(false, 0, (short) 0);
        mediaEngine
                .setPlayerRole(config.isBroadcaster() ? PlayerRole.UserInteractive : PlayerRole.User);
        MediaCrossPlatformApi.instance().setLocalAudioStatsListener(localAudioStatsListener);
        mediaEngine.muteMe(false);
        // Broadcasters keep the last setDtx choice, while audience members always get the player
        // enabled.
        if (config.isBroadcaster()) {
            setDtx(localPlayerEnabled);
        } else {
            setDtx(true);
        }
        // 设置蓝牙耳机支持策略
        mediaEngine.setBluetoothManagementEnabled(config.isBroadcaster());
        mediaEngine.prepareBluetoothSpeaker(config.isBroadcaster());

        mediaEngine.setIsCaller(false);
        mediaEngine.setIsGroupCall(true);

        mediaEngine.enableVoipCall(false);
        mediaEngine.setCallAccepted(true);
        //开启网络拥塞控制
        mediaEngine.enableCongAvoid(true);
        mediaEngine.enableAnyFrame(true);
        //开启网络省流量处理
        mediaEngine.enableCompactVoiceHeader(true);
        mediaEngine.fixCompactHeader(true);
        mediaEngine.switchToCallMode(true);
        // Echo cancellation follows the speakerphone state at the moment of start; this method
        // does not track later route changes.
        boolean currentSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        mediaEngine.enableAEC(currentSpeakerphoneOn);
        mediaEngine.changeSpeakerType();
        // 打开多包冗余模式
        mediaEngine.enableMultiFrameSwitch(true);
        mediaEngine.setPlayerMaxCount(16);
        // 设置VAD参数
        mediaEngine.setVadConfig(400, 800);
        mediaEngine.setLocalVadConfig(400, 800);
        mediaEngine.updatePeersNetworkType(com.ralbevan.mobile.sdk.core.DeviceUtils.getNetworkType(context), 5);
        mediaEngine.setCountry(sg.bigo.opensdk.utils.DeviceUtils.getCountryCode(context));
        mediaEngine.setOperator(sg.bigo.opensdk.utils.DeviceUtils.getNetworkOperatorName(context),
                1);
        // Earphone support is on only when config.mode is 0.
        mediaEngine.setEarPhoneSupport(config.mode == 0);

        //统一处理接收数据的模式
        mediaEngine.setSdkDataListener(this);
        mediaEngine.setMediaReadyListener(this);
        // Only broadcasters start recording here; audience members start it later through
        // setNetworkType(1), muteLocal(true) or resetAudio.
        if (config.isBroadcaster()) {
            mediaEngine.startRecord();
        }
        mediaEngine.startMedia();

        mediaEngine.setLocalSpeakChangeListener(v -> {
            // Any non-zero value counts as speaking, and each change rebuilds the combined speaker
            // array.
            localSpeaking = v != 0;
            notifySpeakerChange();
        });
        mediaEngine.setOnSpeakerChangeListener((uids, count) -> {
            // Cleared and then refilled from the first count entries of uids, so entries past
            // count are ignored.
            remoteSpeakers.clear();
            for (int i = 0; i < count; i++) {
                remoteSpeakers.add(uids[i]);
            }
            notifySpeakerChange();
        });

        // Cleared so the effect and karaoke listeners are registered again on their next use after
        // this start.
        karaokeListenerAdded = false;
        effectListenerAdded = false;
        Log.v(TAG, "AudioService prepare " + "isBroadcaster -> " + config.isBroadcaster());
    }

    /**
     * Leaves any PK channel when a session exists, then stops statistics and recording, stops the
     * foreground service if it is running, and disconnects, stops and releases the engine. If any
     * step throws, a shorter stop-and-release sequence is tried once, and a second failure is only
     * logged.
     */
    @Override
    public void stopService() {
        // Unlike pauseService and resumeService, this leaves the PK channel whenever a session
        // exists, even when endTime is 0.
        SessionInfo session = config.getSession();
        if (session != null) {
            mediaEngine.leavePkChannel(session.endTime);
        }
        try {
            mediaEngine.stopStatistics();
            mediaEngine.stopRecord();
            if (mediaEngine.IsServiceOK()) {
                mediaEngine.stopServiceForeground();
            }

            mediaEngine.disconnectForResident();
            mediaEngine.stopMediaForResident();
            mediaEngine.releaseForResident();
        } catch (Exception e) {
            Log.w(TAG, "stopMediaForResident media failed", e);
            try {
                mediaEngine.stopRecord();

                mediaEngine.disconnectForResident();
                mediaEngine.stopMediaForResident();
                mediaEngine.releaseForResident();
            } catch (Exception e2) {
                Log.e(TAG, "release media failed", e2);
            }
        }
        // After these resets, the next startService and first use register the listeners again,
        // and the next requestLbs goes through firstJoin.
        effectListenerAdded = false;
        karaokeListenerAdded = false;
        mediaEngine.setKaraokePlayerStatusListener(null);
        started = false;
        Log.v(TAG, "AudioService unPrepare.");
    }

    /**
     * Binds the engine service when it is not already running. If the service is already OK, it
     * returns true at once without re-registering the transcoding and mic seat listeners.
     * Otherwise it returns bind's result, and it registers those listeners and the log handler
     * whatever that result is.
     */
    @Override
    public boolean isActive() {
        Log.i(TAG, "AudioService bindService.");
        if (mediaEngine.IsServiceOK()) {
            return true;
        }
        boolean result = mediaEngine.bind(
                () -> Log.i(TAG, "AudioService bindService onMediaServiceBound."));
        MediaCrossPlatformApi.instance().setLiveTranscodingCallback(transcodingCallback);
        MediaCrossPlatformApi.instance().setMicSeatChangeListener(micSeatListener);
        mediaEngine.setLogHandler(LogHandlerProvider.getLogHandler());
        return result;
    }

    /**
     * Join entry point; the join timestamp goes to the cross-platform API before either join path
     * runs. started becomes true only when firstJoin succeeds, so a failed first join is retried
     * as a first join. Once started, every call rejoins.
     */
    @Override
    public boolean requestLbs(ChanInfo chanInfo) {
        MediaChannelInfo mediaChannelInfo = new MediaChannelInfo(chanInfo.joinChannelTs);
        MediaCrossPlatformApi.instance().preSetJoinChannelInfo(mediaChannelInfo);

        boolean result;
        if (!started) {
            result = firstJoin(chanInfo);
            started = result;
        } else {
            result = reJoin(chanInfo);
        }

        Log.i(TAG, "AudioService start -> " + started);

        return result;
    }

    /**
     * Joins a PK channel on the running engine: sets the join timestamp from extraLong2, reapplies
     * the player mute state, then passes the sid, uid, timestamp, cookie and converted proxy list
     * to joinPkChannel.
     */
    @Override
    public void setLbsListener(ChannelInfo2 chanInfo2) {
        Log.i(TAG, "AudioService startPk " + "sid-> " + chanInfo2.sid + ", " + "uid -> "
                + chanInfo2.uid);

        mediaEngine.setJoinChannelTs(chanInfo2.msInfo.extraLong2);
        setDtx(localPlayerEnabled);

        mediaEngine.joinPkChannel(chanInfo2.sid, chanInfo2.uid, chanInfo2.msInfo.timestamp,
                chanInfo2.msInfo.cookie, 220090707,
                EntityTransverter.toIpInfoList(chanInfo2.msInfo.mediaProxyInfo), null, 0);
    }

    /**
     * Prepares the engine with the uid, sid, cookie, timestamps, extra bytes and token from the
     * join response, then supplies the proxy address list. It sets the live policy (on for
     * audience, off for broadcasters) and connects. Any exception is logged and yields false.
     */
    private boolean firstJoin(ChanInfo chanInfo) {
        boolean success = false;
        JoinChannelRes msInfo = chanInfo.msInfo;
        try {
            Log.i(TAG, "AudioService prepare info " + chanInfo.toString());
            // The timeout passed to prepare is half of chanInfo.rtt, using integer division;
            // for example, 20000 gives 10000 and 7 gives 3.
            mediaEngine.prepare(msInfo.uid, chanInfo.sid, 0, 0L, msInfo.cookie, msInfo.sidTimestamp,
                    msInfo.timestamp, chanInfo.rtt / 2, msInfo.extraByte, 220090707,
                    chanInfo.token);
            List mediaSdkIps = EntityTransverter.toIpInfoList(msInfo.mediaProxyInfo);
            mediaEngine.networkOP(305, mediaSdkIps, chanInfo.sid, 0);
            mediaEngine.enableMultiConferenceLivePolicy(!config.isBroadcaster());
            mediaEngine.connect();
            success = true;
            Log.i(TAG, "AudioService firstJoin msInfo=" + msInfo);
        } catch (Exception e) {
            Log.i(TAG, "AudioService Exception" + e.toString());
        } finally {
            return success;
        }
    }

    /**
     * Used once started: skips prepare and connect and calls joinChannel with the new sid,
     * timestamp, proxy list and token. Any exception is logged and yields false.
     */
    private boolean reJoin(ChanInfo chanInfo) {
        boolean success = false;
        long sid = chanInfo.sid;
        byte[] token = chanInfo.token;
        JoinChannelRes msInfo = chanInfo.msInfo;
        try {
            List mediaSdkIps = EntityTransverter.toIpInfoList(msInfo.mediaProxyInfo);
            mediaEngine.updatePeersNetworkType(1, 5);
            mediaEngine.joinChannel(sid, 0, 0, msInfo.timestamp, mediaSdkIps, token, 0);
            success = true;
            Log.i(TAG, "AudioService reJoin msInfo=" + msInfo);
        } catch (Exception e) {
            Log.w(TAG, "AudioService reJoin failed", e);
        } finally {
            return success;
        }
    }

    /**
     * Leaves the channel without releasing the engine, and does nothing before the first
     * successful join. A PK channel is left only when the session has a non-zero endTime.
     * connectState returns to 0 and localPlayerEnabled to true without notifying listeners, and
     * started stays true.
     */
    @Override
    public void pauseService() {
        Log.i(TAG, "AudioService stop mStarted -> " + started);
        if (!started) {
            return;
        }
        SessionInfo session = config.getSession();
        if (session != null && session.endTime != 0) {
            mediaEngine.leavePkChannel(session.endTime);
        }
        mediaEngine.leaveChannel();
        localPlayerEnabled = true;
        connectState = 0;
    }

    /**
     * Only leaves the PK channel when the session's endTime is non-zero; it does not rejoin
     * anything.
     */
    @Override
    public void resumeService() {
        SessionInfo session = config.getSession();
        if (session != null && session.endTime != 0) {
            Log.i(TAG, "AudioService stopPk sid -> " + session.endTime);
            mediaEngine.leavePkChannel(session.endTime);
        }
    }

    @Override
    public void pushBuffer(ByteBuffer pkgBuffer) {
        // Sends the buffer to the engine as media side info.
        mediaEngine.sendMediaSideInfo(pkgBuffer);
    }

    /**
     * Null clears the engine's side-info callback. A non-null callback is held only through a weak
     * reference, so the caller must keep its own strong reference or delivery stops once the
     * callback is collected.
     */
    @Override
    public void setSideCallback(BigoMediaSideCallback cb) {
        Log.i(TAG, "setBigoMediaSideCallback");

        MediaSideCallbackWrapper mediaSideCallback = null;
        if (cb != null) {
            mediaSideCallback = new MediaSideCallbackWrapper(cb);
        }

        mediaEngine.setMediaSideCallback(mediaSideCallback);
    }

    @Override
    public void setConnectListener(ConnectStateListener listener) {
        // Null listeners are ignored, and adding one already present changes nothing.
        if (listener != null) {
            connectStateListeners.add(listener);
        }
    }

    @Override
    public void insertGlobalRecvUdpPort(int port, long sid) {
    }

    @Override
    public void eraseGlobalRecvUdpPort(int port) {
    }

    @Override
    public void clearGlobalRecvUdpPortMap() {
    }

    @Override
    public Map<Integer, Long> getGlobalRecvUdpPortMap() {
        return new HashMap<>();
    }

    /**
     * The two simple status overloads feed handleMediaStatus; the one without a uid passes 0 as
     * the parameter.
     */
    @Override
    public void onMediaConnectionStatusChange(int type) {
        handleMediaStatus(type, 0);
    }

    @Override
    public void onMediaConnectionStatusChange(int type, long uid) {
        handleMediaStatus(type, uid);
    }

    @Override
    public void onMediaConnectionStatusChange(int type, int errorCode, int[] rtts,
            short[][] addrIndex, short[][] nettypes, long uid, long len, byte[] data, int size,
            int times) {
    }

    @Override
    public void onMediaConnectionStatusChange(int type, long uid, long len, short isShake) {

    }

    /**
     * Posted to the media handler. As the log labels show, 1005 delivers a room user list, 1008 a
     * user-list failure and 1007 a mic enable failure; any other type is dropped.
     */
    @Override
    public void onMediaConnectionStatusChange(int type, long[] uids) {
        HandlerHolder.getMediaHandler().post(() -> {
            switch (type) {
                case 1005: {
                    Log.i(TAG,
                            "OnVideoStatusListener [OP_MEDIA_ROOM_USER_LIST] -> " + PrintUtils
                                    .toString(type, uids));
                    avContext.getChannelManager().onQueryChannelUserListResult(uids);
                    break;
                }
                case 1007: {
                    Log.i(TAG,
                            "OnVideoStatusListener [OP_MEDIA_ENABLE_MIC_FAILED] -> " + PrintUtils
                                    .toString(type, uids));
                    avContext.getUserMicConnector().onSendClientRoleTimeout(uids, 2);
                    break;
                }
                case 1008: {
                    Log.i(TAG,
                            "OnVideoStatusListener [OP_MEDIA_GET_ROOM_USER_LIST_FAILED] -> "
                                    + PrintUtils.toString(type, uids));
                    avContext.getChannelManager().onQueryChannelUserListTimeout(uids);
                    break;
                }
            }
        });
    }

    @Override
    public void onMediaConnectionStatusChange(int type, String key,
            HashMap<String, String> stringExtra, HashMap<String, Long> longExtra) {
        HandlerHolder.getMediaHandler().post(() -> {
            if (type == 1010) {
                String requestID = "";
                String requestPort = "";
                if (!stringExtra.isEmpty()) {
                    Map.Entry entry = stringExtra.entrySet().iterator().next();
                    requestID = (String) entry.getKey();
                    requestPort = (String) entry.getValue();
                }

                long sid = 0;
                int newRole = PlayerRole.Unknown.ordinal();

                if (longExtra.get(ExtraLongKey.KEY_UID.key) != null) {
                    sid = longExtra.get(ExtraLongKey.KEY_UID.key);
                }
                if (longExtra.get(ExtraLongKey.KEY_ROLE.key) != null) {
                    newRole = (int) longExtra.get(ExtraLongKey.KEY_ROLE.key).longValue();
                }
            }
        });
    }

    /**
     * Forwards volume indications and the active speaker to the engine callback on the thread the
     * engine calls it on; uidNum is not passed on.
     */
    class AudioVolumeListener implements YYMedia.onAudioVolumeInfoListener {
        @Override
        public void onAudioVolumeIndication(long[] uidArray, int[] audioVolumeArray,
                int[] audioFftArray, String[] audioFftStrArray, int uidNum, int totalVolume) {
            avContext.getAVEngineCallback()
                    .onAudioVolumeIndication(uidArray, audioVolumeArray, audioFftArray,
                            audioFftStrArray, totalVolume);
        }

        @Override
        public void onActiveSpeaker(long l) {
            avContext.getAVEngineCallback().onActiveSpeaker(l);
        }
    }

    /**
     * Runs on the engine's calling thread rather than the media handler. A status that changes
     * connectState is reported only to the channel manager and the listeners; every other status
     * goes to the switch below. Exceptions from the callbacks are caught and logged here.
     */
    private void handleMediaStatus(int state, long param) {
        Log.i(TAG, "handleMediaConnectStatus state:" + state + " param: " + param);
        try {
            boolean connStateChanged = updateConnectState(state);
            if (connStateChanged) {
                IChannelManagerEx connectManager = avContext.getChannelManager();

                connectManager.onConnectionStateChanged(connectState, 0);

                // Listeners receive true only for state 2; states 1, 3 and 4 all arrive as false.
                notifyConnectState(connectState == 2);
            } else {
                switch (state) {
                    case 909:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_PEER_CONNECTED] -> " + param);
                        // Reports the current connectState again; this status does not change it.
                        avContext.getChannelManager().onConnectionStateChanged(connectState, 0);
                        break;

                    case 920:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_REGET_MS_LIST] -> " + param);
                        // Requests the channel again with the sid and uid taken from config.
                        avContext.getChannelManager().regetChannelReq(this.config.sid,
                                this.config.uid);
                        break;

                    case 910:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_PEER_NOT_ALIVE] -> " + param);
                        break;

                    case 911:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_PEER_BECOME_ALIVE] -> " + param);
                        break;
                    case 912:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_RECORDER_DEVICE_ERROR] -> " + param);
                        avContext.getAVEngineCallback().onError(-12);
                        break;

                    case 931:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_AUDIO_RECORD_INITFAILED] -> " + param);
                        avContext.getAVEngineCallback().onError(-13);
                        break;

                    case 919:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_AUDIO_RECORD_STARTED] -> " + param);
                        avContext.getAVEngineCallback().onAudioRecordStart();
                        break;

                    case 922: {
                        long uid = param;
                        Log.i(TAG,
                                "OnMediaSDKStatusListener [MEDIA_FIRST_FRAME_PLAYED] [uid]-> " + param);
                        // First-frame events pass the uid carried in param, along with the time
                        // elapsed since the join from the statistics manager.
                        avContext.getAVEngineCallback().onFirstRemoteAudioFrame(uid, avContext
                                .getStatisticsManager()
                                .getElapsedTsFromJoinChannel());
                        break;
                    }
                    case 923: {
                        long uid = param;
                        Log.i(TAG,
                                "OnMediaSDKStatusListener [MEDIA_FIRST_FRAME_ARRIVED] [uid]-> "
                                        + uid);
                        avContext.getAVEngineCallback().onFirstRemoteAudioDecoded(uid,
                                avContext.getStatisticsManager()
                                        .getElapsedTsFromJoinChannel());
                        break;
                    }
                    case 924:
                        Log.i(TAG,
                                "OnMediaSDKStatusListener [MEDIA_FIRST_PACKET_SENDED] [uid]-> "
                                        + param);
                        avContext.getAVEngineCallback().onFirstLocalAudioPkgSend(param,
                                avContext.getStatisticsManager().getElapsedTsFromJoinChannel());
                        break;

                    case 1001:
                        Log.i(TAG, "OnMediaSDKStatusListener [OP_SUCCESS_MS_IP_REPORT] -> " + param);
                        // Both the success and the failure IP reports become statistics events
                        // built from the raw param.
                        avContext.getStatisticsManager().notifyEvent(SDKEventFactory.create(param));
                        break;

                    case 1002:
                        Log.i(TAG, "OnMediaSDKStatusListener [OP_FAIL_MS_IP_REPORT] -> " + param);
                        avContext.getStatisticsManager().notifyEvent(SDKEventFactory.create(param));
                        break;

                    case 1003:
                        Log.i(TAG,
                                "OnMediaSDKStatusListener [OP_MEDIA_AUDIO_FLAG_REPORT] -> " + param);
                        break;

                    case 927:
                        Log.i(TAG, "OnMediaSDKStatusListener [AUDIO_PROCESS_DONE] -> " + param);
                        break;

                    case 928: {
                        Log.i(TAG, "OnMediaSDKStatusListener [CONNECT_ERROR] -> " + param);
                        break;
                    }

                    case 926:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_USER_REACTIVE] -> " + param);
                        break;

                    case 925:
                        Log.i(TAG, "OnMediaSDKStatusListener [MEDIA_USER_INACTIVE] -> " + param);
                        break;

                    case 913:
                        long uid = param;
                        Log.i(TAG,
                                "OnMediaSDKStatusListener [MEDIA_FIRST_VOICE_RECEIVED] -> " + param);
                        avContext.getAVEngineCallback().onFirstRemoteAudioPkgReceived(uid);
                        break;

                    case 1009:
                        Log.i(TAG, "OnMediaSDKStatusListener [OP_MEDIA_KICKED] -> " + param);
                        avContext.getAVEngineCallback().onKicked();
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "handle media status failed", e);
        }

    }

    // Maps the media status codes onto the connection state reported to the channel manager.
    private boolean updateConnectState(int statusFlag) {
        // Example: from state 2 or 4, status 903 gives 3, and from 0 or 1 it gives 1; 904 always
        // gives 4 and 901 always gives 2. Any other code leaves connectState unchanged, sends no
        // statistics event and returns false.
        int origState = connectState;

        boolean flag = false;
        if (statusFlag == 904) {
            connectState = 4;
            flag = true;
        } else if (statusFlag == 903) {
            flag = true;
            if (origState == 2 || origState == 4) {
                connectState = 3;
            } else {
                connectState = 1;
            }
        } else if (statusFlag == 901) {
            connectState = 2;
            flag = true;
        }

        if (flag) {
            avContext.getStatisticsManager().notifyEvent(SDKEventFactory.create(connectState));
        }

        return flag;
    }

    /**
     * Switches the local role. A value of 1 makes a host: unmuted, interactive player role,
     * recording on and live policy off. Any other value makes an audience member: muted, plain
     * user role, recording off and live policy on. Both paths reapply the stored player state.
     */
    @Override
    public void setNetworkType(int role) {
        Log.i(TAG, "AudioService markClientRole role -> " + role + ", ms connect state: "
                + connectState);

        if (role == 1) {
            mediaEngine.setLiveVideoHost(true);
            mediaEngine.muteMe(false);
            setDtx(localPlayerEnabled);
            mediaEngine.setPlayerRole(PlayerRole.UserInteractive);

            mediaEngine.startRecord();
            mediaEngine.enableMultiConferenceLivePolicy(false);
        } else {
            mediaEngine.setLiveVideoHost(false);
            mediaEngine.muteMe(true);
            setDtx(localPlayerEnabled);
            mediaEngine.setPlayerRole(PlayerRole.User);

            mediaEngine.stopRecord();
            mediaEngine.enableMultiConferenceLivePolicy(true);
        }
    }

    @Override
    public void setUserPolicy(long uid, boolean enable, int role) {
        // Extra info comes from ChannelManager's static map keyed by uid; a missing entry becomes
        // an empty string before enableMic is called.
        String extraInfo = ChannelManager.sChannelExtraInfos.get(uid);
        if (extraInfo == null) {
            extraInfo = "";
        }
        Log.i(TAG, "enableMic: " + uid + "," + "enable: " + enable + ",micNum: " + role + ",extraInfo: " + extraInfo);
        mediaEngine.enableMic(uid, enable, role, extraInfo);
    }

    /**
     * Requests a page of the room user list; the reply comes back through the uids status overload
     * as type 1005 or 1008.
     */
    @Override
    public void setUserLevel(long uid, int level) {
        Log.i(TAG, "queryChannelUserList: " + uid + "," + "pageIdx: " + level);
        mediaEngine.getRoomUserList(uid, level);
    }

    @Override
    public int getAudioState() {
        return connectState;
    }

    /**
     * Reapplies the live policy from config before setting the seat uids; a null array is logged
     * as length 0 and passed on as is.
     */
    @Override
    public void enableRemoteUids(long[] vrArray) {
        Log.i(TAG,
                "AudioService setSeatUids uids -> " + (vrArray == null ? 0 : vrArray.length) + " "
                        + PrintUtils.toString(vrArray));
        mediaEngine.enableMultiConferenceLivePolicy(!config.isBroadcaster());
        mediaEngine.setSeatUids(vrArray);
    }

    /**
     * Hands a refreshed proxy list for sid to the engine.
     */
    @Override
    public void setUserIps(long sid, List<IpInfo> ipInfo) {
        Log.i(TAG, "AudioService onRegetChannelRes " + "sid -> " + sid + ", " + "size -> "
                + (ipInfo == null ? 0 : ipInfo.size()));
        final int networkOpType = 301;
        mediaEngine.networkOP(networkOpType, EntityTransverter.toIpInfoList(ipInfo), sid, 0);
    }

    /**
     * Sets the engine's app id; setQuality below sets its statistics id.
     */
    @Override
    public void setPriority(int priority) {
        this.mediaEngine.setAppId(priority);
    }

    @Override
    public void setQuality(int quality) {
        this.mediaEngine.setStatId(quality);
    }

    /**
     * Starts karaoke playback of filePath, passing !replace as the third engine argument, and
     * registers the status listener on first use. A cycle of 0 leaves the engine's loop count
     * untouched and only logs; any other value, negatives included, is passed through.
     */
    @Override
    public void joinChannel(String filePath, boolean replace, boolean flag, int cycle) {
        if (!karaokeListenerAdded) {
            mediaEngine.setKaraokePlayerStatusListener((code, arg1) -> avContext.getAVEngineCallback()
                    .onAudioMixingStateChanged(code, arg1));
            karaokeListenerAdded = true;
        }
        mediaEngine.startKaraoke(filePath, 0, !replace);
        if (cycle != 0) {
            mediaEngine.setKaraokeLoopcount(cycle);
        } else {
            Log.w(TAG,
                    "AudioService startAudioMixing cycle num may error: " + cycle + " use default 1");
        }
    }

    /**
     * Calls the engine's karaoke stop; stopAudio pauses karaoke and destroyAudio resumes it.
     */
    @Override
    public void startAudio() {
        mediaEngine.stopKaraoke();
    }

    @Override
    public void stopAudio() {
        mediaEngine.pauseKaraoke();
    }

    @Override
    public void destroyAudio() {
        mediaEngine.resumeKaraoke();
    }

    /**
     * The three setters below set the karaoke overall, playout and mix-send volumes in that order.
     * The getters return the playout volume, the file duration and the current position.
     */
    @Override
    public void setVolume(int volume) {
        mediaEngine.setKaraokeVolume(volume);
    }

    @Override
    public void setRecordVolume(int volume) {
        mediaEngine.setKaraokePlayoutVolume(volume);
    }

    @Override
    public void setPlayVolume(int volume) {
        mediaEngine.setKaraokeMixsendVolume(volume);
    }

    @Override
    public int getMicStatus() {
        return mediaEngine.getKaraokePlayoutVolume();
    }

    @Override
    public int getPlayState() {
        return mediaEngine.getKaraokeFileDuration();
    }

    @Override
    public int getCodec() {
        return mediaEngine.getKaraokeCurrentPlayPosition();
    }

    /**
     * Seeks karaoke playback to position and returns the engine's result.
     */
    @Override
    public int getStreamStatus(int position) {

        return mediaEngine.setKaraokeCurrentPlayPosition(position);
    }

    /**
     * Stores the profile and scenario so that startService applies them again, and sets them on
     * the engine now. Always returns 0.
     */
    @Override
    public int adjustVolume(int adjustType, int value) {
        audioProfile = adjustType;
        audioScenario = value;
        Log.i(TAG,
                "setAudioProfile mAudioProfile: " + audioProfile + ",mAudioScenario: "
                        + audioScenario);
        int result = mediaEngine
                .pollyMedia_setAudioProfile(audioProfile, audioScenario, true);
        return 0;
    }

    @Override
    public void setVoiceEnabled(boolean mode) {
        mediaEngine.setIsUseCallMode(mode);
    }

    @Override
    public boolean isMuted() {
        return mediaEngine.isUseCommunicationMode();
    }

    /**
     * Clamps the value to 0..400 before setting the mic volume; 500 becomes 400 and -5 becomes 0.
     * setAudioScenario clamps the volume level the same way.
     */
    @Override
    public void setAudioProfile(int volume) {
        int limitedVolume = Math.min(400, Math.max(0, volume));
        mediaEngine.setMicVolume(limitedVolume);
    }

    @Override
    public void setAudioScenario(int volume) {
        int limitedVolume = Math.min(400, Math.max(0, volume));
        mediaEngine.setVolLevel(limitedVolume);
    }

    /**
     * true starts recording and false stops it; the engine's send mute is not touched here.
     */
    @Override
    public void muteLocal(boolean mute) {
        Log.i(TAG, "AudioService enableLocalAudio enabled -> " + mute);
        if (mute) {
            mediaEngine.startRecord();
        } else {
            mediaEngine.stopRecord();
        }
    }

    @Override
    public void muteRemote(boolean mute) {
        // Mutes or unmutes the local send stream on the engine.
        Log.i(TAG, "AudioService muteLocalAudioStream muted -> " + mute);
        mediaEngine.muteMe(mute);
    }

    @Override
    public void setEarback(boolean mute) {
        // Mutes or unmutes every remote stream; muteUser does the same for one uid, and setMonitor
        // sets the default for remote streams.
        Log.i(TAG, "AudioService muteAllRemoteAudioStreams muted -> " + mute);
        mediaEngine.muteAllRemoteAudioStreams(mute);
    }

    @Override
    public void muteUser(long sid, boolean mute) {
        Log.i(TAG, "AudioService muteRemoteAudioStream uid -> " + sid + ", " + "muted -> "
                + mute);
        mediaEngine.muteRemoteAudioStream(sid, mute);
    }

    @Override
    public void setMonitor(boolean mute) {
        Log.i(TAG, "AudioService setDefaultMuteAllRemoteAudioStreams muted -> " + mute);
        mediaEngine.setDefaultMuteAllRemoteAudioStreams(mute);
    }

    /**
     * Stores the flag and mutes the engine player when it is false, so role changes and PK joins
     * can apply it again.
     */
    @Override
    public void setDtx(boolean mute) {
        Log.i(TAG, "enableLocalAudioPlayer -> " + mute);
        localPlayerEnabled = mute;
        mediaEngine.mutePlayer(!localPlayerEnabled);
    }

    @Override
    public int setAecEnabled(boolean enabled) {
        // Sets the default speakerphone route on the engine and returns its result.
        int result = mediaEngine.setDefaultAudioRoutetoSpeakerphone(enabled);
        return result;
    }

    /**
     * Replaces the whole config map under its lock; the values reach the engine only on the next
     * startService.
     */
    @Override
    public void setVolumeMap(Map<Integer, Integer> volumeMap) {
        synchronized (configs) {
            configs.clear();
            configs.putAll(volumeMap);
        }
    }

    /**
     * Starts recording directly; flushAudio stops it. Neither touches mute or role.
     */
    @Override
    public void resetAudio() {
        mediaEngine.startRecord();
    }

    @Override
    public void flushAudio() {
        mediaEngine.stopRecord();
    }

    @Override
    public void setAutoGain(boolean autoGain) {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * Builds multi-line stats text. Per-second byte counts are multiplied by 8, so 2000 bytes read
     * per second prints as 16000 bps.
     */
    @Override
    public String getAudioVersion() {
        StringBuilder statPrintBuilder = new StringBuilder();
        statPrintBuilder.append("----------Audio statistics----------").append('\n');
        statPrintBuilder.append("AudioDataFlow: read ")
                .append(mediaEngine.getBytesReadPerSecond() * 8).append(" bps, ").append("write : ")
                .append(mediaEngine.getBytesWritePerSecond() * 8).append(" bps").append('\n');
        statPrintBuilder.append("rttP2P: ").append(mediaEngine.getRTT()).append(", ").append("rttMs: ")
                .append(mediaEngine.getRTTMS()).append(", ").append("missingRate: ")
                .append(mediaEngine.getMissingRate()).append('\n');
        statPrintBuilder.append("readBytes: ").append(mediaEngine.getTotalBytesRead()).append(", ")
                .append("writeBytes: ").append(mediaEngine.getTotalBytesWrite()).append('\n');
        statPrintBuilder.append("RTTRS: ").append(mediaEngine.getRTTRS()).append('\n');
        return statPrintBuilder.toString();
    }

    @Override
    public void setSink(int mode) {
        // Sets the engine's audio quality mode.
        mediaEngine.setAudioQuality(mode);
    }

    /**
     * Called from handleMediaStatus on a state change; it iterates the listener set on the calling
     * thread.
     */
    private void notifyConnectState(boolean isConn) {
        for (ConnectStateListener l : connectStateListeners) {
            l.onConnectStateChanged(isConn);
        }
    }

    /**
     * Holds the side callback weakly; once it has been collected, received side info is discarded.
     */
    final class MediaSideCallbackWrapper implements YYMedia.IMediaSideCallback {

        private WeakReference<BigoMediaSideCallback> callback = null;

        MediaSideCallbackWrapper(BigoMediaSideCallback cb) {
            callback = new WeakReference<>(cb);
        }

        @Override
        public void onRecvMediaSideInfo(long serverSeq, ByteBuffer pkgBuffer, int len) {
            if (callback.get() != null) {

                callback.get().onRecvMediaSideInfo(serverSeq, pkgBuffer, len);
            }
        }
    }

    /**
     * Passes record, playback and effect-file frames to the observer with their buffer and format
     * values unchanged.
     */
    final class AudioFrameListener implements YYMedia.onAudioFrameListener {
        private IAudioFrameObserver frameListener = null;

        AudioFrameListener(IAudioFrameObserver listener) {
            frameListener = listener;
        }

        @Override
        public void onRecordFrame(byte[] buffer, int bufferLen, int sampleRate, int numOfChannels,
                int samplesPerChannel) {
            if (frameListener != null) {

                frameListener.onRecordFrame(buffer, bufferLen, sampleRate, numOfChannels,
                        samplesPerChannel);
            }
        }

        @Override
        public void onPlaybackFrame(byte[] buffer, int bufferLen, int sampleRate, int numOfChannels,
                int samplesPerChannel) {
            if (frameListener != null) {

                frameListener.onPlaybackFrame(buffer, bufferLen, sampleRate, numOfChannels,
                        samplesPerChannel);
            }
        }

        @Override
        public void onEffectFileFrame(byte[] buffer, int bufferLen, int sampleRate,
                int numOfChannels, int samplesPerChannel) {
            if (frameListener != null) {

                frameListener.onEffectFileFrame(buffer, bufferLen, sampleRate, numOfChannels,
                        samplesPerChannel);
            }
        }
    }

    /**
     * Stores the in-ear monitoring flag and switches monitoring on the engine; the next two
     * methods set its volume and its volume range.
     */
    @Override
    public void setStereo(boolean flag) {
        inEarMonitor = flag;
        this.mediaEngine.pollyMedia_enableInEarMonitoring(inEarMonitor);
    }

    @Override
    public void setSampleRate(int volume) {
        this.mediaEngine.pollyMedia_setInEarMonitoringVolume(volume);
    }

    @Override
    public void setChannelParams(int min, int max) {
        this.mediaEngine.pollyMedia_setInEarMonitoringVolumeRange(min, max);
    }

    /**
     * Voice changer, reverb preset, equalizer preset, pitch, band equalization and reverb go to
     * the cross-platform API singleton rather than this engine instance, and each returns that
     * API's result.
     */
    @Override
    public int setPlayMode(int option) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceChanger(option);
    }

    @Override
    public int setRecordMode(int option) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverbPreset(option);
    }

    @Override
    public int setBitrate(int option) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualizerPreset(option);
    }

    @Override
    public int setPitch(double volume) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoicePitch(volume);
    }

    @Override
    public int setRange(int offset, int volume) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceEqualization(offset, volume);
    }

    @Override
    public int setFrameSize(int option, int volume) {
        return MediaCrossPlatformApi.instance().pollysdkSetLocalVoiceReverb(option, volume);
    }

    /**
     * Sets the audio mixing pitch through the cross-platform API and returns its result.
     */
    @Override
    public int getVolumeLevel(int pan) {
        return MediaCrossPlatformApi.instance().pollysdkSetAudioMixingPitch(pan);
    }

    /**
     * Reads the engine's global effects volume; setRate sets it, and setGain sets one effect's
     * volume by id.
     */
    @Override
    public double getLatency() {
        return this.mediaEngine.pollyMedia_getEffectsVolume();
    }

    @Override
    public int setRate(double volume) {
        return this.mediaEngine.pollyMedia_setEffectsVolume(volume);
    }

    @Override
    public int setGain(int gainid, double volume) {
        return this.mediaEngine.pollyMedia_setVolumeOfEffect(gainid, volume);
    }

    /**
     * Registers the effect status listener before playing, so state changes for this effect reach
     * the engine callback.
     */
    @Override
    public int startMix(int id, String fileName, int loopCount, double pitch, double pan,
            double gain, boolean publish, boolean startTimeMs) {
        registerEffectListener();
        return this.mediaEngine
                .pollyMedia_playEffect(id, fileName, loopCount, pitch, pan, gain, publish,
                        startTimeMs);
    }

    /**
     * Stops one effect by id; getSlotCount stops all effects. Both return the engine's result
     * code.
     */
    @Override
    public int setSlot(int gainid) {
        return this.mediaEngine.pollyMedia_stopEffect(gainid);
    }

    @Override
    public int getSlotCount() {
        return this.mediaEngine.pollyMedia_stopAllEffects();
    }

    /**
     * Preloads an effect file, registering the status listener first as startMix does; setFilter
     * unloads an effect by id.
     */
    @Override
    public int startRecord(int id, String fileName) {
        registerEffectListener();
        return this.mediaEngine.pollyMedia_preloadEffect(id, fileName);
    }

    @Override
    public int setFilter(int id) {
        return this.mediaEngine.pollyMedia_unloadEffect(id);
    }

    /**
     * Pauses one effect by id; the following methods pause all effects, resume one by id and
     * resume all.
     */
    @Override
    public int setDelay(int pitch) {
        return this.mediaEngine.pollyMedia_pauseEffect(pitch);
    }

    @Override
    public int getDelayMs() {
        return this.mediaEngine.pollyMedia_pauseAllEffects();
    }

    @Override
    public int setMode(int pan) {
        return this.mediaEngine.pollyMedia_resumeEffect(pan);
    }

    @Override
    public int getSpeakerCount() {
        return this.mediaEngine.pollyMedia_resumeAllEffects();
    }

    /**
     * Returns an effect's duration, treating the int argument as the effect id; setDelayMs reads
     * its current position and setPair seeks it.
     */
    @Override
    public int setSpeakerCount(int loopCount) {
        return this.mediaEngine.pollyMedia_getEffectFileDuration(loopCount);
    }

    @Override
    public int setDelayMs(int loopCount) {
        return this.mediaEngine.pollyMedia_getCurrentEffectFilePlayPosition(loopCount);
    }

    @Override
    public int setPair(int loopCount, int startTimeMs) {
        return this.mediaEngine.pollyMedia_setCurrentEffectFilePlayPosition(loopCount, startTimeMs);
    }
}
