/*
 * Keeps the audio mute bookkeeping and forwards every other audio control to the audio service of
 * the shared AVContext. Server mute reports arrive per sid through onServerMutedStatusUpdate. It
 * notifies the engine callback only for users whose flag is new or changed, stores the report,
 * then recomputes the uid list that updateMicSeat pushes. The local mute methods and
 * muteAllRemoteAudioStreams also end by calling updateMicSeat. A channel callback registered in
 * the constructor clears all this state when the channel is left.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.mediasdk.YYMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.IAudioManagerEx;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.audio.EngineWrapper;
import sg.bigo.opensdk.utils.Log;

public class AudioManager implements IAudioManagerEx {
    private static final String TAG = Constants.getLogTag(AudioManager.class);

    private AVContext mAVContext;

    /**
     * Registers the leave-channel listener at once, so the AVContext must already hold its channel
     * manager when this runs.
     */
    public AudioManager(AVContext avContext) {
        mAVContext = avContext;
        mAVContext.getChannelManager().addChannelCallback(mChannelCallback);
    }

    /**
     * Use locale stored data, to reset audio state when leave channel.
     */
    private void reset() {
        // Restores the three mute fields to their initial values. It does not call updateMicSeat,
        // so a new list reaches the audio service only on the next mute change.
        mMuteAllRemote = false;
        mServerMutedStatus.clear();
        mLocalMutedUids.clear();
    }

    private IChannelCallback mChannelCallback = new IChannelCallback.Simple() {
        @Override
        public void onJoinChannel(long channelId, long uid) {
            super.onJoinChannel(channelId, uid);
        }

        @Override
        public void onLeaveChannel() {
            AudioManager.this.reset();
        }
    };

    /**
     * Uids muted by this client, its own uid included when muteLocalAudioStream is used.
     */
    private final Set<Long> mLocalMutedUids = new HashSet<>();
    /**
     * Latest report per sid, replaced whole on each update, so a uid missing from a new report is
     * dropped for that sid.
     */
    private final Map<Long/*sid*/, Map<Long, Boolean>> mServerMutedStatus = new HashMap<>();
    /**
     * Set only by muteAllRemoteAudioStreams and cleared by reset; while true, updateMicSeat
     * ignores the server map.
     */
    private boolean mMuteAllRemote;

    /**
     * While mute-all is on, sends a one-element array holding mSdkState.uid in place of the
     * server list. Otherwise it sends every uid key from every sid, whether its flag is true or
     * false, and keeps duplicates. Example: sid 1 {5:true, 6:false} and sid 2 {5:true} give [5, 6,
     * 5], in HashMap order.
     */
    private void updateMicSeat() {
        if (mMuteAllRemote) {
            mAVContext.getAudioService().enableRemoteUids(new long[]{
                    mAVContext.getMediaSdkState().uid
            });
            return;
        }
        // Flattens every sid's keys into one list, then copies them into a primitive array for the
        // service.
        List<Long> uids = new ArrayList<>();
        for (Map<Long, Boolean> map : mServerMutedStatus.values()) {
            for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                uids.add(entry.getKey());
            }
        }
        long[] muted = new long[uids.size()];
        for (int i = 0; i < muted.length; ++i) {
            muted[i] = uids.get(i);
        }
        mAVContext.getAudioService().enableRemoteUids(muted);
    }

    @Override
    public void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> remoteMuteStatus) {
        Log.i(TAG, "onServerMutedStatusUpdate, sid: " + sid + ", remoteMuteStatus: " + remoteMuteStatus);
        // Null on the first report for a sid, which makes every entry in it count as changed.
        // Example: stored {5:true, 6:false} and new {5:true, 6:true, 7:false} notify (6, true) and
        // (7, false) but not 5. A uid present before and absent now gets no notification.
        Map<Long, Boolean> lastStatus = mServerMutedStatus.get(sid);
        for (Map.Entry<Long, Boolean> userStatus : remoteMuteStatus.entrySet()) {
            Boolean lastUserStatus = (lastStatus != null) ? lastStatus.get(userStatus.getKey()) : null;
            Boolean newUserStatus = userStatus.getValue();
            if (lastUserStatus == null || !lastUserStatus.equals(newUserStatus)) {
                mAVContext.getAVEngineCallback().onUserMuteAudio(userStatus.getKey(), newUserStatus);
            }
        }
        // The caller's map object itself is stored, after the comparison above has used the
        // previous one.
        mServerMutedStatus.put(sid, remoteMuteStatus);
        updateMicSeat();
    }

    @Override
    public YYMedia getYYMedia() {
        // Casts the audio service to EngineWrapper to reach its engine's mediaEngine;
        // AVEngineFactoryImpl creates an EngineWrapper, and any other AudioService type would
        // throw ClassCastException.
        return ((EngineWrapper) mAVContext.getAudioService()).engine.mediaEngine;
    }

    @Override
    public void startAudioRecording() {
        mAVContext.getAudioService().resetAudio();
    }

    @Override
    public void stopAudioRecording() {
        mAVContext.getAudioService().flushAudio();
    }

    @Override
    public void adjustRecordingSignalVolume(int volume) {
        mAVContext.getAudioService().setAudioProfile(volume);
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        mAVContext.getAudioService().setAudioScenario(volume);
    }

    @Override
    public void enableLocalAudio(boolean enabled) {
        mAVContext.getAudioService().muteLocal(enabled);
        mAVContext.getAVEngineCallback().onMicrophoneEnabled(enabled);
    }

    @Override
    public int setAudioProfile(int profile, int scenario) {
        return mAVContext.getAudioService().adjustVolume(profile, scenario);
    }

    @Override
    public boolean isUseCommunicationMode() {
        return mAVContext.getAudioService().isMuted();
    }

    @Override
    public void setUserCallMode(boolean enabled) {
        mAVContext.getAudioService().setVoiceEnabled(enabled);
    }

    @Override
    public void muteLocalAudioStream(boolean muted) {
        // Own-uid entry in the local set. The service is then told through muteRemote with the
        // same flag, and the seat list is pushed again.
        if (muted) {
            // The own uid is taken from mSdkState.uid.
            mLocalMutedUids.add(mAVContext.getMediaSdkState().uid);
        } else {
            mLocalMutedUids.remove(mAVContext.getMediaSdkState().uid);
        }
        mAVContext.getAudioService().muteRemote(muted);
        updateMicSeat();
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean muted) {
        // Adding an already muted uid or removing an unmuted one leaves the set unchanged, since
        // it is a HashSet.
        if (muted) {
            mLocalMutedUids.add(uid);
        } else {
            mLocalMutedUids.remove(uid);
        }
        mAVContext.getAudioService().muteUser(uid, muted);
        updateMicSeat();
    }

    @Override
    public void muteAllRemoteAudioStreams(boolean mute) {
        // The flag is set before updateMicSeat so that call takes the mute-all branch at once;
        // turning it off resends the full server list.
        mMuteAllRemote = mute;
        mAVContext.getAudioService().setEarback(mute);
        updateMicSeat();
    }

    @Override
    public void setDefaultMuteAllRemoteAudioStreams(boolean mute) {
        mAVContext.getAudioService().setMonitor(mute);
    }

    @Override
    public void setEnableSpeakerphone(boolean enabled) {
        mAVContext.getAudioService().setAutoGain(enabled);
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return mAVContext.getAudioService().isRunning();
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return mAVContext.getAudioService().setAecEnabled(defaultToSpeaker);
    }

    @Override
    public void enableLocalAudioPlayer(boolean enabled) {
        mAVContext.getAudioService().setDtx(enabled);
    }

    @Override
    public void setAudioConfigs(Map<Integer, Integer> configs) {
        mAVContext.getAudioService().setVolumeMap(configs);

    }

    @Override
    public void setAudioQuality(int quality) {
        mAVContext.getAudioService().setSink(quality);
    }

    @Override
    public void enableInEarMonitoring(boolean enabled) {
        mAVContext.getAudioService().setStereo(enabled);
    }

    @Override
    public void setInEarMonitoringVolume(int volume) {
        mAVContext.getAudioService().setSampleRate(volume);
    }

    @Override
    public void setInEarMonitoringVolumeRange(int min, int max) {
        mAVContext.getAudioService().setChannelParams(min, max);
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        return mAVContext.getAudioService().registerObserver(observer);
    }

    /**
     * The native observer pointer is passed as a raw long to getUserVolume, and its result is
     * returned.
     */
    @Override
    public int registerNativeAudioFrameObserver(long pObserver) {
        return mAVContext.getAudioService().getUserVolume(pObserver);
    }

    @Override
    public int setLocalVoiceChanger(int changer) {
        return mAVContext.getAudioService().setPlayMode(changer);
    }

    @Override
    public int setLocalVoiceReverbPreset(int reverb) {
        return mAVContext.getAudioService().setRecordMode(reverb);
    }

    @Override
    public int setLocalVoiceEqualizerPreset(int sampleRate) {
        return mAVContext.getAudioService().setBitrate(sampleRate);
    }

    @Override
    public int setLocalVoicePitch(double pitch) {
        return mAVContext.getAudioService().setPitch(pitch);
    }

    @Override
    public int setLocalVoiceEqualization(int bandFrequency, int bandGain) {
        return mAVContext.getAudioService().setRange(bandFrequency, bandGain);
    }

    @Override
    public int setLocalVoiceReverb(int reverbKey, int value) {
        return mAVContext.getAudioService().setFrameSize(reverbKey, value);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth, boolean vad) {
        mAVContext.getAudioService().setStream(interval, smooth, vad);
    }
}
