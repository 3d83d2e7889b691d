/*
 * Builds the concrete SDK modules that AVContext.init requests, one new instance per call. Every
 * module receives the same AVContext, and the audio, video, LBS, network, config and debugger
 * modules also get the Android Context. Because modules reach each other through that AVContext,
 * the order in which init calls these methods matters.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVEngineFactory;
import sg.bigo.opensdk.api.IAudioEffectManager;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IAudioMixManager;
import sg.bigo.opensdk.api.IChannelManager;
import sg.bigo.opensdk.api.IClientConfig;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.IUserMicConnector;
import sg.bigo.opensdk.api.IVideoManagerEx;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.audio.VideoServiceProxy;
import sg.bigo.opensdk.audio.EngineWrapper;
import sg.bigo.opensdk.lbs.endpoint.LbsClient;
import sg.bigo.opensdk.lbs.endpoint.LbsSender;

class AVEngineFactoryImpl implements IAVEngineFactory {

    private final Context mContext;
    private final AVContext mAvContext;

    /**
     * Holds the AVContext under construction; modules created here receive it before init has
     * filled in its other fields.
     */
    AVEngineFactoryImpl(Context context, AVContext avContext) {
        mContext = context;
        mAvContext = avContext;
    }

    /**
     * Returns EngineWrapper, the type AudioManager.getYYMedia casts the audio service back to.
     */
    @Override
    public EngineWrapper createAudioService(@NonNull StreamState state) {
        return new EngineWrapper(mContext, mAvContext, state);
    }

    @Override
    public VideoService createVideoService(@NonNull StreamState state) {
        return new VideoServiceProxy(mContext, mAvContext, state);
    }

    /**
     * The state argument is not passed on; ChannelManager gets only the AVContext, and init casts
     * the result back to ChannelManager.
     */
    @Override
    public IChannelManager createChannelManager(@NonNull StreamState state) {
        return new ChannelManager(mAvContext);
    }

    /**
     * AudioManager's constructor calls getChannelManager on the context, so this must run after
     * createChannelManager's result has been stored there.
     */
    @Override
    public IAudioManagerEx createAudioManager() {
        return new AudioManager(mAvContext);
    }

    @Override
    public IUserAccountManagerEx createUserAccountManager() {
        return new UserAccountManager(mAvContext);
    }

    @Override
    public IAudioMixManager createAudioMixManager() {
        return new AudioMixManager(mAvContext);
    }

    @Override
    public IAudioEffectManager createAudioEffectManager() {
        return new AudioEffectManager(mAvContext);
    }

    @Override
    public IStatisticsManager createStatisticsManager() {
        return new StatisticsManager(mAvContext);
    }

    @Override
    public LbsSender createLbs() {
        return new LbsClient(mContext, mAvContext);
    }

    @Override
    public INetworkStatusManager createNetworkStatusManager() {
        return new NetworkStatusManager(mContext, mAvContext);
    }

    @Override
    public ITokenManager createTokenManager() {
        return new TokenManager(mAvContext);
    }

    @Override
    public IClientConfig createClientConfig() {
        // Argument order differs from the LBS and network modules: the AVContext comes first, then
        // the Android Context.
        return new ClientConfig(mAvContext, mContext);
    }

    @Override
    public IDebuggerEx createDebugger() {
        return new Debugger(mAvContext, mContext);
    }

    @Override
    public IVideoManagerEx createVideoManager() {
        return new VideoManager(mAvContext);
    }

    @Override
    public IUserMicConnector createUserMicConnector() {
        return new UserMicConnector(mAvContext);
    }
}
