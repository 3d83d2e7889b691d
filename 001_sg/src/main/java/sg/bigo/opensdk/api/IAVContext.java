/*
 * Declares the shared context that lets engine components reach one another. Its getters return
 * the Android context, the audio and video services, the channel, account, audio, video, mixing,
 * effect, statistics, network and token managers, an LBS sender, debugger, factory, client config,
 * stream state and developer info. addHandler and removeHandler add or remove engine callbacks,
 * and release ends the context.
 */
package sg.bigo.opensdk.api;

import android.content.Context;

import sg.bigo.opensdk.api.impl.AVEngineCallbackWrapper;
import sg.bigo.opensdk.api.struct.DeveloperInfo;
import sg.bigo.opensdk.audio.AudioService;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.lbs.endpoint.LbsSender;

@SuppressWarnings("unused")
public interface IAVContext {

    Context getContext();

    AudioService getAudioService();

    VideoService getVideoService();

    IChannelManagerEx getChannelManager();

    IUserAccountManagerEx getUserAccountManager();

    IAudioManagerEx getAudioManager();

    IVideoManagerEx getVideoManager();

    IUserMicConnector getUserMicConnector();

    IAudioMixManager getAudioMixManager();

    IAudioEffectManager getAudioEffectManager();

    IStatisticsManager getStatisticsManager();

    LbsSender getLbs();

    IDebuggerEx getDebugger();

    IAVEngineFactory getFactory();

    INetworkStatusManager getNetworkManager();

    ITokenManager getTokenManager();

    IClientConfig getClientConfig();

    StreamState getMediaSdkState();

    DeveloperInfo getDeveloperInfo();

    /**
     * Returns the wrapper type, while addHandler and removeHandler below take the plain
     * IAVEngineCallback type.
     */
    AVEngineCallbackWrapper getAVEngineCallback();

    void addHandler(IAVEngineCallback callback);

    void removeHandler(IAVEngineCallback callback);

    void release();
}
