/*
 * Central holder for the SDK's modules and shared state. The constructor stores the Android
 * context, builds DeveloperInfo from the app key and creates the callback wrapper bound to the
 * given Looper. init then asks an IAVEngineFactory for every module, exactly once. The one
 * StreamState goes to the audio service, video service and channel-manager factory calls, so they
 * all share the object that getMediaSdkState returns. Module getters return null until init has
 * run, and release dereferences the network and channel managers, so init must come first.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.os.Looper;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IAVEngineFactory;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import sg.bigo.opensdk.lbs.endpoint.LbsSender;
import sg.bigo.opensdk.audio.AudioService;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.audio.StreamState;

public class AVContext implements IAVContext {

    /**
     * Callback fan-out created in the constructor with this context and the caller's Looper;
     * addHandler and removeHandler only delegate to it.
     */
    private AVEngineCallbackWrapper mAvEngineCallback;
    /**
     * Created once and never replaced, so every module holding it reads the same values, such as
     * the uid AudioManager uses for its own mute entries.
     */
    @NonNull
    private final StreamState mSdkState = new StreamState();

    private Context mContext;
    private final DeveloperInfo mDeveloperInfo;

    private AudioService mAudioService;
    private LbsSender mLbs;
    private IChannelManagerEx mChannelManager;
    private IAudioManagerEx mAudioManager;
    private IVideoManagerEx mVideoManager;
    private IUserMicConnector mUserMicConnector;
    private IUserAccountManagerEx mUserAccountManager;
    private IAudioMixManager mAudioMixManager;
    private IAudioEffectManager mAudioEffectManager;
    private IStatisticsManager mStatisticsManager;
    private INetworkStatusManager mNetworkManager;
    private IClientConfig mClientConfig;
    private ITokenManager mTokenManager;
    private IDebuggerEx mDebugger;
    private VideoService mVideoService;

    public boolean mIsEnableSendSeiInfo = false;
    //true:sei send in video frame,false: sei send in audio frame
    public boolean mIsSeiSendInVideoFrame = true;

    private IAVEngineFactory mFactory;
    /**
     * Set by init before any module is built; if a factory call then throws, the flag stays true
     * and a second init call fails with IllegalStateException instead of retrying.
     */
    private boolean mInit;

    /**
     * Package-private. Only the context, developer info and callback wrapper are ready here; all
     * module fields stay null until init is called with a factory.
     */
    AVContext(Context context, String appKey, Looper callbackLooper) {
        mContext = context;
        mDeveloperInfo = new DeveloperInfo(appKey);
        mAvEngineCallback = new AVEngineCallbackWrapper(this, callbackLooper);
    }

    /**
     * init the IAVContext with the modules built by the factory.
     *
     * @param factory IAVEngineFactory AVEngineFactory factory to build the modules for SDK.
     * @throws IllegalStateException throw when already initialized.
     */
    void init(IAVEngineFactory factory) throws IllegalStateException {
        if (mInit) {
            throw new IllegalStateException("AVContext has ready been inited");
        }
        mInit = true;
        mFactory = factory;

        mLbs = mFactory.createLbs();
        mAudioService = mFactory.createAudioService(mSdkState);
        mVideoService = mFactory.createVideoService(mSdkState);
        // The factory result is cast to ChannelManager, so a factory returning any other
        // IChannelManager fails here with ClassCastException.
        mChannelManager = (ChannelManager) mFactory.createChannelManager(mSdkState);
        // Must stay after the channel manager line: AudioManager's constructor registers a channel
        // callback through getChannelManager, which would still be null if this ran first.
        mAudioManager = mFactory.createAudioManager();
        mVideoManager = mFactory.createVideoManager();
        mUserMicConnector = mFactory.createUserMicConnector();
        mUserAccountManager = mFactory.createUserAccountManager();
        mAudioMixManager = mFactory.createAudioMixManager();
        mAudioEffectManager = mFactory.createAudioEffectManager();
        mStatisticsManager = mFactory.createStatisticsManager();
        mNetworkManager = mFactory.createNetworkStatusManager();
        mClientConfig = mFactory.createClientConfig();
        mTokenManager = mFactory.createTokenManager();
        mDebugger = mFactory.createDebugger();
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public AudioService getAudioService() {
        return mAudioService;
    }

    @Override
    public VideoService getVideoService() {
        return mVideoService;
    }

    @Override
    public IChannelManagerEx getChannelManager() {
        return mChannelManager;
    }

    @Override
    public IAudioManagerEx getAudioManager() {
        return mAudioManager;
    }

    @Override
    public IVideoManagerEx getVideoManager() {
        return mVideoManager;
    }

    @Override
    public IUserMicConnector getUserMicConnector() {
        return mUserMicConnector;
    }

    @Override
    public IUserAccountManagerEx getUserAccountManager() {
        return mUserAccountManager;
    }

    @Override
    public IAudioMixManager getAudioMixManager() {
        return mAudioMixManager;
    }

    @Override
    public IAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    @Override
    public IAVEngineFactory getFactory() {
        return mFactory;
    }

    @Override
    public StreamState getMediaSdkState() {
        return mSdkState;
    }

    @Override
    public DeveloperInfo getDeveloperInfo() {
        return mDeveloperInfo;
    }

    @Override
    public INetworkStatusManager getNetworkManager() {
        return mNetworkManager;
    }

    @Override
    public ITokenManager getTokenManager() {
        return mTokenManager;
    }

    @Override
    public IClientConfig getClientConfig() {
        return mClientConfig;
    }

    @Override
    public IStatisticsManager getStatisticsManager() {
        return mStatisticsManager;
    }

    @Override
    public LbsSender getLbs() {
        return mLbs;
    }

    @Override
    public IDebuggerEx getDebugger() {
        return mDebugger;
    }

    @Override
    public AVEngineCallbackWrapper getAVEngineCallback() {
        return mAvEngineCallback;
    }

    /**
     * The wrapper exists from construction, so handlers can be added before init as well as after
     * it.
     */
    @Override
    public void addHandler(IAVEngineCallback handler) {
        mAvEngineCallback.addHandler(handler);
    }

    @Override
    public void removeHandler(IAVEngineCallback handler) {
        mAvEngineCallback.removeHandler(handler);
    }

    /**
     * Unregisters the network receiver, then releases the channel manager; both are dereferenced
     * directly, so calling this before init throws NullPointerException.
     */
    @Override
    public void release() {
        mNetworkManager.unRegisterNetworkReceiver();
        mChannelManager.release();
    }
}
