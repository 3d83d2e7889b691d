/*
 * Controls short sound effects by integer sound id: global and per-effect volume, playback with a
 * loop count, pitch, pan, gain and the publish and local-play switches, plus preloading,
 * unloading, pausing, resuming and seeking.
 */
package sg.bigo.opensdk.api;

/**
 * Short audio effects, each addressed by its sound id.
 */
public interface IAudioEffectManager {
    double getEffectsVolume();

    int setEffectsVolume(double volume);

    int setVolumeOfEffect(int soundId, double volume);

    int playEffect(int soundId, String filePath, int count, double pitch, double pan, double gain, boolean publish, boolean localPlay);

    int stopEffect(int soundId);

    int stopAllEffects();

    int preloadEffect(int soundId, String filePath);

    int unloadEffect(int soundId);

    int pauseEffect(int soundId);

    int pauseAllEffects();

    int resumeEffect(int soundId);

    int resumeAllEffects();

    int getEffectFileDuration(int soundId);

    int getCurrentEffectFilePlayPosition(int soundId);

    int setCurrentEffectFilePlayPosition(int soundId, int pos);
}
