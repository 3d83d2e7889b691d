/*
 * Runs one engine session against local LBS and stats servers and checks the single stats record
 * that arrives after it. setUp points the global reportServerUrl at the stats server and starts
 * the LBS server before creating the engine, and tearDown undoes these steps in reverse. The test
 * registers an account, joins with the uid that comes back, makes a series of engine calls and
 * leaves. It then pumps the main looper with runUntil until a record arrives, and compares each
 * event's parameters to what the app passed.
 */
package sg.bigo.opensdk.api.impl

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import sg.bigo.opensdk.api.IAVEngine
import sg.bigo.opensdk.api.IAVEngineCallback
import sg.bigo.opensdk.api.callback.JoinChannelCallback
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback
import sg.bigo.opensdk.api.struct.UserInfo
import sg.bigo.opensdk.libreport.proto.LibOpenEvents.EVENT_ID
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.statistic.reportServerUrl
import sg.bigo.opensdk.standin.LbsServer
import sg.bigo.opensdk.standin.StatsServerStandIn

/**
 * A session driven through IAVEngine.create against the LBS stand-in: the events its calls raise
 * reach the stats server stand-in as one record, with the values the app gave.
 */
@RunWith(RobolectricTestRunner::class)
class StatisticsManagerTest {
    private lateinit var server: StatsServerStandIn
    private lateinit var lbs: LbsServer
    private lateinit var engine: IAVEngine

    @Before
    fun setUp() {
        server = StatsServerStandIn()
        // reportServerUrl is global, so it is assigned before the engine exists and set back to
        // null in tearDown, where it cannot leak into other tests.
        reportServerUrl = server.url()
        lbs = LbsServer.start()
        engine = IAVEngine.create(RuntimeEnvironment.getApplication(), "app-1", Looper.getMainLooper(),
                IAVEngineCallback(), lbs.testEnv())
    }

    @After
    fun tearDown() {
        // The engine is destroyed first, while both servers are still open.
        engine.destroy()
        reportServerUrl = null
        server.close()
        lbs.close()
    }

    // Runs the main looper and lets the clock run, so delayed sends fire, until cond holds or 20 s have passed.
    private fun runUntil(cond: () -> Boolean) {
        // The deadline is measured on the wall clock, while each pass moves the shadow SystemClock
        // on by 100 ms.
        val end = System.currentTimeMillis() + 20000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            // The real sleep gives threads outside the looper time to finish their work between
            // passes.
            Thread.sleep(20)
        }
        // If the condition still fails at the deadline, this assertion fails the test instead of
        // letting it go on with null values.
        assertEquals(true, cond())
    }

    @Test
    fun sessionEventsReachTheStatsServer() {
        var user: UserInfo? = null
        engine.registerLocalUserAccount("alice", object : OnUserInfoNotifyCallback {
            override fun onNotifyUserInfo(userInfo: UserInfo) { user = userInfo }
            override fun onFailed(errCode: Int) {}
        })
        // joinChannel needs the uid from registration, so the test waits for it first.
        runUntil { user != null }
        var channel: ChannelInfo? = null
        engine.joinChannel("room", "", user!!.uid, "", object : JoinChannelCallback {
            override fun onSuccess(channelInfo: ChannelInfo) { channel = channelInfo }
            override fun onTokenVerifyError(msg: String?) {}
            override fun onFailed(errCode: Int) {}
        })
        runUntil { channel != null }

        engine.setClientRole(1)
        engine.enableLocalAudio(false)
        engine.muteLocalAudioStream(true)
        engine.setEnableSpeakerphone(true)
        engine.startAudioMixing("/sdcard/song.mp3", true, false, 2)
        engine.stopAudioMixing()
        engine.setAllVideoMaxEncodeParams(15, 3)
        engine.enableCustomVideoCapture(true)
        engine.setBeautifyBigEye(40)
        engine.setMediaSideFlags(true, false, 5)
        engine.leaveChannel()
        // Events are only checked after leaveChannel, once a record has reached the server.
        runUntil { server.records().isNotEmpty() }

        // single() fails if the session arrived as more than one record.
        val record = server.records().single()
        assertEquals(user!!.uid, record.uid)
        assertEquals(channel!!.sid, record.sid)
        assertEquals("room", record.channel)
        assertEquals("app-1", record.appIdStr)
        // left: the session is closed
        assertEquals(2.toByte(), record.curState)
        val events = record.cEvents.eventList
        // Each parameter is read by its type code: 0 gives u8Val, 2 gives u32Val, 4 gives strVal
        // and any other code gives u64Val. For example, enableLocalAudio(false) must give a u8 0.
        // single() fails if the event is missing or repeated.
        fun params(id: Short): Map<String?, Any?> = events.single { it.eventId == id }.params.associate { p: ParamInfo ->
            p.paramName to when (p.paramType.toInt()) { 0 -> p.u8Val; 2 -> p.u32Val; 4 -> p.strVal; else -> p.u64Val }
        }
        // Only joinResCode is compared, so any other join parameters are ignored.
        assertEquals(mapOf("joinResCode" to 200), params(EVENT_ID.joinChannelComplete).filterKeys { it == "joinResCode" })
        assertEquals(mapOf("enabled" to 0.toByte()), params(EVENT_ID.enableLocalAudio))
        assertEquals(mapOf("muted" to 1.toByte()), params(EVENT_ID.muteLocalAudioStream))
        assertEquals(mapOf("enable" to 1.toByte()), params(EVENT_ID.enableSpeakerphone))
        // Booleans arrive as u8 bytes, so loopback true is 1 and replace false is 0, while cycle 2
        // arrives as an Int.
        assertEquals(mapOf("filePath" to "/sdcard/song.mp3", "loopback" to 1.toByte(), "replace" to 0.toByte(), "cycle" to 2),
                params(EVENT_ID.startAudioMixing))
        assertEquals(emptyMap<String?, Any?>(), params(EVENT_ID.stopAudioMixing))
        // Map equality ignores order, so setAllVideoMaxEncodeParams(15, 3) must give maxFrameRate
        // 15 and maxType 3.
        assertEquals(mapOf("maxType" to 3, "maxFrameRate" to 15), params(EVENT_ID.setAllVideoMaxEncodeParams))
        assertEquals(mapOf("enable" to 1.toByte()), params(EVENT_ID.enableCustomVideoCapture))
        assertEquals(mapOf("level" to 40), params(EVENT_ID.setBeautifyBigEye))
        assertEquals(mapOf<String, Any>("start" to 1.toByte(), "onlyAudioPublish" to 1.toByte(), "seiSendType" to 5),
                params(EVENT_ID.setMediaSideFlags))
    }
}
