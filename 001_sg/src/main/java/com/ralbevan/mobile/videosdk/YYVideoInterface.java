/*
 * Acts as an abstract front end for a video SDK. Most instance methods hand their arguments
 * unchanged to the proxy returned by VideoProxyHolder.getProxy(), while the static methods call
 * YYVideoJniProxy directly. Enum arguments are sent as their ordinal, so reordering SessionType,
 * PlayerRole, MicconnectMode or SdkClientDef changes the numbers the native side receives. The
 * class keeps three pieces of state of its own: a rate-control type used by startVideo, two
 * peer-capability flags that rewrite the congestion and long-GOP settings, and a VideoFrame that
 * holds the connection parameters. prepare stores those parameters, joinChannel overwrites some of
 * them, and networkOP sends them with a server list, while subclasses supply camera handling,
 * sizes and the view.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.sdk.core.DeviceUtils;
import com.ralbevan.mobile.util.Counter;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.MicconnectMode;
import com.ralbevan.mobile.util.PlayerRole;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.SessionType;
import com.ralbevan.mobile.video.VideoFrame;

import java.util.List;
import java.util.Map;

/**
 * Yyvideo SDK 视频接口
 */
public abstract class YYVideoInterface{
    /**
     * 转码器错误码
     */
    public static class Mp4Utils {
        /**
         * Result codes of the two faststart methods below, as returned by native code; 0 means
         * success and the other values name the failure.
         */
        public static final int CONV_ERR_SUC = 0; // 成功
        public static final int CONV_ERR_INVAL = 1; // 错误的输入参数
        public static final int CONV_ERR_FOPEN = 2; // 文件打开错误
        public static final int CONV_ERR_FTPY_SIZE_ABNORMAL = 3; // ftyp source box size异常
        public static final int CONV_ERR_MOOV_SIZE_ABNORMAL = 4; // moov source box size异常
        public static final int CONV_ERR_OUT_OF_MEMORY = 5;       // 内存不足
        public static final int CONV_ERR_FSEEK = 6;
        public static final int CONV_ERR_FTELL = 7;
        public static final int CONV_ERR_FREAD = 8;    //读文件错误
        public static final int CONV_ERR_FWRITE = 9;   //写文件错误
        public static final int CONV_ERR_FILE_CORRUPT = 10;   //文件格式错误
        public static final int CONV_ERR_CMOV_ATOM_NOT_SUPPORT = 11;   //不支持cmov atom
        public static final int CONV_ERR_GET_FILE_SIZE = 12;   //获取文件长度失败
        public static final int CONV_ERR_UNKNOWN = 13;

        /**
         * 将mp4文件从末尾移动到开始位置
         * @param src_mp4   mp4文件路径, not null
         * @param dst_mp4   转码后保存的目的mp4文件路径，not null
         * @return 可能的返回值：
         *           CONV_ERR_SUC 成功
         *           CONV_ERR_INVAL 错误的输入参数
         *           CONV_ERR_FOPEN 文件打开错误
         *           CONV_ERR_FTPY_SIZE_ABNORMAL ftyp source box size异常
         *           CONV_ERR_MOOV_SIZE_ABNORMAL moov source box size异常
         *           CONV_ERR_OUT_OF_MEMORY        内存不足
         *           CONV_ERR_FSEEK
         *           CONV_ERR_FTELL
         *           CONV_ERR_FREAD   //读文件错误
         *           CONV_ERR_FWRITE  //写文件错误
         *           CONV_ERR_FILE_CORRUPT  //文件格式错误
         *           CONV_ERR_CMOV_ATOM_NOT_SUPPORT  不支持cmov atom
         *           CONV_ERR_UNKNOWN
         * @deprecated
         */
        @Deprecated
        public static int processMp4ToEnableFaststart(String src_mp4, String dst_mp4) {
            // Hands both paths to native code and returns its code unchanged; the documented
            // results of this variant leave out CONV_ERR_GET_FILE_SIZE.
            return YYVideoJniProxy.yyvideo_processMp4ToEnableFaststart(src_mp4, dst_mp4);
        }

        /**
         * 将mp4文件从末尾移动到开始位置
         * @param src_mp4   mp4文件路径, not null
         * @param dst_mp4   转码后保存的目的mp4文件路径，not null
         * @return 可能的返回值：
         *           CONV_ERR_SUC 成功
         *           CONV_ERR_INVAL 错误的输入参数
         *           CONV_ERR_FOPEN 文件打开错误
         *           CONV_ERR_FTPY_SIZE_ABNORMAL ftyp source box size异常
         *           CONV_ERR_MOOV_SIZE_ABNORMAL moov source box size异常
         *           CONV_ERR_OUT_OF_MEMORY        内存不足
         *           CONV_ERR_FSEEK
         *           CONV_ERR_FTELL
         *           CONV_ERR_FREAD   //读文件错误
         *           CONV_ERR_FWRITE  //写文件错误
         *           CONV_ERR_FILE_CORRUPT  //文件格式错误
         *           CONV_ERR_CMOV_ATOM_NOT_SUPPORT  不支持cmov atom
         *           CONV_ERR_GET_FILE_SIZE  获取文件长度失败
         *           CONV_ERR_UNKNOWN
         */
        public static int processMp4ToEnableFaststart2(String src_mp4, String dst_mp4) {
            // Forwards the same way as the deprecated variant but through a separate native entry
            // point, whose documented results add CONV_ERR_GET_FILE_SIZE (12).
            return YYVideoJniProxy.yyvideo_processMp4ToEnableFaststart2(src_mp4, dst_mp4);
        }
    }

    /**
     * Keys for setDefType, which sends only the ordinal, so Sdk_IsAnchor travels as 0 and new
     * constants must be appended to keep existing numbers stable.
     */
    public enum SdkClientDef {
        Sdk_IsAnchor,
        ;
    }

    /**
     * SDK保存和获取接收UDP端口的接口
     */
    public interface SdkDataListener {
        /**
         * 保存接收UDP Port
         * @param port 接收UDP端口
         * @param uid  端口所对应的uid
         */
        void insertGlobalRecvUdpPort(int port, long uid);

        /**
         * 移除接收UDP Port
         * @param port 接收UDP端口
         */
        void eraseGlobalRecvUdpPort(int port);

        /**
         * 清除保存的UDP端口
         */
        void clearGlobalRecvUdpPortMap();

        /**
         * 返回所有保存的接收UDP端口的MAP
         * @return 接收UDP端口MAP
         */
        Map<Integer, Long> getGlobalRecvUdpPortMap();
    }

    /**
     * SDK转发统计结果到业务接口抽象
     */
    public interface SdkStatResultReport {
        /**
         * Receives a StatResult from the SDK; it is registered through setSdkStatResultReport.
         */
        void onStatResultReport(final StatResult statResult);
    }
    /**
     * SDK转发统计结果到业务
     */
    public void setSdkStatResultReport(final SdkStatResultReport l) {
        // Passes the listener to the proxy; this class keeps no reference to it.
        VideoProxyHolder.getProxy().setSdkStatResultReport(l);
    }

    /**
     * Reports a single smoothness flag; subclasses implement both the setter and the getter
     * declared below.
     */
    public interface OnVideoPlaySmoothStatusListener {
        void onVideoPlaySmoothStatusUpdate(boolean smooth);
    }

    public abstract void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener);

    public abstract boolean getVideoPlaySmoothStatus();

    /**
     * 设置保存接收UDP Port的监听
     */
    public void setSdkDataListener(final SdkDataListener l) {
        // Hands the port listener to the proxy; this class keeps no reference to it.
        VideoProxyHolder.getProxy().setSdkDataListener(l);
    }

    /**
     * 设置SDK代理
     * @param open 是否开启代理
     * @param ip   代理服务器IP
     * @param port 代理服务器端口
     */
    public static void setProxy(boolean open, int ip, short port) {
        // Static, so it can be called before any instance exists. The IP is a packed int and the
        // port a Java short, so port 40000 must be passed as its 16-bit pattern, which reads as
        // -25536 in Java.
        YYVideoJniProxy.yyvideo_set_proxy_info(open, ip, port);
    }

    /**
     * 设置SDK代理鉴权信息
     * @param open 是否开启代理
     * @param name proxy server的鉴权用户名
     * @param psw proxy server的鉴权密码
     */
    public static void setProxyAuth(boolean open, String name, String psw) {
        // Static native call that passes the open flag, the user name and the password as given.
        YYVideoJniProxy.yyvideo_set_proxy_auth_name(open, name, psw);
    }
	
    /**
     * Sends both arrays to the proxy unchanged; their lengths are not checked here.
     */
    public void setConfigs(int[] protoIds, int[] values) {
        VideoProxyHolder.getProxy().yyvideo_setConfigs(protoIds, values);
    }

    public void setUid(long uid) {
        VideoProxyHolder.getProxy().yyvideo_setUid(uid);
    }

    public void setBackground(boolean isBackground) {
        VideoProxyHolder.getProxy().yyvideo_setBackground(isBackground);
    }

    public void setRemoteBackground(long uid, boolean isBackground) {
        VideoProxyHolder.getProxy().yyvideo_setRemoteBackground(uid, isBackground);
    }

    public void setInitCodeRate(int rate) {
        VideoProxyHolder.getProxy().yyvideo_setInitCodeRate(rate);
    }

    public void setCodeRateRange(int minRate, int maxRate) {
        VideoProxyHolder.getProxy().yyvideo_setCodeRateRange(minRate, maxRate);
    }

    public void setStatId(int statId) {
        VideoProxyHolder.getProxy().yyvideo_setStatId(statId);
    }

    public int getCodeRate() {
        return VideoProxyHolder.getProxy().yyvideo_getCodeRate();
    }

    public void setInitFrameRate(int frameRate) {
        VideoProxyHolder.getProxy().yyvideo_setInitFrameRate(frameRate);
    }

    public int getFrameRate() {
        return VideoProxyHolder.getProxy().yyvideo_getFrameRate();
    }
    
    public void setPeerDecoderCfg(int cfg) {
        VideoProxyHolder.getProxy().setPeerDecoderCfg(cfg);
    }

    public void initHardwareCodec() {
        VideoProxyHolder.getProxy().initHardwareCodec();
    }
    
    public int getHWDecoderEnable() {
        return VideoProxyHolder.getProxy().getHWDecoderEnable();
    }
    
    public int isHWDecoderForceDisable() {
        return VideoProxyHolder.getProxy().isHWDecoderForceDisable();
    }
    
    public void setHWDocederForceDisable(boolean isDisable) {
        VideoProxyHolder.getProxy().setHWDocederForceDisable(isDisable);
    }
    
    public int getHWEncoderEnable() {
        return VideoProxyHolder.getProxy().getHWEncoderEnable();
    }
    
    public int isHWEncoderForceDisable()    {
        return VideoProxyHolder.getProxy().isHWEncoderForceDisable();
    }
    
    public void setHWEncoderForceDisable(boolean isDisable) {
        VideoProxyHolder.getProxy().setHWEncoderForceDisable(isDisable);
    }
    
    public int getHDEncodingEnable() {
        return VideoProxyHolder.getProxy().getHDEncodingEnable();
    }

    public int getCodecType()
    {
        return VideoProxyHolder.getProxy().yyvideo_getCodecType();
    }

    /**
     * The getters from here on return the proxy's value as is, and this class caches none of them.
     */
    public int getWriteCodeRate() {
        return VideoProxyHolder.getProxy().yyvideo_getWriteCodeRate();
    }

    public int getKeyTcpAVSwitch() {
        return VideoProxyHolder.getProxy().yyvideo_getKeyTcpAVSwitch();
    }

    public int getKeyLoginPackageLengthRandom() {
        return VideoProxyHolder.getProxy().yyvideo_getKeyLoginPackageLengthRandom();
    }

    public int getReadCodeRate() {
        return VideoProxyHolder.getProxy().yyvideo_getReadCodeRate();
    }

    public int getBytesSend() {
        return VideoProxyHolder.getProxy().yyvideo_getBytesSend();
    }

    public int getBytesRecv() {
        return VideoProxyHolder.getProxy().yyvideo_getBytesRecv();
    }

    public int getRtt() {
        return VideoProxyHolder.getProxy().yyvideo_getRtt();
    }

    public int getLossRate() {
        return VideoProxyHolder.getProxy().yyvideo_getLossRate();
    }

    public int getRxLossRate() {
        return VideoProxyHolder.getProxy().yyvideo_getRxLossRate();
    }

    public int getLossPackageCount() {
        return VideoProxyHolder.getProxy().yyvideo_getLossPackageCount();
    }

    public int getExtraDelayForSug() {
        return VideoProxyHolder.getProxy().yyvideo_getExtraDelayForSug();
    }

    public int getDeccodeType() {
        return VideoProxyHolder.getProxy().yyvideo_getDeccodeType();
    }

    /**
     * Returns the proxy's boolean, and the caller's info array is passed through as given.
     */
    public boolean getFirstFrameInfo(long uid, int[] info) {
        return VideoProxyHolder.getProxy().yyvideo_getFirstFrameInfo(uid, info);
    }

    public int getRttP2P() {
        return VideoProxyHolder.getProxy().yyvideo_getRttP2P();
    }

    public int getSocketType() {
        return VideoProxyHolder.getProxy().yyvideo_getSocketType();
    }

    /**
     * 获取媒体链路加密状态
     * @return 加密状态
     */
    public int getEncryptionStatus() {
        return VideoProxyHolder.getProxy().yyvideo_getEncryptionStatus();
    }

    public int getFirstConnectionType() {
        return VideoProxyHolder.getProxy().yyvideo_getFirstConnectionType();
    }

    public int getVideoBrokenCount() {
        return VideoProxyHolder.getProxy().yyvideo_getVideoBrokenCount();
    }

    public int getVideoBrokenTime() {
        return VideoProxyHolder.getProxy().yyvideo_getVideoBrokenTime();
    }

    public byte[] getVideoConnectorTraceData() {
        return VideoProxyHolder.getProxy().yyvideo_get_videoconnector_trace_data();
    }

    /**
     * Offset and size go to the proxy unchanged, and the byte array it returns is handed back
     * directly.
     */
    public byte[] getVideoStatsEventsData(int offset, long size) {
        return VideoProxyHolder.getProxy().yyvideo_get_stats_events_data(offset, size);
    }

    public int getVideoEncodeBytes() {
        return VideoProxyHolder.getProxy().yyvideo_getVideoEncodeBytes();
    }

    public int getBandwidth() {
        return VideoProxyHolder.getProxy().yyvideo_getBandwidth();
    }

    public float getLinkRecvLossRate() {
        return VideoProxyHolder.getProxy().yyvideo_getLinkRecvLossRate();
    }

    public int getPlayFrameRate(long uid) {
        return VideoProxyHolder.getProxy().yyvideo_getPlayFrameRate(uid);
    }

    public int getEncodeCount() {
        return VideoProxyHolder.getProxy().yyvideo_getEncodeFrameCount();
    }

    public int getCameraCapCount() {
        return VideoProxyHolder.getProxy().yyvideo_getCameraFrameCount();
    }

    public int getPlayedFrameCount() {
        return VideoProxyHolder.getProxy().yyvideo_getPlayedFrameCount();
    }

    public int getLastEncodeTime() {
        return VideoProxyHolder.getProxy().yyvideo_getLastEncodeTime();
    }

    public int getLastDownsamplingTime() {
        return VideoProxyHolder.getProxy().yyvideo_getLastDownsamplingTime();
    }

    public void enableLoopback(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_setNetworkLoopTestMode(enable);
    }

    public void setBroadercastUid(long uid) {
        VideoProxyHolder.getProxy().yyvideo_setBroadcastUid(uid);
    }

    public void enableP2pInServer(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableP2pInServer(enable);
    }

    public void enableFecVideo(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableFec(enable);
    }

    public void enableP2pVideo(boolean enable) {
        // Besides the flag, the current Counter.getCount() value is read at call time and sent
        // along.
        VideoProxyHolder.getProxy().yyvideo_enableP2pPunch(enable, Counter.getCount());
    }

    public void enableVideoP2pModify(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableVideoModifiedP2p(enable);
    }

    public void enableVideoDataWithAck(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableVideoDataWithAck(enable);
    }

    public void remoteVideoIsClosed(boolean closed) {
        VideoProxyHolder.getProxy().yyvideo_remoteVideoIsClosed(closed);
    }

    public void setIsCaller(boolean caller) {
        VideoProxyHolder.getProxy().yyvideo_setIsCaller(caller);
    }

    public void setRoundCorner(boolean open) {
        VideoProxyHolder.getProxy().yyvideo_setRoundCorner(open);
    }
    
    public void resumeVideoFromServer() {
        // Resume and pause share one native call: resume sends false here, and pause sends true
        // below.
        VideoProxyHolder.getProxy().yyvideo_startMuteReq(false);
    }

    public void pauseVideoFromServer() {
        VideoProxyHolder.getProxy().yyvideo_startMuteReq(true);
    }

    public void muteLocalVideoStream(boolean mute) {
        VideoProxyHolder.getProxy().yyvideo_mute_local_video_stream(mute);
    }

    public void muteRemoteVideoStream(long uid, boolean muted) {
        VideoProxyHolder.getProxy().yyvideo_mute_remote_video_stream(uid, muted);
    }

    public void muteAllRemoteVideoStreams(boolean mute) {
        VideoProxyHolder.getProxy().yyvideo_mute_all_remote_video_streams(mute);
    }

    public void setDefaultMuteAllRemoteVideoStreams(boolean mute) {
        VideoProxyHolder.getProxy().yyvideo_set_default_mute_all_remote_video_streams(mute);
    }

    public void enableMic(long sid, boolean enable, int actionType, String anchorUid) {
        VideoProxyHolder.getProxy().yyvideo_enable_mic(sid, enable, actionType, anchorUid);
    }

    /**
     * Rate-control type passed to yyvideo_connectVS by startVideo. It starts at 2 and only
     * setRCMethod changes it, so a new value must be set before startVideo to take effect.
     */
    private int mRCMethodType = 2;

    public void setRCMethod(int rcMethod)
    {
        // Only stores the value; nothing is sent to the SDK until startVideo runs.
        mRCMethodType = rcMethod;
    }
    
    public void enableCongestionControl(boolean enable) {
        // Maps the flag to mode 0 when false and 1 when true. Other modes, such as the 3 that
        // setPeerSupportLongGop checks for, are never set by this method.
        if (!enable)
        	VideoProxyHolder.getProxy().yyvideo_setCongestionControlMode(0);
        else
        	VideoProxyHolder.getProxy().yyvideo_setCongestionControlMode(1);
    }

    /**
     * Last capability reported for the peer; each flag is read only inside its own setter, right
     * after it is stored.
     */
    private boolean peerSupportNewAlgo = false;
    private boolean peerSupportLongGop = false;

    /**
     * Called with false, the mode passes through enableCongestionControl, which can set only 0 or
     * 1.
     */
    public void setPeerSupportNewAlgo(boolean supportNew) {
        peerSupportNewAlgo = supportNew;
        // When the peer lacks the new algorithm, re-applies the current congestion mode through
        // enableCongestionControl, which can only set 0 or 1. A mode of 0 stays 0, and any other
        // mode, e.g. 3, is rewritten to 1. When the peer supports it, the mode is kept as is.
        if (!peerSupportNewAlgo) {
            enableCongestionControl(VideoProxyHolder.getProxy().yyvideo_getCongestionControlMode() != 0);
        }
    }

    public void setPeerSupportLongGop(boolean supportLongGop) {
        peerSupportLongGop = supportLongGop;
        // Long GOP is turned on only when the peer supports it and the current mode reads 3. For
        // example, peer support with mode 1 sends false. Calling setPeerSupportNewAlgo(false)
        // first rewrites mode 3 to 1, so a call made after it also sends false.
        if (peerSupportLongGop && VideoProxyHolder.getProxy().yyvideo_getCongestionControlMode() == 3) {
            VideoProxyHolder.getProxy().yyvideo_setLongGopEnabled(true);
        } else {
            VideoProxyHolder.getProxy().yyvideo_setLongGopEnabled(false);
        }
    }

    public void enableVideoInterleave(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableVideoInterleave(enable);
    }

    public void enableModifiedCongestionControl(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableModifiedCongestionControl(enable);
    }

    /**
     * Applies the flag twice: native debugging at the given level, then the Java Logger with the
     * same flag.
     */
    public void enableDebug(boolean enable, int debugLevel) {
        VideoProxyHolder.getProxy().yyvideo_enableDebug(enable, debugLevel);
        // Logger.setEnabled(false) also runs when enable is false, so this switches Java logging
        // off as well as on.
        Logger.setEnabled(enable);
    }

    /**
     * @param enable 是否开启常驻
     */
    public void enableResident(boolean enable) {
        // Only the true case reaches native code; enableResident(false) does nothing at all.
        if (enable) {
            VideoProxyHolder.getProxy().yyvideo_enableResident();
        }
    }

    public void initLog() {
        VideoProxyHolder.getProxy().yyvideo_initLog();
    }

    public void setLogHandler(final Logger.LogSink handler) {
        VideoProxyHolder.getProxy().setLogHandler(handler);
    }

    /**
     * 设置会话类型
     * @param session 会话类型
     */
    public void setSessionType(SessionType session)
    {
        // Sends only the ordinal, so the order of the SessionType constants decides the number the
        // native side gets.
        VideoProxyHolder.getProxy().yyvideo_setSessionType(session.ordinal());
    }

    public void setPlayerRole(PlayerRole role) {
        VideoProxyHolder.getProxy().yyvideo_setPlayerRole(role.ordinal());
    }

    public void setPlayerRoleAndSeatId(PlayerRole role, int micSlotId) {
        // The role is sent as its ordinal and the seat id is sent unchanged.
        VideoProxyHolder.getProxy().yyvideo_setPlayerRoleAndSeatId(role.ordinal(), micSlotId);
    }

    /**
     * 开启或关闭多会议直播策略
     *
     * @param enabled enabled
     */
    public void enableMultiConferenceLivePolicy(boolean enabled) {
        VideoProxyHolder.getProxy().yyvideo_enableMultiConferenceLivePolicy(enabled);
    }

    /**
     * The byte is sent as given, so values above 127 arrive as negative Java bytes.
     */
    public void setSsrcId(byte ssrcId) {
        VideoProxyHolder.getProxy().yyvideo_setSsrcId(ssrcId);
    }

    public void preMicconnect(PlayerRole role) {
        VideoProxyHolder.getProxy().yyvideo_preMicconnect(role.ordinal());
    }

    /**
     * 交互直播用户信息
     */
    public static class InteractiveUserInfo{
        public long uid;

        public short top;
        public short left;
        public short right;
        public short bottom;

        public short orientation;
    }

    public void setLiveType(int liveType) {
        VideoProxyHolder.getProxy().yyvideo_setLiveType(liveType);
    }


    /** 输入 SDK 状态类型和 该类型的状态值 */
    public void setDefType(SdkClientDef sdkClientDefType, int value) {
        // Sends the key's ordinal and the value as two ints.
        VideoProxyHolder.getProxy().yyvideo_setDefType(sdkClientDefType.ordinal(), value);
    }

    public void setInteractiveDisabledSeatIds(int disabledSeatIds) {
        VideoProxyHolder.getProxy().yyvideo_setInteractiveDisabledSeatIds(disabledSeatIds);
    }

    public void setHasMicconnectUser(boolean hadUser) {
        VideoProxyHolder.getProxy().yyvideo_setHasMicconnectUser(hadUser);
    }

    public void setMicconnectMode(MicconnectMode mode) {
        VideoProxyHolder.getProxy().yyvideo_setMicconnectMode(mode.ordinal());
    }

    public void markMicLinkUserAccepted() {
        VideoProxyHolder.getProxy().yyvideo_markMicLinkUserAccepted();
    }

    /**
     * 设置与PC交互的信息
     */
    public void setExchangeInfoWithPC(byte[] infoData, int playerNum, boolean joinClient, boolean living, boolean broadcasting) {
        VideoProxyHolder.getProxy().yyvideo_setExchangeInfoWithPC(infoData, playerNum, joinClient, living, broadcasting);
    }

    /**
     * 获取与PC交互的信息
     *
     * @return 二进制数据
     */
    public byte[] getExchangeInfoWithPC(boolean save, boolean needPush, boolean broadcasting, long player_id) {
        return VideoProxyHolder.getProxy().yyvideo_getExchangeInfoWithPC(save, needPush, broadcasting, player_id);
    }

    public void enableGroup(boolean enable) {
        VideoProxyHolder.getProxy().yyvideo_enableGroup(enable);
    }

    /**
     * 设定视频码率调整的输入参数
     */
    public void setVideoInfoList(int[] width, int[] height, int[] qmin, int[] qmax, int[] v1, int[] v2) {
        // The six arrays are forwarded unchanged and are not checked here for equal length.
        VideoProxyHolder.getProxy().yyvideo_setVideoInfoList(width, height, qmin, qmax, v1, v2);
    }

    /**
     * 设定视频码率调整的输入参数
     */
    public void setVideoInfoList2(int[] width, int[] height, int[] fps, int[] qmin, int[] qmax, int[] bpp, int[] bitrate) {
        // Works like setVideoInfoList but with seven arrays, adding frame rate, bpp and bitrate.
        VideoProxyHolder.getProxy().yyvideo_setVideoInfoList2(width, height, fps, qmin, qmax, bpp, bitrate);
    }

    /**
     * 设置编码码率上限
     */
    public void setEncodeBitrateLimit(int kbps) {
        VideoProxyHolder.getProxy().yyvideo_setEncodeBitrateLimit(kbps);
    }

    /**
     * 检查视频连接
     */
    public void checkConnect() {
        VideoProxyHolder.getProxy().yyvideo_checkConnect();
    }

    /**
     * 触发原生层崩溃
     */
    public static void triggerCrash() {
        // Static native call with no arguments, so it can be made without an instance.
        YYVideoJniProxy.yyvideo_triggerCrash();
    }

    /**
     * 低质量比例检测
     * @param minFr 最小帧率
     * @param interval 统计间隔时间（单位ms）
     * @param timeToStat 开启统计的倒计时
     */
    public void setLowQualityMonitor(int minFr, int interval, int timeToStat) {
        VideoProxyHolder.getProxy().yyvideo_setLowQualityMonitor(minFr, interval, timeToStat);
    }

    /**
     * 处理重新获取地址逻辑
     */
    public void handleReget(List<IPInfo> list, long channelId, int ticket) {
        // Flattens the list into three arrays indexed by position. ips[i] is the i-th entry's ip,
        // and its TCP and UDP port lists become short arrays through DeviceUtils.toShortArray. An
        // empty list sends three empty arrays, and a null list throws at size().
        int[] ips = new int[list.size()];
        short[][] tcpPorts = new short[list.size()][];
        short[][] udpPorts = new short[list.size()][];

        // The index is kept by hand because the list is walked with for-each, which works for any
        // List type.
        int i = 0;
        for (IPInfo info : list) {
            ips[i] = info.ip;
            tcpPorts[i] = DeviceUtils.toShortArray(info.tcpPorts);
            udpPorts[i] = DeviceUtils.toShortArray(info.udpPorts);
            i++;
        }

        VideoProxyHolder.getProxy().yyvideo_handleRegetRes(ips, tcpPorts, udpPorts, channelId, ticket);
    }

    /**
     * 停止视频统计
     */
    public void stopStat() {
        VideoProxyHolder.getProxy().yyvideo_stopStat();
    }

    /**
     * 查询是否支持硬件编码
     */
    public boolean isSupportHardWareEncode() {
        return VideoProxyHolder.getProxy().isSupportHardWareEncode();
    }

    public void setCallAccepted(boolean videoCallAccepted) {
        VideoProxyHolder.getProxy().yyvideo_setCallAccepted(videoCallAccepted);
    }

    /**
     * Holds the parameters saved by prepare: startTime=startUid, endTime=sid, sentTime=ssid,
     * receivedTime=topcid, width=subcid, height=token, format=sticket, yData=pic, uvData=uvPic. It
     * is protected, so subclasses can read it.
     */
    protected VideoFrame mVideoId = new VideoFrame();

    /**
     * 保存连接参数，供networkOP使用
     */
    public void prepare(long startUid, long sid, long ssid, long topcid, int subcid,
                        int token, int sticket, byte[] pic, byte[] uvPic) {
        // The log labels ssid as ownerUid, topcid as channelCreatedTs and token as loginStamp;
        // sticket and both byte arrays are not logged.
        Logger.info("yy-biz", "prepare: uid=" + startUid + ", sid=" + sid
                + ", ownerUid=" + ssid + ", channelCreatedTs=" + topcid
                + ", loginStamp=" + token);
        // Only stores the values; nothing reaches the SDK until networkOP reads them back.
        mVideoId.startTime = startUid;
        mVideoId.endTime = sid;
        mVideoId.sentTime = ssid;
        mVideoId.receivedTime = topcid;
        mVideoId.width = subcid;
        mVideoId.height = token;
        mVideoId.yData = pic;
        mVideoId.uvData = uvPic;
        mVideoId.format = sticket;
    }

    /**
     * 加入频道
     */
    public void joinChannel(long sid, long ssid, int token, int sticket,
                            List<IPInfo> serverList, byte[] protos, int appId) {
        // Flattens the list by position in the same way as handleReget.
        int[] ips = new int[serverList.size()];
        short[][] tcpPorts = new short[serverList.size()][];
        short[][] udpPorts = new short[serverList.size()][];
        int index = 0;
        for (IPInfo ipInfo : serverList) {
            ips[index] = ipInfo.ip;
            tcpPorts[index] = DeviceUtils.toShortArray(ipInfo.tcpPorts);
            udpPorts[index] = DeviceUtils.toShortArray(ipInfo.udpPorts);
            index++;
        }

        // receivedTime and width are read and written back, so they keep the values prepare gave
        // them; startTime and yData are not touched here.
        long pic = mVideoId.receivedTime;
        int ph = mVideoId.width;
        // Replaces the sid, ssid, token and sticket slots and puts protos into uvData. A later
        // networkOP therefore sends this channel's values, with protos in place of prepare's
        // uvPic.
        mVideoId.endTime = sid;
        mVideoId.sentTime = ssid;
        mVideoId.receivedTime = pic;
        mVideoId.width = ph;
        mVideoId.height = token;
        mVideoId.uvData = protos;
        mVideoId.format = sticket;
        // appId and the server arrays go only to native code and are not stored in mVideoId.
        VideoProxyHolder.getProxy().yyvideo_join_channel(sid, ssid, token, ips, tcpPorts, udpPorts, protos, appId);
    }

    public void leaveChannel() {
        VideoProxyHolder.getProxy().yyvideo_leave_channel();
    }

    public void joinPKChannel(long sid, long ssid, int token, byte[] pic, List<IPInfo> serverList, byte[] uvPic, int sticket, int pver) {
        // Flattens the list by position in the same way as handleReget.
        int[] ips = new int[serverList.size()];
        short[][] tcpPorts = new short[serverList.size()][];
        short[][] udpPorts = new short[serverList.size()][];
        int index = 0;
        for (IPInfo ipInfo : serverList) {
            ips[index] = ipInfo.ip;
            tcpPorts[index] = DeviceUtils.toShortArray(ipInfo.tcpPorts);
            udpPorts[index] = DeviceUtils.toShortArray(ipInfo.udpPorts);
            index++;
        }
        // Unlike joinChannel, this leaves mVideoId untouched, so a later networkOP still sends the
        // values from prepare and joinChannel.
        VideoProxyHolder.getProxy().yyvideo_join_pk_channel(sid, ssid, token, pic, ips, tcpPorts, udpPorts, uvPic, sticket, pver);
    }

    public void leavePKChannel(long topcid) {
        VideoProxyHolder.getProxy().yyvideo_leave_pk_channel(topcid);
    }

    public void setOperator(String operator, int channelId) {
        VideoProxyHolder.getProxy().yyvideo_set_operator(operator, channelId);
    }

    public void setCountry(String country) {
        VideoProxyHolder.getProxy().yyvideo_set_country(country);
    }

    public void setJoinChannelProtocolVersion(int version) {
        VideoProxyHolder.getProxy().yyvideo_set_join_channel_protocol_version(version);
    }

    public void networkOP(List<IPInfo> ipInfos, int actionType) {
        int[] ips = new int[ipInfos.size()];
        short[][] tcpPorts = new short[ipInfos.size()][];
        short[][] udpPorts = new short[ipInfos.size()][];
        int i = 0;
        for (IPInfo info : ipInfos) {
            // Logs each entry at debug level before it is copied into the arrays.
            Logger.debug("yy-biz", "networkOP " + info.toString());
            ips[i] = info.ip;
            tcpPorts[i] = DeviceUtils.toShortArray(info.tcpPorts);
            udpPorts[i] = DeviceUtils.toShortArray(info.udpPorts);
            i++;
        }

        // Reads mVideoId back in prepare's parameter order (startUid, sid, ssid, topcid, subcid,
        // token, sticket, pic), then the server arrays, uvData and actionType. If prepare never
        // ran, it sends whatever a freshly constructed VideoFrame holds.
        VideoProxyHolder.getProxy().yyvideo_prepare(mVideoId.startTime, mVideoId.endTime, mVideoId.sentTime, mVideoId.receivedTime,
                mVideoId.width, mVideoId.height, mVideoId.format, mVideoId.yData,
                ips, tcpPorts, udpPorts, mVideoId.uvData, actionType);
    }

    public void startVideo() {
        // The decoder mask and the force-disable flag from SdkEnvironment.CONFIG are applied and
        // the receive-port map is initialised before the connect call, so all of them are in place
        // when it runs.
        VideoProxyHolder.getProxy().yyvideo_setHWDecoderMask(VideoProxyHolder.getProxy().getHWDecoderCfg());
        VideoProxyHolder.getProxy().yyvideo_setHWDocederForceDisable(SdkEnvironment.CONFIG.forceDisableHwDecoder);
        VideoProxyHolder.getProxy().initGlobalRecvUdpPortMap();
        // The sizes come from the subclass's four abstract getters and the rate-control type comes
        // from setRCMethod; the last two arguments are always 0.
        VideoProxyHolder.getProxy().yyvideo_connectVS( getEncodeWidth(), getEncodeHeight(),
                                                        getCameraOpenWidth(), getCameraOpenHeight(), mRCMethodType, 0, 0);
    }

    /**
     * 切换摄像头
     * @param cameraId 摄像头id
     */
    public abstract boolean switchCamera(int cameraId);

    public abstract void pauseCapture();

    public abstract void resumeCapture();

    public abstract int getVideoDuration();

    /**
     * 清除首个视频包数据标志
     */
    public void clearFirstVideoPacketDataFlag() {
        VideoProxyHolder.getProxy().yyvideo_clearFirstVideoPacketDataFlag();
    }

    /**
     * startVideo reads these four sizes only when it connects, so values a subclass returns after
     * that do not affect the call.
     */
    public abstract int getCameraOpenWidth();
    public abstract int getCameraOpenHeight();
    public abstract int getEncodeWidth();
    public abstract int getEncodeHeight();

    public abstract void setEncodeResolution(int width, int height);

    /**
     * 设置显示视图
     */
    public abstract void setShowView(GLSurfaceView surfaceView);

    /**
     * 获取远端视频宽度
     */
    public abstract int getRemoteWidth();
    /**
     * 获取远端视频高度
     */
    public abstract int getRemoteHeight();
}
