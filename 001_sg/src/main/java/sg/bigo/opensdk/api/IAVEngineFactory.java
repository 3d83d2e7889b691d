/*
 * Abstract factory for one engine's parts: the LBS sender, the audio and video services, and the
 * managers for channel, audio, video, mic connection, account, mixing, effects, statistics,
 * network status, client config, tokens and debugging.
 */
package sg.bigo.opensdk.api;

import sg.bigo.opensdk.audio.AudioService;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.lbs.endpoint.LbsSender;

/**
 * Builds the modules of one engine; AVContext.init calls each method once.
 */
public interface IAVEngineFactory {
    LbsSender createLbs();

    /**
     * The audio service, video service and channel manager each receive a StreamState argument.
     */
    AudioService createAudioService(StreamState state);

    VideoService createVideoService(StreamState state);

    IChannelManager createChannelManager(StreamState state);

    IAudioManagerEx createAudioManager();

    IVideoManagerEx createVideoManager();

    IUserMicConnector createUserMicConnector();

    IUserAccountManagerEx createUserAccountManager();

    IAudioMixManager createAudioMixManager();

    IAudioEffectManager createAudioEffectManager();

    IStatisticsManager createStatisticsManager();

    INetworkStatusManager createNetworkStatusManager();

    IClientConfig createClientConfig();

    ITokenManager createTokenManager();

    IDebuggerEx createDebugger();
}
