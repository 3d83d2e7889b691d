package sg.bigo.opensdk.api.impl

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.lbs.endpoint.LbsClient
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.statistic.reportServerUrl
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.standin.LbsServer
import sg.bigo.opensdk.standin.StatsServerStandIn
import sg.bigo.opensdk.stat.device.UserEvent

/**
 * A session's events, raised on the engine's statistics manager the way the channel code raises
 * them, reach the stats server stand-in as a record.
 */
@RunWith(RobolectricTestRunner::class)
class StatisticsManagerTest {
    private lateinit var server: StatsServerStandIn
    private lateinit var lbs: LbsServer
    private lateinit var avContext: IAVContext

    @Before
    fun setUp() {
        server = StatsServerStandIn()
        reportServerUrl = server.url()
        lbs = LbsServer.start()
        LbsClient.setTestEnv(lbs.testEnv())
        // the context the engine builds, with every manager from its factory
        val app = RuntimeEnvironment.getApplication()
        avContext = AVContext(app, "app-1", Looper.getMainLooper()).also { it.init(AVEngineFactoryImpl(app, it)) }
    }

    @After
    fun tearDown() {
        reportServerUrl = null
        server.close()
        lbs.close()
    }

    @Test
    fun sessionEventsReachTheStatsServer() {
        val stats = avContext.statisticsManager
        stats.notifyEvent(UserEvent(UserEvent.factory.uEVTUserJoinChannel()).apply {
            putValue("uid", 0L)
            putValue("channelName", "room")
            putValue("isPk", false)
        })
        stats.notifyEvent(UserEvent(UserEvent.factory.uEVTReceiveJoinChannelRst()).apply {
            putValue("resCode", 200)
            putValue("uid", 1001L)
            putValue("channelName", "room")
            putValue("sid", 77L)
            putValue("elapsedTime", 120L)
            putValue("appId", 5)
            putValue("serverTs", 900)
            putValue("tokenRemainSeconds", 600)
            putValue("msIp", listOf<IpInfo>())
            putValue("vsIp", listOf<IpInfo>())
            putValue("ispk", false)
            putValue("reportInterval", 3.toByte())
            putValue("createChannelTs", 1_000_000L)
            putValue("joinChannelTs", 2_000_000L)
        })
        stats.notifyEvent(UserEvent.factory.roleEvent(1, true))
        stats.notifyEvent(UserEvent.factory.leaveChannel())

        val end = System.currentTimeMillis() + 20000
        while (server.records().isEmpty() && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            Thread.sleep(20)
        }

        val record = server.records().single()
        assertEquals(1001L, record.uid)
        assertEquals(77L, record.sid)
        assertEquals("room", record.channel)
        assertEquals("app-1", record.appIdStr)
        assertEquals(5, record.appInt)
        assertEquals(3.toShort(), record.interval)
        // left: the session is closed
        assertEquals(2.toByte(), record.curState)
        // the LBS link's own event comes whenever the link connects
        val events = record.cEvents.eventList.filter { it.eventId != LibOpenEvents.EVENT_ID.onLbsLinkEvent }
        assertEquals(listOf(LibOpenEvents.EVENT_ID.joinChannelComplete, LibOpenEvents.EVENT_ID.setClientRole, LibOpenEvents.EVENT_ID.leaveChannel),
                events.map { it.eventId })
        assertEquals(200, events[0].params.first { it.paramName == "joinResCode" }.u32Val)
        assertEquals(1, events[1].params.first { it.paramName == "role" }.u32Val)
    }
}
