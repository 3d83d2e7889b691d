package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralbevan.mobile.audio.BuildInfo;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.impl.callback.JoinChannelCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnChannelUsersCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnSetPriorityUidListCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnUserInfoListNotifyCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.OnUserInfoNotifyCallbackWrapper;
import sg.bigo.opensdk.api.impl.callback.RoomOperateCallbackWrapper;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.audio.VideoServiceProxy;
import sg.bigo.opensdk.lbs.endpoint.LbsClient;
import sg.bigo.opensdk.rtm.TestEnv;
import sg.bigo.opensdk.stat.device.UserEvent;
import sg.bigo.opensdk.stat.device.UserEvent.UserEventCode;
import sg.bigo.opensdk.utils.Log;

/**
 * The engine IAVEngine.create returns: builds one AVContext with every module and hands each call
 * to the manager or service that carries it. The app's result callbacks run on the callback
 * looper. The calls the session report records send their user event to the statistics manager.
 */
public class AVEngineProxy extends IAVEngine {
    private static final String TAG = Constants.getLogTag(AVEngineProxy.class);

    private final AVContext mAVContext;
    @NonNull
    private final Handler mCallbackHandler;

    /**
     * Gives the common library the application context, which the device id and the foreground
     * tracker need before any module exists.
     */
    public static void preload(Context appCtx, boolean noDex) {
        sg.bigo.common.z.z.y.z().z(appCtx);
    }

    /**
     * The test env reaches the LBS client before the modules are built, since the LBS client reads
     * it when constructed. Without a looper the callbacks run on the main looper.
     */
    public AVEngineProxy(Context appCtx, boolean noDex, String appId, Looper looper,
            IAVEngineCallback callback, TestEnv env) {
        Log.i(TAG, "create engine appId " + appId + ", noDex " + noDex);
        LbsClient.setTestEnv(env);
        Looper callbackLooper = looper != null ? looper : Looper.getMainLooper();
        mCallbackHandler = new Handler(callbackLooper);
        mAVContext = new AVContext(appCtx, appId, callbackLooper);
        mAVContext.init(new AVEngineFactoryImpl(appCtx, mAVContext));
        mAVContext.addHandler(callback);
    }

    @Override
    public void addCallback(IAVEngineCallback callback) {
        mAVContext.addHandler(callback);
    }

    @Override
    public void removeCallback(IAVEngineCallback callback) {
        mAVContext.removeHandler(callback);
    }

    @Override
    public void registerLocalUserAccount(String sdkuid, @NonNull OnUserInfoNotifyCallback callback) {
        mAVContext.getUserAccountManager().registerLocalUserAccount(sdkuid,
                new OnUserInfoNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void getUserInfoByUserAccount(String sdkuid, @NonNull OnUserInfoNotifyCallback callback) {
        mAVContext.getUserAccountManager().getUserInfoByUserAccount(sdkuid,
                new OnUserInfoNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void getUserInfoByUid(long uid, @NonNull OnUserInfoNotifyCallback callback) {
        mAVContext.getUserAccountManager().getUserInfoByUid(uid,
                new OnUserInfoNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void getUserInfoListByUids(long sdkuid, List<Long> uids, @NonNull OnUserInfoListNotifyCallback callback) {
        mAVContext.getUserAccountManager().getUserInfoListByUids(sdkuid, uids,
                new OnUserInfoListNotifyCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void setChannelProfile(int profile) {
        mAVContext.getChannelManager().setChannelProfile(profile);
    }

    @Override
    public void setClientRole(int role) {
        mAVContext.getChannelManager().setClientRole(role);
    }

    @Override
    public void joinChannel(String channelName, String token, long appUid, String option, @NonNull JoinChannelCallback callback) {
        mAVContext.getChannelManager().joinChannel(token, channelName, appUid, option,
                new JoinChannelCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void joinChannelWithUserAccount(String channelName, String token, String sdkuid, String option, @NonNull JoinChannelCallback callback) {
        mAVContext.getChannelManager().joinChannelWithUserAccount(token, channelName, sdkuid, option,
                new JoinChannelCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void leaveChannel() {
        mAVContext.getChannelManager().leaveChannel();
    }

    @Override
    public void joinPKChannel(String channelName, String token, String extra, long appUid, @NonNull JoinChannelCallback callback) {
        mAVContext.getChannelManager().joinPKChannel(token, channelName, extra, appUid,
                new JoinChannelCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void leavePKChannel() {
        mAVContext.getChannelManager().leavePKChannel();
    }

    @Override
    public void attachRendererView(BigoRendererView bigoRendererView) {
        mAVContext.getVideoManager().attachRendererView(bigoRendererView);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_VIEW)
                .putValue("viewHashCode", bigoRendererView.hashCode()));
    }

    @Override
    public void setupLocalVideo(@NonNull VideoCanvas localCanvas) {
        mAVContext.getVideoManager().setupLocalVideo(localCanvas);
    }

    @Override
    public void setupRemoteVideo(@NonNull VideoCanvas remoteCanvas) {
        mAVContext.getVideoManager().setupRemoteVideo(remoteCanvas);
    }

    @Override
    public void setupLocalView(BigoVideoCanvas bigoVideoCanvas) {
        mAVContext.getVideoService().setRemoteRenderView(bigoVideoCanvas.uid, bigoVideoCanvas.mGLSurfaceView);
    }

    @Override
    public void setupRemoteView(BigoVideoCanvas bigoVideoCanvas) {
        mAVContext.getVideoService().removeRemoteRenderView(bigoVideoCanvas.uid, bigoVideoCanvas.mGLSurfaceView);
    }

    @Override
    public void startPreview() {
        mAVContext.getVideoManager().startPreview();
    }

    @Override
    public void stopPreview() {
        mAVContext.getVideoManager().stopPreview();
    }

    @Override
    public void setAppConfig(AppConfig appConfig) {
        mAVContext.getClientConfig().setAppConfig(appConfig);
    }

    @Override
    public int setLiveTranscoding(LiveTranscoding transcoding) {
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.LIVE_TRANSCODING_START));
        return mAVContext.getChannelManager().setLiveTranscoding(transcoding);
    }

    @Override
    public void stopLiveTranscoding() {
        mAVContext.getChannelManager().stopLiveTranscoding();
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.LIVE_TRANSCODING_STOP));
    }

    @Override
    public int addPublishStreamUrl(String url) {
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.PUBLISH_STREAM_START));
        return mAVContext.getChannelManager().addPublishStreamUrl(url);
    }

    @Override
    public int removePublishStreamUrl(String url) {
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.PUBLISH_STREAM_STOP));
        return mAVContext.getChannelManager().removePublishStreamUrl(url);
    }

    /**
     * Side info is sent only while either flag is set, in video frames when the video flag is set and in
     * audio frames otherwise.
     */
    @Override
    public void setMediaSideFlags(boolean isAudioFlag, boolean isVideoFlag, int period) {
        mAVContext.mIsEnableSendSeiInfo = isAudioFlag || isVideoFlag;
        mAVContext.mIsSeiSendInVideoFrame = isVideoFlag;
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_MEDIA_SIDE_FLAGS)
                .putValue("start", mAVContext.mIsEnableSendSeiInfo)
                .putValue("onlyAudioPublish", isAudioFlag && !isVideoFlag)
                .putValue("seiSendType", period));
    }

    @Override
    public void sendMediaSideInfo(ByteBuffer byteBuffer) {
        if (!mAVContext.mIsEnableSendSeiInfo) {
            return;
        }
        if (mAVContext.mIsSeiSendInVideoFrame) {
            mAVContext.getVideoService().pushBuffer(byteBuffer);
        } else {
            mAVContext.getAudioService().pushBuffer(byteBuffer);
        }
    }

    @Override
    public void setBigoMediaSideCallback(BigoMediaSideCallback mediaSideCallback) {
        mAVContext.getAudioService().setSideCallback(mediaSideCallback);
        mAVContext.getVideoService().setSideCallback(mediaSideCallback);
    }

    @Override
    public void enableCustomVideoCapture(boolean enable) {
        mAVContext.getVideoManager().enableCustomVideoCapture(enable);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.ENABLE_CUSTOM_CAPTURE).putValue("enable", enable));
    }

    @Override
    public void sendCustomVideoCaptureTextureData(int textureId, int width, int height, int rotation, boolean transposed, double timeStamp) {
        mAVContext.getVideoService().setCropParams(textureId, width, height, rotation, transposed, timeStamp);
    }

    @Override
    public int sendCustomVideoCaptureRawData(ByteBuffer buffer, int length, LorleliaVideoFrameParam capturedVideoFrame, double timeStamp) {
        return mAVContext.getVideoService().pushVideoFrame(buffer, length, capturedVideoFrame, timeStamp);
    }

    @Override
    public void preConnectLink() {
        mAVContext.getChannelManager().preConnectLbs();
    }

    @Override
    public int getConnectionState() {
        return mAVContext.getChannelManager().getConnectionState();
    }

    @Override
    public void renewToken(String token) {
        mAVContext.getChannelManager().renewToken(token, false, 0);
    }

    @Override
    public void queryChannelUsers(int startIndex, @NonNull OnChannelUsersCallback callback) {
        mAVContext.getChannelManager().queryChannelUsers(startIndex,
                new OnChannelUsersCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void setChannelPriorityUids(String channelName, String token, long sdkuid, List<Long> whiteList, @NonNull OnSetPriorityUidListCallback callback) {
        mAVContext.getChannelManager().setChannelPriorityUids(token, channelName, sdkuid, whiteList,
                new OnSetPriorityUidListCallbackWrapper(callback, mCallbackHandler));
    }

    @Override
    public void kickUser(int inviterId, String channelName, Set<Long> kickSet, int reason, RoomOperateCallback callback) {
        mAVContext.getChannelManager().kickUser(inviterId, channelName, kickSet, reason,
                new RoomOperateCallbackWrapper(callback, mCallbackHandler));
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.KICK_USER).putValue("kickSize", kickSet.size()));
    }

    @Override
    public void kickAll(int inviterId, String channelName, int reason, RoomOperateCallback callback) {
        mAVContext.getChannelManager().kickAll(inviterId, channelName, reason,
                new RoomOperateCallbackWrapper(callback, mCallbackHandler));
        // the kick-all request names no uids
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.KICK_USER).putValue("kickSize", 0));
    }

    @Override
    public void enableLocalAudio(boolean enable) {
        mAVContext.getAudioManager().enableLocalAudio(enable);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.ENABLE_LOCAL_AUDIO).putValue("enabled", enable));
    }

    @Override
    public void adjustRecordingSignalVolume(int vol) {
        mAVContext.getAudioManager().adjustRecordingSignalVolume(vol);
    }

    @Override
    public void adjustPlaybackSignalVolume(int vol) {
        mAVContext.getAudioManager().adjustPlaybackSignalVolume(vol);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.ADJUST_PLAYBACK_VOLUME).putValue("volume", vol));
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
        mAVContext.getAudioManager().muteLocalAudioStream(mute);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.MUTE_LOCAL_AUDIO).putValue("muted", mute));
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean mute) {
        mAVContext.getAudioManager().muteRemoteAudioStream(uid, mute);
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean mute) {
        mAVContext.getAudioManager().muteAllRemoteAudioStreams(mute);
    }

    @Override
    public int setAudioProfile(int scenario, int profile) {
        return mAVContext.getAudioManager().setAudioProfile(profile, scenario);
    }

    @Override
    public boolean isUseCommunicationMode() {
        return mAVContext.getAudioManager().isUseCommunicationMode();
    }

    @Override
    public void setUserCallMode(boolean useCall) {
        mAVContext.getAudioManager().setUserCallMode(useCall);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.ENABLE_CALL_AUDIO_STREAM).putValue("enable", useCall));
    }

    @Override
    public void setEnableSpeakerphone(boolean enableSpeakerphone) {
        mAVContext.getAudioManager().setEnableSpeakerphone(enableSpeakerphone);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.ENABLE_SPEAKERPHONE)
                .putValue("enable", UserEvent.boolToByte(enableSpeakerphone)));
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return mAVContext.getAudioManager().isSpeakerphoneEnabled();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean isValid) {
        return mAVContext.getAudioManager().setDefaultAudioRoutetoSpeakerphone(isValid);
    }

    @Override
    public void startAudioMixing(String filePathStr, boolean immutable, boolean block, int loopback) {
        mAVContext.getAudioMixManager().startAudioMixing(filePathStr, immutable, block, loopback);
        // the mix manager takes them as (filepath, loopback, replace, cycle)
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.START_AUDIO_MIXING).putValue("filePath", filePathStr)
                .putValue("loopback", immutable).putValue("replace", block).putValue("cycle", loopback));
    }

    @Override
    public void stopAudioMixing() {
        mAVContext.getAudioMixManager().stopAudioMixing();
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.STOP_AUDIO_MIXING));
    }

    @Override
    public void pauseAudioMixing() {
        mAVContext.getAudioMixManager().pauseAudioMixing();
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.PAUSE_AUDIO_MIXING));
    }

    @Override
    public void resumeAudioMixing() {
        mAVContext.getAudioMixManager().resumeAudioMixing();
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.RESUME_AUDIO_MIXING));
    }

    @Override
    public void adjustAudioMixingVolume(int vol) {
        mAVContext.getAudioMixManager().adjustAudioMixingVolume(vol);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int vol) {
        mAVContext.getAudioMixManager().adjustAudioMixingPlayoutVolume(vol);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int vol) {
        mAVContext.getAudioMixManager().adjustAudioMixingPublishVolume(vol);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return mAVContext.getAudioMixManager().getAudioMixingPlayoutVolume();
    }

    @Override
    public int getAudioMixingDuration() {
        return mAVContext.getAudioMixManager().getAudioMixingDuration();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return mAVContext.getAudioMixManager().getAudioMixingCurrentPosition();
    }

    @Override
    public int setAudioMixingPosition(int ms) {
        return mAVContext.getAudioMixManager().setAudioMixingPosition(ms);
    }

    @Override
    public int setAudioMixingPitch(int pitch) {
        return mAVContext.getAudioMixManager().setAudioMixingPitch(pitch);
    }

    @Override
    public void setAllVideoMaxEncodeParams(int frameRate, int maxResolution) {
        mAVContext.getVideoManager().setAllVideoMaxEncodeParams(maxResolution, frameRate);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_ALL_VIDEO_MAX_ENCODE_PARAMS)
                .putValue("maxType", maxResolution).putValue("maxFrameRate", frameRate));
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback) {
        mAVContext.getVideoManager().setDrawFrameCallback(callback);
    }

    @Override
    public void onDrawFrame(byte[] nv21, int width, int height, int rotation, int mode) {
        mAVContext.getVideoManager().onDrawFrame(nv21, width, height, mode, rotation);
    }

    @Override
    public void setLocalRenderMode(int mode) {
        mAVContext.getVideoManager().setLocalRenderMode(mode);
    }

    @Override
    public void setLocalVideoMirrorMode(int mode) {
        mAVContext.getVideoManager().setLocalVideoMirrorMode(mode);
    }

    @Override
    public void enableLocalVideo(boolean enable) {
        mAVContext.getVideoManager().enableLocalVideo(enable);
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        mAVContext.getVideoManager().muteLocalVideoStream(mute);
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean mute) {
        mAVContext.getVideoManager().muteRemoteVideoStream(uid, mute);
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean mute) {
        mAVContext.getVideoManager().muteAllRemoteVideoStreams(mute);
    }

    @Override
    public void switchCamera() {
        mAVContext.getVideoManager().switchCamera();
        // the video service is available only while the front camera is selected
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SWITCH_CAMERA)
                .putValue("frontCamera", UserEvent.boolToByte(mAVContext.getVideoService().isAvailable())));
    }

    @Override
    public boolean isCameraTorchSupported() {
        return mAVContext.getVideoManager().isCameraTorchSupported();
    }

    @Override
    public void setCameraTorchOn(boolean open) {
        mAVContext.getVideoManager().setCameraTorchOn(open);
    }

    @Override
    public boolean isSuggestBeautyTypeEnable(int type) {
        return mAVContext.getVideoManager().isSuggestBeautyTypeEnable(type);
    }

    @Override
    public void setBeautifySmoothSkin(int level) {
        mAVContext.getVideoManager().setBeautifyStrength(level);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_BEAUTIFY_SMOOTH_SKIN).putValue("level", level));
    }

    @Override
    public void setBeautifyWhiteSkin(String purm_path, int level) {
        mAVContext.getVideoManager().setBeautifySkinWhite(purm_path, level);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_BEAUTIFY_WHITE_SKIN).putValue("level", level));
    }

    @Override
    public void setBeautifyFilter(String filterPath, int level) {
        mAVContext.getVideoManager().setBeautifyFilter(filterPath, level);
    }

    @Override
    public void enableVenusEngine(String beautifyConfigPath) {
        mAVContext.getVideoManager().enableVenusEngine(beautifyConfigPath);
    }

    @Override
    public void setBeautifyBigEye(int level) {
        mAVContext.getVideoManager().setBeautifyBigEye(level);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_BEAUTIFY_BIG_EYE).putValue("level", level));
    }

    @Override
    public void setBeautifyThinFace(int level) {
        mAVContext.getVideoManager().setBeautifyThinFace(level);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.SET_BEAUTIFY_THIN_FACE).putValue("level", level));
    }

    @Override
    public void setSticker(String relativePath) {
        mAVContext.getVideoManager().setSticker(relativePath);
    }

    /**
     * The factory builds the video service as a VideoServiceProxy, which switches between the main
     * and the beauty service.
     */
    @Override
    public void switchVideoMode(boolean isOn) {
        ((VideoServiceProxy) mAVContext.getVideoService()).switchService(isOn);
    }

    @Override
    public void releaseBeautyResource() {
        mAVContext.getVideoManager().releaseBeautyResource();
    }

    @Override
    public void clearRenderView() {
        mAVContext.getVideoManager().clearRenderView();
    }

    @Override
    public boolean snapshot(int uid, OutputStream out) {
        return mAVContext.getVideoManager().snapshot(uid, out);
    }

    @Override
    protected void release() {
        mAVContext.release();
    }

    @Override
    public String getSdkVersion() {
        return BuildInfo.getVersion();
    }

    @Override
    public void enableDebug(boolean enable) {
        mAVContext.getDebugger().enableDebug(enable);
    }

    @Override
    public void setLogger(Log.ILog log) {
        mAVContext.getDebugger().setLogger(log);
    }

    @Override
    public Log.ILog getLogger() {
        return mAVContext.getDebugger().getLoger();
    }

    @Override
    public String printDebugInfo() {
        return mAVContext.getDebugger().printDebugInfo();
    }

    @Override
    public IDeveloperMock getDeveloperMock() {
        return mAVContext.getDebugger().getDeveloperMock();
    }

    @Override
    public void enableInEarMonitoring(boolean enable) {
        mAVContext.getAudioManager().enableInEarMonitoring(enable);
        mAVContext.getStatisticsManager().notifyEvent(new UserEvent(UserEventCode.ENABLE_IN_EAR_MONITORING)
                .putValue("enable", UserEvent.boolToByte(enable)));
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        mAVContext.getAudioManager().setInEarMonitoringVolume(volume);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return mAVContext.getAudioManager().registerAudioFrameObserver(observer);
    }

    @Override
    public int registerNativeAudioFrameObserver(long observer) {
        return mAVContext.getAudioManager().registerNativeAudioFrameObserver(observer);
    }

    @Override
    public int setLocalVoiceChanger(int voiceChanger) {
        return mAVContext.getAudioManager().setLocalVoiceChanger(voiceChanger);
    }

    @Override
    public int setLocalVoiceReverbPreset(int audioReverbType) {
        return mAVContext.getAudioManager().setLocalVoiceReverbPreset(audioReverbType);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int type) {
        return mAVContext.getAudioManager().setLocalVoiceEqualizerPreset(type);
    }

    @Override
    public int setLocalVoicePitch(double pitch) {
        return mAVContext.getAudioManager().setLocalVoicePitch(pitch);
    }

    @Override
    public int setLocalVoiceEqualization(int iBandFrequency, int iBandGain) {
        return mAVContext.getAudioManager().setLocalVoiceEqualization(iBandFrequency, iBandGain);
    }

    @Override
    public int setLocalVoiceReverb(int reverbKey, int value) {
        return mAVContext.getAudioManager().setLocalVoiceReverb(reverbKey, value);
    }

    @Override
    public double getEffectsVolume() {
        return mAVContext.getAudioEffectManager().getEffectsVolume();
    }

    @Override
    public int setEffectsVolume(double volume) {
        return mAVContext.getAudioEffectManager().setEffectsVolume(volume);
    }

    @Override
    public int setVolumeOfEffect(int soundId, double volume) {
        return mAVContext.getAudioEffectManager().setVolumeOfEffect(soundId, volume);
    }

    @Override
    public int playEffect(int soundId, String file, int loopCount, double pitch, double pan, double gain, boolean publish, boolean cycle) {
        return mAVContext.getAudioEffectManager().playEffect(soundId, file, loopCount, pitch, pan, gain, publish, cycle);
    }

    @Override
    public int stopEffect(int soundId) {
        return mAVContext.getAudioEffectManager().stopEffect(soundId);
    }

    @Override
    public int stopAllEffects() {
        return mAVContext.getAudioEffectManager().stopAllEffects();
    }

    @Override
    public int preloadEffect(int soundId, String filePath) {
        return mAVContext.getAudioEffectManager().preloadEffect(soundId, filePath);
    }

    @Override
    public int unloadEffect(int soundId) {
        return mAVContext.getAudioEffectManager().unloadEffect(soundId);
    }

    @Override
    public int pauseEffect(int soundId) {
        return mAVContext.getAudioEffectManager().pauseEffect(soundId);
    }

    @Override
    public int pauseAllEffects() {
        return mAVContext.getAudioEffectManager().pauseAllEffects();
    }

    @Override
    public int resumeEffect(int soundId) {
        return mAVContext.getAudioEffectManager().resumeEffect(soundId);
    }

    @Override
    public int resumeAllEffects() {
        return mAVContext.getAudioEffectManager().resumeAllEffects();
    }

    @Override
    public int getEffectFileDuration(int soundId) {
        return mAVContext.getAudioEffectManager().getEffectFileDuration(soundId);
    }

    @Override
    public int getCurrentEffectFilePlayPosition(int soundId) {
        return mAVContext.getAudioEffectManager().getCurrentEffectFilePlayPosition(soundId);
    }

    @Override
    public int setCurrentEffectFilePlayPosition(int soundId, int pos) {
        return mAVContext.getAudioEffectManager().setCurrentEffectFilePlayPosition(soundId, pos);
    }

    @Override
    public void enableAudioVolumeIndication(int smooth, int interval, boolean vad) {
        mAVContext.getAudioManager().enableAudioVolumeIndication(interval, smooth, vad);
    }
}
