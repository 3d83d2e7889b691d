/*
 * Drives IAVEngine the way an app does, against a local LbsServer for account, channel and token
 * requests and StatsServerStandIn for reports, and checks each answer as the app's callback
 * delivers it. Robolectric shadows replace the native boundary: each call is appended to
 * NATIVE_CALLS as "name(args)" text. A test picks the shadows it needs with @Config, and some
 * tests swap a fresh proxy into a static holder so that the shadow applies. Callback answers land
 * in a Result; await, settle and settleUntil keep idling the main looper the engine was given
 * until that answer or condition arrives. setUp creates one engine per test, and tearDown destroys
 * it and closes both servers.
 */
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

import com.ralbevan.mobile.audio.BuildInfo;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.YYMediaJniProxy;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameFormat;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;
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
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.impl.ChannelInfo;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.BigoTranscodingUser;
import sg.bigo.opensdk.api.struct.LiveTranscoding;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.libreport.statistic.StatisticReporterKt;
import sg.bigo.opensdk.standin.LbsServer;
import sg.bigo.opensdk.standin.StatsServerStandIn;
import sg.bigo.opensdk.standin.ShadowMediaCrossPlatformApi;

/**
 * The engine's jobs as an app reaches them: IAVEngine.create with a TestEnv pointing at the LBS
 * stand-in, then the engine's methods, each answer read from the app's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AVEngineTest {
    /**
     * The app id that every create uses, and the key under which LbsServer is asked for channel
     * members and tokens.
     */
    private static final String APP_ID = "test-app";

    /** What reached the native engines' boundary, one "name(args)" entry a call. */
    static final List<String> NATIVE_CALLS = new CopyOnWriteArrayList<>();

    @Implements(className = "com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi$CppProxy")
    public static class RecordingMediaApi extends ShadowMediaCrossPlatformApi {
        @Implementation
        protected void native_setRtmpUrlRes(long ref, boolean enable, String url, int code, long seq) {
            // ref and seq are left out so that expected strings do not depend on them; code
            // carries values such as 200, 409 and 404 in the transcoding test.
            NATIVE_CALLS.add("setRtmpUrlRes(" + enable + ", " + url + ", " + code + ")");
        }

        @Implementation
        protected int native_setLiveTranscoding(long ref, long appId, long cid,
                com.ralbevan.mobile.mediasdk.LiveTranscoding lt) {
            // Records width x height, bitrate, frame rate and gop, then the users map's toString;
            // returning 0 lets the engine's call report success.
            NATIVE_CALLS.add("setLiveTranscoding(" + appId + ", " + cid + ", " + lt.getWidth() + "x" + lt.getHeight()
                    + ", " + lt.getVideoBitrate() + ", " + lt.getVideoFramerate() + ", " + lt.getVideoGop() + ", "
                    + lt.getTranscodingUsers() + ")");
            return 0;
        }

        @Implementation
        protected void native_stopLiveTranscoding(long ref) {
            NATIVE_CALLS.add("stopLiveTranscoding");
        }
    }

    /**
     * The proxy is kept when it is created, so a test can call its Java callback methods
     * (onMsgCallBack, onRecordFrame and the like) as the native engine would.
     */
    @Implements(className = "com.ralbevan.mobile.mediasdk.YYMediaJniProxy")
    public static class RecordingMediaJni {
        /** The engine's media proxy, through which a test calls back as the native engine would. */
        static volatile YYMediaJniProxy created;

        /**
         * Robolectric injects the proxy instance this shadow handles.
         */
        @RealObject
        private YYMediaJniProxy real;

        @Implementation
        protected boolean yymedia_createSdkIns(Context context, int appType, int appSubType) {
            // Returning true lets engine setup go on as though the native instance had been made.
            created = real;
            return true;
        }

        @Implementation
        protected void yymedia_get_room_user_list(long sid, int page) {
            // Records the channel sid and page, which are checked against ChannelInfo.sid in the
            // channel users test.
            NATIVE_CALLS.add("get_room_user_list(" + sid + ", " + page + ")");
        }

        @Implementation
        protected void yymedia_set_audio_profile(int profile, int type) {
            // The engine's setAudioProfile(3, 1) arrives here as (1, 3), so the two values change
            // places on the way.
            NATIVE_CALLS.add("set_audio_profile(" + profile + ", " + type + ")");
        }

        @Implementation
        protected void pollyMedia_enableAudioVolumeIndication(int intervalMs, int smoothMs, boolean vad) {
            // enableAudioVolumeIndication(3, 200, true) arrives here as (200, 3, true).
            NATIVE_CALLS.add("enableAudioVolumeIndication(" + intervalMs + ", " + smoothMs + ", " + vad + ")");
        }
    }

    @Implements(className = "com.ralbevan.mobile.videosdk.YYVideoJniProxy")
    public static class RecordingVideoJni {
        @Implementation
        protected void yyvideo_setConfigEncParam(int id, int value, boolean isCover) {
            // setAllVideoMaxEncodeParams(15, 50) arrives here as (50, 15, true).
            NATIVE_CALLS.add("setConfigEncParam(" + id + ", " + value + ", " + isCover + ")");
        }

        @Implementation
        protected void yyvideo_setSize(int width, int height, int videoOrientation, int cameraOrientation) {
            NATIVE_CALLS.add("setSize(" + width + ", " + height + ", " + videoOrientation + ", " + cameraOrientation + ")");
        }

        @Implementation
        protected int yyvideo_encode(byte[] buffer, int dataOffset, int dataLength, long timestamp, boolean isFrontCamera,
                boolean rotation90, int width, int height, int colorFormat, int cropWidth, int[] rect,
                boolean captureVideoInfoQuality) {
            // For a 4x2 texture turned by 90 degrees, these two fields come out as (2, 4).
            NATIVE_CALLS.add("encodeTexture(" + dataOffset + ", " + dataLength + ")");
            return 0;
        }

        @Implementation
        protected void yyvideo_sendMediaSideInfo(byte[] data) {
            // Decoded as text so the test can see which payload got through.
            NATIVE_CALLS.add("sendMediaSideInfo(" + new String(data) + ")");
        }

        @Implementation
        protected int yyvideo_encode_via_bytebuffer(ByteBuffer buffer, int dataOffset, int dataLength, int index,
                long timestamp, boolean isFrontCamera, boolean rotation90, int width, int height, int bufferwith,
                int bufferheight, int[] rect, boolean captureVideoInfoQuality) {
            // The first byte shows which buffer was sent: 7 for the I420 frame, and 0 for the RGBA
            // frame, whose 9 does not appear because the buffer sent is the converted one. For a
            // 12-byte 4x2 frame the three numbers that follow come out as 12, 4, 2.
            NATIVE_CALLS.add("encodeRaw(" + buffer.get(0) + ", " + dataOffset + ", " + dataLength + ", " + index + ")");
            return 0;
        }
    }

    private LbsServer lbs;
    private StatsServerStandIn stats;
    private IAVEngine engine;
    /**
     * Holds the last token passed to onTokenPrivilegeWillExpire, and stays null while no warning
     * has come.
     */
    private final AtomicReference<String> willExpire = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // The recorded calls and the captured proxy are static and outlive a test, so they are
        // reset before each one.
        NATIVE_CALLS.clear();
        RecordingMediaJni.created = null;
        lbs = LbsServer.start();
        stats = new StatsServerStandIn();
        // Statistics reports go to the local StatsServerStandIn.
        StatisticReporterKt.setReportServerUrl(stats.url());
        engine = create();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying releases the singleton, so the next setUp gets a new engine (see
        // createTwiceGivesOneEngineAndDestroyReleasesIt).
        engine.destroy();
        lbs.close();
        stats.close();
    }

    private IAVEngine create() {
        Context context = RuntimeEnvironment.getApplication();
        // Only onTokenPrivilegeWillExpire is overridden; it stores the token for the renewal
        // tests.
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
            // value is written before text because await treats a non-null text as the signal;
            // with both fields volatile, a reader that sees text also sees value.
            value = v;
            text = t;
        }
    }

    /** Lets the main looper run until the callback came, for at most 20 s. */
    private static Result await(Result result) {
        // Each round drains the main looper, then sleeps 10 ms so that work from other threads can
        // queue up. An interrupt ends the wait, and the assertion then fails if nothing came.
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
                // The UserInfo is stored as value, while failures keep only the code, such as
                // "failed -2" for an unknown uid.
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
                // Success stores the ChannelInfo; a token rejection gives "token error " plus the
                // message, which for an unissued token is that token's own text.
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
        // The uid the server assigned to the account, read from the stored UserInfo.
        return ((UserInfo) r.value).uid;
    }

    private Result joinChannel(String channel, String token, long uid) {
        Result r = new Result();
        // Extra info is "" here, while one test passes null instead.
        engine.joinChannel(channel, token, uid, "", join(r));
        return await(r);
    }

    private static OnChannelUsersCallback users(Result r) {
        return new OnChannelUsersCallback() {
            @Override
            public void onSuccess(int startIndex, int total, List<Long> uids) {
                // text holds the start index and total, and value holds the uid list, for example
                // "ok 0 of 2" with [alice].
                r.set("ok " + startIndex + " of " + total, uids);
            }

            @Override
            public void onFailed(int errCode) {
                r.set("failed " + errCode, null);
            }
        };
    }

    /** Lets the main looper run until the condition holds, for at most 20 s. */
    private static void settleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Stops as soon as the condition holds; otherwise it runs 10 ms slices until 20 s have
        // passed, then asserts one last time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper for the given real time, so the engine's queued work is done. */
    private static void settle(long ms) {
        // Measured in real time; idle runs only what is already due, and the looper clock moves
        // forward only through idleFor, so timers set for later are not reached here.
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
        // While an engine exists, create returns that same engine; after destroy a different one
        // comes back, and it becomes the engine that tearDown destroys.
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
        // The list comes back in request order and is compared by UserInfo equality.
        assertEquals(Arrays.asList(new UserInfo(alice, "alice"), new UserInfo(bob, "bob")), await(list).value);

        Result unknown = new Result();
        // Asks for a uid no account was registered for (for example 1003 when alice is 1 and bob
        // is 2); the lookup fails with -2.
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

        // A second join while still in room-1 fails with -10.
        assertEquals("failed -10", joinChannel("room-1", "", alice).text);

        engine.leaveChannel();
        // Gives the leave real time to reach the server before the next join.
        settle(200);
        Result byAccount = new Result();
        // Registers "carol" and joins room-2 in one call; the member set then holds carol's new
        // uid, and the sid differs from room-1's.
        engine.joinChannelWithUserAccount("room-2", "", "carol", "", join(byAccount));
        ChannelInfo carol = (ChannelInfo) await(byAccount).value;
        assertEquals("room-2", carol.channelName);
        assertEquals(lbs.members(APP_ID, "room-2"), Collections.singleton(carol.uid));
        assertNotEquals(info.sid, carol.sid);
    }

    @Test
    public void aFailedAccountRegistrationLeavesAndAJoinWithoutExtraInfoGoesThrough() {
        Result failed = new Result();
        // An empty account is refused with 400 during registration; the plain join that follows
        // still goes through, so the failed attempt left nothing joined.
        engine.joinChannelWithUserAccount("room-1", "", "", "", join(failed));
        assertEquals("failed 400", await(failed).text);
        long alice = register("alice");
        Result r = new Result();
        // Passes null extra info, where the other joins pass "".
        engine.joinChannel("room-1", "", alice, null, join(r));
        assertEquals("ok", await(r).text);
    }

    @Test
    public void joinWithAnUnknownTokenReportsTheTokenError() {
        long alice = register("alice");
        // The server never issued "not-issued", so the join ends in onTokenVerifyError carrying
        // that text.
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
        // Joined while alice is still in room-1, and the PK channel lists her as a member too.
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
        // Gives the renewal real time to reach the server before the looper clock is moved.
        settle(2000);
        // TOKEN_SECONDS - 60 seconds on the looper clock is still too early for the warning. Forty
        // more seconds, TOKEN_SECONDS - 20 in all, must bring it, and it must carry the renewed
        // token rather than the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LbsServer.TOKEN_SECONDS - 60));
        settle(200);
        assertEquals(null, willExpire.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        settle(500);
        assertEquals(renewed, willExpire.get());
    }

    @Test
    public void aJoinWithoutATokenStaysInTheChannel() {
        long alice = register("alice");
        assertEquals("ok", joinChannel("room-1", "", alice).text);
        settle(500);
        // A minute passes on the looper clock with no expiry warning and no drop from the channel,
        // since the join gave no token.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle(500);
        assertEquals(null, willExpire.get());
        assertEquals(Collections.singleton(alice), lbs.members(APP_ID, "room-1"));
    }

    @Test
    public void priorityUidsAreSetOnlyForAKnownChannel() {
        long alice = register("alice");
        long bob = register("bob");
        assertEquals("ok", joinChannel("room-1", "", alice).text);
        Result set = new Result();
        Result unknown = new Result();
        // Each pair is a channel name and the Result for it; awaiting inside the loop keeps the
        // two requests apart.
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
        // An unknown channel only has to fail; its code is not fixed.
        assertTrue(unknown.text.startsWith("failed"));
    }

    @Test
    public void kickedUserLeavesTheChannelAndCannotRejoin() {
        long bob = register("bob");
        long alice = register("alice");
        assertEquals("ok", joinChannel("room-1", "", bob).text);
        // bob joins and leaves first, so alice can then join room-1 on the same engine.
        engine.leaveChannel();
        settle(200);
        assertEquals("ok", joinChannel("room-1", "", alice).text);

        Result kick = new Result();
        engine.kickUser(1, "room-1", new HashSet<>(Collections.singletonList(bob)), 600, room(kick));
        // The kick succeeds, after which alice is the only member of room-1 and bob's later join
        // fails with -6.
        assertEquals("ok", await(kick).text);
        assertEquals(Collections.singleton(alice), lbs.members(APP_ID, "room-1"));

        engine.leaveChannel();
        settle(200);
        assertEquals("failed -6", joinChannel("room-1", "", bob).text);
    }

    @Test
    @Config(shadows = RecordingMediaJni.class)
    public void channelUsersAreQueriedPageByPageOnceTheMediaServerIsConnected() {
        // the first request opened the link; 40 s without one closes it, and pre-connecting opens it again
        settleUntil(() -> lbs.connections() == 1);
        // its answer arrives before the clock jumps, so the jump times out no request
        settle(500);
        // 41 s on the looper clock passes the 40 s idle limit described above, so the link closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        settleUntil(() -> lbs.connections() == 0);
        engine.preConnectLink();
        settleUntil(() -> lbs.connections() == 1);

        long alice = register("alice");
        ChannelInfo info = (ChannelInfo) joinChannel("room-1", "", alice).value;
        settle(200);
        // Calls made while joining are cleared, so that only the user queries are counted.
        NATIVE_CALLS.clear();
        Result first = new Result();
        Result second = new Result();
        engine.queryChannelUsers(0, users(first));
        engine.queryChannelUsers(1, users(second));
        settle(200);
        // Both queries are held while the media server is not connected: nothing reaches native,
        // and the connection state reads 0.
        assertEquals(Collections.emptyList(), NATIVE_CALLS);
        assertEquals(0, engine.getConnectionState());

        // the media engine reports its server connected: the first queued page goes out
        YYMediaJniProxy media = RecordingMediaJni.created;
        // Acts as the native engine: reporting the media server connected sends only the first
        // queued page and moves the state to 2.
        media.onMsgCallBack(YYMediaJniProxy.MediaMsgCode.kMediaServerConnected, 0);
        settleUntil(() -> NATIVE_CALLS.size() == 1);
        assertEquals("get_room_user_list(" + info.sid + ", 0)", NATIVE_CALLS.get(0));
        assertEquals(2, engine.getConnectionState());

        // its answer reaches the app, then the next page goes out and its failure reaches the app
        media.onMsgLongArrCallBack(YYMediaJniProxy.MediaMsgCode.kMediaRoomUserList, new long[] {info.sid, 0, 2, 200, alice});
        assertEquals("ok 0 of 2", await(first).text);
        assertEquals(Collections.singletonList(alice), first.value);
        // The second page goes out only after the first was answered, so pages are queried one at
        // a time.
        settleUntil(() -> NATIVE_CALLS.size() == 2);
        assertEquals("get_room_user_list(" + info.sid + ", 1)", NATIVE_CALLS.get(1));
        // A failure for page 1 of the same sid reaches the second query's callback as -1.
        media.onMsgLongArrCallBack(YYMediaJniProxy.MediaMsgCode.kMediaGetRoomUserListFailed, new long[] {info.sid, 1});
        assertEquals("failed -1", await(second).text);
    }

    @Test
    public void appConfigCountryGoesWithTheJoinRequest() {
        long alice = register("alice");
        assertEquals("ok", joinChannel("room-1", "", alice).text);
        // Without an AppConfig, the join request has no value under channelConfigs key 1.
        assertEquals(null, lbs.lastJoinRequest().channelConfigs.get(1));
        engine.leaveChannel();
        settle(200);

        AppConfig config = new AppConfig();
        config.mChannelCountryCode = "SG";
        // The country set here is sent with the next join under key 1.
        engine.setAppConfig(config);
        assertEquals("ok", joinChannel("room-1", "", alice).text);
        assertEquals("SG", lbs.lastJoinRequest().channelConfigs.get(1));
        // The join request carries the build number, while getSdkVersion answers with the version
        // text.
        assertEquals(BuildInfo.getBuildNumber(), lbs.lastJoinRequest().sdkVersion);
        assertEquals(BuildInfo.getVersion(), engine.getSdkVersion());
    }

    @Test
    public void developerMockIssuesATokenTheServerAccepts() {
        long alice = register("alice");
        Result token = new Result();
        // The mock issues a token for the uid, channel and account, and the server then accepts it
        // for a join.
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
        // The dump must name the joined channel's sid and its owner uid.
        String dump = engine.printDebugInfo();
        assertTrue(dump, dump.contains("Sid " + info.sid));
        assertTrue(dump, dump.contains("ownerUid " + alice));
    }

    @Test
    @Config(shadows = RecordingMediaApi.class)
    public void transcodingAndPublishUrlsReachTheMediaEngineInAChannel() throws Exception {
        // the media proxy is made once a sandbox: a fresh one takes this test's recording shadow
        Field proxy = ShadowMediaCrossPlatformApi.class.getDeclaredField("proxy");
        // proxy is a static field; it is emptied so the engine builds a new one, which this test's
        // RecordingMediaApi shadows, and the old one is put back in finally.
        proxy.setAccessible(true);
        Object kept = proxy.get(null);
        proxy.set(null, null);
        try {
            String url = "rtmp://127.0.0.1/live/room-1";
            LiveTranscoding layout = new LiveTranscoding();
            layout.width = 640;
            layout.height = 360;
            layout.videoBitrate = 800;
            layout.videoFramerate = 24;
            layout.videoGop = 48;
            // Outside a channel both calls are refused, -4 for the URL and -19 for the layout, and
            // nothing reaches native, as the recorded list starts only after the join.
            assertEquals(-4, engine.addPublishStreamUrl(url));
            assertEquals(-19, engine.setLiveTranscoding(layout));
            long alice = register("alice");
            assertEquals("ok", joinChannel("room-1", "", alice).text);
            // The user entry is keyed by uid and shows up in the recorded map text.
            layout.transcodingUsers.put(alice, new BigoTranscodingUser(alice, 0, 0, 320, 180, 1, 0.5f, 1));
            assertEquals(0, engine.setLiveTranscoding(layout));
            engine.stopLiveTranscoding();
            // Adding the same URL twice returns 0 both times, and so does removing it twice. The
            // difference shows only in the codes that reach native: 200 then 409 on add, 200 then
            // 404 on remove. settle lets each answer arrive before the next call.
            for (int i = 0; i < 2; i++) {
                assertEquals(0, engine.addPublishStreamUrl(url));
                settle(500);
            }
            for (int i = 0; i < 2; i++) {
                assertEquals(0, engine.removePublishStreamUrl(url));
                settle(500);
            }
            // the app id is the one the join answered (the stand-in numbers apps from 1); cid 0 outside a PK
            assertEquals(Arrays.asList("setLiveTranscoding(1, 0, 640x360, 800, 24, 48, {" + alice + "=TranscodingUser{mUid="
                    + alice + ",mX=0,mY=0,mWidth=320,mHeight=180,mZOrder=1,mAlpha=0.5,mAudioChannel=1}})", "stopLiveTranscoding",
                    "setRtmpUrlRes(true, " + url + ", 200)", "setRtmpUrlRes(true, " + url + ", 409)",
                    "setRtmpUrlRes(false, " + url + ", 200)", "setRtmpUrlRes(false, " + url + ", 404)"), NATIVE_CALLS);
        } finally {
            proxy.set(null, kept);
        }
    }

    /** The video JNI proxy is made once a sandbox: the calls run on a fresh one, which takes the test's recording shadow. */
    private static void onFreshVideoProxy(Runnable calls) throws Exception {
        // VideoProxyHolder.proxy is static; a new YYVideoJniProxy is put in so the test's shadow
        // handles its natives, and the kept proxy is restored even if calls throws.
        Field proxy = VideoProxyHolder.class.getDeclaredField("proxy");
        proxy.setAccessible(true);
        Object kept = proxy.get(null);
        proxy.set(null, new YYVideoJniProxy());
        try {
            calls.run();
        } finally {
            proxy.set(null, kept);
        }
    }

    @Test
    @Config(shadows = {RecordingMediaJni.class, RecordingVideoJni.class})
    public void argumentsReachTheEnginesInTheirOrder() throws Exception {
        onFreshVideoProxy(() -> {
            // Each pair of values reaches native in swapped order, as the shadows' records show.
            engine.setAudioProfile(3, 1);
            engine.enableAudioVolumeIndication(3, 200, true);
            engine.setAllVideoMaxEncodeParams(15, 50);
        });
        assertEquals(Arrays.asList("set_audio_profile(1, 3)", "enableAudioVolumeIndication(200, 3, true)",
                "setConfigEncParam(50, 15, true)"), NATIVE_CALLS);
    }

    @Test
    public void drawnFramesReachTheBeautifierAsFormatThenRotation() {
        List<String> params = new CopyOnWriteArrayList<>();
        // the beauty service takes the video calls
        engine.switchVideoMode(false);
        // keys and values are parallel arrays, and each pair is recorded as "key=value".
        engine.setDrawFrameCallback((keys, values) -> {
            for (int i = 0; i < keys.length; i++) {
                params.add(keys[i] + "=" + values[i]);
            }
        });
        // an NV21 frame (format 1) turned by 90 degrees
        engine.onDrawFrame(new byte[12], 4, 2, 90, 1);
        settleUntil(() -> !params.isEmpty());
        // containsAll lets other parameters appear alongside these two.
        assertTrue(params.toString(), params.containsAll(Arrays.asList("imgFormat=1", "rotation=90")));
    }

    @Test
    @Config(shadows = RecordingVideoJni.class)
    public void customFramesReachTheVideoEngineWhileCustomCaptureIsOn() throws Exception {
        // A 4x2 I420 frame is 8 luma bytes plus 2 + 2 chroma bytes, 12 in all; the RGBA buffer is
        // 4 * 2 * 4 = 32 bytes.
        LorleliaVideoFrameParam i420 = new LorleliaVideoFrameParam(LorleliaVideoFrameFormat.I420, 4, 2);
        ByteBuffer frame = ByteBuffer.allocate(12).put(0, (byte) 7);
        ByteBuffer rgba = ByteBuffer.allocate(32).put(0, (byte) 9);
        onFreshVideoProxy(() -> {
            // Before custom capture is enabled, a raw frame is refused with -1 and nothing is
            // recorded.
            assertEquals(-1, engine.sendCustomVideoCaptureRawData(frame, 12, i420, 1000));
            engine.enableCustomVideoCapture(true);
            engine.sendCustomVideoCaptureTextureData(3, 4, 2, 90, false, 1000);
            assertEquals(0, engine.sendCustomVideoCaptureRawData(frame, 12, i420, 1000));
            // an RGBA frame goes out converted (the conversion is native), with the converted length
            assertEquals(0, engine.sendCustomVideoCaptureRawData(rgba, 32, new LorleliaVideoFrameParam(LorleliaVideoFrameFormat.RGBA32, 4, 2), 1000));
            // A null buffer or a null frame parameter is refused with -2, and nothing is recorded
            // for either.
            assertEquals(-2, engine.sendCustomVideoCaptureRawData(null, 12, i420, 1000));
            assertEquals(-2, engine.sendCustomVideoCaptureRawData(frame, 12, null, 1000));
            engine.enableCustomVideoCapture(false);
            // After custom capture is disabled, frames are refused with -1 again.
            assertEquals(-1, engine.sendCustomVideoCaptureRawData(frame, 12, i420, 1000));
        });
        // a texture turned by 90 degrees goes out as 2x4; the raw frame as it came, with its length
        assertEquals(Arrays.asList("setSize(-1, -1, 2, 4)", "encodeTexture(2, 4)", "setSize(-1, -1, 4, 2)",
                "encodeRaw(7, 12, 4, 2)", "setSize(-1, -1, 4, 2)", "encodeRaw(0, 12, 4, 2)"), NATIVE_CALLS);
    }

    @Test
    @Config(shadows = RecordingVideoJni.class)
    public void sideInfoIsSentOnlyWhileAFlagIsSet() throws Exception {
        onFreshVideoProxy(() -> {
            engine.sendMediaSideInfo(ByteBuffer.wrap("before".getBytes()));
            // Only the second flag is set here; the send before it and the send after it is
            // cleared record nothing.
            engine.setMediaSideFlags(false, true, 0);
            engine.sendMediaSideInfo(ByteBuffer.wrap("on".getBytes()));
            engine.setMediaSideFlags(false, false, 0);
            engine.sendMediaSideInfo(ByteBuffer.wrap("off".getBytes()));
        });
        assertEquals(Collections.singletonList("sendMediaSideInfo(on)"), NATIVE_CALLS);
    }

    @Test
    @Config(shadows = RecordingMediaJni.class)
    public void audioFramesReachTheObserverWithLengthRateChannelsAndFrames() {
        List<String> frames = new CopyOnWriteArrayList<>();
        // Waits until the engine has created its media proxy, because the frame is delivered
        // through that proxy.
        settleUntil(() -> RecordingMediaJni.created != null);
        engine.registerAudioFrameObserver(new IAudioFrameObserver() {
            @Override
            public void onRecordFrame(byte[] data, int length, int sampleRate, int channels, int samplesPerChannel) {
                frames.add("record " + length + " " + sampleRate + " " + channels + " " + samplesPerChannel);
            }

            @Override
            public void onPlaybackFrame(byte[] data, int length, int sampleRate, int channels, int samplesPerChannel) {
            }

            @Override
            public void onEffectFileFrame(byte[] data, int length, int sampleRate, int channels, int samplesPerChannel) {
            }
        });
        // the native engine hands on (data, sample rate, channels, frames, frame type)
        RecordingMediaJni.created.onRecordFrame(new byte[960], 48000, 1, 480, 0);
        settleUntil(() -> !frames.isEmpty());
        assertEquals(Collections.singletonList("record 960 48000 1 480"), frames);
    }
}
