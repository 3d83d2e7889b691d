/*
 * Collects call statistics for the SDK and turns them into report events. Apart from logging and
 * posting, each notifyEvent call runs on one background handler thread. There, a first pass copies
 * values from the event into the shared StatManager record, and then ReportAdapter builds
 * LibOpenEvent entries and hands them to a StatisticReporter. A non-PK JOIN_CHANNEL_COMPLETE
 * starts a periodic timer and a volume broadcast receiver. LEAVE_CHANNEL stops both, sends a final
 * audio and video sample and replaces StatManager with a new one. Activity lifecycle, audio focus
 * and volume changes feed extra device events into the same path.
 */
package sg.bigo.opensdk.api.impl

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.telephony.TelephonyManager
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IStatisticsManager
import sg.bigo.opensdk.libreport.biz.ITimerRunner
import sg.bigo.opensdk.libreport.biz.Timer
import sg.bigo.opensdk.libreport.proto.LibOpenEvent
import sg.bigo.opensdk.libreport.proto.LibOpenEvents
import sg.bigo.opensdk.libreport.proto.ParamInfo
import sg.bigo.opensdk.libreport.proto.SDKReportInfo
import sg.bigo.opensdk.libreport.statistic.StatisticReporter
import sg.bigo.opensdk.stat.AudioManagerObserver
import sg.bigo.opensdk.stat.IpFormatter
import sg.bigo.opensdk.stat.device.DeviceEvent
import sg.bigo.opensdk.stat.device.MiscEvent
import sg.bigo.opensdk.stat.device.SDKEvent
import sg.bigo.opensdk.stat.device.UserEvent
import sg.bigo.opensdk.stat.device.IEvent
import sg.bigo.opensdk.stat.StatManager
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.utils.NetworkUtils
import com.ralbevan.mobile.util.AudioFocusHelper

/**
 * Implements IStatisticsManager for one IAVContext. Its fields are set in declaration order before
 * the init block runs. So the handler thread and sStatisticsHandler already exist when
 * ReportAdapter is constructed and its timer is given that handler.
 */
@SuppressLint("ServiceCast")
class StatisticsManager(private val mAvContext: IAVContext) : IStatisticsManager {

    /**
     * Mutable per-call record, written by the first pass in notifyEvent and read by ReportAdapter.
     * It is a var because handleUserEvent swaps in a fresh StatManager after a leaveChannel event,
     * so code holding an older reference from getStatManager keeps reading the finished call.
     */
    private var statManager: StatManager = StatManager(mAvContext)
    /**
     * Started in its own initializer, so its looper is ready when the next field builds a Handler
     * on it.
     */
    private val sStatisticsHT = HandlerThread("bigosdk-Statistics").apply { start() }
    /**
     * Posted event bodies run on this handler's single thread one at a time, in the order they
     * were posted. The same handler is passed to reportTimer when ReportAdapter is built.
     */
    private var sStatisticsHandler: Handler = Handler(sStatisticsHT.looper)
    /**
     * Assigned in init rather than at declaration. The same object also serves as the volume
     * listener set on volumeObserver below.
     */
    private val report: ReportAdapter
    /**
     * lateinit because it is built last in init. ReportAdapter.start and stop use it, and they are
     * reached only from handleUserEvent after construction has finished.
     */
    private lateinit var volumeObserver: AudioManagerObserver

    init {
        // Built first so that report already exists when the volume observer below is given it as
        // its listener.
        report = ReportAdapter()
        mAvContext.let {
            (it.context as Application?)?.apply {
                registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    // Last known background state. It is seeded once from NetworkUtils when the
                    // callbacks object is created, so the first change is measured against the
                    // state at construction.
                    var isBackground: Boolean? = NetworkUtils.isAppInBackground(mAvContext.context)
                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivityStarted(activity: Activity) {}
                    override fun onActivityDestroyed(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                    override fun onActivityStopped(activity: Activity) {
                        // joinResCode is written only by a non-PK JOIN_CHANNEL_COMPLETE in
                        // notifyEvent, so while it is still 0 no background event is sent.
                        if (statManager.joinResCode == 0) {
                            return
                        }
                        // The state is checked again on every stop, but an event is sent only when
                        // the answer differs from isBackground. Repeated stops with the same
                        // result therefore send a single event.
                        val background = NetworkUtils.isAppInBackground(mAvContext.context)
                        if (background != isBackground) {
                            isBackground = background
                            notifyEvent(DeviceEvent.create(isBackground!!))
                        }
                    }
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    // A resumed activity means the app is in the foreground, so only the
                    // background-to-foreground transition is reported here, without asking NetworkUtils
                    // again.
                    override fun onActivityResumed(activity: Activity) {
                        if (statManager.joinResCode == 0) {
                            return
                        }
                        if (isBackground!!) {
                            isBackground = false
                            notifyEvent(DeviceEvent.create(isBackground!!))
                        }
                    }
                })
            }
        }

        // Each audio focus change becomes an audio_focus_change DeviceEvent carrying the stream
        // and focus type, and it goes through notifyEvent. The first pass leaves StatManager
        // unchanged for it, and handleDevEvent turns it into an audioFocusChange report event.
        AudioFocusHelper.getInstance(mAvContext.context).addListener(object : AudioFocusHelper.AudioFocusListener {
            override fun onAudioFocusCahanged(streamType: Int, focusType: Int) {
                notifyEvent(DeviceEvent(DeviceEvent.DeviceEventCode.audio_focus_change).apply {
                    putValue("streamType", streamType)
                    putValue("focusType", focusType)
                })
            }
        })

        // The observer calls back into report for volume, headset and play type changes. Its
        // broadcast receiver is registered later, by ReportAdapter.start.
        volumeObserver = AudioManagerObserver(mAvContext.context).apply {
            listener = report
        }
    }

    /**
     * Apart from the log line and the post itself, nothing runs on the caller's thread. Events are
     * processed later on the statistics thread, in the order they were posted.
     */
    override fun notifyEvent(event: IEvent) {
        Log.i("StatisticsManager", "notifyEvent() called $event")
        sStatisticsHandler.post {
            // First pass: copies the values each event carries into StatManager. It runs before
            // report.notifyEvent below, so ReportAdapter sees the updated record, for example the
            // channel fields that exportPCSSDKEvent reads right after JOIN_CHANNEL_COMPLETE.
            // Events of the STATISTIC source, and event types not listed here, leave StatManager
            // unchanged.
            statManager.let { s -> when (event.source) {
                IEvent.Source.USER -> {
                    (event as UserEvent).apply {
                        when (eventType) {
                            UserEvent.UserEventCode.JOIN_CHANNEL -> {
                                // A PK join leaves the main channel fields untouched. isPK records
                                // whether this join is a PK join.
                                if (!getBoolean("isPk")) {
                                    s.appIdStr = s.context.developerInfo.appIdStr
                                    s.joinChannelTs = getLong("time")
                                    // callStartTs is relative to NetworkUtils.baseWallClockMillis and is the
                                    // base that getEventTs subtracts from NetworkUtils.getElapsedMillis().
                                    s.callStartTs = s.joinChannelTs - NetworkUtils.baseWallClockMillis
                                }
                                // Set on every JOIN_CHANNEL, PK or not. JOIN_CHANNEL_COMPLETE
                                // below reads it to decide whether the result belongs to the main
                                // channel or to the PK channel.
                                s.isPK = getBoolean("isPk")
                            }
                            UserEvent.UserEventCode.JOIN_CHANNEL_COMPLETE -> {
                                // A PK result fills only the pk fields, so the main channel's ids,
                                // IPs and timings from its own join stay in place.
                                if (!s.isPK) {
                                    s.statId = getInt("serverTs")
                                    s.joinTime = getLong("elapsedTime").toInt()
                                    s.joinResCode = getInt("resCode")
                                    s.appIdInt = getInt("appId")
                                    // msIp keeps the joined string that dump prints, while
                                    // msIpList keeps the separate strings; vsIp and vsIpList are
                                    // split the same way.
                                    s.msIp = IpFormatter.joinIps(getList("msIp"))
                                    s.msIpList = IpFormatter.toIpStrings(getList("msIp"))
                                    s.vsIp = IpFormatter.joinIps(getList("vsIp"))
                                    s.vsIpList = IpFormatter.toIpStrings(getList("vsIp"))
                                    s.serverTs = s.statId
                                    s.uid = getLong("uid")
                                    s.channelName = getString("channelName")
                                    s.sid = getLong("sid")
                                    s.serverCreateTs = getLong("createChannelTs")
                                    s.lastUpdateTs = getLong("joinChannelTs")
                                    // For example, a reportInterval of 5 gives 5000. getByte
                                    // yields a signed byte, so the product lies between -128000
                                    // and 127000. exportPCSSDKEvent divides it by 1000 again for
                                    // the report header.
                                    s.heartbeatInterval = getByte("reportInterval")*1000 // convert s to ms
                                    // RENEW_TOKEN later overwrites this with the tokenLeftTs value
                                    // of the renewal.
                                    s.tokenRemainSeconds = getInt("tokenRemainSeconds")
                                } else {
                                    s.pkChannelName = getString("channelName")
                                    s.pkSid = getLong("sid")
                                    // Any result code other than 200 ends PK mode, so a failed PK
                                    // join is treated as if no PK join took place. The pk channel
                                    // name and sid written just above remain until
                                    // LEAVE_PK_CHANNEL clears them.
                                    if (getInt("resCode") != 200) {
                                        s.isPK = false
                                    }
                                }
                            }
                            UserEvent.UserEventCode.LEAVE_PK_CHANNEL -> {
                                // Clears PK state, so the next JOIN_CHANNEL_COMPLETE is again
                                // treated as a main channel result unless a new PK JOIN_CHANNEL
                                // sets isPK.
                                s.apply {
                                    isPK = false
                                    pkChannelName = ""
                                    pkSid = 0
                                }
                            }
                            UserEvent.UserEventCode.SET_ROOM_TYPE -> {
                                // Kept so that later PK join and leave events in ReportAdapter can
                                // copy it into the current report header.
                                s.roomType = getByte("roomType")
                            }
                            UserEvent.UserEventCode.LEAVE_CHANNEL -> {
                                s.leaveChannelTs = getLong("time")
                                // Example: joinChannelTs 1_000 and time 61_000 give totalTs
                                // 60_000. The difference is narrowed to Int, so it stays exact
                                // only for spans shorter than about 24.8 days of milliseconds.
                                s.totalTs = (s.leaveChannelTs - s.joinChannelTs).toInt()
                            }
                            UserEvent.UserEventCode.REGISTER -> {
                                s.apply {
                                    // The registration result and time stay in StatManager and are
                                    // copied into the join entry built by exportPCSSDKEvent, as
                                    // regCode and regTime.
                                    registState = getInt("resCode")
                                    userAccount = getString("userAccount")
                                    registTime = getInt("regTime")
                                }
                            }
                            UserEvent.UserEventCode.ENABLE_CALL_AUDIO_STREAM -> {
                                // The stored stream type is what onVolumeChanged compares against,
                                // so only volume changes on the selected stream produce a volume
                                // event.
                                if (getBoolean("enable")) {
                                    s.audioStreamType = 0
                                } else {
                                    s.audioStreamType = 3
                                }
                            }
                            UserEvent.UserEventCode.SET_VIEW -> {
                                s.apply {
                                    rendererViewHashCode = getInt("viewHashCode")
                                }
                            }
                            UserEvent.UserEventCode.ENABLE_CUSTOM_CAPTURE -> {
                                s.apply {
                                    enableCustomVideoCapture = getBoolean("enable")
                                }
                            }
                            UserEvent.UserEventCode.RENEW_TOKEN -> {
                                s.apply {
                                    tokenRemainSeconds = getInt("tokenLeftTs")
                                }
                            }
                            UserEvent.UserEventCode.SET_CLIENT_ROLE -> {
                                s.apply {
                                    clientRole = getInt("role")
                                }
                            }
                            UserEvent.UserEventCode.SET_COUNTRY_CODE -> {
                                s.apply {
                                    // exportPCSSDKEvent adds a setAppConfig entry to the next
                                    // session header only when this country code is non-empty and
                                    // the flag is not negative.
                                    channelCountryCode = getString("mChannelCountryCode")
                                    configFlag = getInt("flag")
                                }
                            }
                        }
                    }
                }
                IEvent.Source.DEVICE -> {
                    (event as DeviceEvent).apply {
                        when (eventType) {
                            DeviceEvent.DeviceEventCode.network -> {
                                s.apply {
                                    // The type is read again from NetworkUtils here. The event's own
                                    // "type" value is used only by ReportAdapter.handleDevEvent.
                                    networkType = NetworkUtils.getNetworkTypeCode(context.context)
                                }
                            }
                        }
                    }
                }
                IEvent.Source.SDK -> {
                    (event as SDKEvent).apply {
                        when (eventType) {
                            SDKEvent.SDKEventCode.error -> {
                                s.errCode = getInt("errCode")
                            }
                            SDKEvent.SDKEventCode.first_audio_decode -> {
                                s.firstAudioDecodeTime = getInt("elapsed")
                            }
                            SDKEvent.SDKEventCode.first_audio_frame -> {
                                s.firstAudioFrameTime = getInt("elapsed")
                            }
                            SDKEvent.SDKEventCode.first_audio_pkg -> {
                                s.firstAudioPkgTs = getInt("elapsed")
                            }
                            SDKEvent.SDKEventCode.first_video_pkg -> {
                                // The other first-frame fields take the elapsed value from the
                                // event as is, but this one and netConnectedTime are computed
                                // against joinChannelTs. For example, time 1_000_350 with
                                // joinChannelTs 1_000_000 gives 350.
                                s.firstVideoPkgTime = (getLong("time") - s.joinChannelTs).toInt()
                            }
                            SDKEvent.SDKEventCode.first_video_decode -> {
                                s.firstVideoDecodeTime = getInt("elapsed")
                            }
                            SDKEvent.SDKEventCode.first_video_frame -> {
                                s.firstVideoFrameTime = getInt("elapsed")
                            }
                            SDKEvent.SDKEventCode.net_conntected -> {
                                s.netConnectedTime = (getLong("time") - s.joinChannelTs).toInt()
                            }
                        }
                    }
                }
            } }
            // Runs after the first pass inside the same posted block, so report building always
            // sees StatManager already updated by this event.
            report.notifyEvent(event)
        }
    }

    /**
     * Returns the milliseconds since the wall-clock time recorded by the last non-PK JOIN_CHANNEL,
     * or 0 when no join time is set. It reads statManager on the calling thread. handleUserEvent
     * uses it for the leaveChannel duration before StatManager is replaced.
     */
    override fun getElapsedTsFromJoinChannel(): Int {
        return statManager.run {
            if (joinChannelTs == 0L) 0
            else (NetworkUtils.currentTimeMillis() - joinChannelTs).toInt()
        }
    }

    override fun getStatManager(): StatManager {
        return this.statManager
    }

    /**
     * Appends one "name value" line per timing and server field. The values come from whichever
     * StatManager is current, so after leaving a channel they belong to the fresh record.
     */
    override fun dump(sb: StringBuilder) {
        statManager.run {
            sb.apply {
                append("joinChannelUseTime $joinTime\n")
                append("vsIp $vsIp\n")
                append("msIp $msIp\n")
                append("netConnectedTime  $netConnectedTime\n")
                append("firstAudioDecodeTime $firstAudioDecodeTime\n")
                append("firstAudioFrameTime $firstAudioFrameTime\n")
                append("firstVideoPkgTime $firstVideoPkgTime\n")
                append("firstVideoDecodeTime $firstVideoDecodeTime\n")
                append("firstVideoFrameTime $firstVideoFrameTime\n")
            }
        }
    }

    /**
     * Turns events into LibOpenEvent report entries and drives periodic sampling. As an inner
     * class it can read and replace the outer statManager and use the outer handler. It is also
     * the ITimerRunner for reportTimer and the volume listener of volumeObserver.
     */
    inner class ReportAdapter: ITimerRunner, AudioManagerObserver.VolumeListener {
        /**
         * Period in ms handed to reportTimer when the timer is built below. The Long is passed by
         * value, so changing interval later does not change a timer that already exists.
         */
        var interval: Long = 3000
        /**
         * Holds at most one pending playback volume event. A newer volume event overwrites an
         * unsent one, so several changes between flushes report only the last. It is flushed by
         * onTick and by the next user event of another type.
         */
        var audioVolEvent: LibOpenEvent? = null
        private val reportImpl: StatisticReporter = StatisticReporter(mAvContext.context)
        /**
         * Each tick takes one index from the reporter and uses it for both the audio and the video
         * sample, so the two can be matched. A pending volume event is added before the sample,
         * keeping it ahead of that tick's data.
         */
        override fun onTick() {
            android.util.Log.d("StatisticsManager", "onTick() called")
            val seq: Int = reportImpl.genIndex().toInt()
            val audioInfo = mAvContext.audioService.getRawData(seq, NetworkUtils.currentTimeMillis())
            val videoInfo = mAvContext.videoService.getFrameData(seq, NetworkUtils.currentTimeMillis())
            if (audioVolEvent != null) {
                reportImpl.addStaticticEvent(audioVolEvent!!)
                audioVolEvent = null
            }
            reportImpl.addStaticticEvent(audioInfo, videoInfo, seq.toUInt())
        }

        /**
         * Built during ReportAdapter construction with the outer handler, and started and stopped
         * only through start and stop below.
         */
        var reportTimer = Timer(interval, this, sStatisticsHandler)

        /**
         * Dispatches by source. The casts require each source to arrive with its matching event
         * class; for example, a USER event must be a UserEvent.
         */
        fun notifyEvent(event: IEvent) {
            when (event.source) {
                IEvent.Source.USER -> {
                    handleUserEvent(event as UserEvent)
                }
                IEvent.Source.DEVICE -> {
                    handleDevEvent(event as DeviceEvent)
                }
                IEvent.Source.SDK -> {
                    handleSDKEvent(event as SDKEvent)
                }
                IEvent.Source.STATISTIC -> {
                    handleStatisticEvent(event as MiscEvent)
                }
            }
        }

        /**
         * Calling stop first makes start repeatable: a second main-channel JOIN_CHANNEL_COMPLETE
         * restarts the timer and replaces the receiver instead of registering a second one. A new
         * VolumeBroadcastReceiver is created on each start, and registered records that it must be
         * unregistered later.
         */
        fun start() {
            stop()
            reportTimer.startDelay()
            volumeObserver.apply {
                volumeReceiver = AudioManagerObserver.VolumeBroadcastReceiver(this)
                val filter = IntentFilter()
                filter.addAction("android.media.VOLUME_CHANGED_ACTION")
                filter.addAction("android.intent.action.HEADSET_PLUG")
                filter.addAction("android.media.AUDIO_BECOMING_NOISY")
                context.registerReceiver(volumeReceiver, filter)
                registered = true
            }
        }

        /**
         * Called at the start of start and on LEAVE_CHANNEL. Because of the registered flag, a
         * second stop skips the unregister step when no receiver is registered.
         */
        fun stop() {
            reportTimer.stop()
            volumeObserver.apply {
                if (registered) {
                    // If unregistering throws, registered stays true.
                    try {
                        context.unregisterReceiver(volumeReceiver)
                        registered = false
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * Event timestamp in ms since the call start, plus half of the join time. Example:
         * callStartTs 5_000, getElapsedMillis 65_000 and joinTime 400 give 60_000 + 200 = 60_200.
         * It returns 0 until a non-PK JOIN_CHANNEL has set callStartTs, and the sum is narrowed to
         * Int.
         */
        fun getEventTs(): Int {
            if (statManager != null) {
                return if (statManager.callStartTs == 0L) 0 else (NetworkUtils.getElapsedMillis() - statManager.callStartTs + statManager.joinTime / 2).toInt()
            }
            return 0
        }

        /**
         * Builds at most one report event per user event and adds it after any pending volume
         * event. A main-channel JOIN_CHANNEL_COMPLETE starts a reporting session and LEAVE_CHANNEL
         * ends it. Most other types only become a LibOpenEvent that carries the event's values as
         * params, and unlisted types add nothing of their own.
         */
        private fun handleUserEvent(event: UserEvent) {
            var info: LibOpenEvent? = null
            when (event.eventType) {
                UserEvent.UserEventCode.JOIN_CHANNEL -> {
                    // Tells the reporter to stop reporting as soon as a new join begins, before
                    // its JOIN_CHANNEL_COMPLETE starts a new session.
                    reportImpl.stopReport()
                }
                UserEvent.UserEventCode.JOIN_CHANNEL_COMPLETE -> {
                    if (event.getBoolean("ispk")) {
                        // PK join: the current report header takes the room type from StatManager,
                        // and a joinPKChannel event records the PK result without starting a new
                        // session.
                        reportImpl.curReportInfo?.apply {
                            roomType = statManager.roomType
                        }
                        info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.joinPKChannel, getEventTs()).apply {
                            params.add(ParamInfo("createChannelTs", event.getLong("createChannelTs")))
                            params.add(ParamInfo("resCode", event.getInt("resCode")))
                            params.add(ParamInfo("joinChannelTs", event.getLong("joinChannelTs")))
                            params.add(ParamInfo("ispk", event.getFlag("ispk")))
                            params.add(ParamInfo("channel", event.getString("channelName")))
                            params.add(ParamInfo("sid", event.getLong("sid")))
                        }
                    } else {
                        // Main channel join: the reporter starts with a header built from
                        // StatManager, which the first pass has just filled from this same event.
                        // Then start() begins the timer and listens for volume broadcasts.
                        reportImpl.start(exportPCSSDKEvent(event), statManager.lastUpdateTs, statManager.joinChannelTs,
                        statManager.heartbeatInterval, statManager.serverCreateTs)
                        start()
                    }
                }
                UserEvent.UserEventCode.LEAVE_CHANNEL -> {
                    // Stops the timer and the volume receiver before the leave event is built. The
                    // duration is taken while the old StatManager is still in place, because it is
                    // replaced only after this event has been added.
                    stop()
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.leaveChannel, getEventTs()).apply {
                        params.add(ParamInfo("duration", getElapsedTsFromJoinChannel()))
                    }
                }
                UserEvent.UserEventCode.LEAVE_PK_CHANNEL -> {
                    // Leaving PK writes the stored room type back into the current report header
                    // before the leavePKChannel event is added.
                    reportImpl.curReportInfo?.apply {
                        roomType = statManager.roomType
                    }
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.leavePKChannel, getEventTs())
                }
                UserEvent.UserEventCode.RENEW_TOKEN -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.RENEW_TOKEN, getEventTs()).apply {
                        params.add(ParamInfo("tokenType", event.getShort("tokenAction")))
                        params.add(ParamInfo("tokenLeftTs", event.getInt("tokenLeftTs")))
                    }
                }
                UserEvent.UserEventCode.SET_BEAUTIFY_BIG_EYE -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setBeautifyBigEye, getEventTs()).apply {
                        params.add(ParamInfo("level", event.getInt("level")))
                    }
                }
                UserEvent.UserEventCode.SET_BEAUTIFY_WHITE_SKIN -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setBeautifyWhiteSkin, getEventTs()).apply {
                        params.add(ParamInfo("level", event.getInt("level")))
                    }
                }
                UserEvent.UserEventCode.SET_BEAUTIFY_SMOOTH_SKIN -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setBeautifySmoothSkin, getEventTs()).apply {
                        params.add(ParamInfo("level", event.getInt("level")))
                    }
                }
                UserEvent.UserEventCode.SET_BEAUTIFY_THIN_FACE -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setBeautifyThinFace, getEventTs()).apply {
                        params.add(ParamInfo("level", event.getInt("level")))
                    }
                }
                UserEvent.UserEventCode.ENABLE_SPEAKERPHONE -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.enableSpeakerphone, getEventTs()).apply {
                        params.add(ParamInfo("enable", event.getByte("enable")))
                    }
                }
                UserEvent.UserEventCode.SWITCH_CAMERA -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.switchCamera, getEventTs()).apply {
                        params.add(ParamInfo("frontCamera", event.getByte("frontCamera")))
                    }
                }
                UserEvent.UserEventCode.SET_CLIENT_ROLE -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setClientRole, getEventTs()).apply {
                        params.add(ParamInfo("role", event.getInt("role")))
                        params.add(ParamInfo("isInChannel", event.getByte("isInChannel")))
                    }
                }
                UserEvent.UserEventCode.LIVE_TRANSCODING_START -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.liveTranscoding, getEventTs()).apply {
                        params.add(ParamInfo("isStart", 1.toByte()))
                    }
                }
                UserEvent.UserEventCode.LIVE_TRANSCODING_STOP -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.liveTranscoding, getEventTs()).apply {
                        params.add(ParamInfo("isStart", 0.toByte()))
                    }
                }
                UserEvent.UserEventCode.PUBLISH_STREAM_START -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.publishStreamUrl, getEventTs()).apply {
                        params.add(ParamInfo("isStart", 1.toByte()))
                    }
                }
                UserEvent.UserEventCode.PUBLISH_STREAM_STOP -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.publishStreamUrl, getEventTs()).apply {
                        params.add(ParamInfo("isStart", 0.toByte()))
                    }
                }
                UserEvent.UserEventCode.ENABLE_CUSTOM_CAPTURE -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.enableCustomVideoCapture, getEventTs()).apply {
                        params.add(ParamInfo("enable", event.getFlag("enable")))
                    }
                }
                UserEvent.UserEventCode.SET_ROOM_TYPE -> {
                    val roomType = event.getByte("roomType")
                    // The room type is taken from the event. The first pass stored the same value
                    // as roomType.
                    reportImpl?.curReportInfo?.apply {
                        this.roomType = roomType
                    }
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.switchRoomType, getEventTs()).apply {
                        params.add(ParamInfo("roomType", roomType))
                    }
                }
                UserEvent.UserEventCode.KICK_USER -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.kickUser, getEventTs()).apply {
                        params.add(ParamInfo("kickSize", event.getInt("kickSize")))
                    }
                }
                UserEvent.UserEventCode.ENABLE_NETWORK -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.switchRoomType, getEventTs()).apply {
                        params.add(ParamInfo("enable", event.getByte("enable")))
                    }
                }
                UserEvent.UserEventCode.SET_VIEW -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.attachRendererView, getEventTs()).apply {
                        params.add(ParamInfo("viewHashCode", event.getInt("viewHashCode")))
                    }
                }
                UserEvent.UserEventCode.ADJUST_PLAYBACK_VOLUME -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.adjustPlaybackSignalVolume, getEventTs()).apply {
                        params.add(ParamInfo("volume", event.getInt("volume")))
                    }
                    // Volume changes are held back rather than added at once. The event replaces
                    // any pending one, and info is cleared so nothing is added below.
                    audioVolEvent = info
                    info = null
                }
                UserEvent.UserEventCode.ENABLE_LOCAL_AUDIO -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.enableLocalAudio, getEventTs()).apply {
                        params.add(ParamInfo("enabled", event.getFlag("enabled")))
                    }
                }
                UserEvent.UserEventCode.MUTE_LOCAL_AUDIO -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.muteLocalAudioStream, getEventTs()).apply {
                        params.add(ParamInfo("muted", event.getFlag("muted")))
                    }
                }
                UserEvent.UserEventCode.SET_ALL_VIDEO_MAX_ENCODE_PARAMS -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setAllVideoMaxEncodeParams, getEventTs()).apply {
                        params.add(ParamInfo("maxType", event.getInt("maxType")))
                        params.add(ParamInfo("maxFrameRate", event.getInt("maxFrameRate")))
                    }
                }
                UserEvent.UserEventCode.START_AUDIO_MIXING -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.startAudioMixing, getEventTs()).apply {
                        params.add(ParamInfo("filePath", event.getString("filePath")))
                        params.add(ParamInfo("loopback", event.getFlag("loopback")))
                        params.add(ParamInfo("replace", event.getFlag("replace")))
                        params.add(ParamInfo("cycle", event.getInt("cycle")))
                    }
                }
                UserEvent.UserEventCode.STOP_AUDIO_MIXING -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.stopAudioMixing, getEventTs())
                }
                UserEvent.UserEventCode.PAUSE_AUDIO_MIXING -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.pauseAudioMixing, getEventTs())
                }
                UserEvent.UserEventCode.RESUME_AUDIO_MIXING -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.resumeAudioMixing, getEventTs())
                }
                UserEvent.UserEventCode.SET_MEDIA_SIDE_FLAGS -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setMediaSideFlags, getEventTs()).apply {
                        params.add(ParamInfo("start", event.getFlag("start")))
                        params.add(ParamInfo("onlyAudioPublish", event.getFlag("onlyAudioPublish")))
                        params.add(ParamInfo("seiSendType", event.getInt("seiSendType")))
                    }
                }
                UserEvent.UserEventCode.ENABLE_IN_EAR_MONITORING -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.enableInEarMonitoring, getEventTs()).apply {
                        params.add(ParamInfo("enable", event.getByte("enable")))
                    }
                }
                else -> {
                }
            }
            // Any user event other than a volume change first flushes a pending volume event, so
            // that event enters the report before the one that followed it.
            if (event.eventType != UserEvent.UserEventCode.ADJUST_PLAYBACK_VOLUME && audioVolEvent != null)
            {
                reportImpl.addStaticticEvent(audioVolEvent!!)
                audioVolEvent = null
            }
            if (info != null) {
                reportImpl.addStaticticEvent(info)
                // After leaveChannel is added, the final audio and video samples go to the
                // reporter's stop. A fresh StatManager then replaces the old one so the next join
                // starts from a new record. The lifecycle callbacks and getEventTs read the outer
                // statManager property, so from then on they see the new record.
                if (info.eventId == LibOpenEvents.EVENT_ID.leaveChannel) {
                    val audioInfo = mAvContext.audioService.getRawData(reportImpl.genIndex().toInt(), NetworkUtils.currentTimeMillis())
                    val videoInfo = mAvContext.videoService.getFrameData(reportImpl.genIndex().toInt(), NetworkUtils.currentTimeMillis())
                    reportImpl.stop(audioInfo, videoInfo)
                    statManager = StatManager(mAvContext)
                }
            }
        }
        /**
         * Maps selected SDK events to report events and adds them at once; unlisted types add
         * nothing. Unlike user events, SDK events do not flush a pending volume event.
         */
        private fun handleSDKEvent(event: SDKEvent) {
            var info: LibOpenEvent? = null
            when (event.eventType) {
                SDKEvent.SDKEventCode.microphone_info -> {
                    // microphone_info and on_audio_route_changed share the MIC_INFO id. The type
                    // param, 0 here and 1 below, tells them apart, and the second carries a reason
                    // where this one carries elapsed.
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.MIC_INFO, getEventTs()).apply {
                        params.add(ParamInfo("type", 0.toByte()))
                        params.add(ParamInfo("sid", event.getLong("sid")))
                        params.add(ParamInfo("uid", event.getLong("uid")))
                        params.add(ParamInfo("timestamp", event.getInt("timestamp")))
                        params.add(ParamInfo("elapsed", event.getInt("elapsed")))
                    }
                }
                SDKEvent.SDKEventCode.on_audio_route_changed -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.MIC_INFO, getEventTs()).apply {
                        params.add(ParamInfo("type", 1.toByte()))
                        params.add(ParamInfo("sid", event.getLong("sid")))
                        params.add(ParamInfo("uid", event.getLong("uid")))
                        params.add(ParamInfo("timestamp", event.getInt("timestamp")))
                        params.add(ParamInfo("reason", event.getInt("reason")))
                    }
                }
                SDKEvent.SDKEventCode.error -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.SDK_ERROR, getEventTs()).apply {
                        params.add(ParamInfo("errCode", event.getInt("errCode")))
                    }
                }
                SDKEvent.SDKEventCode.onClientRoleChanged -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onClientRoleChanged, getEventTs()).apply {
                        params.add(ParamInfo("oldRole", event.getInt("oldRole")))
                        params.add(ParamInfo("newRole", event.getInt("newRole")))
                    }
                }
                SDKEvent.SDKEventCode.onKicked -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onKicked, getEventTs())
                }
                SDKEvent.SDKEventCode.onRtmpStreamingStateChanged -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onRtmpStreamingStateChanged, getEventTs()).apply {
                        params.add(ParamInfo("url", event.getString("url")))
                        params.add(ParamInfo("state", event.getInt("state")))
                        params.add(ParamInfo("errCode", event.getInt("errCode")))
                    }
                }
                SDKEvent.SDKEventCode.onTranscodingUpdated -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onTranscodingUpdated, getEventTs())
                }
                SDKEvent.SDKEventCode.onLbsLinkEvent -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.onLbsLinkEvent, getEventTs()).apply {
                        params.add(ParamInfo("connect", event.getFlag("connect")))
                        params.add(ParamInfo("useTime", event.getInt("useTime")))
                        params.add(ParamInfo("proxy", event.getFlag("proxy")))
                        params.add(ParamInfo("ip", event.getInt("ip")))
                        params.add(ParamInfo("port", event.getInt("port")))
                    }
                }
                else -> {
                }
            }
            if (info != null) {
                reportImpl.addStaticticEvent(info)
            }
        }
        /**
         * Last network type seen by handleDevEvent, seeded from StatManager when the adapter is
         * created. It lives in the adapter, so it is kept when StatManager is replaced after
         * leaving.
         */
        var networkType: Int = statManager.networkType.toInt()
        private fun handleDevEvent(event: DeviceEvent) {
            var info: LibOpenEvent? = null
            when (event.eventType) {
                DeviceEvent.DeviceEventCode.network -> {
                    val type = event.getInt("type")
                    // Network events with an unchanged type are dropped, so repeated notifications
                    // add nothing. On a change, the current report header gets a fresh network
                    // code and the SIM operator from TelephonyManager before the
                    // networkChangeEvent is added.
                    if (networkType != type) {
                        networkType = type
                        reportImpl.curReportInfo?.apply {
                            net = NetworkUtils.getNetworkTypeCode(mAvContext.context)
                            isp = (mAvContext.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator
                        }
                        info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.networkChangeEvent, getEventTs()).apply {
                            params.add(ParamInfo("type", networkType))
                        }
                   }
                }
                DeviceEvent.DeviceEventCode.background_change -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.bacakGroundChange, getEventTs()).apply {
                        params.add(ParamInfo("isBackground", event.getInt("isBackground")))
                    }
                }
                DeviceEvent.DeviceEventCode.audio_focus_change -> {
                    info = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.audioFocusChange, getEventTs()).apply {
                        params.add(ParamInfo("streamType", event.getInt("streamType")))
                        params.add(ParamInfo("focusType", event.getInt("focusType")))
                    }
                }
                else -> {
                }
            }
            if (info != null) {
                reportImpl.addStaticticEvent(info)
            }
        }

        private fun handleStatisticEvent(event: MiscEvent) {
        }

        /**
         * Builds the report header for a new main-channel session from StatManager. Example:
         * serverCreateTs 5_123_000 ms gives createChannelTs 5_123, and heartbeatInterval 5000
         * gives interval 5. Its event list gets a joinChannelComplete entry with timestamp 0 that
         * holds the join and registration results.
         */
        fun exportPCSSDKEvent(event: UserEvent): SDKReportInfo {
            return SDKReportInfo().apply {
                appIdStr = statManager.appIdStr
                appInt = statManager.appIdInt
                countryCode = statManager.countryCode
                debug = statManager.debug
                isp = statManager.isp
                timeZone = statManager.timeZone
                tobVersion = "1.7.0"
                mediaSdkVersion = statManager.mediaSdkVersion
                model = statManager.model
                vendor = statManager.vendor
                os_version = statManager.osVersion
                platform = statManager.platform
                uid = statManager.uid
                user = statManager.userAccount
                roomType = statManager.roomType
                sid = statManager.sid
                createChannelTs = (statManager.serverCreateTs / 1000).toInt()
                channel = statManager.channelName
                interval = (statManager.heartbeatInterval / 1000).toShort() // convert sec
                net = statManager.networkType
                joinChannelTime = statManager.lastUpdateTs
                // apply returns the same list, so eventList below refers to the header's own
                // cEvents.eventList, and the config event also lands in the header.
                val eventList: MutableList<LibOpenEvent> = cEvents.eventList.apply {
                    val joinEvent: LibOpenEvent = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.joinChannelComplete, 0).apply {
                        params.add(ParamInfo("createChannelTs", statManager.serverCreateTs))
                        params.add(ParamInfo("joinTime", statManager.joinTime))
                        params.add(ParamInfo("joinResCode", statManager.joinResCode))
                        params.add(ParamInfo("joinChannelSvcTs", statManager.lastUpdateTs))
                        params.add(ParamInfo("ispk", event.getFlag("ispk")))
                        params.add(ParamInfo("regTime", statManager.registTime))
                        params.add(ParamInfo("regCode", statManager.registState))
                    }
                    add(joinEvent)
                }
                if (statManager.channelCountryCode.isNotEmpty() && statManager.configFlag >= 0) {
                    val configEvent: LibOpenEvent = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.setAppConfig, 0).apply {
                        params.add(ParamInfo("countryCode", statManager.channelCountryCode))
                        params.add(ParamInfo("flag", statManager.configFlag))
                    }
                    eventList.add(configEvent)
                }
            }.also {
                Log.d("StatisticsManager", "exportPCSSDKEvent() called with: result = $it \n,this = $this")
            }
        }
        /**
         * Only a positive maxVol and a type matching audioStreamType count; the positive check
         * also keeps the division below from dividing by zero. The level is a percentage by
         * integer division, for example volume 7 of 15 gives 46. The event is kept pending and
         * reported at the next flush rather than added here.
         */
        override fun onVolumeChanged(type: Int, volume: Int, maxVol: Int) {
            if (maxVol > 0 && type == statManager.audioStreamType) {
                audioVolEvent = LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.adjustPlaybackSignalVolume, getEventTs()).apply {
                    params.add(ParamInfo("type", type))
                    val level: Int = volume * 100/maxVol
                    params.add(ParamInfo("volume", level))
                }
            }
        }
        /**
         * Headset changes are added immediately, with connect sent as 1 or 0, and they do not
         * touch the pending volume event.
         */
        override fun onHeadSetConnected(connect: Boolean) {
            reportImpl.addStaticticEvent(LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.headSetConnect, getEventTs()).apply {
                params.add(ParamInfo("connect", if (connect) 1.toByte() else 0.toByte()))
            })
        }

        /**
         * The play type is saved in StatManager first and the report event reads it back from
         * there, so both hold the same value.
         */
        override fun onAudioPlayTypeChanged(audioPlayType: Byte) {
            statManager.audioPlayType = audioPlayType
            reportImpl.addStaticticEvent(LibOpenEvent(LibOpenEvents.NODE_TYPE.OPEN_SDK, LibOpenEvents.EVENT_ID.audioPlayTypeChange, getEventTs()).apply {
                params.add(ParamInfo("type", statManager.audioPlayType))
            })
        }

    }
}
