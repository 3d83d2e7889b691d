/*
 * Builds EngineWrapper over proxy collaborators and records what reaches YYMediaJniProxy through a
 * Robolectric shadow. The shadow's yymedia_createSdkIns keeps the real proxy instance, and the
 * recorded natives append one line each to a static list. setUp clears that static state and
 * builds the wrapper. It then calls isActive before startService and clears the list, so each test
 * sees only its own native calls. Tests call wrapper methods and compare the recorded lines. The
 * connect test feeds messages into the kept instance and reads the state through the listener,
 * getAudioState and the channel manager proxy.
 */
package sg.bigo.opensdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.mediasdk.YYMediaJniProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelManagerEx;
import sg.bigo.opensdk.api.IStatisticsManager;

/**
 * The audio service as AVEngineFactoryImpl builds it (EngineWrapper over AudioService2), called
 * with the names the managers use. What reaches the media engine is read at its native boundary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioServiceTest.RecordingJniProxy.class)
public class AudioServiceTest {

    /** Records the engine natives these jobs end in; the rest stay no-ops. */
    @Implements(YYMediaJniProxy.class)
    public static class RecordingJniProxy {
        /**
         * Both fields are static, so they outlive a single test and are reset at the start of
         * setUp; the list is synchronized so that appends from any thread are serialized.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static YYMediaJniProxy created;

        @RealObject
        private YYMediaJniProxy real;

        @Implementation
        protected boolean yymedia_createSdkIns(Context context, int appType, int appSubType) {
            created = real;
            return true;
        }

        @Implementation
        protected void yymedia_start_karaoke(String url, int soundId, boolean mixSend) {
            // Each line is the native name followed by its arguments, separated by spaces, which
            // is the form the tests compare against.
            calls.add("start_karaoke " + url + " " + soundId + " " + mixSend);
        }

        @Implementation
        protected void yymedia_set_karaoke_loopcount(int count) {
            calls.add("karaoke_loopcount " + count);
        }

        @Implementation
        protected int pollyMedia_playEffect(int soundId, String filePath, int loopCount,
                double pitch, double pan, double gain, boolean publish, boolean startOffset) {
            calls.add("playEffect " + soundId + " " + filePath + " " + loopCount + " " + pitch
                    + " " + pan + " " + gain + " " + publish + " " + startOffset);
            return 0;
        }

        @Implementation
        protected void yymedia_set_mic_volume(int volume) {
            calls.add("mic_volume " + volume);
        }

        @Implementation
        protected void yymedia_set_volume_level(int level) {
            calls.add("volume_level " + level);
        }
    }

    /**
     * Each call is logged as its name plus Arrays.toString(args), e.g. "onConnectionStateChanged
     * [1, 0]".
     */
    private final List<String> channelManagerCalls = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private EngineWrapper audio;

    @Before
    public void setUp() {
        RecordingJniProxy.calls.clear();
        RecordingJniProxy.created = null;
        context = RuntimeEnvironment.getApplication();
        IChannelManagerEx channelManager = (IChannelManagerEx) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IChannelManagerEx.class},
                (p, m, args) -> {
                    channelManagerCalls.add(m.getName() + " " + Arrays.toString(args));
                    return null;
                });
        IStatisticsManager statistics = (IStatisticsManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IStatisticsManager.class},
                (p, m, args) -> m.getReturnType() == int.class ? 0 : null);
        IAVContext avContext = (IAVContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IAVContext.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getContext": return context;
                        // The lambda reads the audio field at call time, so it returns null until
                        // that field is assigned below.
                        case "getAudioService": return audio;
                        case "getChannelManager": return channelManager;
                        case "getStatisticsManager": return statistics;
                        default: return null;
                    }
                });
        // The wrapper gets its own StreamState, separate from any other test's.
        audio = new EngineWrapper(context, avContext, new StreamState());
        // ChannelManager.ensurePrepared: bind, then prepare.
        audio.isActive();
        audio.startService();
        // Clearing here drops the natives called during setup.
        RecordingJniProxy.calls.clear();
    }

    @Test
    public void startAudioMixingReachesEngineWithFileLoopCountAndMixSendFlag() {
        // AudioMixManager.startAudioMixing(filepath, loopback, replace, cycle)
        // loopback plays the file locally only, so it is not mixed into what is sent.
        audio.joinChannel("/music/song.mp3", true, false, 3);
        // A cycle of 0 sends no loop count.
        audio.joinChannel("/music/other.mp3", false, true, 0);

        // The first call has loopback true, so mixSend is false, and cycle 3 adds a loop count of
        // 3. The second has loopback false, so mixSend is true, and cycle 0 adds no loop count.
        // The sound id is 0 both times, and replace appears in neither native call.
        assertEquals(Arrays.asList(
                "start_karaoke /music/song.mp3 0 false",
                "karaoke_loopcount 3",
                "start_karaoke /music/other.mp3 0 true"), RecordingJniProxy.calls);
    }

    @Test
    public void playEffectReachesEngineWithTheAppsValues() {
        // AudioEffectManager.playEffect(soundId, filePath, count, pitch, pan, gain, publish, localPlay)
        audio.startMix(7, "/fx/clap.wav", 2, 1.5, -0.5, 80.0, true, false);

        // All eight values pass through unchanged; the doubles print as Java formats them, so 80.0
        // stays "80.0".
        assertEquals(Collections.singletonList("playEffect 7 /fx/clap.wav 2 1.5 -0.5 80.0 true false"),
                RecordingJniProxy.calls);
    }

    @Test
    public void recordingAndPlaybackSignalVolumesAreClampedTo0To400() {
        // AudioManager.adjustRecordingSignalVolume / adjustPlaybackSignalVolume
        audio.setAudioProfile(550);
        audio.setAudioProfile(-5);
        audio.setAudioScenario(1000);
        audio.setAudioScenario(120);

        // 550 is cut to 400 and -5 is raised to 0 for the mic volume. For the playback level, 1000
        // is cut to 400 and 120 stays as given.
        assertEquals(Arrays.asList("mic_volume 400", "mic_volume 0", "volume_level 400",
                "volume_level 120"), RecordingJniProxy.calls);
    }

    @Test
    public void speakerphoneSwitchesAndroidsAudioManager() {
        AudioManager android = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // AudioManager.setEnableSpeakerphone / isSpeakerphoneEnabled
        audio.setAutoGain(true);
        // The speakerphone flag on Android's AudioManager and the wrapper's isRunning move
        // together.
        assertTrue(android.isSpeakerphoneOn());
        assertTrue(audio.isRunning());

        audio.setAutoGain(false);
        assertFalse(android.isSpeakerphoneOn());
        assertFalse(audio.isRunning());
    }

    @Test
    public void engineConnectMessagesReachConnectStateListeners() throws Exception {
        // poll waits up to 5 s for each report and returns null on timeout, which fails the
        // equality check.
        BlockingQueue<Boolean> reported = new LinkedBlockingQueue<>();
        // ChannelUserQueryImpl and UserMicConnector listen this way.
        audio.setConnectListener(reported::add);
        // This is the instance captured when the wrapper created the SDK during setUp.
        YYMediaJniProxy engine = RecordingJniProxy.created;

        // Connecting before any connection is state 1, reported as not connected.
        engine.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnecting, 0);
        assertEquals(Boolean.FALSE, reported.poll(5, TimeUnit.SECONDS));
        assertEquals(1, audio.getAudioState());

        engine.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnected, 0);
        assertEquals(Boolean.TRUE, reported.poll(5, TimeUnit.SECONDS));
        assertEquals(2, audio.getAudioState());

        // Connecting again after a connection is a reconnect, state 3.
        engine.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnecting, 0);
        assertEquals(Boolean.FALSE, reported.poll(5, TimeUnit.SECONDS));
        assertEquals(3, audio.getAudioState());

        // Every state change is also passed to the channel manager as onConnectionStateChanged
        // with the state and 0, in the same order as the listener reports.
        assertEquals(Arrays.asList("onConnectionStateChanged [1, 0]",
                "onConnectionStateChanged [2, 0]", "onConnectionStateChanged [3, 0]"),
                channelManagerCalls);
    }
}
