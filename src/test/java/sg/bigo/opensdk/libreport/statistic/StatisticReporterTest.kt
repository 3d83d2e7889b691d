/*
 * Tests build StatisticReporters on the Robolectric application and point the top-level
 * reportServerUrl at a local server. runUntil moves the paused clock in 100 ms steps so delayed
 * sends fire, for up to 20 s of wall time. One test checks each field of the uploaded record. The
 * other makes uploads fail with 503, checks that the unsent record lands in the OLD_CACHE file and
 * stays there after the reporter stops, then has a new reporter upload it once the server returns
 * 200. tearDown quits every handler thread and clears reportServerUrl.
 */
package sg.bigo.opensdk.libreport.statistic

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.standin.StatsServerStandIn
import sg.bigo.opensdk.utils.NetworkUtils

/**
 * StatisticReporter -> ReportTask -> HttpReport against the stats server stand-in, and the file cache
 * that keeps what could not be sent.
 */
@RunWith(RobolectricTestRunner::class)
class StatisticReporterTest {
    private lateinit var server: StatsServerStandIn
    private val reporters = mutableListOf<StatisticReporter>()

    @Before
    fun setUp() {
        server = StatsServerStandIn()
        // reportServerUrl is a top-level var, so every reporter built here sends to this server.
        reportServerUrl = server.url()
    }

    @After
    fun tearDown() {
        // Each reporter's handler thread is quit, so no thread keeps retrying against the closed
        // server.
        reporters.forEach { it.handlerThread.quit() }
        reportServerUrl = null
        server.close()
    }

    private fun newReporter(): StatisticReporter {
        return StatisticReporter(RuntimeEnvironment.getApplication()).also { reporters.add(it) }
    }

    private fun session(uid: Long, channel: String): SDKReportInfo {
        return SDKReportInfo().apply {
            this.uid = uid
            this.channel = channel
            appIdStr = "app-1"
            sid = 77L
        }
    }

    // Lets the clock run, so the reporter's delayed sends fire, until cond holds or 20 s have passed.
    private fun runUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!cond() && System.currentTimeMillis() < end) {
            // Advancing the clock runs delayed messages that are due; the 20 ms sleep gives the
            // reporter's threads time to send.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun reportReachesTheServerAsTheRecordSent() {
        val reporter = newReporter()
        // The last argument, 5, becomes the high 32 bits of traceId.
        reporter.start(session(42L, "room"), 9000L, NetworkUtils.currentTimeMillis(), 3000, 5L)
        reporter.addStaticticEvent(LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.switchCamera, 7).apply {
            params.add(ParamInfo("frontCamera", 1.toByte()))
        })
        // 4u becomes the low 32 bits: (5 shl 32) or 4 = 21474836484.
        reporter.addStaticticEvent(byteArrayOf(1, -2, 3), null, 4u)

        runUntil { server.records().isNotEmpty() }

        // single() also checks that exactly one record was uploaded.
        val record = server.records().single()
        assertEquals(42L, record.uid)
        assertEquals("room", record.channel)
        assertEquals("app-1", record.appIdStr)
        assertEquals(77L, record.sid)
        assertEquals((5uL shl 32) or 4uL, record.traceId)
        // no join event in the session yet: state 1
        assertEquals(1.toByte(), record.curState)
        assertArrayEquals(byteArrayOf(1, -2, 3), record.audioData)
        val event = record.cEvents.eventList.single()
        assertEquals(LibOpenEvents.EVENT_ID.switchCamera, event.eventId)
        assertEquals(7, event.timestamp)
        assertEquals("frontCamera", event.params.single().paramName)
        assertEquals(1.toByte(), event.params.single().u8Val)
    }

    @Test
    fun failedUploadIsCachedAndSentByTheNextStart() {
        server.answerStatus(503)
        val first = newReporter()
        first.start(session(7L, "a"), 9000L, NetworkUtils.currentTimeMillis(), 3000, 1L)
        first.addStaticticEvent(null, null, 1u)
        // Same naming as FileCache: the OLD_CACHE key's hashCode inside the CacheName folder.
        val oldCache = File(RuntimeEnvironment.getApplication().cacheDir, "$CacheName/${OLD_CACHE.hashCode()}")
        runUntil { oldCache.exists() }
        assertTrue(oldCache.exists())
        // the process ends between two tries
        val stopped = CountDownLatch(1)
        // stopReport runs on the reporter's own handler thread, so it can't race a retry posted
        // there.
        first.handler.post {
            first.stopReport()
            first.handlerThread.quit()
            stopped.countDown()
        }
        assertTrue(stopped.await(10, TimeUnit.SECONDS))
        assertTrue(oldCache.exists())
        assertTrue(server.records().isEmpty())

        server.answerStatus(200)
        val next = newReporter()
        next.start(session(8L, "b"), 9000L, NetworkUtils.currentTimeMillis(), 3000, 2L)
        next.addStaticticEvent(null, null, 1u)
        runUntil { server.records().any { it.uid == 7L } && server.records().any { it.uid == 8L } }

        val records = server.records()
        // The cached record arrives first, with traceId (1 shl 32) or 1 = 4294967297, from the
        // first reporter's start and event.
        assertEquals(7L, records.first().uid)
        assertEquals((1uL shl 32) or 1uL, records.first().traceId)
        assertTrue(records.any { it.uid == 8L })
        // Once the upload succeeds, the cache file is deleted.
        assertFalse(oldCache.exists())
    }
}
