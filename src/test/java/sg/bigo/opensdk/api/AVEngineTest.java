package sg.bigo.opensdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.impl.ChannelInfo;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.standin.LbsServer;
import sg.bigo.opensdk.standin.ShadowMediaCrossPlatformApi;

/**
 * The engine's jobs as an app reaches them: IAVEngine.create with a TestEnv pointing at the LBS
 * stand-in, then the engine's methods, each answer read from the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AVEngineTest {
    private static final String APP_ID = "test-app";

    /** What reached the native engines' boundary, one "name(args)" entry a call. */
    static final List<String> NATIVE_CALLS = new CopyOnWriteArrayList<>();

    @Implements(className = "com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi$CppProxy")
    public static class RecordingMediaApi extends ShadowMediaCrossPlatformApi {
        @Implementation
        protected void native_setRtmpUrlRes(long ref, boolean enable, String url, int code, long seq) {
            NATIVE_CALLS.add("setRtmpUrlRes(" + enable + ", " + url + ", " + code + ")");
        }
    }

    @Implements(className = "com.ralbevan.mobile.mediasdk.YYMediaJniProxy")
    public static class RecordingMediaJni {
        @Implementation
        protected void yymedia_set_audio_profile(int profile, int type) {
            NATIVE_CALLS.add("set_audio_profile(" + profile + ", " + type + ")");
        }

        @Implementation
        protected void pollyMedia_enableAudioVolumeIndication(int intervalMs, int smoothMs, boolean vad) {
            NATIVE_CALLS.add("enableAudioVolumeIndication(" + intervalMs + ", " + smoothMs + ", " + vad + ")");
        }
    }

    @Implements(className = "com.ralbevan.mobile.videosdk.YYVideoJniProxy")
    public static class RecordingVideoJni {
        @Implementation
        protected void yyvideo_setConfigEncParam(int id, int value, boolean isCover) {
            NATIVE_CALLS.add("setConfigEncParam(" + id + ", " + value + ", " + isCover + ")");
        }
    }

    private LbsServer lbs;
    private IAVEngine engine;
    private final AtomicReference<String> willExpire = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        NATIVE_CALLS.clear();
        lbs = LbsServer.start();
        engine = create();
    }

    @After
    public void tearDown() throws Exception {
        engine.destroy();
        lbs.close();
    }

    private IAVEngine create() {
        Context context = RuntimeEnvironment.getApplication();
        return IAVEngine.create(context, APP_ID, Looper.getMainLooper(), new IAVEngineCallback() {
            @Override
            public void onTokenPrivilegeWillExpire(String token) {
                willExpire.set(token);
            }
        }, lbs.testEnv());
    }

    /** What a callback reported, as a short text ("ok ...", "failed N", "token error T"). */
    static final class Result {
        volatile String text;
        volatile Object value;

        void set(String t, Object v) {
            value = v;
            text = t;
        }
    }

    /** Lets the main looper run until the callback came, for at most 20 s. */
    private static Result await(Result result) {
        long end = System.currentTimeMillis() + 20000;
        while (result.text == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertNotNull("no callback", result.text);
        return result;
    }

    private static OnUserInfoNotifyCallback user(Result r) {
        return new OnUserInfoNotifyCallback() {
            @Override
            public void onNotifyUserInfo(UserInfo userInfo) {
                r.set("ok", userInfo);
            }

            @Override
            public void onFailed(int errCode) {
                r.set("failed " + errCode, null);
            }
        };
    }

    private static JoinChannelCallback join(Result r) {
        return new JoinChannelCallback() {
            @Override
            public void onSuccess(ChannelInfo channelInfo) {
                r.set("ok", channelInfo);
            }

            @Override
            public void onTokenVerifyError(String msg) {
                r.set("token error " + msg, null);
            }

            @Override
            public void onFailed(int errCode) {
                r.set("failed " + errCode, null);
            }
        };
    }

    private static RoomOperateCallback room(Result r) {
        return new RoomOperateCallback() {
            @Override
            public void onSuccess() {
                r.set("ok", null);
            }

            @Override
            public void onFailed(int errCode) {
                r.set("failed " + errCode, null);
            }
        };
    }

    private long register(String account) {
        Result r = new Result();
        engine.registerLocalUserAccount(account, user(r));
        assertEquals("ok", await(r).text);
        return ((UserInfo) r.value).uid;
    }

    private Result joinChannel(String channel, String token, long uid) {
        Result r = new Result();
        engine.joinChannel(channel, token, uid, "", join(r));
        return await(r);
    }

    /** Runs the main looper for the given real time, so the engine's queued work is done. */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void createTwiceGivesOneEngineAndDestroyReleasesIt() {
        assertSame(engine, create());
        engine.destroy();
        IAVEngine second = create();
        assertNotSame(engine, second);
        engine = second;
    }

    @Test
    public void registeredAccountsAreFoundByUidAndByList() {
        long alice = register("alice");
        long bob = register("bob");
        assertNotEquals(alice, bob);

        Result byUid = new Result();
        engine.getUserInfoByUid(bob, user(byUid));
        assertEquals("bob", ((UserInfo) await(byUid).value).userAccount);

        Result list = new Result();
        engine.getUserInfoListByUids(alice, Arrays.asList(alice, bob), new OnUserInfoListNotifyCallback() {
            @Override
            public void onNotifyUserInfoList(List<UserInfo> userInfos) {
                list.set("ok", userInfos);
            }

            @Override
            public void onFailed(int errCode) {
                list.set("failed " + errCode, null);
            }
        });
        assertEquals(Arrays.asList(new UserInfo(alice, "alice"), new UserInfo(bob, "bob")), await(list).value);

        Result unknown = new Result();
        engine.getUserInfoByUid(alice + bob + 1000, user(unknown));
        assertEquals("failed -2", await(unknown).text);
    }

    @Test
    public void joinByUidThenAgainFailsAndJoinByAccountAfterLeaving() {
        long alice = register("alice");
        Result first = joinChannel("room-1", "", alice);
        assertEquals("ok", first.text);
        ChannelInfo info = (ChannelInfo) first.value;
        assertEquals(alice, info.uid);
        assertNotEquals(0, info.sid);
        assertEquals(Collections.singleton(alice), lbs.members(APP_ID, "room-1"));

        assertEquals("failed -10", joinChannel("room-1", "", alice).text);

        engine.leaveChannel();
        settle(200);
        Result byAccount = new Result();
        engine.joinChannelWithUserAccount("room-2", "", "carol", "", join(byAccount));
        ChannelInfo carol = (ChannelInfo) await(byAccount).value;
        assertEquals("room-2", carol.channelName);
        assertEquals(lbs.members(APP_ID, "room-2"), Collections.singleton(carol.uid));
        assertNotEquals(info.sid, carol.sid);
    }

    @Test
    public void joinWithAnUnknownTokenReportsTheTokenError() {
        long alice = register("alice");
        assertEquals("token error not-issued", joinChannel("room-1", "not-issued", alice).text);
        // the failed join left the channel, so a join with a token the server issued goes through
        String token = lbs.issueToken(APP_ID, "room-1", alice);
        assertEquals("ok", joinChannel("room-1", token, alice).text);
    }

    @Test
    public void pkChannelIsJoinedBesideTheChannel() {
        long alice = register("alice");
        assertEquals("ok", joinChannel("room-1", "", alice).text);
        Result pk = new Result();
        engine.joinPKChannel("room-pk", "", "", alice, join(pk));
        ChannelInfo info = (ChannelInfo) await(pk).value;
        assertEquals("room-pk", info.channelName);
        assertTrue(lbs.members(APP_ID, "room-pk").contains(alice));
        engine.leavePKChannel();
    }

    @Test
    public void renewedTokenIsTheOneWarnedAboutBeforeItExpires() {
        long alice = register("alice");
        assertEquals("ok", joinChannel("room-1", lbs.issueToken(APP_ID, "room-1", alice), alice).text);
        String renewed = lbs.issueToken(APP_ID, "room-1", alice);
        engine.renewToken(renewed);
        settle(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LbsServer.TOKEN_SECONDS - 60));
        settle(200);
        assertEquals(null, willExpire.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        settle(500);
        assertEquals(renewed, willExpire.get());
    }

    @Test
    public void priorityUidsAreSetOnlyForAKnownChannel() {
        long alice = register("alice");
        long bob = register("bob");
        assertEquals("ok", joinChannel("room-1", "", alice).text);
        Result set = new Result();
        Result unknown = new Result();
        for (Object[] c : new Object[][] {{"room-1", set}, {"no-such-room", unknown}}) {
            Result r = (Result) c[1];
            engine.setChannelPriorityUids((String) c[0], "", alice, Collections.singletonList(bob), new OnSetPriorityUidListCallback() {
                @Override
                public void onSuccess() {
                    r.set("ok", null);
                }

                @Override
                public void onFailed(int errCode) {
                    r.set("failed " + errCode, null);
                }
            });
            await(r);
        }
        assertEquals("ok", set.text);
        assertTrue(unknown.text.startsWith("failed"));
    }

    @Test
    public void kickedUserLeavesTheChannelAndCannotRejoin() {
        long bob = register("bob");
        long alice = register("alice");
        assertEquals("ok", joinChannel("room-1", "", bob).text);
        engine.leaveChannel();
        settle(200);
        assertEquals("ok", joinChannel("room-1", "", alice).text);

        Result kick = new Result();
        engine.kickUser(1, "room-1", new HashSet<>(Collections.singletonList(bob)), 600, room(kick));
        assertEquals("ok", await(kick).text);
        assertEquals(Collections.singleton(alice), lbs.members(APP_ID, "room-1"));

        engine.leaveChannel();
        settle(200);
        assertEquals("failed -6", joinChannel("room-1", "", bob).text);
    }

    @Test
    public void developerMockIssuesATokenTheServerAccepts() {
        long alice = register("alice");
        Result token = new Result();
        engine.getDeveloperMock().getToken(alice, "room-1", "alice", "cert", new IDeveloperMock.CommonCallback<String>() {
            @Override
            public void onResult(String result) {
                token.set("ok", result);
            }

            @Override
            public void onError(int errCode) {
                token.set("failed " + errCode, null);
            }
        });
        assertEquals("ok", await(token).text);
        assertEquals("ok", joinChannel("room-1", (String) token.value, alice).text);
    }

    @Test
    public void debugInfoShowsTheJoinedChannel() {
        long alice = register("alice");
        ChannelInfo info = (ChannelInfo) joinChannel("room-1", "", alice).value;
        String dump = engine.printDebugInfo();
        assertTrue(dump, dump.contains("Sid " + info.sid));
        assertTrue(dump, dump.contains("ownerUid " + alice));
    }

    @Test
    @Config(shadows = RecordingMediaApi.class)
    public void publishUrlIsAddedOnceAndRemovedOnce() throws Exception {
        // the media proxy is made once a sandbox: a fresh one takes this test's recording shadow
        Field proxy = ShadowMediaCrossPlatformApi.class.getDeclaredField("proxy");
        proxy.setAccessible(true);
        Object kept = proxy.get(null);
        proxy.set(null, null);
        try {
            String url = "rtmp://127.0.0.1/live/room-1";
            assertEquals(-4, engine.addPublishStreamUrl(url));
            long alice = register("alice");
            assertEquals("ok", joinChannel("room-1", "", alice).text);
            for (int i = 0; i < 2; i++) {
                assertEquals(0, engine.addPublishStreamUrl(url));
                settle(500);
            }
            for (int i = 0; i < 2; i++) {
                assertEquals(0, engine.removePublishStreamUrl(url));
                settle(500);
            }
            assertEquals(Arrays.asList("setRtmpUrlRes(true, " + url + ", 200)", "setRtmpUrlRes(true, " + url + ", 409)",
                    "setRtmpUrlRes(false, " + url + ", 200)", "setRtmpUrlRes(false, " + url + ", 404)"), NATIVE_CALLS);
        } finally {
            proxy.set(null, kept);
        }
    }

    @Test
    @Config(shadows = {RecordingMediaJni.class, RecordingVideoJni.class})
    public void argumentsReachTheEnginesInTheirOrder() throws Exception {
        // the video JNI proxy is made once a sandbox: a fresh one takes this test's recording shadow
        Field proxy = VideoProxyHolder.class.getDeclaredField("proxy");
        proxy.setAccessible(true);
        Object kept = proxy.get(null);
        proxy.set(null, new YYVideoJniProxy());
        try {
            engine.setAudioProfile(3, 1);
            engine.enableAudioVolumeIndication(3, 200, true);
            engine.setAllVideoMaxEncodeParams(15, 50);
        } finally {
            proxy.set(null, kept);
        }
        assertEquals(Arrays.asList("set_audio_profile(1, 3)", "enableAudioVolumeIndication(200, 3, true)",
                "setConfigEncParam(50, 15, true)"), NATIVE_CALLS);
    }
}
