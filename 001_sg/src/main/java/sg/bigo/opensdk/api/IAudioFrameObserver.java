package sg.bigo.opensdk.api;

/**
 * Receives raw audio frames: recorded, played back, and from effect files.
 */
public interface IAudioFrameObserver {
    void onRecordFrame(byte[] data, int length, int sampleRate, int channels, int samplesPerChannel);

    void onPlaybackFrame(byte[] data, int length, int sampleRate, int channels, int samplesPerChannel);

    void onEffectFileFrame(byte[] data, int length, int sampleRate, int channels, int samplesPerChannel);
}
