/*
 * Tests send protocol requests through LbsClient to an LbsServer started in each setUp, whose
 * testEnv is installed on LbsClient before the client is built. Each request helper fills a
 * request, sends it with an LbsCallback that stores the response in a Capture, and blocks on the
 * Capture's latch. Server switches (splitNextResponse, coalesceNextResponses, setSilent) shape the
 * bytes the client reads. The timeout test advances Robolectric's paused clock rather than waiting
 * out real time. tearDown closes the server.
 */
package sg.bigo.opensdk.lbs.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.impl.AVContext;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUid;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUidRes;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUserAccount;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUserAccountRes;
import sg.bigo.opensdk.lbs.proto.JoinChannelRes;
import sg.bigo.opensdk.lbs.proto.RegisterLocalUserAccount;
import sg.bigo.opensdk.lbs.proto.RegisterLocalUserAccountRes;
import sg.bigo.opensdk.lbs.proto.SDKJoinChannel;
import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.standin.LbsServer;

/**
 * Requests sent through LbsClient to the LBS stand-in: over the key exchange, the encrypted link
 * and the client's framing, back to the LbsCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class LbsClientTest {
    /**
     * The same id goes into the AVContext and into every request.
     */
    private static final String APP_ID = "app-1";

    private LbsServer server;
    private LbsClient client;

    @Before
    public void setUp() throws Exception {
        server = LbsServer.start();
        // setTestEnv is static and must run before newClient, because the client is built against
        // the environment set at that moment.
        LbsClient.setTestEnv(server.testEnv());
        client = newClient();
    }

    /**
     * Builds a new client and a new AVContext on each call, so a test can rebuild after changing
     * the environment.
     */
    private static LbsClient newClient() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the context the engine builds; its constructor is package-private
        Constructor<AVContext> constructor = AVContext.class.getDeclaredConstructor(Context.class, String.class, Looper.class);
        constructor.setAccessible(true);
        IAVContext avContext = constructor.newInstance(context, APP_ID, Looper.getMainLooper());
        return new LbsClient(context, avContext);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Sends req and waits for its response. */
    private <Res extends BaseResponse> Res send(ProtoMessage req, LbsCallback<Res> callback, Capture<Res> capture) throws InterruptedException {
        client.send(req, callback);
        // Waits up to 20 s of real time; the capture must be the one the callback fills, or this
        // fails with "no response".
        assertTrue("no response", capture.done.await(20, TimeUnit.SECONDS));
        return capture.result.get();
    }

    /**
     * A one-shot holder: the latch counts down once, so only the first response releases the
     * waiting thread.
     */
    static final class Capture<Res> {
        final AtomicReference<Res> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);

        void set(Res res) {
            // The result is stored before countDown, so a thread that returns from await sees it.
            result.set(res);
            done.countDown();
        }
    }

    private RegisterLocalUserAccountRes register(String account) throws InterruptedException {
        RegisterLocalUserAccount req = new RegisterLocalUserAccount();
        req.appId = APP_ID;
        req.userAccount = account;
        req.deviceId = "device-1";
        Capture<RegisterLocalUserAccountRes> capture = new Capture<>();
        return send(req, new LbsCallback<RegisterLocalUserAccountRes>() {
            @Override
            protected void onRes(RegisterLocalUserAccountRes res) {
                capture.set(res);
            }
        }, capture);
    }

    private GetUserInfoByUserAccountRes lookUp(String account) throws InterruptedException {
        GetUserInfoByUserAccount req = new GetUserInfoByUserAccount();
        req.appId = APP_ID;
        req.userAccount = account;
        Capture<GetUserInfoByUserAccountRes> capture = new Capture<>();
        return send(req, new LbsCallback<GetUserInfoByUserAccountRes>() {
            @Override
            protected void onRes(GetUserInfoByUserAccountRes res) {
                capture.set(res);
            }
        }, capture);
    }

    private JoinChannelRes join(long uid, String channelName) throws InterruptedException {
        SDKJoinChannel req = new SDKJoinChannel();
        req.uid = uid;
        req.appId = APP_ID;
        req.token = "";
        req.channelName = channelName;
        req.deviceId = "device-1";
        req.countryCode = "SG";
        Capture<JoinChannelRes> capture = new Capture<>();
        return send(req, new LbsCallback<JoinChannelRes>() {
            @Override
            protected void onRes(JoinChannelRes res) {
                capture.set(res);
            }
        }, capture);
    }

    @Test
    public void registeredAccountIsFoundByUid() throws Exception {
        RegisterLocalUserAccountRes registered = register("alice");
        assertTrue(registered.isSuccess());
        // A registered account gets a nonzero uid; the failure cases below show 0 when no response
        // arrives.
        assertNotEquals(0, registered.uid);

        GetUserInfoByUid req = new GetUserInfoByUid();
        req.uid = registered.uid;
        req.appId = APP_ID;
        Capture<GetUserInfoByUidRes> capture = new Capture<>();
        GetUserInfoByUidRes res = send(req, new LbsCallback<GetUserInfoByUidRes>() {
            @Override
            protected void onRes(GetUserInfoByUidRes res) {
                capture.set(res);
            }
        }, capture);
        assertTrue(res.isSuccess());
        assertEquals("alice", res.userAccount);
        assertEquals(registered.uid, res.uid);
    }

    @Test
    public void joiningAChannelTwiceGivesTheSameSid() throws Exception {
        JoinChannelRes first = join(register("bob").uid, "room-1");
        JoinChannelRes second = join(register("carol").uid, "room-1");
        assertTrue(first.isSuccess());
        assertTrue(second.isSuccess());
        assertNotEquals(0, first.sid);
        // Two accounts joining the same channel name share one sid, while another channel gets a
        // different sid.
        assertEquals(first.sid, second.sid);
        assertEquals("room-1", second.channelName);
        assertNotEquals(first.sid, join(first.uid, "room-2").sid);
    }

    @Test
    public void responsesSplitOrCoalescedOnTheWireAreEachDelivered() throws Exception {
        long uid = register("dave").uid;

        // The next response reaches the client in pieces, so the client must join them by its
        // framing before decoding.
        server.splitNextResponse();
        assertEquals(uid, lookUp("dave").uid);

        register("erin");
        // Set after erin's registration, so only the two lookups below are packed together.
        server.coalesceNextResponses(2);
        Capture<GetUserInfoByUserAccountRes> first = new Capture<>();
        Capture<GetUserInfoByUserAccountRes> second = new Capture<>();
        // Both requests go out before either is awaited, so their responses can arrive in one
        // read.
        for (Capture<GetUserInfoByUserAccountRes> capture : new Capture[] {first, second}) {
            GetUserInfoByUserAccount req = new GetUserInfoByUserAccount();
            req.appId = APP_ID;
            req.userAccount = capture == first ? "dave" : "erin";
            client.send(req, new LbsCallback<GetUserInfoByUserAccountRes>() {
                @Override
                protected void onRes(GetUserInfoByUserAccountRes res) {
                    capture.set(res);
                }
            });
        }
        assertTrue(first.done.await(20, TimeUnit.SECONDS));
        assertTrue(second.done.await(20, TimeUnit.SECONDS));
        assertEquals("dave", first.result.get().userAccount);
        assertEquals(uid, first.result.get().uid);
        assertEquals("erin", second.result.get().userAccount);
        // Each response reaches its own callback: dave's uid matches the one registered, erin's
        // does not.
        assertNotEquals(uid, second.result.get().uid);
    }

    @Test
    public void unansweredRequestEndsWithCodeMinusOne() throws Exception {
        register("frank");
        // From here the server reads requests but sends no response.
        server.setSilent(true);
        GetUserInfoByUserAccount req = new GetUserInfoByUserAccount();
        req.appId = APP_ID;
        req.userAccount = "frank";
        Capture<GetUserInfoByUserAccountRes> capture = new Capture<>();
        client.send(req, new LbsCallback<GetUserInfoByUserAccountRes>() {
            @Override
            protected void onRes(GetUserInfoByUserAccountRes res) {
                capture.set(res);
            }
        });
        // the response timeout is 15 s of the (paused) system clock
        for (int i = 0; i < 20 && capture.done.getCount() > 0; i++) {
            // Each pass sleeps 100 ms, then moves the clock 1 s; about 15 passes (1.5 s of wall
            // time) reach the 15 s timeout, and 20 passes allow 20 s of clock time.
            Thread.sleep(100);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        // Allows 5 s more of real time for the timeout callback to run.
        assertTrue(capture.done.await(5, TimeUnit.SECONDS));
        assertEquals(-1, capture.result.get().code);
        // The failure response carries code -1 and the default uid 0.
        assertEquals(0, capture.result.get().uid);
    }

    @Test
    public void requestEndsWithCodeMinusOneWhenNoLinkCanBeOpened() throws Exception {
        // A server is started only to get an address, then closed, so nothing listens there when
        // the new client connects.
        LbsServer down = LbsServer.start();
        LbsClient.setTestEnv(down.testEnv());
        down.close();
        client = newClient();
        // send's 20 s wait covers the failed connect, which ends in code -1.
        assertEquals(-1, register("grace").code);
    }
}
