/*
 * Drives the engine under Robolectric through these steps, printing each result: user
 * registration, a token fetch, joining a channel and joining it again, priority and kick calls,
 * audio and video settings, leaving, joining by account, and destroy. Steps that report through a
 * callback go through call. call clears the shared result slot, runs the action, and pumps the
 * main looper until done fills the slot or 20 s pass. Calls without a callback are followed by
 * idle so that queued work can run. The try block closes both local servers at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sg.bigo.opensdk.api.IAVEngine;
import sg.bigo.opensdk.api.IAVEngineCallback;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.api.impl.ChannelInfo;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.libreport.statistic.StatisticReporterKt;
import sg.bigo.opensdk.standin.LbsServer;
import sg.bigo.opensdk.standin.StatsServerStandIn;

/**
 * The engine as an app drives it, under Robolectric as the Android host, against the LBS and stats
 * stand-ins on 127.0.0.1: each step prints what the engine called back. It asserts nothing.
 * Run: mvn -q test -Dtest=EngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * App id handed to IAVEngine.create.
     */
    private static final String APP_ID = "example-app";

    /**
     * Set by done from any callback and polled by call; being atomic, a set made on another thread
     * is seen by the polling loop.
     */
    private final AtomicBoolean mDone = new AtomicBoolean();
    /**
     * Single slot for the latest callback result; call sets it to null before each step and
     * returns it afterwards.
     */
    private final Object[] mResult = new Object[1];

    @Test
    public void run() throws Exception {
        // the device has a front camera, as a phone has
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Registered as camera 0 in Robolectric's camera list, so camera queries report one
        // front-facing camera at that index.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // try-with-resources closes both servers after destroy, and also when a step throws.
        try (LbsServer lbs = LbsServer.start(); StatsServerStandIn stats = new StatsServerStandIn()) {
            // Points statistics uploads at the local stats server before the engine exists, so
            // records() at the end can count them.
            StatisticReporterKt.setReportServerUrl(stats.url());
            Context context = RuntimeEnvironment.getApplication();
            // The main looper is handed in for callbacks; idle drains it with
            // shadowOf(...).idle(), which is how queued callbacks run on this test thread.
            IAVEngine engine = IAVEngine.create(context, APP_ID, Looper.getMainLooper(), new IAVEngineCallback() {
                @Override
                public void onError(int code) {
                    print("onError " + code);
                }

                @Override
                public void onConnectionStateChanged(int curState, int prevState) {
                    print("onConnectionStateChanged " + prevState + " -> " + curState);
                }

                @Override
                public void onTokenPrivilegeWillExpire(String token) {
                    print("onTokenPrivilegeWillExpire " + token);
                }
            }, lbs.testEnv());
            print("sdk version " + engine.getSdkVersion());

            // The casts expect a UserInfo. A failure stores a String, so the cast throws
            // ClassCastException; no callback leaves null, so bob.uid on the next line throws
            // NullPointerException.
            UserInfo alice = (UserInfo) call("registerLocalUserAccount alice", () -> engine.registerLocalUserAccount("alice", userCallback()));
            UserInfo bob = (UserInfo) call("registerLocalUserAccount bob", () -> engine.registerLocalUserAccount("bob", userCallback()));
            call("getUserInfoByUid " + bob.uid, () -> engine.getUserInfoByUid(bob.uid, userCallback()));
            call("getUserInfoListByUids", () -> engine.getUserInfoListByUids(alice.uid, Arrays.asList(alice.uid, bob.uid), listCallback()));

            // Token for alice in room-1. A failure arrives as the string "error <code>", which is
            // then passed on as the token.
            String token = (String) call("developer mock getToken", () -> engine.getDeveloperMock().getToken(alice.uid, "room-1", "alice", "cert",
                    new IDeveloperMock.CommonCallback<String>() {
                        @Override
                        public void onResult(String result) {
                            done(result);
                        }

                        @Override
                        public void onError(int errCode) {
                            done("error " + errCode);
                        }
                    }));

            // Profile and role are set before the join so that it uses them.
            engine.setChannelProfile(1);
            engine.setClientRole(1);
            call("joinChannel room-1 as " + alice.uid, () -> engine.joinChannel("room-1", token, alice.uid, "", joinCallback()));
            // Joins the same room a second time, to print what the engine reports for a repeated
            // join.
            call("joinChannel room-1 again", () -> engine.joinChannel("room-1", token, alice.uid, "", joinCallback()));
            call("setChannelPriorityUids", () -> engine.setChannelPriorityUids("room-1", token, alice.uid, Collections.singletonList(bob.uid),
                    new OnSetPriorityUidListCallback() {
                        @Override
                        public void onSuccess() {
                            done("success");
                        }

                        @Override
                        public void onFailed(int errCode) {
                            done("failed " + errCode);
                        }
                    }));
            // renewToken takes no callback, so the step idles two seconds and then prints the
            // connection state.
            engine.renewToken(token);
            idle(2000);
            print("renewToken sent, connection state " + engine.getConnectionState());
            // Publish calls return a code directly; the idle after each one lets any work they
            // queued on the looper run.
            print("addPublishStreamUrl -> " + engine.addPublishStreamUrl("rtmp://127.0.0.1/live/room-1"));
            idle(2000);
            print("removePublishStreamUrl -> " + engine.removePublishStreamUrl("rtmp://127.0.0.1/live/room-1"));
            idle(2000);
            // Kicks bob, who registered but never joined a channel in this run; the printed result
            // is the engine's reply for that case.
            call("kickUser " + bob.uid, () -> engine.kickUser(1, "room-1", new HashSet<>(Collections.singletonList(bob.uid)), 60, roomCallback()));

            // From here on, calls return at once, some with a value to print; none waits for a
            // callback.
            engine.enableLocalAudio(true);
            engine.adjustRecordingSignalVolume(80);
            engine.muteRemoteAudioStream(bob.uid, true);
            print("setAudioProfile -> " + engine.setAudioProfile(1, 2));
            engine.setEnableSpeakerphone(true);
            print("isSpeakerphoneEnabled -> " + engine.isSpeakerphoneEnabled());
            engine.enableAudioVolumeIndication(3, 200, true);
            engine.startAudioMixing("/sdcard/music.mp3", false, false, 1);
            print("getAudioMixingDuration -> " + engine.getAudioMixingDuration());
            engine.stopAudioMixing();
            print("playEffect -> " + engine.playEffect(1, "/sdcard/effect.mp3", 0, 1.0, 0.0, 100.0, true, false));
            print("setLocalVoiceChanger -> " + engine.setLocalVoiceChanger(1));
            print("setLocalVoicePitch -> " + engine.setLocalVoicePitch(1.2));
            engine.setAllVideoMaxEncodeParams(15, 720);
            engine.muteLocalVideoStream(true);
            print("isCameraTorchSupported -> " + engine.isCameraTorchSupported());
            print(engine.printDebugInfo());

            // Each leave is followed by an idle so the engine can finish it before the next join
            // or destroy.
            engine.leaveChannel();
            idle(1000);
            call("joinChannelWithUserAccount room-2 as bob", () -> engine.joinChannelWithUserAccount("room-2", "", "bob", "", joinCallback()));
            engine.leaveChannel();
            idle(1000);
            // destroy comes before the stats count, and the 3 s idle gives the reporter time to
            // upload to the local server.
            engine.destroy();
            print("destroyed");
            idle(3000);
            print("stats records uploaded: " + stats.records().size());
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The result is written before the flag, so once call sees mDone true, the atomic set has made
     * that value visible.
     */
    private synchronized void done(Object result) {
        mResult[0] = result;
        mDone.set(true);
    }

    /** Runs the step, then lets the main looper run until its callback came or 20 s passed. */
    private Object call(String step, Runnable action) {
        // Reset before the action, because a callback may fire synchronously inside action.run().
        mDone.set(false);
        mResult[0] = null;
        action.run();
        // 20 s wall-clock limit; on timeout the step prints "no callback" and returns null.
        long end = System.currentTimeMillis() + 20000;
        while (!mDone.get() && System.currentTimeMillis() < end) {
            // Each poll pumps the looper, so callbacks posted there run on this thread.
            idle(50);
        }
        print(step + " -> " + (mDone.get() ? describe(mResult[0]) : "no callback"));
        return mResult[0];
    }

    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while drains the looper at least once, even when ms is 0.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // SystemClock.sleep works on the Android clock that delayed looper messages are timed
            // against; Thread.sleep lets wall time pass for the loop bound and the servers.
            SystemClock.sleep(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * UserInfo and ChannelInfo print their key fields and anything else goes through
     * String.valueOf, so a null result prints "null".
     */
    private static String describe(Object result) {
        if (result instanceof UserInfo) {
            UserInfo info = (UserInfo) result;
            return "uid " + info.uid + ", account " + info.userAccount;
        }
        if (result instanceof ChannelInfo) {
            ChannelInfo info = (ChannelInfo) result;
            return "channel " + info.channelName + ", uid " + info.uid + ", sid " + info.sid;
        }
        return String.valueOf(result);
    }

    /**
     * Each step gets a new callback object; success passes the object to done and failure passes
     * "failed <code>".
     */
    private OnUserInfoNotifyCallback userCallback() {
        return new OnUserInfoNotifyCallback() {
            @Override
            public void onNotifyUserInfo(UserInfo userInfo) {
                done(userInfo);
            }

            @Override
            public void onFailed(int errCode) {
                done("failed " + errCode);
            }
        };
    }

    private OnUserInfoListNotifyCallback listCallback() {
        return new OnUserInfoListNotifyCallback() {
            @Override
            public void onNotifyUserInfoList(List<UserInfo> userInfos) {
                // Each user becomes a bracketed group, in the order received: two users give "[uid
                // .., account ..][uid .., account ..]".
                StringBuilder sb = new StringBuilder();
                for (UserInfo info : userInfos) {
                    sb.append("[").append(describe(info)).append("]");
                }
                done(sb.toString());
            }

            @Override
            public void onFailed(int errCode) {
                done("failed " + errCode);
            }
        };
    }

    private JoinChannelCallback joinCallback() {
        return new JoinChannelCallback() {
            @Override
            public void onSuccess(ChannelInfo channelInfo) {
                // The ChannelInfo is stored whole; describe prints its name, uid and sid.
                done(channelInfo);
            }

            @Override
            public void onTokenVerifyError(String msg) {
                done("token error " + msg);
            }

            @Override
            public void onFailed(int errCode) {
                done("failed " + errCode);
            }
        };
    }

    private RoomOperateCallback roomCallback() {
        return new RoomOperateCallback() {
            @Override
            public void onSuccess() {
                done("success");
            }

            @Override
            public void onFailed(int errCode) {
                done("failed " + errCode);
            }
        };
    }
}
