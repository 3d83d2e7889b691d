/*
 * Creates an RtmTransport for LBS traffic when constructed, sends an UpdateLbsInfo request at
 * once, and on success stores each of the response's four lists as a JSON array in
 * SharedPreferences. Requests go through send: while the transport is neither logged in nor
 * connected, send opens a stat session and queues its id in pendingSessions, and onLbsLinkConnect
 * later ends every queued session and empties the queue. The client also passes request and
 * response events to the engine callback, reports link events to the statistics manager, and
 * schedules the session-end task 30 seconds after the app goes to the background. Test settings
 * are read from the companion's activeEndpoint, which setTestEnv replaces.
 */
package sg.bigo.opensdk.lbs.endpoint

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import sg.bigo.common.app.foreground.ForegroundListener
import sg.bigo.common.app.foreground.ForegroundTracker
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.lbs.proto.UpdateLbsInfo
import sg.bigo.opensdk.lbs.proto.UpdateLbsInfoRes
import sg.bigo.opensdk.proto.BaseResponse
import sg.bigo.opensdk.proto.ProtoMessage
import sg.bigo.opensdk.rtm.TestEnv
import sg.bigo.opensdk.rtm.internal.RtmTransport
import sg.bigo.opensdk.rtm.internal.lbs.LbsEventListener
import sg.bigo.opensdk.rtm.internal.lbs.LbsLinkListener
import sg.bigo.opensdk.rtm.internal.stat.StatReporter
import sg.bigo.opensdk.rtm.rtmexchangekey.SignUtil
import sg.bigo.opensdk.stat.device.SDKEvent
import sg.bigo.opensdk.utils.HandlerHolder
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.utils.NetworkUtils
import java.net.InetSocketAddress
import java.util.HashMap

class LbsClient(context: Context, private val avContext: IAVContext) :
    ForegroundListener,
    LbsSender,
    LbsLinkListener {

    /**
     * Declared above init, so the transport already exists when init calls send; building it reads
     * avContext and the companion's testEnv.
     */
    private val mSessionManager: RtmTransport = createTransportSession(context)

    /**
     * Session ids opened by send while offline; all access is synchronized on the list itself.
     */
    private val pendingSessions = ArrayList<String>()

    init {
        val callback = object : LbsCallback<UpdateLbsInfoRes>() {
            override fun onRes(m: UpdateLbsInfoRes) {
                if (m.isSuccess) {
                    // Each list is cached in its own preferences file, keyed by the same name
                    var editor = context.getSharedPreferences("hardcode", 0).edit()
                    // Elements are put in list order, so an empty list is stored as "[]"; commit()
                    // writes synchronously before the next list is handled.
                    var sb = JSONArray()
                    (0..<m.hardcode.size).forEach { i ->
                        sb.put(m.hardcode[i])
                    }
                    editor.putString("hardcode", sb.toString()).commit()

                    editor = context.getSharedPreferences("backup", 0).edit()
                    sb = JSONArray()
                    (0..<m.backup.size).forEach { i ->
                        sb.put(m.backup[i])
                    }
                    editor.putString("backup", sb.toString()).commit()

                    var editor2 = context.getSharedPreferences("domainNames", 0).edit()
                    sb = JSONArray()
                    (0..<m.domainNames.size).forEach { i ->
                        sb.put(m.domainNames[i])
                    }
                    editor2.putString("domainNames", sb.toString()).commit()

                    editor2 = context.getSharedPreferences("ports", 0).edit()
                    sb = JSONArray()
                    (0..<m.ports.size).forEach { i ->
                        sb.put(m.ports[i])
                    }
                    editor2.putString("ports", sb.toString()).commit()
                } else {
                    Log.i("Lbs", "getInfo from lbs fail ! return res.resCode = " + m.code)
                }
            }
        }
        // Goes through send below, so if the transport is not yet connected this first request
        // also opens a tracked session.
        send(UpdateLbsInfo(), callback)
        mSessionManager.setLbsConfig(this)
        mSessionManager.setProxyConfig(object : LbsEventListener {
            override fun onRequest(pid: Int, length: Int) {
                this@LbsClient.avContext.getAVEngineCallback().onProtoReq(pid, length)
            }

            override fun onResponse(pid: Int, timeout: Boolean) {
                this@LbsClient.avContext.getAVEngineCallback().onProtoRes(pid, timeout)
            }
        })
        ForegroundTracker.getInstance().addListener(this)
        // Signing test mode is switched on only when both flags of the active endpoint are true at
        // construction time; a later setTestEnv call does not change it for this instance.
        if (testEnv != null) {
            if (testEnv.isTestEnv()) {
                if (testEnv.isTestMode()) {
                    SignUtil.setTestEnv(true)
                }
            }
        }
    }

    override fun close() {
        mSessionManager.close()
    }

    private fun createTransportSession(context: Context): RtmTransport {
        // testEnv forwards every call to whatever activeEndpoint currently holds.
        val config = NetworkConfig(avContext, context, testEnv)
        return RtmTransport.create(context, config, object : StatReporter {
            override fun report(reportType: String?, params: HashMap<String, String>?) {
                // Type "2" reports must not carry the client's address or uid
                if ("2" == reportType) {
                    // params is changed in place, so the caller's map loses both keys; a type "2"
                    // report with null params throws here.
                    params!!.remove("clientIp")
                    params.remove("uid")
                } else if ("1" == reportType) {
                }
            }
        })
    }

    override fun <Req : ProtoMessage, Res : BaseResponse> send(req: Req, callback: LbsCallback<Res>) {
        // Stays empty when the transport is logged in or connected, and then no session is queued.
        var sid = ""
        if (!mSessionManager.isLoggedIn && !mSessionManager.isConnected) {
            sid = mSessionManager.status.startSession()
            synchronized(pendingSessions) {
                pendingSessions.add(sid)
            }
        }
        mSessionManager.send(LbsRequest<Req, Res>(sid, req, callback))
    }

    override fun onLbsLinkConnect(connect: Boolean, proxy: Boolean) {
        synchronized(pendingSessions) {
            // Each queued id is ended once, with 0 on connect and 1 otherwise; for example, two
            // sends while offline queue two ids, and connect=true ends both with 0. Clearing
            // afterwards stops a later link event from ending them again.
            for (sid in pendingSessions) {
                if (connect) {
                    mSessionManager.status.endSession(sid, 0)
                } else {
                    mSessionManager.status.endSession(sid, 1)
                }
            }
            pendingSessions.clear()
        }
    }

    override fun onLbsLinkReport2(
        connect: Boolean,
        clearQueue: Boolean,
        useTime: Long,
        proxy: Boolean,
        addr: InetSocketAddress?
    ) {
        // No event is built or sent when there is no statistics manager.
        if (avContext.statisticsManager != null) {
            val event = SDKEvent(SDKEvent.EventType.lbsConnectEvent())
            event.putValue("connect", connect)
            event.putValue("clearQueue", clearQueue)
            // useTime is narrowed to Int, so values above Int.MAX_VALUE wrap.
            event.putValue("useTime", useTime.toInt())
            event.putValue("proxy", proxy)
            if (addr != null) {
                val address = addr.address
                event.putValue("ip", NetworkUtils.bytesToInt(address.address))
                event.putValue("port", addr.port)
            }
            avContext.statisticsManager.notifyEvent(event)
        }
    }

    override fun markForeground(isForeground: Boolean) {
        val statim = mSessionManager.status
        Log.d("SessionStatManager", "markForeground " + isForeground.toString())
        statim.foreground = isForeground
        val h = HandlerHolder.getOtherHandler()
        // Removing first leaves at most one pending end task, so returning to the foreground
        // within 30 seconds cancels the one posted on backgrounding.
        h.removeCallbacks(statim.sessionEndTask)
        if (!isForeground) {
            h.postDelayed(statim.sessionEndTask, (30 * 1000).toLong())
        } else if (statim.foregroundSince <= 0L) {
            statim.foregroundSince = SystemClock.elapsedRealtime()
        }
    }

    /**
     * The TestEnv constructor copies the four values once, so later changes to that TestEnv are
     * not seen.
     */
    internal class Endpoint(
        var testEnv: Boolean,
        var testMode: Boolean,
        var lbsIp: String?,
        var lbsPort: Int,
    ) {
        constructor(env: TestEnv) : this(
            env.isTestEnv(),
            env.isTestMode(),
            env.getTestLbsIp(),
            env.getTestLbsPort(),
        )
    }

    companion object {
        private val endpointA = Endpoint(true, true, "203.0.113.1", 6005)
        private val endpointB = Endpoint(true, true, "203.0.113.2", 6005)
        private val endpointC = Endpoint(true, true, "203.0.113.3", 6005)
        private val endpointD = Endpoint(false, true, "203.0.113.4", 7230)
        private val endpointE = Endpoint(false, true, "203.0.113.5", 7230)
        private val emptyEndpoint = Endpoint(false, false, "", 0)
        private val endpointF = Endpoint(false, true, "203.0.113.6", 7230)
        private val endpointG = Endpoint(true, true, "203.0.113.7", 7230)
        private val endpointH = Endpoint(true, true, "203.0.113.8", 7230)
        private val endpointI = Endpoint(false, true, "203.0.113.9", 7230)

        /**
         * Starts with both flags false, so test behaviour is off until setTestEnv is called;
         * shared by every LbsClient in the process.
         */
        private var activeEndpoint = emptyEndpoint

        @JvmStatic
        fun setTestEnv(env: TestEnv?) {
            // A null argument leaves the current endpoint as it is.
            env?.let { activeEndpoint = Endpoint(it) }
        }

        private val testEnv = object : TestEnv {
            override fun isTestEnv(): Boolean = activeEndpoint.testEnv
            override fun isTestMode(): Boolean = activeEndpoint.testMode
            override fun getTestLbsIp(): String? = activeEndpoint.lbsIp
            override fun getTestLbsPort(): Int = activeEndpoint.lbsPort
        }
    }
}
