/*
 * Bridges Java and a native video engine: it declares the native entry points for setup,
 * connection, encoding, recording and statistics, and receives the engine's upcalls. Event upcalls
 * (onMsgCallBack, onMsgLongArrCallBack and the two director callbacks) map engine codes to numeric
 * command ids and send them as Android Messages through one shared VideoMessenger. Frame upcalls
 * (onVideoDecodeCallBack, onVideoDecodeCallBack2) pass frame metadata, the shared per-slot arrays
 * and one OutputBuffer to the registered IDecodeCallback. Hardware codec state lives in
 * mCodecConfig. initHardwareCodec must run first: until then the capability getters log an error
 * and return 0 or false. Force-disable flags are stored in the static SdkEnvironment.CONFIG and
 * pushed to native as well.
 */
package com.ralbevan.mobile.videosdk;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.ralbevan.mobile.codec.MediaCodecDecoder2ForYyvideo;
import com.ralbevan.mobile.codec.MediaCodecEncoder2;
import com.ralbevan.mobile.codec.HardwareCodecConfig;
import com.ralbevan.mobile.codec.HwDecoderBase;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.video.VideoMessenger;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Extends HwDecoderBase so the hardware decoder path can reach codec_convert2Yuv420p,
 * codec_hardware_decoder_put_frame and getHWDecoderCfg, which are overridden further down and hand
 * off to native code or mCodecConfig.
 */
public class YYVideoJniProxy extends HwDecoderBase {
    private static final String TAG = "yy-video";
    public  static final int FRAME_NORMAL_LIVE = 0;
    public  static final int FRAME_MOBILE_GAME_LIVE = 1;
    public AppType currentAppType = AppType.Unknown;
    public AppSubType currentAppSubType = AppSubType.Unknown;
    public boolean fixGameOrientation = false;

    /**
     * Registered once in the constructor on the global SdkEnvironment.CONFIG. On each change it
     * sends command 12000 with no payload, but only while cameraOrientation is zero or more; a
     * negative value sends nothing.
     */
    class VideoConfigChangeListener implements SdkEnvironment.Config.ConfigChangeListener {

        @Override
        public void onConfigChanged() {
            if (SdkEnvironment.CONFIG.cameraOrientation >= 0) {
                mMsgSender.sendCmd(12000);
            }
        }
    }

    /**
     * The native methods from here on are implemented in the loaded native library. Java only
     * declares their signatures, so the rules about argument lengths and value ranges live on the
     * native side.
     */
    public native void yyvideo_createVideoSdkIns(int type, int typeSub);
    public native void yyvideo_releaseVideoSdkIns();
    public native void yyvideo_releaseAll();
    /**
     * keys and values are passed as two separate arrays, so a caller pairs keys[i] with values[i]
     * by index.
     */
    public native void yyvideo_setConfigs(int[] keys, int[] values);
    public native void yyvideo_setUid(long uid);
    public native void yyvideo_setBackground(boolean background);
    public native void yyvideo_setRemoteBackground(long uid, boolean background);
    public native void yyvideo_setInitCodeRate(int codeRate);
    public native void yyvideo_setCodeRateRange(int minRate, int maxRate);
    public native int  yyvideo_getCodeRate();
    public native void yyvideo_setInitFrameRate(int frameRate);
    public native int  yyvideo_getFrameRate();
    public native void yyvideo_getEncodeSizes(int[] sizes);
    public native void yyvideo_getEncodePictSizes(int[] sizes);
    public native void yyvideo_setSupportCodecType(int codecType);
    public native void yyvideo_setHWEncoderSpecs(int temporalLayers, int hasIdr, int requireVpu);
    public native int  yyvideo_getCodecType();
    public native int  yyvideo_getWriteCodeRate();
    public native int  yyvideo_getKeyLoginPackageLengthRandom(); // 获取loginPackage长度随机key
    public native int  yyvideo_getKeyTcpAVSwitch(); // 获取切换audio/video到独立tcp开关
    public native int  yyvideo_getReadCodeRate();
    public native int  yyvideo_getBytesSend();
    public native int  yyvideo_getBytesRecv();
    public native int  yyvideo_getRtt();
    public native int  yyvideo_getLossRate();
    public native int  yyvideo_getRxLossRate();
    public native int  yyvideo_getLossPackageCount();
    public native int  yyvideo_getExtraDelayForSug();
    public native int  yyvideo_getDeccodeType();
    public native boolean yyvideo_getFirstFrameInfo(long uid, int[] frameType);
    native public int     yyvideo_getVideoEncodeBytes();
    native public int     yyvideo_getBandwidth();
    native public float   yyvideo_getLinkRecvLossRate();
    native public int     yyvideo_getPlayFrameRate(long nID);
    native public int     yyvideo_getRttP2P();
    native public int     yyvideo_getVideoBrokenCount();
    native public int     yyvideo_getVideoBrokenTime();
    native public byte[]  yyvideo_get_videoconnector_trace_data();
    native public byte[]  yyvideo_get_stats_events_data(int type, long subType);
    native public int     yyvideo_getVsIp();
    native public int     yyvideo_getSocketType();
    native public int     yyvideo_getEncryptionStatus();
    public native int     yyvideo_getFirstConnectionType();
    native public int     yyvideo_getEncodeFrameCount();
    native public int     yyvideo_getCameraFrameCount();
    native public int     yyvideo_getPlayedFrameCount();
    native public int     yyvideo_getLastEncodeTime();
    native public int     yyvideo_getLastDownsamplingTime();
    native public void    yyvideo_incCameraFrameCount();
    native public void    yyvideo_setLocalLoopTestMode(boolean enable);
    native public void    yyvideo_setNetworkLoopTestMode(boolean enable);
    native public void    yyvideo_enableP2pInServer(boolean b);
    native public void    yyvideo_enableFec(boolean b);
    native public void    yyvideo_enableP2pPunch(boolean enable, int version);
    native public void    yyvideo_enableVideoModifiedP2p(boolean enable);
    native public void    yyvideo_enableVideoDataWithAck(boolean enable);
    public native void    yyvideo_remoteVideoIsClosed(boolean closed);
    public native void    yyvideo_setCapturePaused(boolean paused);
    public native void    yyvideo_setIsCaller(boolean caller);
    public native void    yyvideo_startMuteReq(boolean mute);
    public native void    yyvideo_mute_local_video_stream(boolean mute);
    public native void    yyvideo_mute_remote_video_stream(long uid, boolean mute);
    public native void    yyvideo_mute_all_remote_video_streams(boolean mute);
    public native void    yyvideo_set_default_mute_all_remote_video_streams(boolean mute);
    public native void    yyvideo_enable_mic(long uid, boolean on, int seatId, String extra);
    public native void    yyvideo_get_room_user_list(long timeStamp, int subSid);
    public native void    yyvideo_set_room_prio_user_list(long timeStamp, long[] uids);
    public native void    yyvideo_enableDebug(boolean debugFunctions, int level);
    public native void    yyvideo_enableResident();
    public native void    yyvideo_initLog();
    public native void    yyvideo_enableGroup(boolean enable);
    public native void    yyvideo_sendMediaSideInfo(byte[] data);
    public native void    yyvideo_setMediaSideCallback();
    public native void    yyvideo_setConfigEncParam(int id, int value, boolean isCover);
    public native void    yyvideo_setConfigResolutionType(int value, boolean isCover);
    public native int     yyvideo_getConfigResolutionSize(int is16vs9);
    public native void    yyvideo_setDisableResolutionChange(int value);
    /**
     * Takes six per-entry arrays that are passed side by side. The ver 2 variant below adds a
     * seventh array, rateCtrlList, in the same position style.
     */
    public native void    yyvideo_setVideoInfoList(int[] widthList, int[] heightList, int[] codeRateList,
                                                    int[] targetBitrateList, int[] layerList, int[] frameRateList);
    //ver 2
    public native void   yyvideo_setVideoInfoList2(int[] widthList, int[] heightList, int[] codeRateList,
                                                    int[] targetBitrateList, int[] layerList, int[] frameRateList, int[] rateCtrlList);
    public native void   yyvideo_setEncodeBitrateLimit(int limit);
    public native void   yyvideo_set_build_info(int sdkIntVer, String buildDate, String gitBranch, boolean hasSourceChanged, String gitVersionHash, int videoVersion);
    public native void   yyvideo_setSessionType(int type);  //设置频道类型
    public native void   yyvideo_setAppId(int appId);
    public native void   yyvideo_setAppType(int appType, int appSubType);
    public native void   yyvideo_setPlayerRole(int role);
    public native void   yyvideo_setPlayerRoleAndSeatId(int role, int seatId);
    public native void   yyvideo_enableMultiConferenceLivePolicy(boolean enable);
    public native void   yyvideo_setSsrcId(byte ssrcId);
    public native void   yyvideo_preMicconnect(int isPreMicconnect);
    public native void   yyvideo_setInteractiveUids(int[] index, long[] mixUids, short[] seatIds, short[] isConnecteds, short[] isVideoOns, short[] isAudioOns, short[] micTypes, short micNum, short icPlayerRole, long sequence);
    public native void   yyvideo_setInteractiveDisabledSeatIds(int disabledSeatIds);
    public native void   yyvideo_setHasMicconnectUser(boolean hasMicconnectUser);
    public native void   yyvideo_setMicconnectMode(int micconnectMode);
    public native void   yyvideo_markMicLinkUserAccepted();
    // 设置给PC的信息
    public native void   yyvideo_setExchangeInfoWithPC(byte[] buffer, int rows, boolean isNightMode, boolean isGuild, boolean isMulti);
    // 获取给PC的信息
    public native byte[] yyvideo_getExchangeInfoWithPC(boolean isNightMode, boolean isGuild, boolean isMulti, long appId);

    public native void   yyvideo_setRoundCorner(boolean isRoundCorner); //  设置小圆角
    public native void   yyvideo_setLongGopEnabled(boolean isLongGop);
    public native void   yyvideo_setCongestionControlMode(int mode);
    public native int    yyvideo_getCongestionControlMode();
    public native void   yyvideo_enableVideoInterleave(boolean enable);
    public native void   yyvideo_enableModifiedCongestionControl(boolean enable);
    public native void   yyvideo_clearFirstVideoPacketDataFlag(); // 清除首包标记
    public native void   yyvideo_checkConnect(); // 用于视频模块自检
    public native static void   yyvideo_triggerCrash();
    public native void   yyvideo_setLiveType(int type);
    public native void   yyvideo_setDefType(int def, int lowerDef);
    public native void   yyvideo_setLowQualityMonitor(int checkSec, int lowNum, int normNum);
    public native void   yyvideo_startLowQualityMonitor();
    public native void   yyvideo_stopLowQualityMonitor();
    // videosdk 独立视频stat统计接口
    public native void   yyvideo_stopStat();
    public native void   yyvideo_setBroadcastUid(long uid);
    /**
     * The two-dimensional short arrays carry port lists per server entry. The byte and int arrays
     * carry the matching address ids and the addresses to skip. All of them are handed to native
     * code unchanged.
     */
    public native void   yyvideo_prepare(long localToken, long vsKey, long transactionId, long emcCipher, int globalId, int rcMethodType, int onestopReconnect, byte[] vsIpIds, int[] skipVsIps, short[][] vsPorts,
            short[][] clientGetDirectorPorts, byte[] clientGetDirectorIps, int supportTcpMask);
    public native void   yyvideo_handleRegetRes(int[] localIps, short[][] vsPorts, short[][] clientPorts, long localToken, int globalId);
    public native void   yyvideo_setHWDocederForceDisable(int forceDisable);
    public native void   yyvideo_setHWEncoderForceDisable(int forceDisable);
    public native void   yyvideo_setHWDecoderMask(int mask);
    public native void   yyvideo_connectVS(int sdk, int initBitRate, int width, int height, int fps, int videoType, int accType);
    public native void   yyvideo_join_channel(long asid, long ssid, int epoch, int[] joinUids, short[][] udpPorts, short[][] tcpPorts, byte[] useVideo, int protocolVersion);
    public native void   yyvideo_leave_channel();
    public native void   yyvideo_join_pk_channel(long asid, long ssid, int epoch, byte[] joinUids, int[] codes, short[][] udpPorts, short[][] tcpPorts, byte[] timeOuts, int protocolVersion, int totalRows);
    public native void   yyvideo_leave_pk_channel(long asid);
    public native void   yyvideo_set_operator(String operator, int subOperator);
    public native void   yyvideo_set_country(String country);
    public native void   yyvideo_setStatId(int statId);
    public native void   yyvideo_set_join_channel_protocol_version(int protocolVersion);
    /**
     * Byte-array encode path. dataOffset and dataLength select the frame inside buffer, so one
     * large reusable array can hold the frame at any offset.
     */
    public native int yyvideo_encode(byte[] buffer, int dataOffset, int dataLength, long timestamp, boolean isFrontCamera,
                                     boolean rotation90, int width, int height, int colorFormat, int cropWidth, int[] rect, boolean captureVideoInfoQuality);
    /**
     * ByteBuffer encode path. Unlike the byte-array form it takes the buffer's own width and
     * height separately from the frame size, plus an index, instead of a crop width and color
     * format.
     */
    public native int yyvideo_encode_via_bytebuffer(ByteBuffer buffer, int dataOffset, int dataLength, int index, long timestamp, boolean isFrontCamera,
                                     boolean rotation90, int width, int height, int bufferwith, int bufferheight, int[] rect, boolean captureVideoInfoQuality);

    public native int yyvideo_encode_withROI(byte[] buffer, int width, int height, long timestamp, boolean isLandScape,
                                             boolean isFrontCamera, int rotation, int[] ROIInfo, byte milleniumBytes, int[] bytesInterval);
    public native void yyvideo_setSize(int width, int height, int videoOrientation, int cameraOrientation);
    public native static void yyvideo_set_proxy_info(boolean http, int id, short port);
    public native static void yyvideo_set_proxy_auth_name(boolean http, String name, String pwd);

    /**
     * Private, and reached only through OutputBuffer.copy, which is how decode callback receivers
     * pull the current frame's bytes into a buffer they supply.
     */
    private native boolean native_copy(ByteBuffer buffer);
    /**
     * Static helpers that need no SDK instance. They fill a region of a ByteBuffer with one byte
     * value, or repack three image planes, each with its own offset and stride, into one output
     * array.
     */
    public native static void fillByteBuffer(ByteBuffer buffer, byte c , int offset, int length);
    public native static void getYuv420pFromImagePlane(byte[] planesOutArray, int offsetY, int strideY,
                                                       ByteBuffer planeYInput, int offsetU, int strideU,
                                                       ByteBuffer planeUInput, int offsetV, int strideV,
                                                       ByteBuffer planeVInput, int width, int height);

    public native int yyvideo_getSecKey(byte[] key);
    public native int yyvideo_getAesSecKey(byte[] key);
    public native int yyvideo_getAesSalt(byte[] salt);

    public native int yyvideo_convert2Yuv420p(int colorFormat, ByteBuffer data, int size, int width, int height,
                                              int cropLeft, int cropRight, int cropTop, int cropBottom);

    public native int yyvideo_hardware_decoder_put_frame(ByteBuffer buffer);
    public native int yyvideo_hardware_encoder_put_frame(ByteBuffer buffer);
    public native int yyvideo_hardware_encoder_setconfig(ByteBuffer buffer, int width, int height);
    public native int yyvideo_hardware_encoder_frame_ready(ByteBuffer buffer, int capacity, int size, byte refP);
    public native void yyvideo_hardware_encoder_reset_done();
    public native void yyvideo_hardware_encoder_putframe_succeed();
    public native void yyvideo_setCallAccepted(boolean accepted);
    public native void yyvideo_setVideoPlaying(boolean isPlaying);

    /**
     * Static, so it can be read for timestamps before any SDK instance exists.
     */
    public native static long yyvideo_get_millisecond_timestamp();

    /**
     * Private; only setLogHandler calls it, which keeps native log forwarding switched on exactly
     * while mLogHandler is non-null.
     */
    private native void yyvideo_enable_log_handler(boolean enable);

    /**
     * Fixes the length of blendUids and of every interactiveInfo array below at 9. The atlas
     * callback therefore always hands over arrays of this length, whatever the number of active
     * slots.
     */
    public static final int MAX_BLEND_UID_COUNT = 9;

    /**
     * Only stores the flag as 1 or 0 in the atlasEnabled field, whose default is 1. The
     * atlasEnabled value reported by onVideoDecodeCallBack2 comes from that method's own
     * parameter, not from this field.
     */
    public void setAtalsEnabled(boolean enabled) {
        // 默认是开启的
        atlasEnabled = enabled ? 1 : 0;
    }

    /**
     * Inner (non-static) class so it can call the enclosing proxy's private native_copy. A single
     * instance, mOutputBuffer, is passed on every decode callback.
     */
    public class OutputBuffer {
        public boolean copy(ByteBuffer buffer) {
            return native_copy(buffer);
        }
    }

    private long native_videoHandler = 0;
    private long native_videoSdkHelper = 0;

    /**
     * Static, so it needs no SDK instance. It takes a source path and a destination path and
     * returns the native int result. The variant ending in 2 has the same signature.
     */
    public native static int yyvideo_processMp4ToEnableFaststart(String src, String dest);
    public native static int yyvideo_processMp4ToEnableFaststart2(String src, String dest);

    public native void yyvideo_enablePlayRecord(boolean enable, int mode);
    public native int yyvideo_retrieveRecordVideoSize();
    public native void yyvideo_playRecorderStart(long uid, int count, int[] ids, int[] widths, int[] heights, byte[][] data,
                                                 byte[] types, int[] starts, int[] durations, boolean[] flags, byte[] extra,
                                                 int[] offsets, int[] lengths);
    public native void yyvideo_playRecorderStartProcess();
    public native void yyvideo_playRecorderCancelProcess();

    /**
     * The image is keyed by uid; calling yyvideo_removeCustomImageToBlend with the same uid is the
     * matching removal.
     */
    public native void yyvideo_setCustomImageToBlend(byte[] image, int width, int height, int format, long uid);
    public native void yyvideo_removeCustomImageToBlend(long uid);

    /**
     * The listener stored here is the one getStatResult notifies. Passing null turns reporting
     * off, because getStatResult checks for null before calling it.
     */
    public void setSdkStatResultReport(YYVideoInterface.SdkStatResultReport listener) {
        sdkStatResultReportListener = listener;
    }

    /**
     * Packs the ten scalar statistics into a new StatResult and hands it to the registered
     * listener. The object is built even when no listener is set, and is then discarded.
     */
    public void getStatResult(String bwListJson, int id, int curLevel, int jitterLen, int
            decCapacity, int recvBitrate, int netType, int stuckTime, int stuckCount, int adaptiveCodeRateOpen) {
        StatResult statResult = new StatResult();
        statResult.bwListJson = bwListJson;
        statResult.id = id;
        statResult.curLevel = curLevel;
        statResult.jitterLen = jitterLen;
        statResult.decCapacity = decCapacity;
        statResult.recvBitrate = recvBitrate;
        statResult.netType = netType;
        statResult.stuckCount = stuckCount;
        statResult.stuckTime = stuckTime;
        statResult.adaptiveCodeRateOpen = adaptiveCodeRateOpen;

        if (sdkStatResultReportListener != null) {
            sdkStatResultReportListener.onStatResultReport(statResult);
        }
    }


    /**
     * Groups the int constants for native event codes, congestion control modes and rate-control
     * methods. VideoMsgCode holds the values onMsgCallBack and onMsgLongArrCallBack switch on.
     */
    public class YYVideoMsg {
        /**
         * Package-private codes. The numbering has gaps: nothing is defined between 33 and 42,
         * between 46 and 49, or between 55 and 59. Codes 50–54 and 61 are only handled by
         * onMsgLongArrCallBack.
         */
        public class VideoMsgCode {
            static final int kVideoSdkServerConnected = 0;
            static final int kVideoSdkServerDisconnected = 1;
            static final int kVideoSdkFirstIFrameArrived = 2;
            static final int kVideoSdkP2pConnected = 3;
            static final int kVideoSdkP2pDisconnected = 4;
            static final int kVideoSdkLowVideoQuality = 5;
            static final int kVideoSdkNormalVideoQuality = 6;
            static final int kVideoSdkServerReconnecting = 7;
            static final int kVideoSdkServerReget = 8;
            static final int kVideoSdkUserChangeJoin = 9;
            static final int kVideoSdkUserChangeDrop = 10;
            static final int kVideoSdkOutsideNum = 11;
            static final int kVideoSdkDisplayAutoFleshFull = 12;
            static final int kVideoSdkNotifyPlayerThreadStop = 13;
            static final int kVideoSdkEncodeSizeChanged = 14;
            static final int kVideoSdkEncodeASMDisabled = 15;
            static final int kVideoSdkEncodeOutputDelayed = 16;
            static final int kVideoSdkDecodeOutputDelayed = 17;
            static final int kVideoSdkSWEncoderOversized = 18;
            static final int kVideoSdkEncodeInvalidCodec = 19;
            static final int kVideoSdkAudioLibNotLoaded = 20;
            static final int kVideoSdkUnsupportedCodecType = 21;
            static final int kVideoSdkFirstVideoPacket = 22;

            static final int kVideoSdkServerConnectedTcp = 23;

            // 视频首帧传输完成
            static final int kVideoSdkFirstFrameAssembled = 24;
            // 视频首个I帧传输完成
            static final int kVideoSdkFirstIFrameAssembled = 25;

            static final int kVideoSdkUpstreamBandwidthLow = 26;
            static final int kVideoSdkUpstreamBandwidthNormal = 27;
            static final int kVideoSdkPlayRecordProcessDone = 28;
            static final int kVideSdkConnectError = 29;
            static final int kVideoSdkPlayRecordProcessPercent = 30;
            static final int kVideoSdkRedirectDirectorIP = 31;
            static final int kVideoSdkPlaySmoothStatus = 32;    /* 播放画质状态 */

            static final int kVideoSdkSuccessVsIpReport = 43;
            static final int kVideoSdkFailVsIpReport = 44;
            static final int kVideoSdkMediaVideoFlagReport = 45;

            static final int kVideoMicInfoUpdate = 50;
            static final int kVideoRoomUserList = 51;
            static final int kVideoEnableMicRes = 52;
            static final int kVideoEnableMicFailed = 53;
            static final int kVideoGetUserRoomListFailed = 54;

            static final int kVideoKicked = 60;
            static final int kVideoOnSomebodyJoinedChannel = 61;

        }

        public class CongesionControlMode {
            public static final int kVideoSdkModeDisabled = 0; // 禁用拥赛控制
            public static final int kVideoSdkMode1 = 1;
            public static final int kVideoSdkMode2 = 2;
            public static final int kVideoSdkSlops = 3;
        }

        public class RCMethodType{
            static final int kVideoSdkRCMethodTypeCRF = 1;
            static final int kVideoSdkRCMethodTypeABR = 2;
        }
    }


    /**
     * The one sender shared by every event callback. registerMessenger and unregisterMessenger
     * swap its messenger field, and the two director callbacks read that field directly and return
     * early when it is null.
     */
    private VideoMessenger mMsgSender = new VideoMessenger();

    /**
     * Replaces any previously set Messenger, so events go to only one receiver at a time.
     */
    public void registerMessenger(Messenger messenger) {
        mMsgSender.messenger = messenger;
    }

    public void unregisterMessenger() {
        mMsgSender.messenger = null;
    }

    /**
     * Packs the redirect result into a Message with what=13000 and sends it straight through the
     * registered Messenger. The bundle keys do not follow the parameter names: asid goes under
     * "timestamp", ssid under "sid" and globalId under "mediaType". The receiver must read those
     * keys. The short[][] port tables are stored with putSerializable, which works because Java
     * arrays are Serializable.
     */
    public void onRedirectDirectorCallback(int ipCount, int[] ips, short[][] tcpPorts, short[][] udpPorts, long asid, long ssid, byte[] cookies, int globalId, int redirectCount){
        // With no Messenger registered, the redirect is logged as a warning and dropped; nothing
        // is queued for later.
        if (mMsgSender.messenger == null) {
            Logger.warn("yy-biz", "sendSimpleCmd: null mMessenger");
            return;
        }
        try {
            // Message.obtain takes a pooled Message with no target Handler. Messenger.send
            // supplies the destination.
            Message message = Message.obtain(null, 13000);
            Bundle bundle = new Bundle();
            bundle.putInt("size", ipCount);
            bundle.putIntArray("ips", ips);
            bundle.putSerializable("tcpPorts", tcpPorts);
            bundle.putSerializable("udpPorts", udpPorts);
            bundle.putLong("timestamp", asid);
            bundle.putLong("sid", ssid);
            bundle.putInt("mediaType", globalId);
            bundle.putByteArray("cookie", cookies);
            bundle.putInt("redirectCount", redirectCount);
            message.setData(bundle);
            mMsgSender.messenger.send(message);
        } catch (Exception e) {
            Logger.errorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
        }
    }

    /**
     * Sends the login result as what=13001, with the uid, asid under "sid", and the short resCode.
     * It bails out and logs at error level when no Messenger is registered.
     */
    public void onLoginDirectorResCallback(long nUid, long asid, short resCode){
        if (mMsgSender.messenger == null) {
            Logger.error("yy-biz", "sendSimpleCmd: null mMessenger");
            return;
        }
        try {
            Message message = Message.obtain(null, 13001);
            Bundle bundle = new Bundle();
            bundle.putLong("uid", nUid);
            bundle.putLong("sid", asid);
            bundle.putShort("resCode", resCode);
            message.setData(bundle);
            mMsgSender.messenger.send(message);
        } catch (Exception e) {
            Logger.errorWithThrowable("yy-biz", "send message to Video CallBack failed", e);
        }
    }

    /**
     * Maps a native event code to a command id on mMsgSender. Codes whose l carries data use
     * sendCmdWithLong; the others use sendCmd and ignore l. Example: code 1 with l=7 sends
     * sendCmdWithLong(5004, 7), while code 0 with l=7 sends sendCmd(5003) and drops the 7. Codes
     * with no case here, namely 9, 10, 31, 50–54 and 61, reach default and send nothing.
     */
    public void onMsgCallBack(int code, long l) {
        switch (code) {
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerConnected:
                mMsgSender.sendCmd(5003);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerDisconnected:
                mMsgSender.sendCmdWithLong(5004, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstIFrameArrived:
                mMsgSender.sendCmdWithLong(5002, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkP2pConnected:
                mMsgSender.sendCmd(9000);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkP2pDisconnected:
                mMsgSender.sendCmd(9001);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkLowVideoQuality:
                mMsgSender.sendCmd(10000);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkNormalVideoQuality:
                mMsgSender.sendCmd(10001);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerReconnecting:
                mMsgSender.sendCmd(5010);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkServerReget:
                mMsgSender.sendCmdWithLong(5011, l);
                break;
            // Codes 11 and 13 are matched explicitly but send nothing.
            case YYVideoMsg.VideoMsgCode.kVideoSdkOutsideNum:
                // NOT used
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkDisplayAutoFleshFull:
                mMsgSender.sendCmd(11000);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkNotifyPlayerThreadStop:
                // NOT used
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeSizeChanged:
                mMsgSender.sendCmd(5012);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeASMDisabled:
                mMsgSender.sendCmd(5013);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeOutputDelayed:
                mMsgSender.sendCmd(5014);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkDecodeOutputDelayed:
                mMsgSender.sendCmd(5015);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkSWEncoderOversized:
                mMsgSender.sendCmd(5016);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkEncodeInvalidCodec:
                mMsgSender.sendCmd(5017);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkAudioLibNotLoaded:
                mMsgSender.sendCmd(5018);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkUnsupportedCodecType:
                mMsgSender.sendCmd(5019);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstVideoPacket:
                mMsgSender.sendCmd(6003);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkServerConnectedTcp:
                mMsgSender.sendCmd(6004);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstFrameAssembled:
                mMsgSender.sendCmd(5021);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstIFrameAssembled:
                mMsgSender.sendCmdWithLong(5022, l);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkUpstreamBandwidthLow:
                mMsgSender.sendCmd(5027);
                break;

            case YYVideoMsg.VideoMsgCode.kVideoSdkUpstreamBandwidthNormal:
                mMsgSender.sendCmd(5028);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkPlayRecordProcessDone:
                mMsgSender.sendCmd(5029);
                break;
            case YYVideoMsg.VideoMsgCode.kVideSdkConnectError:
                mMsgSender.sendCmdWithLong(12001, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkPlayRecordProcessPercent:
                mMsgSender.sendCmdWithLong(5030, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkPlaySmoothStatus:
                mMsgSender.sendCmdWithLong(14000, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkSuccessVsIpReport:
                mMsgSender.sendCmdWithLong(16001, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkFailVsIpReport:
                mMsgSender.sendCmdWithLong(16002, l);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoSdkMediaVideoFlagReport:
                mMsgSender.sendCmdWithLong(16003, l);
                break;
            // The literal 60 has the same value as kVideoKicked. It forwards l under command
            // 19001.
            case 60:
                mMsgSender.sendCmdWithLong(19001, l);
                break;
            default:
                break;
        }
    }

    /**
     * Array form of the event upcall. Codes 2, 50–54 and 61 forward the whole long[] under their
     * own command ids. Any other code falls back to onMsgCallBack with the first element, or 0 for
     * an empty array. Example: code 0 with {42, 7} becomes onMsgCallBack(0, 42), which sends
     * sendCmd(5003). Code 2 uses command 5002 on both paths, so a receiver of 5002 can get either
     * a single long or an array.
     */
    public void onMsgLongArrCallBack(int code, long[] longs) {
        switch (code) {
            case YYVideoMsg.VideoMsgCode.kVideoSdkFirstIFrameArrived:
                mMsgSender.sendCmdWithLongs(5002, longs);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoMicInfoUpdate:
                mMsgSender.sendCmdWithLongs(18001, longs);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoRoomUserList:
                mMsgSender.sendCmdWithLongs(18002, longs);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoEnableMicRes:
                mMsgSender.sendCmdWithLongs(18003, longs);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoEnableMicFailed:
                mMsgSender.sendCmdWithLongs(18004, longs);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoGetUserRoomListFailed:
                mMsgSender.sendCmdWithLongs(18005, longs);
                break;
            case YYVideoMsg.VideoMsgCode.kVideoOnSomebodyJoinedChannel:
                mMsgSender.sendCmdWithLongs(19002, longs);
                break;
            default:
                // longs must be non-null on this path, because its length is read before anything
                // else.
                onMsgCallBack(code, longs.length > 0 ? longs[0] : 0);
                break;
        }
    }

    /**
     * While this is null, both decode upcalls return without doing anything, so decoded frames are
     * not reported to Java.
     */
    private IDecodeCallback mDecodeCallback = null;

    public void setDecodeCallback(IDecodeCallback cb) {
        mDecodeCallback = cb;
    }

    /**
     * Two report shapes. onDecodeCallback carries single-stream metadata plus blendUids.
     * onDecodeCallbackAtlas carries the per-slot layout arrays for a combined frame. Both receive
     * the shared OutputBuffer rather than pixel data.
     */
    interface IDecodeCallback {
        void onDecodeCallback(OutputBuffer data, long ts, int size, int decodeType, byte sei,
                              int encodeType, long[] blendUids, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom,
                              int videoBitRate, int videoframeRate, byte refP, byte faceP, byte fallbackQP, boolean record, boolean isFirstFrame);
        void onDecodeCallbackAtlas(OutputBuffer data, int atlasEnabled, long ts, int width, int height, int[] atlasWidths, int[] atlasHeights, int[] atlasSeatIds, long[] atlasUids
                                   ,int[] left, int[] right, int[] top, int[] bottom, int[] enableColorSpaces, int[] isFullranges, int[] renderModes, boolean isFirstFrame);
    }

    private YYVideo.IMediaSideCallback mMediaSideCallback = null;
    /**
     * Stores the callback and then always calls the native registration, even when the callback is
     * null. onMediaSideCallback checks for null before use.
     */
    public void setMediaSideCallback(YYVideo.IMediaSideCallback callback) {
        mMediaSideCallback = callback;
        yyvideo_setMediaSideCallback();
    }

    /**
     * Allocated once, filled with zeros and passed by reference on every onDecodeCallback. Java
     * code in this class does not write to it.
     */
    private long[] blendUids = new long[MAX_BLEND_UID_COUNT];
    /**
     * Per-slot arrays passed together on every atlas callback. Entry i of each array describes the
     * same slot, and the same array objects are handed over each time rather than copies.
     */
    private int[] interactiveInfo_seatId = new int[MAX_BLEND_UID_COUNT];
    private long[] interactiveInfo_uid = new long[MAX_BLEND_UID_COUNT];
    private int[] interactiveInfo_width = new int[MAX_BLEND_UID_COUNT];
    private int[] interactiveInfo_height = new int[MAX_BLEND_UID_COUNT];
    private int[] interactiveInfo_left = new int[MAX_BLEND_UID_COUNT];
    private int[] interactiveInfo_right = new int[MAX_BLEND_UID_COUNT];
    private int[] interactiveInfo_top = new int[MAX_BLEND_UID_COUNT];
    private int[] interactiveInfo_bottom = new int[MAX_BLEND_UID_COUNT];
    private int[] colorMatrixArray = new int[MAX_BLEND_UID_COUNT];
    private int[] isFullrangeArray = new int[MAX_BLEND_UID_COUNT];
    private int[] renderModeArray = new int[MAX_BLEND_UID_COUNT];
    private int atlasEnabled = 1;

    /**
     * The pixel data is not among the arguments. The receiver gets mOutputBuffer and calls copy on
     * it to fetch the frame through native_copy.
     */
    @SuppressWarnings("unused")
    public void onVideoDecodeCallBack(long ts, int size, int decodeType, byte sei,
                                      int encodeType, int width, int height, int cropLeft, int cropTop, int cropRight,
                                      int cropBottom, int videoBitRate, int videoFrameRate, byte refP,
                                      byte faceP, byte fallbackQP, boolean record, boolean isFirstFrame) {
        if (mDecodeCallback != null) {
            mDecodeCallback.onDecodeCallback(mOutputBuffer, ts, size, decodeType, sei, encodeType, blendUids,
                    width, height, cropLeft, cropTop, cropRight, cropBottom, videoBitRate, videoFrameRate,
                    refP, faceP, fallbackQP, record, isFirstFrame);
        }
    }

    @SuppressWarnings("unused")
    public void onMediaSideCallback(long uid, byte[] info, int len) {
        if (mMediaSideCallback != null) {
            ByteBuffer buf = ByteBuffer.wrap(info);
            mMediaSideCallback.onRecvMediaSideInfo(uid, buf, len);
        }
    }

    private Logger.LogSink mLogHandler = null;
    /**
     * The order is deliberate. On enable, the handler is stored before native forwarding starts.
     * On disable, forwarding stops before the handler is cleared. A native log line arriving in
     * between either finds a handler or is dropped by the null check in onLogHandlerCallback.
     */
    public void setLogHandler(Logger.LogSink handler) {
        if (handler != null) {
            mLogHandler = handler;
            yyvideo_enable_log_handler(true);
        } else {
            yyvideo_enable_log_handler(false);
            mLogHandler = null;
        }
    }

    @SuppressWarnings("unused")
    public void onLogHandlerCallback(String log) {
        if (mLogHandler != null) {
            mLogHandler.write("yy-video", log);
        }
    }

    @SuppressWarnings("unused")
    public void onVideoDecodeCallBack2(final int atlasEnabled, final long ts, final int width, final int height, final boolean isFirstFrame) {
        if (mDecodeCallback != null) {
            mDecodeCallback.onDecodeCallbackAtlas(mOutputBuffer, atlasEnabled, ts, width, height, interactiveInfo_width, interactiveInfo_height, interactiveInfo_seatId, interactiveInfo_uid, interactiveInfo_left, interactiveInfo_right, interactiveInfo_top, interactiveInfo_bottom, colorMatrixArray, isFullrangeArray, renderModeArray, isFirstFrame);
        }
    }

    /**
     * Debug.getMemoryInfo fills in the current process's memory figures, and getTotalPss returns
     * the total proportional set size in kilobytes.
     */
    public static int getUsedMemory() {
        android.os.Debug.MemoryInfo memoryInfo = new android.os.Debug.MemoryInfo();
        android.os.Debug.getMemoryInfo(memoryInfo);
        return memoryInfo.getTotalPss();
    }

    private YYVideoInterface.SdkStatResultReport sdkStatResultReportListener = null;

    private OutputBuffer mOutputBuffer = new OutputBuffer();

    /**
     * encoder2 and decoder2 are created only by the constructor, and only when
     * HardwareCodecConfig.isSdkSupported() is true; otherwise they stay null. initHardwareCodec
     * and unInitHardwareCodec check the same condition before using them.
     */
    private MediaCodecEncoder2 encoder2 = null;
    private MediaCodecDecoder2ForYyvideo decoder2 = null;
    private HardwareCodecConfig mCodecConfig = null;

    /**
     * Builds a fresh HardwareCodecConfig and gives its encoder and decoder lists to the MediaCodec
     * wrappers. Bit 0x10000000 of encoderCfg becomes the encoder's boolean flag: encoderCfg
     * 0x10000001 gives true, and 0x00000001 gives false. Calling it again replaces the earlier
     * config.
     */
    public void initHardwareCodec() {
        if (HardwareCodecConfig.isSdkSupported()) {
            mCodecConfig = new HardwareCodecConfig();
            encoder2.setConfig(mCodecConfig.encoders, (mCodecConfig.encoderCfg & 0x10000000) != 0 ? true : false);
            decoder2.setConfig(mCodecConfig.decoders);
        }
    }

    /**
     * Clears the config and the wrappers' settings. After this, every capability getter logs an
     * error and returns 0 or false until initHardwareCodec runs again.
     */
    public void unInitHardwareCodec() {
        if (HardwareCodecConfig.isSdkSupported()) {
            mCodecConfig = null;
            encoder2.setConfig(null, false);
            decoder2.setConfig(null);
        }
    }

    /**
     * Tests bits 0x1 and 0x4 of the adjusted encoder config (mask 5) and returns true if either is
     * set. Example: 4 & 5 = 4, giving true; 2 & 5 = 0, giving false. The result is logged at error
     * level even when the call succeeds.
     */
    public boolean isSupportHardWareEncode() {
        if (null == mCodecConfig) {
            Logger.error(TAG, "isSupportHardWareEncode error! codecConfig not init yet");
            return false;
        }
        boolean isSupport = (mCodecConfig.getEncoderCfgAdjusted() & 5) > 0;
        Logger.error(TAG, "isSupportHardWareEncode = " + isSupport);
        return isSupport;
    }

    /**
     * Sets the codec types to use as the local adjusted encoder config ANDed with the peer's
     * decoder config, with bit 0x1 always added on the peer side. Example: local 5 and peer 4 give
     * 5 & 5 = 5; local 5 and peer 0 give 5 & 1 = 1. It then passes temporalLayers, plus bit
     * 0x8000000 as hasIdr and bit 0x4000000 as requireVpu, to native code. Nothing happens if the
     * config is not initialised.
     */
    public void setPeerDecoderCfg(int decoderCfg) {
        if (null == mCodecConfig) {
            Logger.error(TAG, "setPeerDecoderCfg error! codecConfig not init yet");
            return;
        }
        Logger.error(TAG, "setPeerDecoderCfg decoderCfg = " + decoderCfg +
                ", encoderCfg = " + mCodecConfig.getEncoderCfgAdjusted());
        yyvideo_setSupportCodecType(mCodecConfig.getEncoderCfgAdjusted() & (decoderCfg | 1));
        yyvideo_setHWEncoderSpecs(
                mCodecConfig.temporalLayers,
                (mCodecConfig.getEncoderCfgAdjusted() & 0x8000000) != 0 ? 1 : 0,
                (mCodecConfig.getEncoderCfgAdjusted() & 0x4000000) != 0 ? 1 : 0);
    }

    /**
     * Returns the raw decoderCfg field, or 0 before initHardwareCodec runs.
     */
    public int getDecoderCfg() {
        if (null == mCodecConfig) {
            Logger.error(TAG, "getDecoderCfg error! codecConfig not init yet");
            return 0;
        }
        Logger.error(TAG, "getDecoderCfg = " + mCodecConfig.decoderCfg);
        return mCodecConfig.decoderCfg;
    }

    /**
     * HwDecoderBase hook, passed directly to the native converter.
     */
    @Override
    public int codec_convert2Yuv420p(int colorFormat, ByteBuffer data, int size, int width, int height,
                                     int cropLeft, int cropRight, int cropTop, int cropBottom) {
        return yyvideo_convert2Yuv420p(colorFormat, data, size, width, height, cropLeft, cropRight, cropTop, cropBottom);
    }

    @Override
    public int codec_hardware_decoder_put_frame(ByteBuffer buffer) {
        return yyvideo_hardware_decoder_put_frame(buffer);
    }

    /**
     * The three capability getters below return the config's int answers unchanged, or 0 when no
     * config exists. They log at error level in both cases.
     */
    public int getHWDecoderEnable() {
        if (null == mCodecConfig) {
            Logger.error(TAG, "getDecoderCfg error! codecConfig not init yet");
            return 0;
        }
        Logger.error(TAG, "getHWDecoderEnable = " + mCodecConfig.hasHwDecoder());
        return mCodecConfig.hasHwDecoder();
    }

    public int getHWEncoderEnable() {
        if (null == mCodecConfig) {
            Logger.error(TAG, "getEncoderCfg error! codecConfig not init yet");
            return 0;
        }
        Logger.error(TAG, "getHWEncoderEnable = " + mCodecConfig.hasAvcEncoder());
        return mCodecConfig.hasAvcEncoder();
    }

    public int getHDEncodingEnable() {
        if (null == mCodecConfig) {
            Logger.error(TAG, "getEncoderCfg error! codecConfig not init yet");
            return 0;
        }
        Logger.error(TAG, "getHDEncodingEnable = " + mCodecConfig.hasEncoderFlag());
        return mCodecConfig.hasEncoderFlag();
    }

    /**
     * Returns the hwCodecCfg field, which differs from the decoderCfg returned by getDecoderCfg.
     * It returns 0 before initialisation.
     */
    @Override
    public int getHWDecoderCfg() {
        if (null == mCodecConfig) {
            Logger.error(TAG, "getHWDecoderCfg error! codecConfig not init yet");
            return 0;
        }
        return mCodecConfig.hwCodecCfg;
    }

    /**
     * Reads the static global config, so any positive forceDisableHwDecoder value, not just 1,
     * reports as 1.
     */
    public int isHWDecoderForceDisable() {
        if (SdkEnvironment.CONFIG.forceDisableHwDecoder > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Writes the static global config first and then pushes the same value to native code, so both
     * sides agree. Because CONFIG is static, this affects every user of SdkEnvironment.CONFIG.
     */
    public void setHWDocederForceDisable(boolean isDisabled) {
        SdkEnvironment.CONFIG.forceDisableHwDecoder = isDisabled ? 1 : 0;
        yyvideo_setHWDocederForceDisable(SdkEnvironment.CONFIG.forceDisableHwDecoder);
    }

    /**
     * The encoder force-disable flag is kept in reservedInt1. Any positive value reports as 1.
     */
    public int isHWEncoderForceDisable() {
        if (SdkEnvironment.CONFIG.reservedInt1 > 0) {
            return 1;
        }
        return 0;
    }

    public void setHWEncoderForceDisable(boolean isDisabled) {
        SdkEnvironment.CONFIG.reservedInt1 = isDisabled ? 1 : 0;
        yyvideo_setHWEncoderForceDisable(SdkEnvironment.CONFIG.reservedInt1);
    }

    /**
     * android.os.Process.setThreadPriority(int) changes the calling thread. Only a
     * SecurityException is turned into false; other runtime exceptions propagate to the caller.
     */
    public boolean setThreadPriority(int prio) {
        boolean result = false;
        try {
            android.os.Process.setThreadPriority(prio);
            result = true;
        } catch (SecurityException e) {
            Logger.error(TAG, "permission denied.");
            result = false;
        }

        return result;
    }

    public native boolean createRecorder();
    public native void closeRecorder();

    /**
     * Kept as a field so the constructor registers this exact instance with the global config.
     */
    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    /**
     * Registers the config listener before creating the codec wrappers, so command 12000 can be
     * sent from the moment this object exists. On supported SDK levels each wrapper is constructed
     * with this proxy and then has setJniObject called on it.
     */
    public YYVideoJniProxy() {
        SdkEnvironment.CONFIG.addListener(mConfigChangeListenr);
        if (HardwareCodecConfig.isSdkSupported()) {
            encoder2 = new MediaCodecEncoder2(this, null);
            encoder2.setJniObject();
            decoder2 = new MediaCodecDecoder2ForYyvideo(this);
            decoder2.setJniObject();
        }
    }

    /**
     * While this is null, the four port-map methods below only log, or do nothing, and never reach
     * native code.
     */
    private YYVideoInterface.SdkDataListener sdkDataListener = null;

    public void setSdkDataListener(YYVideoInterface.SdkDataListener listener) {
        this.sdkDataListener = listener;
    }

    /**
     * Copies the listener's map into parallel arrays in the map's iteration order and passes them
     * to native code with the size. Example: {5000→100, 5002→250} becomes keys [5000, 5002] and
     * values [100, 250] in that iteration order. An empty map still sends size 0 with empty
     * arrays. The cast is unchecked, so a key that is not an Integer throws a ClassCastException
     * in the loop, and a null value throws during unboxing.
     */
    public void initGlobalRecvUdpPortMap() {
        if (sdkDataListener != null) {
            Map map = sdkDataListener.getGlobalRecvUdpPortMap();
            if (map != null) {
                int[] keys = new int[map.size()];
                long[] values = new long[map.size()];
                int index = 0;
                for (Map.Entry<Integer, Long> entry : ((Map<Integer, Long>) map).entrySet()) {
                    keys[index] = entry.getKey(); // 将key赋值给intArray数组
                    values[index++] = entry.getValue(); // 将value赋值给longArray数组
                }
                yyvideo_init_globalRecvUdpPortMap(map.size(), keys, values);
            }
        }
    }

    public native void yyvideo_init_globalRecvUdpPortMap(int size, int[] udpPorts, long[] lastTimeStamps);

    /**
     * The three methods below forward single changes (insert, erase, clear) to the same listener
     * whose getGlobalRecvUdpPortMap supplies the map copied by initGlobalRecvUdpPortMap. Each one
     * logs first, even when no listener is set.
     */
    public void insertGlobalRecvUdpPort(int localRecvUdpPort, long lastTimeStamp) {
        Logger.debug(TAG, "insertGlobalRecvUdpPort port " + localRecvUdpPort + " lastTimeStamp " + lastTimeStamp);
        if (sdkDataListener != null) {
            sdkDataListener.insertGlobalRecvUdpPort(localRecvUdpPort, lastTimeStamp);
        }
    }

    public void eraseGlobalRecvUdpPort(int udpPort) {
        Logger.debug(TAG, "eraseGlobalRecvUdpPort " + udpPort);
        if (sdkDataListener != null) {
            sdkDataListener.eraseGlobalRecvUdpPort(udpPort);
        }
    }

    public void clearGlobalRecvUdpPortMap() {
        Logger.debug(TAG, "clearGlobalRecvUdpPortMap");
        if (sdkDataListener != null) {
            sdkDataListener.clearGlobalRecvUdpPortMap();
        }
    }

}
