package sg.bigo.opensdk.audio;

import java.util.Map;

import sg.bigo.opensdk.api.IAudioFrameObserver;

/**
 * Audio service such as interact with audio layer.
 */
public interface AudioService extends NetworkService {

    /**
     * This interface extends NetworkService and, through it, MediaService. An implementation must
     * also provide the network settings and the start, stop, pause and resume lifecycle.
     */
    int getAudioState();

    void enableRemoteUids(long[] uids);

    void joinChannel(String token, boolean enableAudio, boolean enableMic, int channelLength);

    void startAudio();

    void stopAudio();

    /**
     * Destroy engine.
     */
    void destroyAudio();

    /**
     * set speaker volume.
     */
    void setVolume(int volume);

    void setRecordVolume(int volume);

    void setPlayVolume(int volume);

    /**
     * Both the argument and the result are plain ints. Their range is defined by the
     * implementation.
     */
    int getVolumeLevel(int level);

    int getMicStatus();

    /**
     * get play state.
     */
    int getPlayState();

    /**
     * get codec.
     */
    int getCodec();

    int getStreamStatus(int cmd);

    /**
     * Set audio profile.
     */
    void setAudioProfile(int profile);

    /**
     * Set audio scenario.
     */
    void setAudioScenario(int scenario);

    /**
     * Mute local stream,make silence.
     *
     * @param mute true means silence.
     */
    void muteLocal(boolean mute);

    /**
     * mute remote stream (all),make silence.
     *
     * @param mute true means silence.
     */
    void muteRemote(boolean mute);

    /**
     * mute remote stream of specified user,make silence.
     *
     * @param mute true means silence.
     */
    void muteUser(long uid, boolean mute);

    /**
     * enable or disable earback.
     */
    void setEarback(boolean enable);


    void setMonitor(boolean enable);

    /**
     * set audio DTX
     */
    void setDtx(boolean enable);

    /**
     * adjust the volume of the given channel.
     */
    int adjustVolume(int volume, int channel);

    /**
     * @return true means mic muted
     */
    boolean isMuted();

    /**
     * Control the play of remote voice.
     *
     * @param enable false: turn off the remote voice; true: turn on remote voice.
     */
    void setVoiceEnabled(boolean enable);

    void setAutoGain(boolean enable);

    /**
     * return true if started.
     */
    boolean isRunning();

    int setAecEnabled(boolean enable);

    /**
     * set volume level map.
     */
    void setVolumeMap(Map<Integer, Integer> volumes);

    /**
     * reset internal state.
     */
    void resetAudio();

    /**
     * flush state.
     */
    void flushAudio();

    /**
     * get audio version.
     */
    String getAudioVersion();


    void setStereo(boolean enable);

    void setSampleRate(int rate);

    /**
     * set channel min size and channel max size.
     */
    void setChannelParams(int min, int max);

    /**
     * register audio frame observer.
     *
     * @param observer see IAudioFrameObserver
     * @see IAudioFrameObserver
     */
    int registerObserver(IAudioFrameObserver observer);

    int getUserVolume(long uid);

    int setPlayMode(int mode);

    int setRecordMode(int mode);

    int setBitrate(int cmd);

    int setPitch(double level);

    int setRange(int min, int max);

    int setFrameSize(int count, int size);

    double getLatency();

    int setRate(double sampleRate);

    int setGain(int cmd, double gain);

    int startMix(int cmd, String path, int percent, double a, double b, double c, boolean flag, boolean flag2);

    int setSlot(int slot);

    int getSlotCount();

    int startRecord(int cmd, String path);

    int setFilter(int cmd);

    int setDelay(int l);

    int getDelayMs();

    int setMode(int cmd);

    int getSpeakerCount();

    int setSpeakerCount(int count);

    int setDelayMs(int interval);

    int setPair(int l, int l1);

    void setSink(int direction);

    void setStream(int cmd1, int cmd2, boolean enable);

    /**
     * Returns raw bytes. The meaning of type and length is left to the implementation.
     */
    byte[] getRawData(int type, long length);
}
