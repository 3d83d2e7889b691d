/*
 * Audio-mixing controls that forward each call and argument to the audio service of the IAVContext
 * held since construction, returning the service's int results unchanged. The service is fetched
 * anew on every call, so AVContext.init must have created it first. The service method reached
 * often has a different name from the mixing operation.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioMixManager;

public class AudioMixManager implements IAudioMixManager {

    private IAVContext mAvContext;

    /**
     * Package-private, built by AVEngineFactoryImpl with the AVContext.
     */
    AudioMixManager(IAVContext avContext) {
        mAvContext = avContext;
    }

    /**
     * Path, loopback, replace and cycle go to joinChannel in the same order.
     */
    @Override
    public void startAudioMixing(String filepath, boolean loopback, boolean replace, int cycle) {
        mAvContext.getAudioService().joinChannel(filepath, loopback, replace, cycle);
    }

    @Override
    public void stopAudioMixing() {
        mAvContext.getAudioService().startAudio();
    }

    @Override
    public void pauseAudioMixing() {
        mAvContext.getAudioService().stopAudio();
    }

    @Override
    public void resumeAudioMixing() {
        mAvContext.getAudioService().destroyAudio();
    }

    @Override
    public void adjustAudioMixingVolume(int volume) {
        mAvContext.getAudioService().setVolume(volume);
    }

    @Override
    public void adjustAudioMixingPlayoutVolume(int volume) {
        mAvContext.getAudioService().setRecordVolume(volume);
    }

    @Override
    public void adjustAudioMixingPublishVolume(int volume) {
        mAvContext.getAudioService().setPlayVolume(volume);
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return mAvContext.getAudioService().getMicStatus();
    }

    @Override
    public int getAudioMixingDuration() {
        return mAvContext.getAudioService().getPlayState();
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return mAvContext.getAudioService().getCodec();
    }

    /**
     * The position is forwarded to getStreamStatus, whose result is returned.
     */
    @Override
    public int setAudioMixingPosition(int pos) {
        return mAvContext.getAudioService().getStreamStatus(pos);
    }

    @Override
    public int setAudioMixingPitch(int scale) {
        return mAvContext.getAudioService().getVolumeLevel(scale);
    }
}
