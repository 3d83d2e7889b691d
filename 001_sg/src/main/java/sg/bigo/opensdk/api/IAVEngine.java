/*
 * Defines the abstract public entry point of the audio/video engine and keeps one shared instance
 * for the whole app. Every static create overload funnels into the five-argument one. On first use
 * that overload builds an AVEngineProxy; on later calls it only registers the extra callback on
 * the existing instance. destroy releases the shared instance and clears it, so the next create
 * starts afresh. Everything else is abstract: channel, user-account, audio, mixing, effect, video,
 * beauty and debug operations that the concrete subclass implements.
 */
package sg.bigo.opensdk.api;

import android.content.Context;
import android.os.Looper;

import com.ralbevan.mobile.videosdk.LorleliaARController;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import sg.bigo.common.annotation.Keep;
import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.BuildConfigFlags;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.impl.AVEngineProxy;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.BigoVideoCanvas;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.VideoCanvas;
import sg.bigo.opensdk.rtm.TestEnv;
import sg.bigo.opensdk.utils.Log;

@Keep
public abstract class IAVEngine {
    // register the single instance,
    // so, one app only use the same one instance across the app's lifecycle
    protected static IAVEngine sInstance = null;

    /**
     * Protected, so only subclasses such as AVEngineProxy can construct the engine; application
     * code goes through create, which keeps the single shared instance.
     */
    protected IAVEngine() {
    }

    /**
     * Passes a null Looper to the four-argument overload, which passes a null TestEnv, so this
     * call ends in the five-argument create and shares its single-instance behaviour.
     */
    public static synchronized IAVEngine create(Context context, String appId, IAVEngineCallback callback) {
        return create(context, appId, null, callback);
    }

    /**
     * Passes a null TestEnv. The looper reaches the AVEngineProxy constructor only if this call
     * creates the instance; otherwise it is ignored.
     */
    public static synchronized IAVEngine create(Context context, String appId, Looper looper, IAVEngineCallback callback) {
        return create(context, appId, looper, callback, null);
    }

    /**
     * Holds the class lock for the whole check-and-create, so two threads calling create at once
     * cannot both build a proxy. A null context returns null at once, with no preload and no
     * change to the shared instance. Example: a first call with callback A builds the proxy with
     * A. A second call with callback B and a different appId returns the same proxy, ignores the
     * new appId, looper and envIndex, and only adds B.
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public static synchronized IAVEngine create(Context context, String appId, Looper looper, IAVEngineCallback callback, TestEnv envIndex) {
        // preloadFlag is the Boolean constant FALSE in BuildConfigFlags, so noDex unboxes to
        // false. The same value goes both to preload and to the proxy constructor.
        boolean noDex = BuildConfigFlags.preloadFlag;
        if (context == null) {
            return null;
        }
        // The application context, not the caller's, is passed on, so a short-lived Activity given
        // here is not the object handed to the proxy.
        Context appCtx = context.getApplicationContext();
        // preload runs on every create call with a non-null context, before the instance check,
        // including calls that find an instance already present.
        AVEngineProxy.preload(appCtx, noDex);
        if (sInstance == null) {
            sInstance = new AVEngineProxy(appCtx, noDex, appId, looper, callback, envIndex);
        } else {
            // A later create call only adds its callback to the existing engine; the callback,
            // null or not, is passed to addCallback unchanged.
            sInstance.addCallback(callback);
        }
        return sInstance;
    }

    /**
     * Acts on the static shared instance, whichever object it is called on. It locks
     * IAVEngine.class, the lock the static synchronized create methods also hold, so destroy and
     * create never interleave. A second call does nothing because sInstance is already null.
     */
    public void destroy() {
        synchronized (IAVEngine.class) {
            if (sInstance != null) {
                // If release throws, the assignment below is skipped and sInstance keeps pointing
                // at the old engine.
                sInstance.release();
                sInstance = null;

                // System.gc is only a request to the runtime; nothing here waits on or depends on
                // a collection happening.
                System.gc();
            }
        }
    }

    /**
     * create also calls addCallback to attach callbacks from repeated create calls, so one engine
     * can serve several listeners added that way.
     */
    public abstract void addCallback(IAVEngineCallback callback);

    public abstract void removeCallback(IAVEngineCallback callback);

    public abstract void registerLocalUserAccount(String sdkuid, @NonNull OnUserInfoNotifyCallback callback);

    public abstract void getUserInfoByUserAccount(String sdkuid, @NonNull OnUserInfoNotifyCallback callback);

    public abstract void getUserInfoByUid(long uid, @NonNull OnUserInfoNotifyCallback callback);

    /**
     * Unlike the calls above, which take sdkuid as a String, this one takes it as a long,
     * alongside the list of uids to look up.
     */
    public abstract void getUserInfoListByUids(long sdkuid, List<Long> uids, @NonNull OnUserInfoListNotifyCallback callback);

    public abstract void setChannelProfile(int profile);

    public abstract void setClientRole(int role);

    /**
     * Identifies the user by a numeric appUid, while joinChannelWithUserAccount takes a String
     * account. Both report the outcome through a non-null callback.
     */
    public abstract void joinChannel(String channelName, String token, long appUid, String option, @NonNull JoinChannelCallback callback);

    public abstract void joinChannelWithUserAccount(String channelName, String token, String sdkuid, String option, @NonNull JoinChannelCallback callback);

    public abstract void leaveChannel();

    public abstract void joinPKChannel(String channelName, String token, String extra, long appUid, @NonNull JoinChannelCallback callback);

    public abstract void leavePKChannel();

    public abstract void attachRendererView(BigoRendererView bigoRendererView);

    public abstract void setupLocalVideo(@NonNull VideoCanvas localCanvas);

    public abstract void setupRemoteVideo(@NonNull VideoCanvas remoteCanvas);

    public abstract void setupLocalView(BigoVideoCanvas bigoVideoCanvas);

    public abstract void setupRemoteView(BigoVideoCanvas bigoVideoCanvas);

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void setAppConfig(AppConfig appConfig);

    public abstract int setLiveTranscoding(LiveTranscoding transcoding);

    public abstract void stopLiveTranscoding();

    public abstract int addPublishStreamUrl(String url);

    public abstract int removePublishStreamUrl(String url);

    public abstract void setMediaSideFlags(boolean isAudioFlag, boolean isVideoFlag, int period);

    public abstract void sendMediaSideInfo(ByteBuffer byteBuffer);

    public abstract void setBigoMediaSideCallback(BigoMediaSideCallback mediaSideCallback);

    public abstract void enableCustomVideoCapture(boolean enable);

    public abstract void sendCustomVideoCaptureTextureData(int textureId, int width, int height, int rotation, boolean transposed, double timeStamp);

    /**
     * Unlike the texture variant above, which returns nothing, the raw-buffer variant returns an
     * int result.
     */
    public abstract int sendCustomVideoCaptureRawData(ByteBuffer buffer, int length, LorleliaVideoFrameParam capturedVideoFrame, double timeStamp);

    public abstract void preConnectLink();

    public abstract int getConnectionState();

    public abstract void renewToken(String token);

    public abstract void queryChannelUsers(int startIndex, @NonNull OnChannelUsersCallback callback);

    public abstract void setChannelPriorityUids(String channelName, String token, long sdkuid, List<Long> whiteList, @NonNull OnSetPriorityUidListCallback callback);

    public abstract void kickUser(int inviterId, String channelName, Set<Long> kickSet, int reason, RoomOperateCallback callback);

    public abstract void kickAll(int inviterId, String channelName, int reason, RoomOperateCallback callback);

    public abstract void enableLocalAudio(boolean enable);

    public abstract void adjustRecordingSignalVolume(int vol);

    public abstract void adjustPlaybackSignalVolume(int vol);

    public abstract void muteLocalAudioStream(boolean mute);

    public abstract void muteRemoteAudioStream(long uid, boolean mute);

    public abstract void muteAllRemoteAudioStreams(boolean mute);

    /**
     * Takes the scenario first and the profile second, so the two int arguments must be passed in
     * that order.
     */
    public abstract int setAudioProfile(int scenario, int profile);

    public abstract boolean isUseCommunicationMode();

    public abstract void setUserCallMode(boolean useCall);

    public abstract void setEnableSpeakerphone(boolean enableSpeakerphone);

    public abstract boolean isSpeakerphoneEnabled();

    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean isValid);

    public abstract void startAudioMixing(String filePathStr, boolean immutable, boolean block, int loopback);

    public abstract void stopAudioMixing();

    public abstract void pauseAudioMixing();

    public abstract void resumeAudioMixing();

    public abstract void adjustAudioMixingVolume(int vol);

    public abstract void adjustAudioMixingPlayoutVolume(int vol);

    public abstract void adjustAudioMixingPublishVolume(int vol);

    public abstract int getAudioMixingPlayoutVolume();

    public abstract int getAudioMixingDuration();

    public abstract int getAudioMixingCurrentPosition();

    public abstract int setAudioMixingPosition(int ms);

    public abstract int setAudioMixingPitch(int pitch);

    public abstract void setAllVideoMaxEncodeParams(int frameRate, int maxResolution);

    /**
     * This and onDrawFrame, switchVideoMode, releaseBeautyResource and snapshot are deprecated but
     * still abstract, so every subclass must implement them.
     */
    @Deprecated
    public abstract void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback);

    @Deprecated
    public abstract void onDrawFrame(byte[] nv21, int width, int height, int rotation, int mode);

    public abstract void setLocalRenderMode(int mode);

    public abstract void setLocalVideoMirrorMode(int mode);

    public abstract void enableLocalVideo(boolean enable);

    public abstract void muteLocalVideoStream(boolean mute);

    public abstract void muteRemoteVideoStream(long uid, boolean mute);

    public abstract void muteAllRemoteVideoStreams(boolean mute);

    public abstract void switchCamera();

    /**
     * Whether the phone supports flash mode
     *
     * @return true: support false: not support
     */
    public abstract boolean isCameraTorchSupported();

    /**
     * SWITCH torch mode
     *
     * @param open true: on false: off
     */
    public abstract void setCameraTorchOn(boolean open);

    public abstract boolean isSuggestBeautyTypeEnable(int type);

    public abstract void setBeautifySmoothSkin(int level);

    public abstract void setBeautifyWhiteSkin(String purm_path, int level);

    public abstract void setBeautifyFilter(String filterPath, int level);

    public abstract void enableVenusEngine(String beautifyConfigPath);

    public abstract void setBeautifyBigEye(int level);

    public abstract void setBeautifyThinFace(int level);

    public abstract void setSticker(String relativePath);

    /**
     * Static and synchronized on the class lock, so it cannot run while create or destroy holds
     * that lock. It does not read sInstance and only delegates to LorleliaARController's static
     * getter.
     */
    public static synchronized LorleliaARController getARController() {
        return LorleliaARController.getARController();
    }

    @Deprecated
    public abstract void switchVideoMode(boolean isOn);

    @Deprecated
    public abstract void releaseBeautyResource();

    public abstract void clearRenderView();

    @Deprecated
    public abstract boolean snapshot(int uid, OutputStream out);

    /**
     * Protected; in the shown code only destroy calls it, and destroy also clears sInstance
     * afterwards.
     */
    protected abstract void release();

    public abstract String getSdkVersion();

    public abstract void enableDebug(boolean enable);

    /**
     * Pairs with getLogger; the logger type is the nested Log.ILog interface.
     */
    public abstract void setLogger(Log.ILog log);

    public abstract Log.ILog getLogger();

    public abstract String printDebugInfo();

    public abstract IDeveloperMock getDeveloperMock();

    public abstract void enableInEarMonitoring(boolean enable);

    public abstract void setInEarMonitoringVolume(int volume);

    /**
     * registerAudioFrameObserver takes a Java observer object, while the native variant below
     * takes the observer as a long value.
     */
    public abstract int registerAudioFrameObserver(IAudioFrameObserver observer);

    public abstract int registerNativeAudioFrameObserver(long observer);

    public abstract int setLocalVoiceChanger(int voiceChanger);

    public abstract int setLocalVoiceReverbPreset(int audioReverbType);

    public abstract int setLocalVoiceEqualizerPreset(int type);

    public abstract int setLocalVoicePitch(double pitch);

    public abstract int setLocalVoiceEqualization(int iBandFrequency, int iBandGain);

    public abstract int setLocalVoiceReverb(int reverbKey, int value);

    public abstract double getEffectsVolume();

    public abstract int setEffectsVolume(double volume);

    public abstract int setVolumeOfEffect(int soundId, double volume);

    /**
     * The per-effect calls below (stop, pause, resume, unload, duration, position, volume) take
     * the same int soundId used here or in preloadEffect.
     */
    public abstract int playEffect(int soundId, String file, int loopCount, double pitch, double pan, double gain, boolean publish, boolean cycle);

    public abstract int stopEffect(int soundId);

    public abstract int stopAllEffects();

    public abstract int preloadEffect(int soundId, String filePath);

    public abstract int unloadEffect(int soundId);

    public abstract int pauseEffect(int soundId);

    public abstract int pauseAllEffects();

    public abstract int resumeEffect(int soundId);

    public abstract int resumeAllEffects();

    public abstract int getEffectFileDuration(int soundId);

    public abstract int getCurrentEffectFilePlayPosition(int soundId);

    public abstract int setCurrentEffectFilePlayPosition(int soundId, int pos);

    /**
     * smooth and interval are plain ints and vad a boolean; the engine subclass interprets them.
     */
    public abstract void enableAudioVolumeIndication(int smooth, int interval, boolean vad);
}
