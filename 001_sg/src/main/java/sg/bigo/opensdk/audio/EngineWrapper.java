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
 * the speakerphone pair b(boolean) and j() goes to the system AudioManager instead. This class
 * adds no locking, so thread rules are whatever engine keeps.
 */
public class EngineWrapper implements AudioService {
    private static final String TAG = Constants.getLogTag(EngineWrapper.class);

    private Context context;
    public AudioService2 engine;
    private StreamState options;
    private IAVContext config;
    private AudioManager audioManager;

    /**
     * context must be non-null because getApplicationContext() is called on it straight away.
     * config and options are stored as given and also passed into engine.
     */
    public EngineWrapper(Context context, IAVContext config, @NonNull StreamState options) {
        this.config = config;
        this.options = options;
        // Keeping the application context rather than the caller's means this object, and the
        // engine built from it, never holds on to an Activity.
        this.context = context.getApplicationContext();
        // engine is public, so code can call it directly and skip the checks in this wrapper, such
        // as the streamId and list guard in z(long, List).
        engine = new AudioService2(this.context, config, options);
        // Built from the same application context as engine. AUDIO_SERVICE always yields an
        // AudioManager, so the cast holds.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Speaker routing is set on the process-wide AudioManager and never passes through engine. Any
     * routing engine does elsewhere can therefore override this setting, or be overridden by it.
     */
    @Override public final void b(boolean speaker) {
        audioManager.setSpeakerphoneOn(speaker);
    }

    /**
     * This reads the system flag, so it also shows changes made by other code in the process, not
     * just calls to b(boolean).
     */
    @Override public final boolean j() {
        return audioManager.isSpeakerphoneOn();
    }

    @Override public final int a(boolean mute) {
        return engine.a(mute);
    }

    @Override public final void z(Map<Integer, Integer> args) {
        engine.z(args);
    }

    @Override public final void h() {
        engine.h();
    }

    @Override public final void i() {
        engine.i();
    }

    @Override public final void z(int volume) {
        engine.z(volume);
    }

    @Override public final void z(long streamId, boolean speaking, final int timeInMs) {
        engine.z(streamId, speaking, timeInMs);
    }


    @Override public final void z(long streamId, int volume) {
        engine.z(streamId, volume);
    }

    @Override public final int u() {
        return engine.u();
    }

    @Override public final void z(long[] streamIdArray) {
        engine.z(streamIdArray);
    }

    @Override public final void z(long streamId, List<IpInfo> ipList) {
        // A null list or a streamId of 0 is dropped silently before engine sees it. The method is
        // void, so the caller gets no sign that nothing happened. Other overloads that take a
        // streamId pass 0 through unchecked.
        if (ipList == null || streamId == 0) return;
        engine.z(streamId, ipList);
    }

    @Override public final void y(int priority) {
        engine.y(priority);
    }

    @Override public final void x(int profile) {
        engine.x(profile);
    }

    @Override
    public final void z(String attachParam, boolean isCdn, boolean serviceEnabled, final int detectTime) {
        engine.z(attachParam, isCdn, serviceEnabled, detectTime);
    }

    @Override public final void a() {
        engine.a();
    }

    @Override public final void b() {
        engine.b();
    }

    @Override public final void c() {
        engine.c();
    }

    @Override public final void w(int thresholdInDb) {
        engine.w(thresholdInDb);
    }

    @Override public final void v(int reduceInDb) {
        engine.v(reduceInDb);
    }

    @Override public final void u(int limitInDb) {
        engine.u(limitInDb);
    }

    @Override public final int d() {
        return engine.d();
    }

    @Override public final int e() {
        return engine.e();
    }

    @Override public final int f() {
        return engine.f();
    }

    @Override public final int a(int loopCount) {
        return engine.a(loopCount);
    }

    @Override public final int i(int samples) {
        return engine.i(samples);
    }

    @Override public final int z(int earVolume, int flag) {
        return engine.z(earVolume, flag);
    }

    @Override public final boolean g() {
        return engine.g();
    }

    @Override public final void z(boolean state) {
        engine.z(state);
    }

    @Override public final void b(int streamId) {
        engine.b(streamId);
    }

    @Override public final void c(int profile) {
        engine.c(profile);
    }

    @Override public final void y(boolean mute) {
        engine.y(mute);
    }

    @Override public final void x(boolean send) {
        engine.x(send);
    }

    @Override public final void w(boolean send) {
        engine.w(send);
    }

    @Override
    public final void z(long index, boolean receive) {
        engine.z(index, receive);
    }

    @Override public final void v(boolean receive) {
        engine.v(receive);
    }

    @Override public final void u(boolean recon) {
        engine.u(recon);
    }

    @Override public final void z() {
        engine.z();
    }

    @Override public final void y() {
        engine.y();
    }

    @Override public final boolean x() {
        return engine.x();
    }

    @Override public final boolean z(ChanInfo chanInfo) {
        return engine.z(chanInfo);
    }

    @Override public final void z(ChannelInfo2 clientInfo) {
        engine.z(clientInfo);
    }

    @Override public final void w() {
        engine.w();
    }

    @Override public final void v() {
        engine.v();
    }

    @Override public final void z(ByteBuffer pcm) {
        engine.z(pcm);
    }

    @Override public final void z(BigoMediaSideCallback cb) {
        engine.z(cb);
    }

    @Override public final void z(ConnectStateListener listener) {
        engine.z(listener);
    }

    @Override public final void c(boolean enabled) {
        engine.c(enabled);
    }

    @Override public final void e(int thresholdInRms) {
        engine.e(thresholdInRms);
    }

    @Override public final void y(int times, int interval) {
        engine.y(times, interval);
    }

    @Override public final int z(IAudioFrameObserver observer) {
        return engine.z(observer);
    }

    @Override public final int z(long streamId) {
        return engine.z(streamId);
    }

    @Override public final int f(int playDevice) {
        return engine.f(playDevice);
    }

    @Override public final int g(int recordDevice) {
        return engine.g(recordDevice);
    }

    @Override public final int h(int bitrate) {
        return engine.h(bitrate);
    }

    @Override public final int z(double semitones) {
        return engine.z(semitones);
    }

    @Override public final int x(int detectPeriod, int threshold) {
        return engine.x(detectPeriod, threshold);
    }

    @Override public final int w(int smooth, int loudness) {
        return engine.w(smooth, loudness);
    }

    @Override public final int y(double pitch) {
        return engine.y(pitch);
    }

    @Override public final double l() {
        return engine.l();
    }

    @Override public final int z(int mixId, double origDb) {
        return engine.z(mixId, origDb);
    }

    @Override public final int z(int mixId, String filePath, int sessionId, double srcGain, double accompanyGain, double playGain, boolean start, boolean keep) {
        return engine.z(mixId, filePath, sessionId, srcGain, accompanyGain, playGain, start, keep);
    }

    @Override public final int j(int startInMs) {
        return engine.j(startInMs);
    }

    @Override public final int m() {
        return engine.m();
    }

    @Override public final int k(int mixId) {
        return engine.k(mixId);
    }

    @Override public final int l(int mixId) {
        return engine.l(mixId);
    }

    @Override public final int n() {
        return engine.n();
    }

    @Override public final int m(int mixId) {
        return engine.m(mixId);
    }

    @Override public final int o() {
        return engine.o();
    }

    @Override public final int n(int playCount) {
        return engine.n(playCount);
    }

    @Override public final int z(int mixId, String filePath) {
        return engine.z(mixId, filePath);
    }

    @Override public final int o(int pos) {
        return engine.o(pos);
    }

    @Override public final int v(int mixId, int volume) {
        return engine.v(mixId, volume);
    }

    @Override public final String k() {
        return engine.k();
    }

    @Override public final void d(int outputMode) {
        engine.d(outputMode);
    }

    @Override public final void z(int mixId, int volume, boolean local) {
        engine.z(mixId, volume, local);
    }

    @Override public final byte[] z(int type, long streamId) {
        return engine.z(type, streamId);
    }
}
