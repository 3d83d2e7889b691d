/*
 * Mixes an audio file into the session: start with loopback, replace and cycle options, pause,
 * resume and stop, separate playout and publish volumes, and duration, position and pitch control.
 */
package sg.bigo.opensdk.api;

/**
 * Audio mixing from a file, played locally and sent to the channel.
 */
public interface IAudioMixManager {
    void startAudioMixing(String filepath, boolean loopback, boolean replace, int cycle);

    void stopAudioMixing();

    void pauseAudioMixing();

    void resumeAudioMixing();

    void adjustAudioMixingVolume(int volume);

    void adjustAudioMixingPlayoutVolume(int volume);

    void adjustAudioMixingPublishVolume(int volume);

    int getAudioMixingPlayoutVolume();

    int getAudioMixingDuration();

    int getAudioMixingCurrentPosition();

    int setAudioMixingPosition(int pos);

    int setAudioMixingPitch(int scale);
}
