/*
 * Audio side of one engine. It covers capture and playback control (recording, signal volumes,
 * local enable and mute), remote stream muting, routing to the speakerphone, and profile,
 * scenario, quality and config settings. It also covers in-ear monitoring, voice changer, reverb,
 * equalizer and pitch effects, volume indication, and frame observers registered either as Java
 * objects or as a native handle. onServerMutedStatusUpdate takes in the mute state per session
 * that the mic connector reports.
 */
package sg.bigo.opensdk.api;

import com.ralbevan.mobile.mediasdk.YYMedia;

import java.util.Map;

/**
 * Local and remote audio controls of one engine, plus the server mute state the mic connector
 * reports.
 */
public interface IAudioManagerEx {
    void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> remoteMuteStatus);

    /**
     * Exposes the underlying YYMedia instance that these controls act on.
     */
    YYMedia getYYMedia();

    void startAudioRecording();

    void stopAudioRecording();

    void adjustRecordingSignalVolume(int volume);

    void adjustPlaybackSignalVolume(int volume);

    void enableLocalAudio(boolean enabled);

    int setAudioProfile(int profile, int scenario);

    boolean isUseCommunicationMode();

    void setUserCallMode(boolean enabled);

    void muteLocalAudioStream(boolean muted);

    void muteRemoteAudioStream(long uid, boolean muted);

    void muteAllRemoteAudioStreams(boolean mute);

    void setDefaultMuteAllRemoteAudioStreams(boolean mute);

    void setEnableSpeakerphone(boolean enabled);

    boolean isSpeakerphoneEnabled();

    int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker);

    void enableLocalAudioPlayer(boolean enabled);

    void setAudioConfigs(Map<Integer, Integer> configs);

    void setAudioQuality(int quality);

    void enableInEarMonitoring(boolean enabled);

    void setInEarMonitoringVolume(int volume);

    void setInEarMonitoringVolumeRange(int min, int max);

    int registerAudioFrameObserver(IAudioFrameObserver observer);

    /**
     * Native counterpart of registerAudioFrameObserver: the observer arrives as a long handle
     * instead of a Java object.
     */
    int registerNativeAudioFrameObserver(long pObserver);

    int setLocalVoiceChanger(int changer);

    int setLocalVoiceReverbPreset(int reverb);

    int setLocalVoiceEqualizerPreset(int sampleRate);

    int setLocalVoicePitch(double pitch);

    int setLocalVoiceEqualization(int bandFrequency, int bandGain);

    int setLocalVoiceReverb(int reverbKey, int value);

    void enableAudioVolumeIndication(int interval, int smooth, boolean vad);
}
