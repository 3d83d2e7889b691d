/*
 * Exposes a native media engine to an Android app: bind runs createSdk, which loads
 * device-specific settings and builds a MediaMessageHandler, an AudioDeviceManager and a
 * YYMediaInterface, then binds YYMediaService, whose connection fills mServiceImpl for the
 * foreground-service calls. Nearly every public method first calls checkSdkCreated and then
 * forwards to the engine interface, some also updating routing flags on the device manager or its
 * static controllers. Listener setters mostly store callbacks on the message handler. release
 * undoes creation and unbinds the service, while releaseForResident only resets per-call state and
 * keeps the engine alive.
 */
package com.ralbevan.mobile.mediasdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Pair;

import com.ralbevan.mobile.audio.MediaParamAccessor;
import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.audio.AudioFocusManager;
import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.AudioStreamConfig;
import com.ralbevan.mobile.audio.AudioVolumeController;
import com.ralbevan.mobile.audio.BuildInfo;
import com.ralbevan.mobile.audio.HeadsetDetector;
import com.ralbevan.mobile.audio.BluetoothController;
import com.ralbevan.mobile.audio.LorlaTorData;
import com.ralbevan.mobile.audio.render.AudioPlayConfig;
import com.ralbevan.mobile.sdk.core.DeviceUtils;
import com.ralbevan.mobile.sdk.core.SdkConfig;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.AudioProfileType;
import com.ralbevan.mobile.util.AudioScenarioType;
import com.ralbevan.mobile.util.Counter;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.MicconnectMode;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.SessionType;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds one engine session per instance, but createSdk also writes process-wide singletons
 * (SdkConfig.instance, AudioDeviceManager.instance and the AudioDeviceManager static controllers),
 * and sIsDebug is static, so two live instances would overwrite each other's shared state.
 */
public class YYMedia
{
    static final String TAG = "YYMedia";

    /**
     * Values for the op argument of networkOP; they reach the engine unchanged and are not checked
     * here.
     */
    public static final int OP_RESET_SERVER_LIST      = 305;
    public static final int OP_ADD_SERVER_LIST        = 301;

    /**
     * Status codes reported to the app through the connection listeners; 901 is marked as the UDP
     * server link, with the TCP variant right after it.
     */
    public static final int MEDIA_SERVER_CONNECTED    = 901;	//udp
    public static final int MEDIA_SERVER_CONNECTED_TCP = 902;
    public static final int MEDIA_SERVER_CONNECTING   = 903;
    public static final int MEDIA_SERVER_CONNECT_FAIL = 904;
    public static final int MEDIA_P2P_CONNECTED       = 905;
    public static final int MEDIA_P2P_DISCONNECTED    = 906;
    public static final int MEDIA_PEER_CONNECTED      = 909;
    public static final int MEDIA_PEER_NOT_ALIVE      = 910;
    public static final int MEDIA_PEER_BECOME_ALIVE   = 911;
    public static final int MEDIA_RECORDER_DEVICE_ERROR        = 912;
    public static final int MEDIA_FIRST_VOICE_RECEIVED         = 913;
    public static final int MEDIA_AUDIO_RECORD_ALL_ZERO        = 914;
    public static final int MEDIA_NO_VOICE_PLAYED = 915; //peer
    public static final int MEDIA_VOICE_PLAYED    = 916; //peer
    public static final int MEDIA_VOICE_QUALITY_LOW = 917;
    public static final int MEDIA_VOICE_QUALITY_NORMAL = 918;
    public static final int MEDIA_AUDIO_RECORD_STARTED  = 919;
    public static final int MEDIA_REGET_MS_LIST  = 920; //重新获取ms列表
    public static final int MEDIA_RESET_AUDIO_RECORD_ALL_ZERO        = 921;
    public static final int MEDIA_FIRST_FRAME_PLAYED          = 922;
    public static final int MEDIA_FIRST_FRAME_ARRIVED          = 923;

    public static final int MEDIA_FIRST_PACKET_SENDED          = 924;
    public static final int MEDIA_USER_INACTIVE         = 925;
    public static final int MEDIA_USER_REACTIVE         = 926;
    public static final int MEDIA_PLAY_RECORD_PROCESS_DONE = 927;
    public static final int MEDIA_CONNECT_ERROR = 928;
    public static final int MEDIA_REDIRECT_DIRECTORIP = 929;
    public static final int MEDIA_LOGIN_DIRECTOR_RES = 930;
    public static final int MEDIA_AUDIO_RECORD_INITFAILED = 931;
    public static final int OP_SUCCESS_MS_IP_REPORT     = 1001;
    public static final int OP_FAIL_MS_IP_REPORT     = 1002;

    public static final int OP_MEDIA_AUDIO_FLAG_REPORT = 1003;
    public static final int OP_MEDIA_MIC_INFO_UPDATE = 1004;
    public static final int OP_MEDIA_ROOM_USER_LIST = 1005;
    public static final int OP_MEDIA_ENABLE_MIC_RES = 1006;
    public static final int OP_MEDIA_ENABLE_MIC_FAILED = 1007;
    public static final int OP_MEDIA_GET_ROOM_USER_LIST_FAILED = 1008;
    public static final int OP_MEDIA_KICKED = 1009;
    public static final int OP_MEDIA_RECV_EXTRA_DATA = 1010;

    public static int netType = 0;

    public static final int EARPIECE = 0;  //耳机 听筒
    public static final int LOUDSPEAKER = 1; //扬声器

    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_UNKNOWN = 5;

    public static final int KARAOKE_STOP_REASON_INVALID_FILE_FORMAT = -1;
    public static final int KARAOKE_STOP_REASON_END_OF_FILE = 0;
    public static final int KARAOKE_STOP_REASON_STOP_WAS_CALLED = 1;

    /**
     * Selectors for the type argument of setFileOutputDir: OUTPUT_CONFIG replaces the config
     * directory on every call, OUTPUT_DEBUG sets the debug directory only once per process.
     */
    public static final int OUTPUT_DEBUG = 0;
    public static final int OUTPUT_CONFIG = 1;

    /////////////////获取音视频统计信息接口///////////////////
    public static final int AUDIO_STAT_RECORD_DATA  =                   0;

    /**
     * These codes, counting up from AUDIO_STAT_RECORD_DATA = 0 above, are what getAudioStatByType
     * hands to the engine; no range check is made here, so an unknown code is forwarded as well.
     */
    public static final int AUDIO_STAT_SEND_TO_MS_BY_BYTES  =           1;

    public static final int AUDIO_STAT_SEND_TO_MS_BY_PACKETS  =         2;

    public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_BYTES  =      3;

    public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_PACKETS  =    4;

    public static final int AUDIO_STAT_LOSS_FROM_MS_BY_PACKETS =        5;

    public static final int AUDIO_STAT_LOSS_BETWEEN_RECORD_ENCODED =    6;

    public static final int AUDIO_STAT_RTT_MS_MAX  =                    7;

    public static final int AUDIO_STAT_RTT_MS_MIN  =                    8;

    public static final int AUDIO_STAT_RTT_MS_AVG  =                    9;

    public static final int AUDIO_STAT_JITTER_MAX  =                    10;

    public static final int AUDIO_STAT_JITTER_MIN  =                    11;

    public static final int AUDIO_STAT_JITTER_AVG  =                    12;

    public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_BYTES =   13;

    public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_PACKETS = 14;

    /** 媒体服务器ip地址 **/
    public static final int AUDIO_STAT_MS_IP = 15;

    /**
     * Goes straight to the cross-platform singleton without checkSdkCreated, so the timestamp is
     * accepted even before bind or after release.
     */
    public void setJoinChannelTs(long timestamp) { MediaCrossPlatformApi.instance().setPKChannelTs(timestamp); }
    /**
     * Disconnect error kinds, each carrying the numeric code reported for it; TOKEN_ERROR with 401
     * is the only one defined.
     */
    public enum MediaDisconnectErrorType
    {
        TOKEN_ERROR(401);

        private final int value;

        MediaDisconnectErrorType(int value) {
            this.value = value;
        }

        /**
         * Returns the numeric code given in the constant's declaration, e.g. 401 for TOKEN_ERROR.
         */
        public final int Media_DisconnectErrorType() {
            return value;
        }
    }


    /**
     * Static, so setDebugMode on any instance makes every instance's checkSdkCreated throw
     * IllegalStateException instead of returning false.
     */
    private static boolean sIsDebug = false;


    private Context mContext = null;

    /**
     * App type, subtype, profile and scenario are kept here so they can be set before the engine
     * exists; createSdk passes type and subtype to onCreate, and setAppType later sends all four
     * together.
     */
    AppType mAppType = AppType.Unknown;
    AppSubType mAppSubType = AppSubType.Unknown;
    /**
     * Profile and scenario are stored as enum ordinals, which is why updateCommunicationMode
     * compares mAudioScenario against AudioScenarioType constants through ordinal().
     */
    int mAudioProfile = AudioProfileType.AUDIO_PROFILE_DEFAULT.ordinal();
    int mAudioScenario = AudioScenarioType.AUDIO_SCENARIO_DEFAULT.ordinal();
    /**
     * Set by pollyMedia_setAudioProfile; consulted only by updateCommunicationMode, and only for
     * the default, showroom and education scenarios.
     */
    boolean mIsLiveMode;
    /**
     * Remembered so createSdk can push it to a freshly built engine interface; setLiveVideoHost
     * also forwards it at once when the engine already exists.
     */
    private boolean mIsLiveVideoHost = false;
    /**
     * Only stores the context and app type; no engine, device manager or service work happens
     * until bind calls createSdk.
     */
    public YYMedia(Context context, AppType appType) {
        mContext = context;
        mAppType = appType;
    }

    public Context context() {return mContext;}

    /**
     * Static version getters read BuildInfo directly, so they work without an instance or a
     * created engine.
     */
    public static String getVersion() {
        return BuildInfo.getVersion();
    }

    public static int getVersionCode() {
        return BuildInfo.getBuildNumber();
    }

    public static String getVersionTag() {
        return BuildInfo.getBuildType();
    }


    /**
     * Calls the JNI layer without a created check, so proxy settings may be given before bind;
     * proxyPort is a signed short, so a port above 32767 shows up as a negative number in the log
     * line.
     */
    public void setProxy(boolean enable, int proxyIp, short proxyPort) {
        Logger.info(TAG, "[YYMediaAPI]setProxy enable=" + enable
                + " proxyIp=" + proxyIp+ " proxyPort=" + proxyPort);
        YYMediaJniProxy.yymedia_set_proxy_info(enable, proxyIp, proxyPort);
    }

    /**
     * Logs only the enable flag, leaving the user name and password out of the log; like setProxy
     * it needs no created engine.
     */
    public void setProxyAuth(boolean enable, String user, String password) {
        Logger.info(TAG, "[YYMediaAPI]setProxyAuth enable=" + enable);
        YYMediaJniProxy.yymedia_set_proxy_auth_name(enable, user, password);
    }

    /**
     * Same guard pattern as most methods below: without a created engine the call is logged by
     * checkSdkCreated and dropped, and the id is not remembered for later.
     */
    public void setAppId(int id) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setAppId(id);
    }

    /**
     * Returns true at once when already created, so repeated bind calls do not rebuild anything.
     * Order matters: paths and build info first, then the message handler and a fresh SdkConfig,
     * then the device data store and AudioParams, then the settings read from that store, then the
     * AudioDeviceManager, and last the YYMediaInterface that needs the handler. The result is
     * whatever onCreate returns, and mIsSdkCreated is set whatever that result is.
     */
    private boolean createSdk() {
        if(mIsSdkCreated) {
            Logger.debug(TAG, "sdk has been created...");
            return true;
        }

        // Set the application path for audio.
        SdkEnvironment.appFilesDir = mContext.getFilesDir().getPath();
        // Default config directory under the app's files dir; because it is assigned on every
        // creation, a setFileOutputDir(OUTPUT_CONFIG, ...) made before bind is overwritten here
        // and has to be repeated after bind.
        SdkEnvironment.configOutputDir = SdkEnvironment.appFilesDir
                + File.separator;

        // The debug directory is chosen once per process: whichever runs first, this default under
        // external storage or setFileOutputDir(OUTPUT_DEBUG, ...), sets the flag, and later
        // attempts leave the directory as it is.
        if (!SdkEnvironment.debugFileOutputDirInit) {
            SdkEnvironment.debugOutputDir = (Environment.getExternalStorageDirectory() + File.separator
                            + "sdk" + File.separator
                    );
            SdkEnvironment.debugFileOutputDirInit = true;
        }

        Logger.info(TAG, "[YYMediaAPI]create instance @"
                + SystemClock.uptimeMillis());

        Logger.info(TAG, "[YYMediaAPI]SDK Version:" + BuildInfo.getVersion());
        Logger.info(TAG, "[YYMediaAPI]SDK Version Code:" + BuildInfo.getBuildNumber());
        Logger.info(TAG, "[YYMediaAPI]SDK Version Tag:" + BuildInfo.getBuildType());
        // Build details go to the native layer before the engine interface is created further
        // down.
        YYMediaJniProxy.yymedia_set_build_info(BuildInfo.getBuildNumber(),
                BuildInfo.getVersion(),
                BuildInfo.getBuildType(),
                BuildInfo.isDailyBuild,
                "Android",
                Build.VERSION.SDK_INT);
        Logger.info(TAG, "versionCode " + BuildInfo.getBuildNumber()
                + " versionName " + BuildInfo.getVersion()
                + " versionTag " + BuildInfo.getBuildType()
                + " DEBUG " + BuildInfo.isDailyBuild
                + " Android Version " + android.os.Build.VERSION.SDK_INT
        );
        // The handler must exist before the YYMediaInterface at the end, which takes it in its
        // constructor.
        mMessageHandler = new MediaMessageHandler();

        // Replaces the shared SdkConfig object, so values written to the previous object do not
        // carry into this session.
        SdkConfig.instance = new SdkConfig();
        SdkConfig.instance.reset();

        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        SdkConfig.getInstance().logLevel = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + 4 + 1;
        // The data store must be initialised before the settings block below reads keys from it,
        // and AudioParams before AudioParams.inst() is used for the sample rate.
        LorlaTorData.init(mContext);
        AudioParams.init(mContext);

        // load device specific audio/video settings from the sdk data store
        SdkEnvironment.Config config = SdkEnvironment.CONFIG;
        // Boolean switches: each key's bytes from the data store are judged by
        // SdkEnvironment.Config.isTrueFlag, which also receives null for a key that is absent.
        config.useNv21 = SdkEnvironment.Config.isTrueFlag(LorlaTorData.inst().get("video_use_nv21"));
        config.use10sFocus = SdkEnvironment.Config.isTrueFlag(LorlaTorData.inst().get("video_10s_focus"));
        config.useYv12 = SdkEnvironment.Config.isTrueFlag(LorlaTorData.inst().get("video_use_yv12"));
        config.autoFocusMode = SdkEnvironment.Config.isTrueFlag(LorlaTorData.inst().get("video_auto_focus_mode"));
        // Only the first byte is used; when the key is missing the field keeps its previous value,
        // unlike the integer keys below, which fall back to a fixed default.
        byte[] cameraOrientation = LorlaTorData.inst().get("video_camera_orientation");
        if (cameraOrientation != null) {
            config.cameraOrientation = cameraOrientation[0];
        }
        // Same single-byte rule: the first byte of the entry is stored, and a missing entry leaves
        // reservedByte0 unchanged.
        byte[] comfortNoiseDb = LorlaTorData.inst().get("comfort_noise_db");
        if (comfortNoiseDb != null) {
            config.reservedByte0 = comfortNoiseDb[0];
        }
        // Integer settings are stored as decimal text, e.g. the bytes of "3" give 3; a missing key
        // sets 0, and text that is not a plain integer makes Integer.parseInt throw
        // NumberFormatException out of createSdk, before mIsSdkCreated is set.
        byte[] encodecConfig = LorlaTorData.inst().get("video_encodec_config");
        if (encodecConfig != null) {
            config.encoderConfig = Integer.parseInt(new String(encodecConfig));
        } else {
            config.encoderConfig = 0;
        }
        byte[] decodecConfig = LorlaTorData.inst().get("video_decodec_config");
        if (decodecConfig != null) {
            config.decoderConfig = Integer.parseInt(new String(decodecConfig));
        } else {
            config.decoderConfig = 0;
        }
        byte[] hwCodecConfig = LorlaTorData.inst().get("video_hw_codec_config");
        if (hwCodecConfig != null) {
            config.hwCodecConfig = Integer.parseInt(new String(hwCodecConfig));
        } else {
            config.hwCodecConfig = 0;
        }
        byte[] forceDisableHwDecoder = LorlaTorData.inst().get("video_force_disable_hw_decoder");
        if (forceDisableHwDecoder != null) {
            config.forceDisableHwDecoder = Integer.parseInt(new String(forceDisableHwDecoder));
        } else {
            config.forceDisableHwDecoder = 0;
        }
        byte[] hwCodecConfigForEnc = LorlaTorData.inst().get("video_hw_codec_config_for_enc");
        if (hwCodecConfigForEnc != null) {
            config.hwCodecConfigForEnc = Integer.parseInt(new String(hwCodecConfigForEnc));
        } else {
            config.hwCodecConfigForEnc = 0;
        }
        Logger.info("SdkEnvironment", "init: videoHWCodecConfigForEnc " + config.hwCodecConfigForEnc
                + " videoHWCodecConfig " + config.hwCodecConfig);
        byte[] h264ColorFormat = LorlaTorData.inst().get("video_codec_h264_hardware_colorformat");
        if (h264ColorFormat != null) {
            config.h264ColorFormat = Integer.parseInt(new String(h264ColorFormat));
        } else {
            config.h264ColorFormat = 0;
        }
        byte[] h265ColorFormat = LorlaTorData.inst().get("video_codec_h265_hardware_colorformat");
        if (h265ColorFormat != null) {
            config.h265ColorFormat = Integer.parseInt(new String(h265ColorFormat));
        } else {
            config.h265ColorFormat = 0;
        }
        Logger.info("yy-audio", "VIDEO_CONFIG: ENC:" + config.encoderConfig
                + ", DEC:" + config.decoderConfig
                + ", H264 Format:" + config.h264ColorFormat
                + ", H265 Format" + config.h265ColorFormat
                + ", VIDEO_HW_CONFIG:" + config.hwCodecConfig);
        // Unlike the codec keys above, a missing congestion mode defaults to 1, not 0.
        byte[] congestionMode = LorlaTorData.inst().get("video_congestion_mode");
        if (congestionMode != null) {
            config.congestionMode = Integer.parseInt(new String(congestionMode));
        } else {
            config.congestionMode = 1;
        }
        Logger.info("yy-audio", "VIDEO_CONGESTION_MODE:" + config.congestionMode
                + ", VIDEO_WEBRTC_ALGO_SETTING:" + config.reservedInt2);
        // A missing ear feedback entry also defaults to 1; present entries follow the same
        // decimal-text parsing as the other integer keys.
        byte[] earFeedbackParams = LorlaTorData.inst().get("ear_feedback_params");
        if (earFeedbackParams != null) {
            config.earFeedbackParams = Integer.parseInt(new String(earFeedbackParams));
        } else {
            config.earFeedbackParams = 1;
        }
        Logger.info("yy-audio", "OpenSLDevice ear feedback params " + config.earFeedbackParams);
        // Needs at least six bytes: bytes 0, 1, 4 and 5 are single fields and bytes 2 and 3 form
        // one 16-bit value; a shorter or missing entry only logs an error and leaves all five
        // fields as they were.
        byte[] openslRecordParams = LorlaTorData.inst().get("opensl_record_params");
        if (openslRecordParams != null && openslRecordParams.length >= 6) {
            config.openslRecordParam0 = openslRecordParams[0];
            config.openslRecordParam1 = openslRecordParams[1];
            // little-endian 16 bit value
            config.openslRecordParam2 = (short) ((openslRecordParams[2] & 0xff) + ((openslRecordParams[3] & 0xff) << 8));
            config.openslRecordParam3 = openslRecordParams[4];
            config.openslRecordParam4 = openslRecordParams[5];
            Logger.info("yy-audio", "OpenSLDevice OPENSL_RECORD_PARAMS useOpenslRecord:" + config.openslRecordParam0
                    + ", openslRecordSampleRateInKHz:" + config.openslRecordParam1
                    + ", openslRecordMinBufSize:" + config.openslRecordParam2
                    + ", openslRecordRingBufSizeIn10ms:" + config.openslRecordParam3
                    + ", openslRecordSource:" + config.openslRecordParam4);
        } else {
            Logger.error("yy-audio", "OpenSLDevice OPENSL_RECORD_PARAMS param error");
        }
        // Changed only when the key exists; otherwise faceBeautify keeps its earlier value.
        byte[] faceBeautify = LorlaTorData.inst().get("video_face_beautify");
        if (faceBeautify != null) {
            config.faceBeautify = SdkEnvironment.Config.isTrueFlag(faceBeautify);
        }
        // The version byte is always copied when present, but the relic table is read only when
        // that version is 0 and the entry holds at least 12 bytes; otherwise cpuHeatRelic keeps
        // its earlier contents.
        byte[] cpuHeatVer = LorlaTorData.inst().get("cpu_heat_ver");
        if (cpuHeatVer != null) {
            config.cpuHeatVersion = cpuHeatVer[0];
            if (config.cpuHeatVersion == 0) {
                byte[] cpuHeatRelic = LorlaTorData.inst().get("cpu_heat_relic");
                if (cpuHeatRelic != null && cpuHeatRelic.length >= 12) {
                    SdkEnvironment.Config.bytesToInts(cpuHeatRelic, config.cpuHeatRelic);
                }
            }
        }

        // The local name mAudioParam shadows nothing here; it is just the AudioParams singleton
        // initialised a few lines above.
        AudioParams mAudioParam = AudioParams.inst();
        mAudioParam.setNativeSampleRate();

        // Built here and published as AudioDeviceManager.instance at the end of this block; many
        // methods below work through its static controllers, which releaseSdk later sets back to
        // null.
        mADM = new AudioDeviceManager(mContext);
        Logger.error("StartSeq", "AudioDeviceManager run");
        if (!mADM.isGroupCall) {
            Logger.verbose(AudioDeviceManager.logTag, "Current Mode is " + mADM.audioManager.getMode());
        }
        // The headset receiver registered here is unregistered in releaseSdk, which checks
        // receiverRegistered first.
        AudioDeviceManager.headsetState.registerHeadsetReceiver();
        AudioDeviceManager.refreshRouteState();
        // releaseSdk tears down the device manager only when initiated is true, so this flag must
        // be set once the receiver and route state are in place.
        mADM.initiated = true;
        Logger.warn(AudioDeviceManager.logTag, "Current Mode is " + mADM.audioManager.getMode()
                + ", speaker:" + mADM.audioManager.isSpeakerphoneOn());
        mADM.started = true;
        AudioDeviceManager.instance = mADM;

        // Created after the handler and the device manager; its onCreate result becomes
        // createSdk's return value.
        mMediaInterface = new YYMediaInterface(mMessageHandler);
        boolean ret = mMediaInterface.onCreate(mContext,mAppType, mAppSubType);

        // Pushes a host flag that may have been set through setLiveVideoHost before the engine
        // existed.
        mMediaInterface.setIsLiveHost(mIsLiveVideoHost);

        // Set only after every step above ran without an exception, so a throw earlier leaves the
        // SDK marked as not created and the next bind runs the whole sequence again.
        mIsSdkCreated = true;
        Logger.debug(TAG, "[YYMedia] Sdk Created.");
        return ret;
    }

    /**
     * Does nothing when not created. Stops and drops the message handler, resets config, destroys
     * the engine interface, then dismantles the device manager and releases the data store;
     * afterwards mIsSdkCreated is false, so a later bind rebuilds everything through createSdk.
     */
    private void releaseSdk() {
        if(!mIsSdkCreated) {
            Logger.debug(TAG, "has no sdk to release...");
            return;
        }
        mMessageHandler.shutdown();
        mMessageHandler = null;

        SdkConfig.instance.reset();

        mMediaInterface.onDestroy();
        mMediaInterface = null;

        // When the device manager never reached initiated, only an error is logged and the static
        // controllers are left as they are; mADM is still dropped below.
        if (!mADM.initiated) {
            Logger.error(AudioDeviceManager.logTag, "[AudioDeviceManager] onDestroy has no initiated...");
        } else {
            mADM.stopRouteThread();
            Logger.verbose(AudioDeviceManager.logTag, "ADM destroying 160725 allinone lianmai on "
                    + Build.MODEL + "," + Build.VERSION.RELEASE);
            // Focus is given back and looping stopped while the static controllers still exist,
            // since the same static fields are cleared a few lines further down.
            AudioDeviceManager.audioSessionHelper.requestFocus(null, false);
            AudioDeviceManager.playbackController.setLooping(false);
            AudioDeviceManager.captureController.setLooping(false);
            HeadsetDetector headsetDetector = AudioDeviceManager.headsetState;
            Logger.verbose(HeadsetDetector.TAG, "unregisterHeadsetPlugReceiver()");
            AudioParams params = AudioParams.inst();
            if (params != null) {
                // -1 is also the value the detector's state fields take below once the receiver is
                // gone.
                params.setHeadsetStatus(-1);
            }
            // Unregisters only when registered. An exception from unregisterReceiver is swallowed,
            // which leaves receiverRegistered true, but the cached headset state is still cleared.
            if (headsetDetector.receiverRegistered) {
                try {
                    headsetDetector.context.unregisterReceiver(headsetDetector.headsetReceiver);
                    headsetDetector.receiverRegistered = false;
                } catch (Exception e) {
                    // unregister failure is ignored
                }
                headsetDetector.headsetState = -1;
                headsetDetector.headsetHasMic = -1;
                headsetDetector.headsetName = "";
            }
            Logger.warn(AudioDeviceManager.logTag, "Setting Mode to 0");
            // Mode 0 is AudioManager.MODE_NORMAL, returning the system from any call-style mode
            // used during the session.
            mADM.audioManager.setMode(0);
            mADM.initiated = false;
            mADM.callerSet = false;
            mADM.sessionActive = false;
            mADM.appType = AppType.Unknown;
            mADM.useDefaultRoute = true;
            mADM.autoRouteEnabled = true;
            mADM.routeOverridden = false;
            mADM.earPhoneSupport = false;
            // The controllers live in static fields shared by everything that reads
            // AudioDeviceManager statics, so they are cleared here rather than left pointing at
            // this session's objects; methods such as changeSystemVol test these getters for null.
            AudioDeviceManager.captureController = null;
            AudioDeviceManager.playbackController = null;
            AudioDeviceManager.volumeController = null;
            AudioDeviceManager.audioSessionHelper = null;
            AudioDeviceManager.karaokeState = null;
            AudioDeviceManager.headsetState = null;
            mADM.context = null;
            // Marks the old manager as released before the reference to it is dropped just below.
            mADM.released = true;
        }
        mADM = null;

        // Both the full and the resident release free the data store; createSdk is the only place
        // that initialises it again.
        LorlaTorData.release();

        mIsSdkCreated = false;
        Logger.debug(TAG, "[YYMedia] Sdk Released.");
    }

    /**
     * Lighter release that keeps the engine, message handler, device manager and service binding
     * alive, and leaves mIsSdkCreated true. It resets only per-call state, so the next session
     * starts muted, not route-locked, not caller, and without karaoke or interactive roles. The
     * data store is released as well, and since the SDK still counts as created, createSdk will
     * not initialise it again.
     */
    private void releaseSdkForResident() {
        if(!mIsSdkCreated) {
            Logger.debug(TAG, "has no sdk to release2...");
            return;
        }

        // Clears the ringtone listener so a completion from the finished session no longer reaches
        // its callback.
        mMessageHandler.setRingtoneCompletingListener(null);

        // setCallAccepted reads mIsCaller, so the next session must set it again before the
        // callee-answered signal can be sent.
        mIsCaller = false;

        // The microphone is left muted until the next session unmutes it.
        mADM.muted = true;

        mADM.routeLocked = false;

        mADM.playerMutedByUser = false;
        mADM.karaokeHost = false;
        mADM.karaokeAudience = false;

        mADM.interactive = false;
        // With the last role back at Unknown, the next setPlayerRole to an interactive role plays
        // no join tone, because the tone needs Broadcaster or User as the previous role.
        mLastPlayerRole = PlayerRole.Unknown;

        LorlaTorData.release();

        Logger.debug(TAG, "[YYMedia] Sdk Released resident.");
    }

    /**
     * Hands the bound service to the engine interface; reached only through serviceBound, and only
     * when a listener was set.
     */
    private void onBoundSdk() {
        mMediaInterface.onServiceBound(mServiceImpl);
        Logger.debug(TAG, "[YYMedia] onBoundSdk.");
    }

    public static interface OnMediaServiceBoundListener {
        public void onMediaServiceBound();
    }

    /**
     * Local copy of the caller flag, written even before creation and read by setCallAccepted.
     */
    private boolean mIsCaller = false;
    /**
     * Stores the flag first so it survives a call made before creation. With an engine it also
     * marks callerSet on the device manager, and a caller has its speaker route recomputed right
     * away instead of after the peer accepts.
     */
    public void setIsCaller(boolean isCaller) {
        Logger.debug(TAG, "[YYMediaAPI]:setIsCaller = " + isCaller);
        mIsCaller = isCaller;

        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setIsCaller(isCaller);

        mADM.isCaller = isCaller;
        mADM.callerSet = true;

        if (mADM.isCaller) { // change input before receiving AcceptCall
            Logger.verbose(AudioDeviceManager.logTag,
                    "As a caller, call changeSpeakerType() while waiting for peer to accept call");
            mADM.changeSpeakerType();
        }
    }

    /**
     * The group-call flag on the device manager gates setKaraokeHost and setKaraokeAudience, which
     * change routing only while it is true.
     */
    public void setIsGroupCall(boolean isGroupCall) {
        Logger.debug(TAG, "[YYMediaAPI]:setIsGroupCall = " + isGroupCall);

        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setIsGroupCall(isGroupCall);

        Logger.debug(AudioDeviceManager.logTag, "setIsGroupCall " + isGroupCall);
        mADM.isGroupCall = isGroupCall;
    }

    /**
     * set observer to receive media service,
     * create the sdk and bind the service
     */
    public boolean bind(OnMediaServiceBoundListener listener) {
        // The listener is stored before createSdk so serviceBound can call it once the connection
        // arrives. Device info and the config callback are registered only when createSdk returned
        // true, yet the service is bound either way; the return value is createSdk's result, not
        // whether binding worked.
        mListener = listener;
        boolean ret = createSdk();
        if (ret) {
            // set mobile info for statics
            MediaCrossPlatformApi.instance().setAndroidDeviceInfo(Build.MODEL.toLowerCase(), Build.BRAND.toLowerCase());
            // set media config callback
            MediaCrossPlatformApi.instance().setMediaConfigsCallback(mOnLocalMediaConfigsCallback);
        }

        // Binding completes asynchronously, so onMediaServiceBound fires from onServiceConnected
        // after bind has returned.
        doBindService();

        return ret;
    }

    /**
     * Runs on connection; without a listener the service is still stored in mServiceImpl, but the
     * engine never receives it through onServiceBound.
     */
    private void serviceBound() {
        if (mListener != null) {
            onBoundSdk();
            mListener.onMediaServiceBound();
            Logger.debug(TAG, "MediaSDK service connected");
        } else {
            Logger.debug(TAG, "MediaSDK service connected but no listener to handle it");
        }
    }

    /**
     * Both conditions are needed, and onServiceDisconnected clears both, so this turns false as
     * soon as the service drops.
     */
    public boolean IsServiceOK() {
        return mIsBound && (mServiceImpl != null);
    }

    /**
     * Created in createSdk and shut down and nulled in releaseSdk; releaseSdkForResident keeps it,
     * so listeners set on it survive a resident release.
     */
    private MediaMessageHandler mMessageHandler;
    private boolean mIsSdkCreated = false;

    private YYMediaService mServiceImpl = null;

    /**
     * volatile so a thread reading the field sees the latest value assigned by createSdk or
     * releaseSdk.
     */
    private volatile YYMediaInterface mMediaInterface = null;
    private AudioDeviceManager mADM = null;

    private OnMediaServiceBoundListener mListener;

    MediaCrossPlatformApi mMediaCrossPlatformApi = MediaCrossPlatformApi.instance();

    /**
     * Guard used by nearly every public method. When not created it logs the current stack trace,
     * taken from a new Throwable that is never thrown, so the calling site shows up in the log;
     * then it either returns false or, in debug mode, throws IllegalStateException. Callers treat
     * false as "do nothing" and return 0, -1, false or null.
     */
    private boolean checkSdkCreated()
    {
        if(!mIsSdkCreated)
        {
            StringWriter sw = new StringWriter();
            new Throwable().printStackTrace(new PrintWriter(sw));
            Logger.warn(TAG, "sdk not created stack=" + sw.toString());
            if(sIsDebug) {
                throw new java.lang.IllegalStateException("YYMedia sdk not created");
            }
            return false;
        }
        return true;
    }

    /**
     * Requires both the bound flag and the service object; used by the foreground-service calls
     * and enableUnBindTest, which depend on the service rather than on the engine.
     */
    private boolean checkService()
    {
        if(!mIsBound || mServiceImpl == null)
        {
            Logger.error(TAG, "[yymedia-svc]service haven't been bound!");
            return false;
        }

        return true;
    }

    public void setChannelExtraData(String appInfo, String channelInfo) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setChannelExtraData(appInfo, channelInfo);
    }

    /**
     * The engine also gets the current network type detected through DeviceUtils, cast to a byte,
     * next to the caller's nNetType, so the two values may differ.
     */
    public void prepare(long lSid
            ,long lUid
            ,int nAppId
            ,long lSubSid
            ,byte[] token
            ,long lTopSid
            ,long lAsId
            ,int  nNetType
            ,byte nImSdkVersion
            ,int nSequence
            ,byte[] lCRIMExtra
            )
    {
        Logger.debug(TAG, "[YYMediaAPI]prepare:" + lSid + "," + lUid);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.prepare(lSid, lUid, nAppId, lSubSid, token, lTopSid, lAsId, nNetType, nImSdkVersion, nSequence, (byte)DeviceUtils.getNetworkType(mContext), lCRIMExtra);
    }

    /**
     * The audio route thread is created and started lazily on the first connect; it and its
     * BluetoothController are kept on the device manager, so later connects reuse them while
     * routeThread is set.
     */
    public void connect()
    {
        Logger.debug(TAG, "[YYMediaAPI]connect");
        if (!checkSdkCreated())
        {
            return;
        }

        if (mADM.routeThread == null) {
            // AudioRouteThread is an inner class of AudioDeviceManager, so it is created through
            // mADM and is tied to that instance.
            mADM.routeThread = mADM.new AudioRouteThread();
            AudioDeviceManager.AudioRouteThread routeThread = mADM.routeThread;
            // The Bluetooth controller is built only once and receives the route thread it reports
            // to.
            if (mADM.bluetoothController == null) {
                mADM.bluetoothController = new BluetoothController(mADM.context, routeThread);
            }
            // A failure to start the thread is swallowed and the engine connect below still runs.
            try {
                routeThread.start();
            } catch (Exception e) {
                // thread start failure is ignored
            }
        }

        mMediaInterface.connect();
    }

    /**
     * @param op OP_RESET_SERVER_LIST/OP_ADD_SERVER_LIST
     */
    public void networkOP(int op, List<IPInfo> msList, long sid, int seq) {
        // msList.size() is logged before the created check, so a null list throws
        // NullPointerException even when the SDK is not created.
        Logger.debug(TAG, "[YYMediaAPI]networkOP:" + op + ",msList:" + msList.size() + ",sid:" + sid);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.networkOP(op, msList, sid, seq);
    }

    public void disconnect()
    {
        Logger.debug(TAG, "[YYMediaAPI]disconnect");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.disconnect();
    }
    /**
     * Unlike disconnect, first stops the device manager's route thread; the engine then performs
     * its resident-mode disconnect.
     */
    public void disconnectForResident()
    {
        Logger.debug(TAG, "[YYMediaAPI]releaseAll");
        if(!checkSdkCreated())
        {
            return;
        }
        mADM.stopRouteThread();
        mMediaInterface.disconnectForResident();
    }

    public void joinChannel(long lSid, int nAppId, long lUid, int nSequence, List<IPInfo> mediaServList, byte[] channelExtra, int compressedMode)
    {
        Logger.debug(TAG, "[YYMediaAPI] markJoinChannel");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.joinChannel(lSid, nAppId, lUid, nSequence, mediaServList, channelExtra, compressedMode);
    }

    public void leaveChannel()
    {
        Logger.debug(TAG, "[YYMediaAPI] markLeaveChannel");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.leaveChannel();
    }

    public void joinPkChannel(long lTopSid, long lSid, int nAppId, byte[] sToken, int nMediaUsage, List<IPInfo> mediaServList, byte[] extra, int compressedMode)
    {
        Logger.debug(TAG, "[YYMediaAPI] joinPkChannel");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.joinPkChannel(lTopSid, lSid, nAppId, sToken, nMediaUsage, mediaServList, extra, compressedMode);
    }

    public void leavePkChannel(long lSid)
    {
        Logger.debug(TAG, "[YYMediaAPI] leavePkChannel");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.leavePkChannel(lSid);
    }

    /**
     * Copies the buffer's remaining bytes into a new array and advances its position to the limit,
     * so the caller's buffer reads as consumed; e.g. position 4 and limit 20 give a 16-byte array
     * and position 20.
     */
    public void sendMediaSideInfo(ByteBuffer data) {
        if (!checkSdkCreated()) {
            return;
        }
        byte[] tmp = new byte[data.remaining()];
        data.get(tmp, 0, tmp.length);
        mMediaInterface.sendMediaSideInfo(tmp);
    }

    public static interface IMediaSideCallback {
        void onRecvMediaSideInfo(long lPeerUid, ByteBuffer data, int remainningSize);
    }
    /**
     * The callback is stored on the message handler, and the engine is then told through an
     * argument-less call, so received side info is delivered through the handler.
     */
    public void setMediaSideCallback(IMediaSideCallback iMediaSideCallback) {
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setMediaSideCallback(iMediaSideCallback);
        mMediaInterface.setMediaSideCallback();
    }

    public void startMedia()
    {
        Logger.debug(TAG, "[YYMediaAPI]startMedia");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.startMedia();
    }

    /**
     * Karaoke is stopped before the media itself. Counter and SdkEnvironment are reset even when
     * the SDK is not created.
     */
    public void stopMedia()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopMedia");
        if(checkSdkCreated())
        {
            mMediaInterface.stopKaraoke();
            mMediaInterface.stopMedia();
        }

        Counter.reset();
        SdkEnvironment.reset();
    }

    /**
     * Same as stopMedia except that SdkEnvironment is not reset, so environment values survive
     * into the next resident session.
     */
    public void stopMediaForResident() {
        Logger.debug(TAG, "[YYMediaAPI]stopMedia");
        if(checkSdkCreated())
        {
            mMediaInterface.stopKaraoke();
            mMediaInterface.stopMedia();
        }

        Counter.reset();
    }

    /**
     * Uses checkService instead of checkSdkCreated, so it works only after onServiceConnected has
     * run, whether or not the engine exists.
     */
    public void startServiceForeground(int id, Notification notification) {
        Logger.debug(TAG, "[YYMediaAPI]startServiceForeground");
        if(!checkService())
        {
            return;
        }
        mServiceImpl.startServiceForeground(id, notification);
    }

    public void stopServiceForeground() {
        Logger.debug(TAG, "[YYMediaAPI]stopServiceForeground");
        if(!checkService())
        {
            return;
        }
        mServiceImpl.stopServiceForeground();
    }

    /**
     * Returns 0 without an engine, which cannot be told apart from a measured zero.
     */
    public int getVoiceBrokenTime()
    {
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getVoiceBrokenTime();
    }

    public int getVoiceBrokenCount()
    {
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getVoiceBrokenCount();
    }

    public void startRecord()
    {
        Logger.debug(TAG, "[YYMediaAPI]startRecord");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.startRecord();
    }

    /**
     * Also clears the local call-mode flag computed by updateCommunicationMode; the device
     * manager's forceCommunication keeps its last value.
     */
    public void stopRecord()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopRecord");
        if(!checkSdkCreated())
        {
            return;
        }
        mIsUseCallMode = false;
        mMediaInterface.stopRecord();
    }

    public void startKaraoke(String filePath, int nMusicID, boolean sendPlayFlag)
    {
        Logger.debug(TAG, "[YYMediaAPI]startKaraoke filePath" + filePath + ", musicID=" + nMusicID + " mixAndSend=" + sendPlayFlag);
        if(!checkSdkCreated())
        {
            return;
        }

        mMediaInterface.startKaraoke(filePath, nMusicID, sendPlayFlag);
    }

    public void stopKaraoke()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopKaraoke");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.stopKaraoke();
    }

    public void pauseKaraoke() {
        Logger.debug(TAG, "[YYMediaAPI]pauseKaraoke");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.pauseKaraoke();
    }

    public void resumeKaraoke() {
        Logger.debug(TAG, "[YYMediaAPI]resumeKaraoke");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.resumeKaraoke();
    }

    public int getKaraokeFileDuration() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeFileDuration");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return  mMediaInterface.getKaraokeFileDuration();
    }

    public int getKaraokeCurrentPlayPosition() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeCurrentPlayPosition");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return  mMediaInterface.getKaraokeCurrentPlayPosition();
    }

    public int setKaraokeCurrentPlayPosition(int positionMs) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeCurrentPlayPosition: " +  positionMs);
        if(!checkSdkCreated())
        {
            return 0;
        }
        return  mMediaInterface.setKaraokeCurrentPlayPosition(positionMs);
    }

    public void setKaraokeVolume(int nPlaybackVol)
    {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeVolume:" + nPlaybackVol);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setKaraokeVolume(nPlaybackVol);
    }

    public void setKaraokeTone(int nVoiceTone) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeTone");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setKaraokeTone(nVoiceTone);
    }

    public int getKaraokeTone() {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeTone");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getKaraokeTone();
    }

    /**
     * The tone range -12 to 12 for setKaraokeTone is answered locally, needing neither an engine
     * nor a created check.
     */
    public int getKaraokeToneMin() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeToneMin");
        return -12;
    }

    public int getKaraokeToneMax() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeToneMax");
        return 12;
    }

    public void setKaraokeEqualizerPreset(int nEqualizerPreset) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeEqualizerPreset:" + nEqualizerPreset);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setKaraokeEqualizerPreset(nEqualizerPreset);
    }

    public int getKaraokeEqualizerPreset() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeEqualizerPreset:");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getKaraokeEqualizerPreset();
    }

    /**
     * Logs the value whether or not the engine was asked, so a logged 0 may mean no engine as well
     * as a real zero.
     */
    public int getKaraokeVolume()
    {
        int karaokeVolume = 0;
        if(checkSdkCreated())
        {
            karaokeVolume = mMediaInterface.getKaraokeVolume();
        }

        Logger.debug(TAG, "[YYMediaAPI]getKaraokeVolume:" + karaokeVolume);
        return karaokeVolume;
    }

    public void setMicVolume(int nAudioRecorderVol)
    {
        Logger.debug(TAG, "[YYMediaAPI]setMicVolume:" + nAudioRecorderVol);
        if (!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setMicVolume(nAudioRecorderVol);
    }

    public int getMicVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getMicVolume");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getMicVolume();
    }
    public int getMicMinVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getMicMinVolume");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getMicMinVolume();
    }

    public int getMicMaxVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getMicMaxVolume");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getMicMaxVolume();
    }


    public int getKaraokeMinVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeMinVolume");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getKaraokeMinVolume();
    }

    public int getKaraokeMaxVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeMaxVolume");
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getKaraokeMaxVolume();
    }

    public interface onAudioVolumeInfoListener
    {
        void onAudioVolumeIndication(long[] channelid,
                                     int[] uid,
                                     int[] volumeSize,
                                     String[] extraInfoStr,
                                     int size,
                                     int totalVolume
        );

        void onActiveSpeaker(long uid);
    }

    /**
     * Only stores the listener on the message handler; unlike setAudioFrameListener it tells the
     * engine nothing, and the report interval is set separately through
     * pollyMedia_enableAudioVolumeIndication.
     */
    public void setAudioVolumeInfoListener(onAudioVolumeInfoListener audioVolumeInfoListener)
    {
        Logger.debug(TAG, "[YYMediaAPI]setAudioVolumeInfoListener");
        if(!checkSdkCreated())
        {
            return;
        }
        mMessageHandler.setAudioVolumeInfoListener(audioVolumeInfoListener);
    }

    public void pollyMedia_enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        Logger.debug(TAG, "[YYMediaAPI]enableAudioVolumeIndication interval:" + interval + ",smooth:" + smooth + ",report_vad:" + reportVad);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.enableAudioVolumeIndication(interval, smooth, reportVad);
    }

    public static interface onAudioFrameListener {
        void onRecordFrame(byte[] data, int length, int sampleFrate, int channel, int bitsPerSample);
        void onPlaybackFrame(byte[] data, int length, int sampleFrate, int channel, int bitsPerSample);
        void onEffectFileFrame(byte[] data, int length, int sampleFrate, int channel, int bitsPerSample);
    }

    /**
     * A null listener both clears the handler's listener and switches the engine's frame delivery
     * off; any non-null listener switches it on.
     */
    public void setAudioFrameListener(onAudioFrameListener audioFrameListener) {
        Logger.debug(TAG, "[YYMediaAPI]setAudioFrameListener");
        if(!checkSdkCreated())
        {
            return;
        }
        mMessageHandler.setAudioFrameListener(audioFrameListener);
        if (audioFrameListener != null) {
            mMediaInterface.setAudioFrameListenerState(true);
        }
        else {
            mMediaInterface.setAudioFrameListenerState(false);
        }
    }

    /**
     * The long is handed to the engine unchanged; the method returns 0 whether or not the SDK
     * exists, so the result carries no status.
     */
    public int setNativeAudioFrameListener(long audioFrameListener) {
        Logger.debug(TAG, "[YYMediaAPI]setNativeAudioFrameListener");
        if(!checkSdkCreated())
        {
            return 0;
        }

        this.mMediaInterface.setNativeAudioFrameListener(audioFrameListener);
        return 0;
    }

    public interface onKaraokePlayerStatusListener {
        void onAudioMixingStateChanged(int nStatus, int nErrorCode);
    }

    public void setKaraokePlayerStatusListener(onKaraokePlayerStatusListener karaokePlayerStatusListener)
    {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
        if(!checkSdkCreated())
        {
            return;
        }
        mMessageHandler.setKaraokePlayerStatusListener(karaokePlayerStatusListener);
    }


    /**
     * Changes routing only in a group call and only when the flag actually changes; outside a
     * group call the request is dropped and isKaraokeHost keeps reporting the old value.
     */
    public void setKaraokeHost(boolean isKaraokeHost) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeHost:" + isKaraokeHost);
        if(!checkSdkCreated())
        {
            return;
        }
        Logger.debug(AudioDeviceManager.logTag, "setIsKaraokeHost " + isKaraokeHost);
        if (mADM.isGroupCall && isKaraokeHost != mADM.karaokeHost) {
            mADM.karaokeHost = isKaraokeHost;
            mADM.changeSpeakerType();
        }
    }

    /**
     * Also ignored while this device is karaoke host, so host takes precedence; e.g. in a group
     * call with karaokeHost true, setKaraokeAudience(true) leaves karaokeAudience false and the
     * route untouched.
     */
    public void setKaraokeAudience(boolean isKaraokeAudience) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeAudience:" + isKaraokeAudience);
        if(!checkSdkCreated())
        {
            return;
        }
        Logger.debug(AudioDeviceManager.logTag, "setIsKaraokeAudience " + isKaraokeAudience);
        if (mADM.isGroupCall && !mADM.karaokeHost && isKaraokeAudience != mADM.karaokeAudience) {
            mADM.karaokeAudience = isKaraokeAudience;
            mADM.changeSpeakerType();
        }
    }

    /**
     * Both karaoke getters read the device manager's flags, not the engine, so they reflect only
     * what the setters above accepted.
     */
    public boolean isKaraokeHost() {
        if(!checkSdkCreated())
        {
            return false;
        }
        return mADM.karaokeHost;
    }

    public boolean isKaraokeAudience() {
        if(!checkSdkCreated())
        {
            return false;
        }
        return mADM.karaokeAudience;
    }
    /**
     * @param effectId 特效的唯一标识符。
     * @param filePath 音频文件路径
     */
    public void addKaraokeSoundEffect(int effectId, String filePath) {
        // -1 (EFFECT_ID_ALL) cannot be used as an effect id. The check runs before
        // checkSdkCreated, so it throws IllegalArgumentException even without an engine, while
        // stopKaraokeSoundEffect accepts the value.
        Logger.debug(TAG, "[YYMediaAPI]addKaraokeSoundEffect: " + filePath);
        if (effectId == EFFECT_ID_ALL) {
            throw new IllegalArgumentException("effectId equals to EFFECT_ID_ALL");
        }
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.addKaraokeSoundEffect(effectId, filePath);
    }
    /**
     * Sentinel id -1; addKaraokeSoundEffect refuses it.
     */
    public static final int EFFECT_ID_ALL = -1;

    /**
     * @param effectId 特效的唯一标识符
     */
    public void stopKaraokeSoundEffect(int effectId) {
        Logger.debug(TAG, "[YYMediaAPI]stopPlaySoundEffectEffect effectId=" + effectId);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.stopKaraokeSoundEffect(effectId);
    }

    public void setKaraokePlayoutVolume(int volume) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokePlayoutVolume:" + volume);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setKaraokePlayoutVolume(volume);
    }

    /**
     * @param volume 音乐效果混音发送的音量大小
     */
    public void setKaraokeMixsendVolume(int volume) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeMixsendVolume:" + volume);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setKaraokeMixsendVolume(volume);
    }

    /**
     * Returns -1 rather than 0 without an engine, so -1 marks the missing SDK for both karaoke
     * volume getters here.
     */
    public int getKaraokePlayoutVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokePlayoutVolume");
        if(!checkSdkCreated())
        {
            return -1;
        }
        return mMediaInterface.getKaraokePlayoutVolume();
    }
    public int getKaraokeMixsendVolume() {
        Logger.debug(TAG, "[YYMediaAPI]getKaraokeMixsendVolume");
        if(!checkSdkCreated())
        {
            return -1;
        }
        return mMediaInterface.getKaraokeMixsendVolume();
    }
    /* 音乐效果的循环次数
    *
    */
    public int setKaraokeLoopcount(int loopcount) {
        // Returns -1 without an engine and 0 otherwise; the engine call's own outcome is not
        // reported.
        Logger.debug(TAG, "[YYMediaAPI]setKaraokeLoopcount:" + loopcount);
        if(!checkSdkCreated())
        {
            return -1;
        }
        mMediaInterface.setKaraokeLoopcount(loopcount);
        return 0;
    }

    public void playSoundEffectEffect(String filePath)
    {
        Logger.debug(TAG, "[YYMediaAPI]playSoundEffectEffect: " + filePath);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.playSoundEffectFile(filePath);
    }

    public void stopPlaySoundEffectEffect()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopPlaySoundEffectEffect");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.stopPlaySoundEffectFile();
    }

    public void stopStatistics()
    {
        Logger.debug(TAG, "[YYMediaAPI]stopStatistics");
        if(!checkSdkCreated()) {
            return;
        }

        mMediaInterface.stopStatistics();
    }

    /**
     * Always sends the mute notification, then mirrors the state on the device manager's
     * microphone; the two-argument form below lets the caller suppress the notification.
     */
    public void muteMe(boolean muted)
    {
        Logger.debug(TAG, "[YYMediaAPI]mute me:" + muted);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.muteMe(muted, true);

        mADM.setMicMuted(muted);
    }

    public void muteMe(boolean muted, boolean sendNotify)
    {
        Logger.debug(TAG, "[YYMediaAPI]mute me:" + muted + ",isSend" + sendNotify);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.muteMe(muted, sendNotify);
        mADM.setMicMuted(muted);
    }

    /*
    * 停止或继续接收码流
    */
    public void muteRemoteAudioStream(long nUid, boolean stop){
        Logger.debug(TAG, "[YYMediaAPI]muteRemoteAudioStream:uid=" + nUid + " muted=" + stop);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.muteRemoteAudioStream(nUid, stop);
    }

    /*
    *停止或继续接收所有远端音频码流
     */
    public void muteAllRemoteAudioStreams(boolean stop){
        Logger.debug(TAG, "[YYMediaAPI]muteAllRemoteAudioStreams:muted=" + stop);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.muteAllRemoteAudioStreams(stop);
    }
    public void setDefaultMuteAllRemoteAudioStreams(boolean flag){
        Logger.debug(TAG, "[YYMediaAPI]setDefaultMuteAllRemoteAudioStreams:muted" + flag);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setDefaultMuteAllRemoteAudioStreams(flag);
    }

    public void enableMic(long uid, boolean enable, int nMicNumber, String extra)
    {
        Logger.debug(TAG, "[YYMediaAPI]enableMic:sid=" + uid + " enable=" + enable + " micNum=" + nMicNumber);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.enableMic(uid, enable, nMicNumber, extra);
    }

    public void getRoomUserList(long nTopSid, int nCount)
    {
        Logger.debug(TAG, "[YYMediaAPI]getRoomUserList:sid=" + nTopSid + " batchSeq=" + nCount);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.getRoomUserList(nTopSid, nCount);
    }
    private int mSeatUidCount = 0;
    /**
     * After the flag reaches the engine, a caller also sends the callee-answered signal, but only
     * when the call was accepted, SdkConfig's debugMode is off and enableVoipCall did not mark a
     * VoIP call.
     */
    public void setCallAccepted(boolean bCallAccepted)
    {
        Logger.debug(TAG, "[YYMediaAPI]set call accepted:" + bCallAccepted);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setCallAccepted(bCallAccepted);
        boolean debugMode = SdkConfig.getInstance().debugMode;

        // mIsCaller and mIsVoipCall are local copies set even before creation, so their latest
        // values are used here whatever the order of calls.
        if (bCallAccepted && mIsCaller && !debugMode && !mIsVoipCall) {
            Logger.debug(TAG, "[YYMediaApi] sendCalleeAnswered");
            mMediaInterface.sendCalleeAnswered();
        }
    }

    public void setUidHq(long uid) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setUidHq(uid);
    }

    public int getCaptureTimestampHq() {
        if (!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getCaptureTimestampHq();
    }

    public int getCurPlayTimestampHq() {
        if (!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getCurPlayTimestampHq();
    }

    public void setOperator(String name, int type)
    {
        Logger.info(TAG, "[YYMediaAPI]setOperator");
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setOperator(name, type);
    }

    public void setCountry(String country)
    {
        Logger.info(TAG, "[YYMediaAPI]setCountry");
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setCountry(country);
    }

    public void setStatId(int statGroupId) {
        Logger.info(TAG, "[YYMediaAPI]setCountry");
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setStatId(statGroupId);
    }

    public void setJoinChannelProtocolVersion(int version) {
        Logger.info(TAG, "[YYMediaAPI]setJoinChannelProtocolVersion");
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setJoinChannelProtocolVersion(version);
    }

    /**
     * Passes the fixed values 0L and 1 and two empty arrays; resumeMediaFromServer uses the same
     * values. The arrays are built before the created check and unused when it fails.
     */
    public void pauseMediaFromServer() {
        Logger.debug(TAG, "[YYMediaAPI]pause media from  server.");
        long[] channelIds = new long[0];
        int[] streamTypes = new int[0];
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.pauseMediaFromServer(0L, 1, channelIds, streamTypes);
    }

    public void resumeMediaFromServer() {
        Logger.debug(TAG, "[YYMediaAPI]resume media from server.");
        long[] channelIds = new long[0];
        int[] streamTypes = new int[0];
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.resumeMediaFromServer(0L, 1, channelIds, streamTypes);
    }

    /**
     * Shared by mutePlayer and internalMutePlayer. The player mute goes to the engine first;
     * routeLocked then follows the mute state.
     */
    private void doMute(boolean muted, boolean userTrigger) {
        if (!checkSdkCreated()) {
            return;
        }
      mMediaInterface.mutePlayer(muted);
      // The speaker type is recomputed only when the lock actually changes, so repeated mutes do
      // not reroute.
      if (mADM.routeLocked != muted) {
          mADM.routeLocked = muted;
          mADM.changeSpeakerType();
      }

      // Only user-triggered calls record playerMutedByUser and stoppedByUser, so an internal
      // unmute leaves a user's mute flags as they were.
      if (userTrigger) {
          mADM.playerMutedByUser = muted;
          if (AudioDeviceManager.audioSessionHelper != null) {
              AudioDeviceManager.audioSessionHelper.stoppedByUser = muted;
          }
      }
    }

    public void mutePlayer(boolean muted)
    {
        Logger.debug(TAG, "[YYMediaAPI]mute player:" + muted);
        doMute(muted, true);
    }

    /**
     * Same mute and route lock as mutePlayer, but leaves the user-mute flags untouched.
     */
    public void internalMutePlayer(boolean muted) {
        doMute(muted, false);
    }

    /**
     * Passes this instance to the focus helper; false means no engine, no focus helper, or
     * whatever requestFocus returned.
     */
    public boolean enableAudioFocusManagement(boolean enable)
    {
        Logger.debug(TAG, "[YYMediaAPI]request AudioFocus management:" + enable);

        if (!checkSdkCreated()) {
            return false;
        }

        if (AudioDeviceManager.getAudioSessionHelper() == null) {
            return false;
        }

        return AudioDeviceManager.getAudioSessionHelper().requestFocus(this, enable);
    }

    /**
     * The focus helper gets the in-call flag and re-evaluates player mute through
     * togglePlayerMute; the device manager's own inSystemCall copy is set even when no focus
     * helper exists.
     */
    public void setInSystemCall(boolean inCall)
    {
        Logger.debug(TAG, "[YYMediaAPI]setInSystemCall:" + inCall);
        if(!checkSdkCreated())
        {
            return;
        }
        if (AudioDeviceManager.audioSessionHelper != null) {
            AudioFocusManager afm = AudioDeviceManager.audioSessionHelper;
            afm.inCall = inCall;
            afm.togglePlayerMute();
        }
        mADM.inSystemCall = inCall;
    }

	public void pauseMedia()
    {
        Logger.debug(TAG, "[YYMediaAPI]pauseMedia, stop sending voice to me.");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.pauseMedia();
    }

    public void resumeMedia()
    {
        Logger.debug(TAG, "[YYMediaAPI]resumeMedia, start sending voice to me.");
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.resumeMedia();
    }

    public void enableReverb(boolean enable)
    {
        Logger.debug(TAG, "[YYMediaAPI]enableReverb:" + enable);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.enableReverb(enable);
    }

    public void setVolLevel(int level)
    {
        Logger.debug(TAG, "[YYMediaAPI]setVolLevel:" + level);
        if(!checkSdkCreated())
        {
            return;
        }

        mMediaInterface.setVolLevel(level);
    }

    /**
     * The engine is told first; the system stream is then set through the volume controller, which
     * is skipped once release has cleared it.
     */
    public void changeSystemVol(int volume)
    {
        Logger.debug(TAG, "[YYMediaAPI]changeSystemVol:" + volume);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.changeSystemVol(volume);

        if (AudioDeviceManager.getVolumeController() != null) {
            AudioDeviceManager.getVolumeController().setVolume(volume);
        }

    }

    /**
     * Steps the system stream for a volume key and then asks the engine, whose result is returned.
     * Near the bottom of the range it may instead toggle between volume 0 and 1 and return early,
     * skipping the normal step.
     */
    public int adjustSystemVol(boolean volUp, boolean ignoreVolPrefer)
    {
        Logger.debug(TAG, "[YYMediaAPI]adjustSystemVol:" + volUp + ",extra" + ignoreVolPrefer);
        int result = 0;
        if(!checkSdkCreated())
        {
            return result;
        }

        if (AudioDeviceManager.getVolumeController() != null) {

            AudioVolumeController volumeController = AudioDeviceManager.getVolumeController();
            AudioDeviceManager.getInstance();
            AudioPlayConfig audioPlaycon = AudioDeviceManager.getPlaybackController();

            if (audioPlaycon == null) {
                Logger.error(AudioVolumeController.TAG, "adjustPlayStreamVolume audioPlaycon is null");
            } else {

                // The toggle applies when the controller's stream type is 0 and the output device
                // is 0, or whenever the output device is 1, whatever the stream type.
                if ((AudioVolumeController.getStreamType() == 0 && audioPlaycon.outputDevice == 0)
                    ||
                        audioPlaycon.outputDevice == 1) {

                    // near zero volume: toggle between muted and the lowest audible level
                    if (volUp) {

                        // Volume up at 0 or 1 while marked muted sets exactly 1 and unmutes; e.g.
                        // volume 0 and muted give volume 1 and lastVolume 1, and the raise below
                        // is skipped, so one press only moves from 0 to 1.
                        if (volumeController.audioManager.getStreamVolume(AudioVolumeController.getStreamType()) <= 1 && volumeController.muted ) {

                            volumeController.audioManager.setStreamVolume(AudioVolumeController.getStreamType(), 1, AudioManager.FLAG_SHOW_UI);

                            volumeController.muted = false;
                            volumeController.lastVolume = 1;
                            return mMediaInterface.adjustSystemVol(volUp, ignoreVolPrefer);
                        }

                    } else {

                        // Volume down at 0 or 1 while not muted sets 0 and marks muted; e.g.
                        // volume 1 unmuted becomes 0 with lastVolume 0. At 0 and already muted
                        // neither branch fires and the normal lower step runs.
                        if (volumeController.audioManager.getStreamVolume(AudioVolumeController.getStreamType()) <= 1 && !volumeController.muted ) {

                            volumeController.audioManager.setStreamVolume(AudioVolumeController.getStreamType(), 0, AudioManager.FLAG_SHOW_UI);

                            volumeController.muted = true;
                            volumeController.lastVolume = 0;
                            return mMediaInterface.adjustSystemVol(volUp, ignoreVolPrefer);
                        }
                    }
                }

                // Any other volume-up clears the muted flag, even when the stream does not move
                // afterwards.
                if (volUp) {
                    volumeController.muted = false;
                }

                // With ignoreVolPrefer the extra-volume preference decides: at 1 a volume-down
                // only shows the UI through ADJUST_SAME; at 0 the stream is stepped, except for a
                // raise already at the maximum. Other preference values, or a raise with
                // preference 1, change nothing.
                if (ignoreVolPrefer) {

                    int extraVolPref = AudioParams.inst().getExtraVol();
                    int currentVolume = volumeController.audioManager.getStreamVolume(AudioVolumeController.getStreamType());
                    int maxVolume = volumeController.audioManager.getStreamMaxVolume(AudioVolumeController.getStreamType());

                    if (extraVolPref == 1 && !volUp) {
                        volumeController.audioManager.adjustStreamVolume(AudioVolumeController.getStreamType(), AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);

                    } else if ((currentVolume != maxVolume || !volUp) && extraVolPref == 0) {

                        volumeController.audioManager.adjustStreamVolume(AudioVolumeController.getStreamType(), volUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

                    }

                } else {

                    // Without ignoreVolPrefer the stream is always stepped; AudioManager keeps it
                    // within the stream's range.
                    volumeController.audioManager.adjustStreamVolume(AudioVolumeController.getStreamType(), volUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }

                // The volume is read back after the step, since the system may not have moved it,
                // e.g. at the maximum, and the toggle checks above use the controller state.
                volumeController.lastVolume = volumeController.audioManager.getStreamVolume(AudioVolumeController.getStreamType());
            }
        }

        // Also reached when there is no volume or playback controller; then only the engine is
        // asked.
        result = mMediaInterface.adjustSystemVol(volUp, ignoreVolPrefer);

        return result;
    }

    public int getExtraVolPercentage()
    {
        int result = 0;
        if(!checkSdkCreated())
        {
            return result;
        }
        result = mMediaInterface.getExtraVolPercentage();
        return result;
    }

    public int getSysVolPercentage()
    {
        int result = 0;
        if(!checkSdkCreated())
        {
            return result;
        }
        result = mMediaInterface.getSysVolPercentage();
        return result;
    }

    public int getAudioStatByType(int type)
    {
        int result = 0;
        if(!checkSdkCreated())
        {
            return result;
        }
        result = mMediaInterface.getAudioStatByType(type);
        return result;
    }

    /**
     * Returns null without an engine, so callers must handle a null report.
     */
    public byte[] onReportTimer(int flag,  long channelId)
    {
        byte[] temp = null;
        if(!checkSdkCreated())
        {
            return temp;
        }

        temp = mMediaInterface.onReportTimer(flag, channelId);
        return temp;
    }

    /**
     * Writes straight to the shared karaoke stream config; without that object, as after release,
     * the flag is silently dropped.
     */
    public void setBluetoothManagementEnabled(boolean enable) {
        if(!checkSdkCreated()) return;
        if (AudioDeviceManager.getKaraokeState() != null) {
            AudioStreamConfig ks = AudioDeviceManager.getKaraokeState();
            Logger.debug(AudioStreamConfig.TAG, "enableBluetoothManagement:" + enable);
            ks.bluetoothScoEnabled = enable;
        }
    }

    /**
     * Sets the one-time Bluetooth default on the same shared config, with the same silent drop
     * when it is absent.
     */
    public void prepareBluetoothSpeaker(boolean defaultToBT) {
        if(!checkSdkCreated()) return;
        if (AudioDeviceManager.getKaraokeState() != null) {
            AudioStreamConfig ks = AudioDeviceManager.getKaraokeState();
            Logger.debug(AudioStreamConfig.TAG, "setDefaultToBluetooth:" + defaultToBT);
            ks.defaultToBTOnce = defaultToBT;
        }
    }

    /**
     * The engine switches first and the device manager then recomputes its route.
     */
    public void changeSpeakerType()
    {
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.changeSpeakerType();
        mADM.changeSpeakerType();
    }

    public void setStereoPlayer(boolean stereo)
    {
        Logger.debug(TAG, "[YYMediaAPI]setStereoPlayer for device not support mono mix:" + stereo);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setStereoPlayer(stereo);
    }

    public void setPlayerMaxCount(int maxCount)
    {
        Logger.debug(TAG, "[YYMediaAPI]setPlayerMaxCount=" + maxCount);
        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setPlayerMaxCount(maxCount);
    }

    /**
     * Clearing mListener first means a service connection arriving later reaches serviceBound
     * without a listener and is only logged. releaseSdk then destroys the engine and
     * doUnBindService drops the service unless forceRefresh is set.
     */
    public void release()
    {
        Logger.info(TAG, "[YYMediaAPI]release yymedia service.");
        mListener = null;

        releaseSdk();
        doUnBindService();
    }

    /**
     * Keeps the service bound, the listener set and the engine created; only per-call state is
     * reset.
     */
    public void releaseForResident() {
        Logger.info(TAG, "[YYMediaAPI]release yymedia service.");

        releaseSdkForResident();
    }

    /**
     * The three RTT getters return 0 without an engine, the same value as a measured zero.
     */
    public int getRTT()
    {
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getRTT();
    }

    public int getRTTMS()
    {
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getRTTMS();
    }

    public int getRTTRS()
    {
        if(!checkSdkCreated())
        {
            return 0;
        }
        return mMediaInterface.getRTTRS();
    }

    ////播放音频信息的统计信息
    public void getAudioPlayStat(int[] result)
    {
        // Fills the caller's array in place; without an engine the array keeps whatever the caller
        // put in it.
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.getAudioPlayStat(result);
    }

    ////发送音频信息的统计信息
    public void getAudioSendStat(int[] result)
    {
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.getAudioSendStat(result);
    }
    /*  pcm丢包率
      */

    public int getMissingRate() {
        Logger.debug(TAG, "[YYMediaAPI]getMissingRate");
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getMissingRate();
    }

    // 获取 KeyAudioPacket 的补包数量
    public int getKeyAudioPacketPaddingSize()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getKeyAudioPacketPaddingSize();
    }

    //音频的接收端接收音频包总长度byte
    public int getBytesRead()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getBytesRead();
    }

    //音频的发送端发送音频包总长度byte
    public int getBytesWrite()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getBytesWrite();
    }

    //当前接收端音频包每秒速率 byte/s
    public int getBytesReadPerSecond()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getBytesReadPerSecond();
    }

    //当前发送端音频包每秒速率 byte/s
    public int getBytesWritePerSecond()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getBytesWritePerSecond();
    }

    public long getTotalBytesRead() {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getTotalBytesRead();
    }

    public long getTotalBytesWrite() {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getTotalBytesWrite();
    }

    public int getFirstConnectionType()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getFirstConnectionType();
    }

    public int getSocketType()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getSocketType();
    }

    public int getEncryptionStatus()
    {
        if(!checkSdkCreated()) {
            return 0;
        }
        return mMediaInterface.getEncryptionStatus();
    }

    public void getAvSyncStatus(int[] result)
    {
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.getAvSyncStatus(result);
    }

    public void setAudioQuality(int audioQualMode)
    {
        Logger.debug(TAG, "[YYMediaAPI]setAudioQuality:" + audioQualMode);
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setAudioQuality(audioQualMode);
    }

    /**
     * Accepts only 0, 1 or 2 and returns false for anything else, e.g. 3 or -1. An in-range value
     * returns true even when the SDK is not created and the value is dropped.
     */
    public boolean setConnectionNumber(int nActiveYYConnNum)
    {
        Logger.debug(TAG, "[YYMediaAPI]setConnectionNumber:" + nActiveYYConnNum);
        if(nActiveYYConnNum <= 2 && nActiveYYConnNum >= 0)
        {
            if (!checkSdkCreated()) {
                return true;
            }
            mMediaInterface.setConnectionNumber(nActiveYYConnNum);
            return true;
        }
        return false;
    }


    public void enableSendDoubleVoice(boolean enable_double_voice)
    {
        Logger.debug(TAG, "[YYMediaAPI]enableSendDoubleVoice:" + enable_double_voice);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableSendDoubleVoice(enable_double_voice);
    }

    public void setVadConfig(int nOnCount, int nOffCount)
    {
        Logger.debug(TAG, "[YYMediaAPI]setVadConfig:" + nOnCount + "," + nOffCount);
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setVadConfig(nOnCount, nOffCount);
    }

    /**
     * members.length is read before the created check, so a null array throws
     * NullPointerException; the count is stored locally only when the engine exists.
     */
    public void setSeatUids(long[] members) {

        Logger.debug(TAG, "[YYMediaAPI]setOnSeatList size:" + members.length);
        if(!checkSdkCreated()) {
            return;
        }
        mSeatUidCount = members.length;
        mMediaInterface.setSeatUids(members);
    }

    /**
     * Registered with MediaCrossPlatformApi in bind. Converts a config map into matching key and
     * value arrays for setConfigs; e.g. {7=1, 9=0} becomes keys [7, 9] and values [1, 0] in the
     * map's iteration order, which keeps each pair together though the order itself is not
     * defined. A null or empty map, or a missing engine, is ignored.
     */
    private OnMediaConfigsCallback mOnLocalMediaConfigsCallback = new OnMediaConfigsCallback() {
        @Override
        public void onMediaConfigsUpdate(HashMap<Integer, Integer> configs) {
            if (!checkSdkCreated() || configs == null) {
                return;
            }
            int configSize = configs.size();
            if (configSize <= 0) {
                return;
            }
            // copy config map
            int i = 0;
            int[] keys = new int[configSize];
            int[] values = new int[configSize];
            // Raw Map.Entry, so each key and value is cast back to Integer and auto-unboxed into
            // the int arrays.
            for (Map.Entry entry : configs.entrySet()) {
                keys[i] = (Integer)entry.getKey();
                values[i] = (Integer)entry.getValue();
                i++;
            }
            mMediaInterface.setConfigs(keys, values);
        }
    };

    /**
     * Only keys is checked for null; values is handed on as it is, paired with keys by index.
     */
    public void setConfigs(int[] keys, int[] values) {
        if (!checkSdkCreated() || keys == null) {
            return;
        }
        mMediaInterface.setConfigs(keys, values);
    }


    /**
     * 获取连接trace信息
     */
    public byte[] getConnectorTrace(){
        Logger.debug(TAG, "[YYMediaAPI] getConnectorTrace");
        if(!checkSdkCreated()) {
            return null;
        }
        return mMediaInterface.getConnectorTrace();
    }

    /**
     * 与PC交互信息的接口
     */
    public void setExchangeInfoWithPC (byte[] info, boolean enable_socket_connection,  boolean enable_voice, boolean enable_local_document){
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setExchangeInfoWithPC(info, enable_socket_connection, enable_voice, enable_local_document);
    }


    /**
     * 获取与PC交互的信息
     */
    public byte[] getExchangeInfoWithPC (boolean enable_socket_connection, boolean enable_voice, boolean enable_local_document, long uid) {
        if (!checkSdkCreated()) {
            return null;
        }
        return mMediaInterface.getExchangeInfoWithPC(enable_socket_connection, enable_voice, enable_local_document, uid);
    }

    public void enablePeerAliveCheck(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable PeerAliveCheck:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enablePeerAliveCheck(enable);
    }

    /**
     * 设置紧凑语音头
     */
    public void enableCompactVoiceHeader(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable CompactVoiceHeader:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableCompactVoiceHeader(enable);
    }

    public void enableAudioLoop(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioLoop:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableAudioLoop(enable);
    }

    public boolean isAudioRSEnable() {
        if (!checkSdkCreated()) {
            return false;
        }
        return mMediaInterface.isAudioRSEnable();
    }

    public void enableYYCallAudioRS(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioYYCallAudioRS:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableYYCallAudioRS(enable);
    }

    public void enableSupportFastMode(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable SupportFastMode:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableSupportFastMode(enable);
    }

    public boolean isFastModeEnable() {
        if (!checkSdkCreated()) {
            return false;
        }
        return mMediaInterface.isFastModeEnable();
    }

    public void getFastStat(int[] frameStat) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.getFastStat(frameStat);
    }

    public void enableNewRS(boolean bEnable) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioNewRS:" + bEnable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableNewRS(bEnable);
    }

    /**
     * Set by enableVoipCall even before creation and read by setCallAccepted.
     */
    boolean mIsVoipCall = false;

    public void enableVoipCall(boolean isVoipCall) {
        Logger.debug(TAG, "[YYMediaAPI]enable AudioVoipCall:" + isVoipCall);
        mIsVoipCall = isVoipCall;
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableVoipCall(isVoipCall);
    }

    public void enableMultiFrameSwitch(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable MultiFrame:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableMultiFrameSwitch(enable);
    }

    public void enableCongAvoid(boolean enable) {
        Logger.debug(TAG, "[YYMediaAPI]enable CongAvoid:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableCongAvoid(enable);
    }

    public void enableAEC(boolean enable) {

        Logger.debug(TAG, "[YYMediaAPI]enableAEC:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableAEC(enable);
    }

    public static interface OnMediaConnectionStatusListener
    {
        void onMediaConnectionStatusChange(int linkType);

        void onMediaConnectionStatusChange(int linkType, long sid);

        void onMediaConnectionStatusChange(int status, int port, int[] ip, short[][] arrayShort, short[][] arrayShort1, long lSSRC, long lSid, byte[] pbPayloadData, int nLenghth, int channelID);

        void onMediaConnectionStatusChange(int status, long code, long lSsrc, short lTime);

        void onMediaConnectionStatusChange(int status, long[] uids);
        void onMediaConnectionStatusChange(int status, String strHost, HashMap<String, String> strInfo, HashMap<String, Long> intInfo);
    }


    /**
     * Stores the listener on the handler and then tells the engine that one is present.
     */
    public void setMediaReadyListener(OnMediaConnectionStatusListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setMediaReadyListener:" + listener);
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setMediaReadyListener(listener);
        mMediaInterface.setMediaReadyListener();
    }

    public void enableP2p(boolean enable, boolean sendNotify) {
        if (!checkSdkCreated()){
            return;
        }
        mMediaInterface.enableP2p(enable, sendNotify);
    }

    public boolean isInP2pMode() {
        if (!checkSdkCreated()) {
            return false;
        }
        return mMediaInterface.isInP2pMode();
    }

    /**
     * Both types are stored in SdkEnvironment before the created check, so they are kept even
     * without an engine; with one, updateLocalIp is also called with Counter.getCount().
     */
    public void updatePeersNetworkType(int localNetType, int remoteNetType) {
        SdkEnvironment.localNetType = localNetType;
        SdkEnvironment.remoteNetType = remoteNetType;
        if (!checkSdkCreated()){
            return;
        }

        mMediaInterface.updatePeersNetworkType(localNetType, remoteNetType);
        mMediaInterface.updateLocalIp(Counter.getCount());
    }

    private AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);
    /**
     * Computed by updateCommunicationMode and cleared by stopRecord; the device manager receives
     * each computed value as forceCommunication.
     */
    private boolean mIsUseCallMode = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void switchToCallMode(boolean enabled) {
        checkSdkCreated();
    }
    public void fixCompactHeader(boolean isCompactVideoHead) {
        Logger.info(TAG, "[YYMedia]fixCompactHeader=" + isCompactVideoHead);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.fixCompactHeader(isCompactVideoHead);
    }

    public static interface OnRecvTransmissionDataListener {
        void onRecvTransmissionData(byte[] udpTransmissionData, int uidInt);
    }

    public void setRecvTransmissionDataListener(OnRecvTransmissionDataListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setTransmissionDataRecvListener:" + listener);
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setRecvTransmissionDataListener(listener);
    }

    /**
     * Sent to the engine by ordinal, so the declaration order (Full 0, Increment 1) is part of the
     * interface and reordering would change the values the engine receives.
     */
    public enum GameDataType {
        Full,
        Increment
    }

    public void putGameData(byte[] gameBuffer,
                            GameDataType type) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.putGameData(gameBuffer, type.ordinal());
    }

    public void resetGameStatus()
    {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.resetGameStatus();
    }


    /**
     * Also sent by ordinal, 0 to 2 as the trailing comments show, so the same ordering rule
     * applies.
     */
    public enum GameDataTransModel {
        ReliableTransmission,           //0 可靠传输
        Penetrate,                      //1 穿透
        DoubleTrans                     //2 双通道
    }
    public void setGameTransModel(GameDataTransModel model) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setGameTransModel(model.ordinal());
    }

    public static interface OnGameDataRecvListener {
        void OnGameDataRecv(byte[] buffer,
                            int buffer_len);
    }

    public void setOnGameDataRecvListener(OnGameDataRecvListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setOnGameDataRecvListener:" + listener);
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setOnGameDataRecvListener(listener);
    }

    public void sendTransmissionData(byte[] udpTransmissionData,
                long uint64Peeruid, int transType,
                boolean needEncrypt) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.sendTransmissionData(udpTransmissionData,
                uint64Peeruid, transType, needEncrypt);
    }


    public static interface OnSpeakerChangeListener {
        void onSpeakerChange(long[] speakers, int speakerNum);
    }

    /**
     * 观察者设置 获取当前的说话人UID
     */
    public void setOnSpeakerChangeListener(OnSpeakerChangeListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setOnSpeakerChangeListener:" + listener);
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setOnSpeakerChangeListener(listener);
    }

    public static interface LocalSpeakChangeListener {
        void onLocalSpeakChange(int isSpeaking);
    }

    public static interface LocalSpeakVolListener {
        void onLocalSpeakVol(int volume);
    }

    public void setLocalSpeakChangeListener(LocalSpeakChangeListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setLocalSpeakChangeListener:" + listener);
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setLocalSpeakChangeListener(listener);
    }

    public void setLocalSpeakVolListener(LocalSpeakVolListener listener) {
        Logger.info(TAG, "[YYMediaAPI]setLocalSpeakVolListener:" + listener);
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setLocalSpeakVolListener(listener);
    }

    public interface VoiceDetectListener{
        void onVoiceDetect(int[] channelArray, int size);
    }

    public void setVoiceDetectListener(VoiceDetectListener listener) {
        if (!checkSdkCreated()) {
            return;
        }

        mMessageHandler.setVoiceDetectListener(listener);
    }

    public void enableAnyFrame(boolean enable) {
        Logger.info(TAG, "[YYMediaAPI]enableAnyFrame" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableAnyFrame(enable);
    }

    /**
     * Set by enableResident even before creation; when true, stopPlayRingtone also clears the
     * ringtone completion listener.
     */
    private boolean mEnableResident = false;
    public interface CallerFeeUseoutListener {
        void onCallerFeeUseout(long channelId, long callerId);
    }

    public void setCallerFeeUseoutListener(CallerFeeUseoutListener listener) {
        if (!checkSdkCreated()) {
            return;
        }
        mMessageHandler.setCallerFeeUseoutListener(listener);
    }

    public void setCallConfig(int[] keys, int[] values) {
        Logger.info(TAG, "[YYMediaAPI]setCallConfig");
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setCallConfig(keys, values);
    }

    public void setBackground(boolean bBackground) {
        Logger.info(TAG, "[YYMediaAPI]setBackground");
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setBackground(bBackground);

        if (AudioDeviceManager.getAudioSessionHelper() != null) {
            AudioFocusManager afm = AudioDeviceManager.getAudioSessionHelper();
            afm.inBackground = bBackground;
            afm.togglePlayerMute();
        }
    }

    public void setRemoteBackground(long nUid, boolean bBackground) {
        Logger.info(TAG, "[YYMediaAPI]setRemoteBackground");
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setRemoteBackground(nUid, bBackground);
    }

    public void setSessionType(SessionType mSessionType) {
        Logger.info(TAG, "setSessionType type=" + mSessionType);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setSessionType(mSessionType);
    }

    /**
     * mLastPlayerRole decides whether a role change plays a tone, mCurPlayerRole feeds
     * updateCommunicationMode; both are updated even when the SDK is not created.
     */
    PlayerRole mLastPlayerRole = PlayerRole.Unknown;
    PlayerRole mCurPlayerRole = PlayerRole.Unknown;
    /**
     * Interactive mode on the device manager is set through a static call before the created
     * check. With an engine, every role except User counts as on-mic, and the route thread is
     * interrupted if it is sleeping so routing reacts at once.
     */
    public void setPlayerRole(final PlayerRole playerRole) {
        Logger.debug(TAG, "setPlayerRole " + playerRole);
        mCurPlayerRole = playerRole;
        AudioDeviceManager.enableInteractive(playerRole == PlayerRole.BroadcasterInteractive
                || playerRole == PlayerRole.UserInteractive);
        if (checkSdkCreated()) {
            mMediaInterface.setPlayerRole(playerRole);

            // Reads the static instance that createSdk set to mADM.
            AudioDeviceManager adm = AudioDeviceManager.getInstance();
            boolean onMic = playerRole != PlayerRole.User;
            adm.micOn = onMic;
            Logger.debug(AudioDeviceManager.logTag, "OnMic:" + onMic);
            AudioDeviceManager.AudioRouteThread routeThread = adm.routeThread;
            if (routeThread != null) {
                routeThread.interruptIfSleeping();
            }

            mMediaInterface.setOnMicStatus(playerRole != PlayerRole.User);
        }

        //user or audience
        if (mLastPlayerRole == PlayerRole.Broadcaster && playerRole == PlayerRole.BroadcasterInteractive) {
            // Broadcaster to BroadcasterInteractive plays UserJoinTone.wav from the app files
            // directory on a background-priority thread, so loading the file does not block the
            // caller; e.g. Unknown to BroadcasterInteractive plays nothing. Without an engine,
            // preload and play are dropped by their own checks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    String filePath = mContext.getFilesDir().getAbsolutePath() + File.separator + "UserJoinTone.wav";
                    preloadRingtone(filePath);
                    playPreloadedRingtone(null, false);
                }
            }).start();

        }
        // User to UserInteractive plays AcceptConnect.wav the same way; setting the same role
        // twice plays nothing, because the stored previous role then already matches.
        if (mLastPlayerRole == PlayerRole.User && playerRole == PlayerRole.UserInteractive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    String filePath = mContext.getFilesDir().getAbsolutePath() + File.separator + "AcceptConnect.wav";
                    preloadRingtone(filePath);
                    playPreloadedRingtone(null, false);
                }
            }).start();
        }

        // Updated only after both tone checks, so they compare against the role before this call.
        mLastPlayerRole = playerRole;


    }

    public void enableMultiConferenceLivePolicy(boolean enable) {
        Logger.info(TAG, "enableMultiConferenceLivePolicy enable:" + enable);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enableMultiConferenceLivePolicy(enable);
    }

    /**
     * The engine is told first, then the device manager recomputes the route if one exists.
     */
    public void precautionMicconnect(PlayerRole role) {
        Logger.info(TAG, "precautionMicconnect, role" + role);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.precautionMicconnect(role);
        if (mADM != null) {
            mADM.changeSpeakerType();
        }
    }

    public void setHasMicconnectUser(boolean hasMicUser) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setHasMicconnectUser(hasMicUser);
    }


    public void setMicconnectMode(MicconnectMode mode) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setMicconnectMode(mode.ordinal());
    }

    /**
     * useCache follows the flag even without an engine, while the engine is told only when it
     * exists.
     */
    public void enableMicTest(boolean enable) {
        Logger.info(TAG, "[YYMediaAPI] enableMicTest:" + enable);
        if (checkSdkCreated()) {
            mMediaInterface.enableMicTest(enable);
        }
        SdkConfig.getInstance().useCache = enable;
    }

    public void setLocalVadConfig(int onCount, int offCount) {
    }

    public void setPeerAliveThreshold(int millis) {
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setPeerAliveThreshold(millis);
    }

    public static interface OnPeriodNotifyVoiceResentListener {
        void onPeriodNotifyVoiceResent(int type);
    }

    private OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;

    public void setOnPeriodNotifyVoiceResentListener(final OnPeriodNotifyVoiceResentListener onPeriodNotifyVoiceResentListener) {
        Logger.info(TAG, "[YYMediaAPI]setOnPeriodNotifyVoiceResentListener:" + onPeriodNotifyVoiceResentListener);
        mOnPeriodNotifyVoiceResentListener = onPeriodNotifyVoiceResentListener;
    }
    public void addDtmfEvent(byte keyCode) {
        Logger.debug(TAG, "[YYMediaAPI]addDtmfEvent:" + keyCode);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.addDtmfEvent(keyCode);
    }

    /**
     * Static so it can run before any instance exists. Creates the directory if needed and gives
     * up when that fails; a trailing separator is added so later paths can be built by
     * concatenation, e.g. "a/b" becomes "a/b/". Type values other than the two selectors do
     * nothing.
     */
    public static void setFileOutputDir(int type, String outputDir) {

        Logger.info(TAG , "[YYMediaAPI]setFileOutputDir, type: " + type + ", dir: " + outputDir);

        File dir = new File(outputDir);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error(TAG, "[YYMediaService]create output dir failed.");
            return;
        }

        if (!outputDir.endsWith(File.separator)){
            outputDir = outputDir + File.separator;
        }

        // A config directory set before bind is replaced by createSdk's default, so this takes
        // lasting effect only after bind.
        if (type == OUTPUT_CONFIG) {
            SdkEnvironment.configOutputDir = outputDir;
        } else if (type == OUTPUT_DEBUG) {
            // Only the first debug directory of the process counts, whether it came from here or
            // from createSdk's default.
            if (!SdkEnvironment.debugFileOutputDirInit) {
                SdkEnvironment.debugOutputDir = outputDir;
                SdkEnvironment.debugFileOutputDirInit = true;
            }
        }
    }


    /**
     * sIsDebug is static and set before the created check, so from then on every instance's
     * checkSdkCreated throws instead of returning false. Logger enabling runs regardless of
     * creation.
     */
    public void setDebugMode(boolean isDebug, int clearOldLog)
    {
        Logger.debug(TAG, "[YYMediaAPI]setDebugMode:" + isDebug);

        YYMedia.sIsDebug = isDebug;

        Logger.setEnabled(isDebug);
        Logger.onLogDisabled();

        if(!checkSdkCreated())
        {
            return;
        }
        mMediaInterface.setDebugMode(isDebug, clearOldLog);
    }

    /**
     * The flag is stored in any state, but the engine is told only when enabling with an engine
     * present; disabling is never forwarded.
     */
    public void enableResident(boolean isResident) {
        if (checkSdkCreated() && isResident) {
            mMediaInterface.enableResident();
        }
        mEnableResident = isResident;
    }

    public void initLog() {
        if (checkSdkCreated()) {
            mMediaInterface.initLog();
        }
    }

    public void setLogHandler(final Logger.LogSink logHandler) {
        if (checkSdkCreated()) {
            mMediaInterface.setLogHandler(logHandler);
        }
    }

    public static void setJitterDebugMode(boolean isDebug) {
        YYMediaJniProxy.yymedia_set_jitter_debug_mode(isDebug);
    }

    public static void writeLog(String log) {
        YYMediaJniProxy.yymedia_log_write(log);
    }

    /**
     * Delegates to MediaParamAccessor, passing this instance so the dispatcher can call back into
     * its methods.
     */
    public String postAudioCmd(int cmd, int value, boolean flag) {
        return MediaParamAccessor.dispatchMediaCommand(this, cmd, value, flag);
    }

    /**
     * With flag set the string is ignored and the command goes to the dispatcher with value 0.
     * Otherwise only cmd 1 acts, starting karaoke on param with music id 0 and sending enabled;
     * every non-flag case returns "0".
     */
    public String postAudioCmd(int cmd, String param, boolean flag) {
        String result = "0";
        if (flag) {
            return MediaParamAccessor.dispatchMediaCommand(this, cmd, 0, flag);
        }
        if (cmd == 1) {
            startKaraoke(param, 0, true);
        }
        return result;
    }

    public void setLiveVideoHost(boolean isLiveVideoHost) {
        mIsLiveVideoHost = isLiveVideoHost;
        if (checkSdkCreated()) {
            mMediaInterface.setIsLiveHost(mIsLiveVideoHost);
        }
    }


////////////////////////////////////statEvent////////////////////////////////////
    public static class StatEvent{
        /**
         * type takes one of the constants below and value the matching measurement; time is a
         * timestamp whose unit the engine chooses.
         */
        public float value;
        public int type;
        public long time;

        //0:播放丢包率
        public static final int STAT_EVENT_PLAY_LOSS_RATE = 0;
        //1:网络rtt
        public static final int STAT_EVENT_NET_RTT_MAX = 1;
        //2:网络rtt
        public static final int STAT_EVENT_NET_RTT_MIN = 2;
        //3:网络rtt
        public static final int STAT_EVENT_NET_RTT_AVG = 3;
        //4:网络jitter
        public static final int STAT_EVENT_PLAY_JITTER_LENGTH = 4;
        //5:每分钟播放空包数目
        public static final int STAT_EVENT_PLAY_EMPTY_TIME_PERMIN = 5;

        //6:头到尾总共延迟
        public static final int STAT_EVENT_TOTAL_DELAY = 6;
        //7:首帧到达
        public static final int FIRST_FRAME_ARRIVED = 7;
    }

    public static interface StatEventListener{
        void onStatEvent(YYMedia.StatEvent event);
    }

    /**
     * Unlike most listeners, this one goes to the engine interface rather than the message
     * handler.
     */
    public void setStatEventListener(StatEventListener listener){
        Logger.info(TAG, "[YYMediaAPI]setStatEventListener");
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setStatEventListener(listener);
    }

//////////////////////////////////////////////////////////////////////

    private boolean mIsBound = false;
    /**
     * Connection callbacks arrive on the main thread after doBindService; only a
     * YYMediaService.LocalBinder is accepted.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Logger.info(TAG, "[YYMedia]connected with yymedia service.");
            // Any other binder is logged and ignored, leaving mIsBound false.
            if(service instanceof YYMediaService.LocalBinder)
            {
                YYMediaService.LocalBinder binder = (YYMediaService.LocalBinder)service;
                mServiceImpl = binder.getService();
                mIsBound = true;

                serviceBound();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clears both fields so checkService fails until a reconnect; the engine itself is
            // left running.
            Logger.info(TAG, "[YYMedia]disconnected with yymedia service.");
            mIsBound = false;
            mServiceImpl = null;
        }
    };

    /**
     * Filled once when the class loads; the set is public and mutable, so callers can add model
     * names at run time.
     */
    public static final HashSet<String> MODELS_STEREO_ONLY =
            new HashSet<String>();
    static
    {
        MODELS_STEREO_ONLY.add("MI 2");
        MODELS_STEREO_ONLY.add("MI-ONE Plus");
        MODELS_STEREO_ONLY.add("MI 1S");
        MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
        MODELS_STEREO_ONLY.add("Coolpad 5891");
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running, and the binding keeps it alive
     * until unbound.
     */
    private void doBindService() {
        Logger.debug(TAG, "[YYMedia]start bind yymedia service.");
        Intent intent = new Intent(mContext, YYMediaService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Skipped when forceRefresh is set, which enableUnBindTest controls; then mIsBound stays true
     * and the connection stays registered.
     */
    private void doUnBindService() {
        if(SdkConfig.getInstance().forceRefresh == false)
        {
            Logger.debug(TAG, "[YYMedia]start unbind yymedia service.");
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }

    public void enablePlayRecord(boolean enable, int type) {
        Logger.info(TAG, "enablePlayRecord " + enable + " "  + type);
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.enablePlayRecord(enable, type);
    }

    /**
     * Returns null without an engine, so the Pair must be null-checked.
     */
    public Pair<Long, Integer> playRecorderStart(String recordPath){
        Logger.info(TAG, "playRecorderStart " + recordPath);
        if (!checkSdkCreated()) {
            return null;
        }
        return mMediaInterface.playRecorderStart(recordPath);
    }

    public void playRecorderStartProcess(){
        Logger.info(TAG, "playRecorderStartProcess");
        if (checkSdkCreated()) {
            mMediaInterface.playRecorderStartProcess();
        }
    }

    public void playRecorderCancelProcess(){
        Logger.info(TAG, "playRecorderCancelProcess");
        if (checkSdkCreated()) {
            mMediaInterface.playRecorderCancelProcess();
        }
    }

    /**
     * Needs a bound service, not a created engine; the flag decides whether release unbinds.
     */
    public void enableUnBindTest(boolean flag) {
        if(checkService()) {
            SdkConfig.getInstance().forceRefresh = flag;
        }
    }

    public void setSdkDataListener(SdkDataListener listener) {
        Logger.info(TAG, "setSdkDataListener");
        if (!checkSdkCreated()) {
            return;
        }
        mMediaInterface.setSdkDataListener(listener);
    }

    /**
     * Derives whether to use call mode from the stored scenario, live flag, current player role
     * and bHasPeer, then pushes it to the engine and mirrors it in forceCommunication. Game
     * streaming never uses it and the chatroom scenarios always do; multi-conference and any
     * scenario not listed follow bHasPeer.
     */
    public void updateCommunicationMode(boolean bHasPeer) {
        Logger.info(TAG, "updateCommunicationMode");
        if (!checkSdkCreated()) {
            return;
        }

        if (mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_GAME_STREAMING.ordinal())
        {
            mIsUseCallMode = false;
        }
        else if (mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_DEFAULT.ordinal()
                || mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_SHOWROOM.ordinal()
                || mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_EDUCATION.ordinal() )
        {
            // In live mode only User (off) and UserInteractive (on) change the flag; for any other
            // role, e.g. Broadcaster, mIsUseCallMode keeps its previous value. Outside live mode
            // it is always on.
            if(mIsLiveMode) {
                // live mode
                if (mCurPlayerRole == PlayerRole.User) {
                    mIsUseCallMode = false;
                } else if (mCurPlayerRole == PlayerRole.UserInteractive) {
                    mIsUseCallMode = true;
                }
            } else {
                mIsUseCallMode = true;
            }
        }
        else if (mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT.ordinal()
                || mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_CHATROOM_GAMING.ordinal())
        {
            mIsUseCallMode = true;
        }
        else if (mAudioScenario == AudioScenarioType.AUDIO_SCENARIO_MULTI_CONFERENCE.ordinal())
        {
            // Multi-conference follows bHasPeer, e.g. false turns call mode off even after an
            // earlier true, and returns after pushing the value.
            mIsUseCallMode = bHasPeer;
            mMediaInterface.pollyMedia_setUseCommunicationMode(mIsUseCallMode);
            mADM.forceCommunication = mIsUseCallMode;
            return;
        }
        else
        {
            // Any scenario not handled above also follows bHasPeer.
            mIsUseCallMode = bHasPeer;
        }

        mMediaInterface.pollyMedia_setUseCommunicationMode(mIsUseCallMode);

        mADM.forceCommunication = mIsUseCallMode;
    }

    /**
     * Sets an override on the device manager, 1 for true and -1 for false; mIsUseCallMode and the
     * engine are not touched.
     */
    public void setIsUseCallMode(boolean bUseCallMode) {
        Logger.info(TAG, "setIsUseCallMode");
        if (!checkSdkCreated()) {
            return;
        }
        mADM.communicationOverride = bUseCallMode ? 1 : -1;
    }

    /**
     * Answers from the device manager, not from mIsUseCallMode.
     */
    public boolean isUseCommunicationMode() {
        Logger.info(TAG, "IsUseCommunicatioMode");
        boolean useCommunicationMode = false;
        if (checkSdkCreated()) {
            useCommunicationMode = mADM.isCommunicationModeUsed();
        }
        return useCommunicationMode;
    }

    public void setIsUseStereoRecord(boolean bUseStereoRecord) {
        Logger.info(TAG, "setIsUseStereoRecord");
        if (!checkSdkCreated()) {
            return;
        }
        if (AudioDeviceManager.getCaptureController() != null) {
            AudioDeviceManager.getCaptureController().useStereoRecord = bUseStereoRecord;
        }
    }

    /**
     * Values are stored before the created check, and profile and scenario set earlier through
     * pollyMedia_setAudioProfile travel with them to the engine.
     */
    public void setAppType(AppType appType, AppSubType appSubType) {
        Logger.debug(TAG, "setAppType" + " appType " + appType + " appSubType " + appSubType);
        mAppType = appType;
        mAppSubType = appSubType;

        if (!checkSdkCreated()) {
            return;
        }

        mMediaInterface.setAppType(mAppType, mAppSubType, mAudioProfile, mAudioScenario);
        mADM.appType = mAppType;
    }

    /**
     * Only stores the value; it reaches the engine through createSdk, since setAppType replaces it
     * with its own argument.
     */
    public void setAppSubType(AppSubType appSubType) {
        mAppSubType = appSubType;
    }

    /**
     * Returns 0 in every case; the stored values steer updateCommunicationMode even when the
     * engine is absent.
     */
    public int pollyMedia_setAudioProfile(int profile, int scenario, boolean bIsLiveMode) {
        Logger.info(TAG, "setAudioProfile" + " profile " + profile + " scenario " + scenario + " isLiveMode " + bIsLiveMode);
        mAudioProfile = profile;
        mAudioScenario = scenario;
        mIsLiveMode = bIsLiveMode;
        if(!checkSdkCreated()) {
            return 0;
        }
        mMediaInterface.setAudioProfile(mAudioProfile, mAudioScenario);
        return 0;
    }

    /**
     * Returns -1 without an engine or playback controller, and 0 after setting forceSpeaker on the
     * controller.
     */
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        Logger.info(TAG, "setDefaultAudioRoutetoSpeakerphone " + defaultToSpeaker);
        if (!checkSdkCreated() || AudioDeviceManager.getPlaybackController() == null)
        {
            return -1;
        }
        AudioDeviceManager.getPlaybackController().forceSpeaker = defaultToSpeaker;
        return 0;
    }

    public int setRecordMuteCapture(boolean bRecordMuteCapture) {
        Logger.debug(TAG, "[YYMediaAPI]setRecordMuteCapture");
        if(!checkSdkCreated())
        {
            return -1;
        }
        mMediaInterface.setRecordMuteCapture(bRecordMuteCapture);
        return 0;
    }

    /**
     * Fields declared in an interface are implicitly final, so these route codes are constants,
     * from -1 for the default route to 5 for the Bluetooth headset.
     */
    public interface onAudioRouteChangeListener {
        public static int AUDIO_ROUTE_DEFAULT = -1;
        public static int AUDIO_ROUTE_HEADSET = 0;
        public static int AUDIO_ROUTE_EARPIECE = 1;
        public static int AUDIO_ROUTE_HEADSETNOMIC = 2;
        public static int AUDIO_ROUTE_SPEAKERPHONE = 3;
        public static int AUDIO_ROUTE_LOUDSPEAKER = 4;
        public static int AUDIO_ROUTE_HEADSETBLUETOOTH = 5;

        /**
         * routing
         * @param newRoute
         */
        public void onAudioRouteChanged(int newRoute);
    }

    /**
     * Stored on the playback controller, so the listener is lost when releaseSdk clears that
     * controller.
     */
    public void setAudioRouteChangeListener(onAudioRouteChangeListener audioRouteChangeListener)
    {
        Logger.debug(TAG, "[YYMediaAPI]setAudioRouteChangeListener");
        if(!checkSdkCreated() || AudioDeviceManager.getPlaybackController() == null)
        {
            return;
        }
        AudioDeviceManager.getPlaybackController().routeChangeListener = audioRouteChangeListener;
    }

    public void setEarPhoneSupport(boolean support)
    {
        Logger.debug(TAG, "[YYMediaAPI]setEarPhoneSupport " + support);
        if(!checkSdkCreated())
        {
            return;
        }
        mADM.earPhoneSupport = support;
    }

    public void pollyMedia_enableInEarMonitoring(boolean enabled) {
        if(!checkSdkCreated()) {
            return;
        }
        Logger.debug(TAG, "pollyMedia_enableInEarMonitoring : " + enabled);
        mMediaInterface.enableInEarMonitoring(enabled);
    }

    public void pollyMedia_setInEarMonitoringVolume(int volume) {
        if(!checkSdkCreated()) {
            return;
        }
        Logger.debug(TAG, "pollyMedia_setInEarMonitoringVolume : " + volume);
        mMediaInterface.setInEarMonitoringVolume(volume);
    }

    public void pollyMedia_setInEarMonitoringVolumeRange(int minVolume, int maxVolume) {
        if(!checkSdkCreated()) {
            return;
        }
        Logger.debug(TAG, "pollyMedia_setInEarMonitoringVolumeRange " + " minVolume: " + minVolume + "   maxVolume: " + maxVolume);
        mMediaInterface.setInEarMonitoringVolumeRange(minVolume, maxVolume);
    }

    public static interface onRingtoneCompletionListener {
        public void onCompletion();
    }
    /**
     * ringtoneData.length is logged before the created check, so null data throws
     * NullPointerException.
     */
    public void playRingtone(byte[] ringtoneData, onRingtoneCompletionListener completionListener, boolean keep) {
        Logger.info(TAG, "[YYMediaAPI]playRingtone. pcm buffer length:" + ringtoneData.length + ", loop:" + keep);
        if(!checkSdkCreated())
        {
            return;
        }
        // A null completion listener keeps whichever listener was set before rather than clearing
        // it; playPreloadedRingtone follows the same rule.
        if (completionListener != null) {
            mMessageHandler.setRingtoneCompletingListener(completionListener);
        }
        mMediaInterface.playRingtone(ringtoneData, keep);
    }

    public void preloadRingtone(String songName) {
        Logger.info(TAG, "[YYMediaAPI]preloadRingtone. wav file path:" + songName);
        if(!checkSdkCreated()) {
            return;
        }
        mMediaInterface.preloadRingtone(songName);
    }

    public void playPreloadedRingtone(onRingtoneCompletionListener completionListener, boolean keep) {
        Logger.info(TAG, "[YYMediaAPI]playPreloadedRingtone. loop:" + keep);
        if(!checkSdkCreated()) {
            return;
        }
        if (completionListener != null) {
            mMessageHandler.setRingtoneCompletingListener(completionListener);
        }
        mMediaInterface.playPreloadedRingtone(keep);
    }

    /**
     * The engine stops playback when it exists; the listener is cleared only in resident mode, and
     * the null check covers calls after releaseSdk has dropped the handler.
     */
    public void stopPlayRingtone() {
        if(checkSdkCreated()) {
            mMediaInterface.stopPlayRingtone();
        }
        if (mEnableResident && mMessageHandler != null) {
            mMessageHandler.setRingtoneCompletingListener(null);
        }
    }


    public interface onAudioEffectFilePlayerStatusListener {
        void onAudioEffectStateChange(int nEffectId, int nStatus, int nErrorCode);
    }

    public void setAudioEffectFilePlayerStatusListener(onAudioEffectFilePlayerStatusListener karaokePlayerStatusListener) {
        Logger.debug(TAG, "[YYMediaAPI]setKaraokePlayerStatusListener");
        if(!checkSdkCreated())
        {
            return;
        }
        mMessageHandler.setAudioEffectFilePlayerStatusListener(karaokePlayerStatusListener);
    }

    /*音效混音接口*/
    public double pollyMedia_getEffectsVolume()
    {
        // Returns 1.0 without an engine, unlike the other effect calls below, which return 0.
        double ret = 1.0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.getEffectsVolume();
        return ret;
    }

    public int pollyMedia_setEffectsVolume(double pan) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.setEffectsVolume(pan);
        return ret;
    }

    public int pollyMedia_setVolumeOfEffect(int nEffectId, double pan) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.setVolumeOfEffect(nEffectId, pan);
        return ret;
    }

    /**
     * Returns 0 without an engine, so a 0 result alone does not show that the effect started.
     */
    public int pollyMedia_playEffect(int nEffectId, String pcFilePath, int nLoopCount, double pitch, double pan, double nGain, boolean bPublish, boolean loop) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.playEffect(nEffectId, pcFilePath, nLoopCount, pitch, pan, nGain, bPublish, loop);
        return ret;
    }

    public int pollyMedia_stopEffect(int nEffectId) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.stopEffect(nEffectId);
        return ret;
    }

    public int pollyMedia_stopAllEffects() {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.stopAllEffects();
        return ret;
    }

    public int pollyMedia_preloadEffect(int nEffectId, String pcFilePath) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.preloadEffect(nEffectId, pcFilePath);
        return ret;
    }

    public int pollyMedia_unloadEffect(int nEffectId) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.unloadEffect(nEffectId);
        return ret;
    }

    public int pollyMedia_pauseEffect(int nEffectId) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.pauseEffect(nEffectId);
        return ret;
    }

    public int pollyMedia_pauseAllEffects() {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.pauseAllEffects();
        return ret;
    }

    public int pollyMedia_resumeEffect(int nEffectId) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.resumeEffect(nEffectId);
        return ret;
    }

    public int pollyMedia_resumeAllEffects() {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.resumeAllEffects();
        return ret;
    }

    public int pollyMedia_getEffectFileDuration(int nEffectId) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.getEffectFileDuration(nEffectId);
        return ret;
    }

    public int pollyMedia_getCurrentEffectFilePlayPosition(int nEffectId) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.getCurrentEffectFilePlayPosition(nEffectId);
        return ret;
    }

    public int pollyMedia_setCurrentEffectFilePlayPosition(int nEffectId, int nPositionMs) {
        int ret = 0;
        if (!checkSdkCreated())
        {
            return ret;
        }
        ret = mMediaInterface.setCurrentEffectFilePlayPosition(nEffectId, nPositionMs);
        return ret;
    }

    public interface SdkDataListener {
        void insertGlobalRecvUdpPort(int port, long uid);

        void eraseGlobalRecvUdpPort(int port);

        void clearGlobalRecvUdpPortMap();

        Map<Integer, Long> getGlobalRecvUdpPortMap();
    }
}
