/*
 * Builds one AudioService2 from the application context, the IAVContext and the StreamState given
 * to the constructor. It then forwards each AudioService call to that engine with the same
 * arguments and returns the engine's result unchanged. The speakerphone calls read and write the
 * system AudioManager, which is fetched once at construction, so that state lives in the platform
 * rather than in this object. Only setUserIps(long, List) filters its input before forwarding, so
 * null, zero or out-of-range values to every other method are handled by the engine alone. Every
 * method is final, so a subclass cannot reroute a single call.
 */
package sg.bigo.opensdk.audio;

import android.content.Context;
import android.media.AudioManager;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IAudioFrameObserver;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * Implements AudioService by handing nearly every call to the AudioService2 held in engine. Only
 * the speakerphone pair setAutoGain(boolean) and isRunning() goes to the system AudioManager
 * instead. This class adds no locking, so thread rules are whatever engine keeps.
 */
public class EngineWrapper implements AudioService {
    private static final String TAG = Constants.getLogTag(EngineWrapper.class);

    /**
     * Holds the application context rather than the caller's, so an Activity passed to the
     * constructor is not kept alive by this wrapper or by the engine built from it.
     */
    private Context context;
    public AudioService2 engine;
    /**
     * Kept from the constructor after being handed to the engine, which receives the same
     * instance.
     */
    private StreamState options;
    private IAVContext config;
    private AudioManager audioManager;

    /**
     * A null context throws a NullPointerException at the getApplicationContext() call, before the
     * engine or the AudioManager exists.
     */
    public EngineWrapper(Context context, IAVContext config, @NonNull StreamState options) {
        this.config = config;
        this.options = options;
        // The context must be switched to the application context before the engine and the
        // AudioManager are created, since both below are built from this field.
        this.context = context.getApplicationContext();
        // engine is public, so code can call it directly and skip the checks in this wrapper, such
        // as the streamId and list guard in setUserIps(long, List).
        engine = new AudioService2(this.context, config, options);
        // Looked up once here and reused by setAutoGain(boolean) and isRunning(), so neither of
        // those calls repeats the system service lookup.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Passing true turns the speakerphone route on and false turns it off. The engine is not
     * called, so it sees the change only through the system audio route.
     */
    @Override public final void setAutoGain(boolean speaker) {
        audioManager.setSpeakerphoneOn(speaker);
    }

    /**
     * This reads the system flag, so it also shows changes made by other code in the process, not
     * just calls to setAutoGain(boolean).
     */
    @Override public final boolean isRunning() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override public final int setAecEnabled(boolean mute) {
        return engine.setAecEnabled(mute);
    }

    @Override public final void setVolumeMap(Map<Integer, Integer> args) {
        engine.setVolumeMap(args);
    }

    @Override public final void resetAudio() {
        engine.resetAudio();
    }

    @Override public final void flushAudio() {
        engine.flushAudio();
    }

    @Override public final void setVolume(int volume) {
        engine.setVolume(volume);
    }

    /**
     * The final on timeInMs only stops this method from reassigning it; the value reaches the
     * engine as given.
     */
    @Override public final void setUserPolicy(long streamId, boolean speaking, final int timeInMs) {
        engine.setUserPolicy(streamId, speaking, timeInMs);
    }


    @Override public final void setUserLevel(long streamId, int volume) {
        engine.setUserLevel(streamId, volume);
    }

    @Override public final int getAudioState() {
        return engine.getAudioState();
    }

    @Override public final void enableRemoteUids(long[] streamIdArray) {
        engine.enableRemoteUids(streamIdArray);
    }

    @Override public final void setUserIps(long streamId, List<IpInfo> ipList) {
        // Drops the call silently when the list is null or the streamId is 0. For example,
        // setUserIps(0, list) never reaches the engine, while setUserIps(5, emptyList) is
        // forwarded, because only null is tested and an empty list passes.
        if (ipList == null || streamId == 0) return;
        engine.setUserIps(streamId, ipList);
    }

    @Override public final void setPriority(int priority) {
        engine.setPriority(priority);
    }

    @Override public final void setQuality(int profile) {
        engine.setQuality(profile);
    }

    @Override
    public final void joinChannel(String attachParam, boolean isCdn, boolean serviceEnabled, final int detectTime) {
        // No check is made here, so a null attachParam or a negative detectTime goes straight to
        // the engine.
        engine.joinChannel(attachParam, isCdn, serviceEnabled, detectTime);
    }

    @Override public final void startAudio() {
        // The wrapper keeps no started, stopped or destroyed flag. Calls made after destroyAudio()
        // still reach the engine, and what they do then is up to the engine.
        engine.startAudio();
    }

    @Override public final void stopAudio() {
        engine.stopAudio();
    }

    @Override public final void destroyAudio() {
        engine.destroyAudio();
    }

    @Override public final void setRecordVolume(int thresholdInDb) {
        engine.setRecordVolume(thresholdInDb);
    }

    @Override public final void setPlayVolume(int reduceInDb) {
        engine.setPlayVolume(reduceInDb);
    }

    @Override public final void setSampleRate(int limitInDb) {
        engine.setSampleRate(limitInDb);
    }

    @Override public final int getMicStatus() {
        return engine.getMicStatus();
    }

    @Override public final int getPlayState() {
        return engine.getPlayState();
    }

    @Override public final int getCodec() {
        return engine.getCodec();
    }

    @Override public final int getStreamStatus(int loopCount) {
        return engine.getStreamStatus(loopCount);
    }

    @Override public final int getVolumeLevel(int samples) {
        return engine.getVolumeLevel(samples);
    }

    @Override public final int adjustVolume(int earVolume, int flag) {
        return engine.adjustVolume(earVolume, flag);
    }

    @Override public final boolean isMuted() {
        return engine.isMuted();
    }

    @Override public final void setVoiceEnabled(boolean state) {
        engine.setVoiceEnabled(state);
    }

    @Override public final void setAudioProfile(int streamId) {
        engine.setAudioProfile(streamId);
    }

    @Override public final void setAudioScenario(int profile) {
        engine.setAudioScenario(profile);
    }

    @Override public final void muteLocal(boolean mute) {
        engine.muteLocal(mute);
    }

    @Override public final void muteRemote(boolean send) {
        engine.muteRemote(send);
    }

    @Override public final void setEarback(boolean send) {
        engine.setEarback(send);
    }

    @Override
    public final void muteUser(long index, boolean receive) {
        engine.muteUser(index, receive);
    }

    @Override public final void setMonitor(boolean receive) {
        engine.setMonitor(receive);
    }

    @Override public final void setDtx(boolean recon) {
        engine.setDtx(recon);
    }

    @Override public final void startService() {
        engine.startService();
    }

    @Override public final void stopService() {
        engine.stopService();
    }

    @Override public final boolean isActive() {
        return engine.isActive();
    }

    @Override public final boolean requestLbs(ChanInfo chanInfo) {
        return engine.requestLbs(chanInfo);
    }

    @Override public final void setLbsListener(ChannelInfo2 clientInfo) {
        engine.setLbsListener(clientInfo);
    }

    @Override public final void pauseService() {
        engine.pauseService();
    }

    @Override public final void resumeService() {
        engine.resumeService();
    }

    @Override public final void pushBuffer(ByteBuffer pcm) {
        // The buffer object is handed on as is; this wrapper neither moves its position or limit
        // nor copies its bytes.
        engine.pushBuffer(pcm);
    }

    @Override public final void setSideCallback(BigoMediaSideCallback cb) {
        // Whatever callback object is given, including null, becomes the engine's side callback
        // without any check here.
        engine.setSideCallback(cb);
    }

    @Override public final void setConnectListener(ConnectStateListener listener) {
        engine.setConnectListener(listener);
    }

    @Override public final void setStereo(boolean enabled) {
        engine.setStereo(enabled);
    }

    @Override public final void setNetworkType(int thresholdInRms) {
        engine.setNetworkType(thresholdInRms);
    }

    @Override public final void setChannelParams(int times, int interval) {
        engine.setChannelParams(times, interval);
    }

    @Override public final int registerObserver(IAudioFrameObserver observer) {
        // The int status from the engine is returned untouched, so callers must read its meaning
        // from AudioService2.
        return engine.registerObserver(observer);
    }

    @Override public final int getUserVolume(long streamId) {
        return engine.getUserVolume(streamId);
    }

    @Override public final int setPlayMode(int playDevice) {
        return engine.setPlayMode(playDevice);
    }

    @Override public final int setRecordMode(int recordDevice) {
        return engine.setRecordMode(recordDevice);
    }

    @Override public final int setBitrate(int bitrate) {
        return engine.setBitrate(bitrate);
    }

    @Override public final int setPitch(double semitones) {
        // The semitone value is a double and is passed on without rounding or range clamping by
        // the wrapper.
        return engine.setPitch(semitones);
    }

    @Override public final int setRange(int detectPeriod, int threshold) {
        return engine.setRange(detectPeriod, threshold);
    }

    @Override public final int setFrameSize(int smooth, int loudness) {
        return engine.setFrameSize(smooth, loudness);
    }

    @Override public final int setRate(double pitch) {
        return engine.setRate(pitch);
    }

    @Override public final double getLatency() {
        return engine.getLatency();
    }

    @Override public final int setGain(int mixId, double origDb) {
        return engine.setGain(mixId, origDb);
    }

    @Override public final int startMix(int mixId, String filePath, int sessionId, double srcGain, double accompanyGain, double playGain, boolean start, boolean keep) {
        // The eight arguments are forwarded in the same order. Three doubles and two booleans sit
        // side by side, so a swapped pair would still compile; keep this order matched to
        // AudioService2.startMix when editing either side.
        return engine.startMix(mixId, filePath, sessionId, srcGain, accompanyGain, playGain, start, keep);
    }

    @Override public final int setSlot(int startInMs) {
        return engine.setSlot(startInMs);
    }

    @Override public final int getSlotCount() {
        return engine.getSlotCount();
    }

    @Override public final int setFilter(int mixId) {
        return engine.setFilter(mixId);
    }

    @Override public final int setDelay(int mixId) {
        return engine.setDelay(mixId);
    }

    @Override public final int getDelayMs() {
        return engine.getDelayMs();
    }

    @Override public final int setMode(int mixId) {
        return engine.setMode(mixId);
    }

    @Override public final int getSpeakerCount() {
        return engine.getSpeakerCount();
    }

    @Override public final int setSpeakerCount(int playCount) {
        return engine.setSpeakerCount(playCount);
    }

    @Override public final int startRecord(int mixId, String filePath) {
        // The file path goes to the engine unchecked, so a null or unwritable path is reported, if
        // at all, by the engine's return value.
        return engine.startRecord(mixId, filePath);
    }

    @Override public final int setDelayMs(int pos) {
        return engine.setDelayMs(pos);
    }

    @Override public final int setPair(int mixId, int volume) {
        return engine.setPair(mixId, volume);
    }

    @Override public final String getAudioVersion() {
        // Returns whatever string the engine supplies, with no caching here, so each call asks the
        // engine again.
        return engine.getAudioVersion();
    }

    @Override public final void setSink(int outputMode) {
        engine.setSink(outputMode);
    }

    @Override public final void setStream(int mixId, int volume, boolean local) {
        // The local flag and the volume are passed through as given. Any limits on volume are
        // enforced, if at all, inside the engine.
        engine.setStream(mixId, volume, local);
    }

    @Override public final byte[] getRawData(int type, long streamId) {
        // The array returned by the engine is passed back without a copy or a null check in this
        // wrapper.
        return engine.getRawData(type, streamId);
    }
}
