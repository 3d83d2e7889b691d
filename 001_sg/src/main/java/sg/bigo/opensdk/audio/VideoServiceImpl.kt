/*
 * Bridges the SDK's VideoService calls onto one native YYVideo engine for a multi-user live room,
 * and turns the engine's numeric status callbacks back into SDK events. The constructor creates
 * the engine and picks a camera. startService pushes the stored media configs, the role, and the
 * codec and network settings, then registers the frame, stats and status listeners. requestLbs
 * joins the channel once and only rejoins on later calls, until stopService clears the started
 * flag. Engine callbacks are mostly posted to the media handler and funnelled through
 * dispatchStatus, which tracks a connection state, reports statistics events and notifies
 * registered ConnectStateListeners.
 */
package sg.bigo.opensdk.audio

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.os.SystemClock

import com.ralbevan.mobile.mediasdk.IPInfo
import com.ralbevan.mobile.util.AppSubType
import com.ralbevan.mobile.util.AppType
import com.ralbevan.mobile.util.CPUFeatures
import com.ralbevan.mobile.util.PlayerRole
import com.ralbevan.mobile.util.SessionType
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam
import com.ralbevan.mobile.videosdk.YYVideoInterface.InteractiveUserInfo
import com.ralbevan.mobile.videosdk.LocalVideoStats
import com.ralbevan.mobile.videosdk.OnLocalVideoStatsListener
import com.ralbevan.mobile.videosdk.OnVsMicSeatChangeListener
import com.ralbevan.mobile.videosdk.VideoChannelInfo
import com.ralbevan.mobile.videosdk.VideoCrossPlatformApi
import com.ralbevan.mobile.videosdk.VsEnableMicRes
import com.ralbevan.mobile.videosdk.VsMicSeats
import com.ralbevan.mobile.videosdk.YYVideo
import com.ralbevan.mobile.videosdk.YYVideoInterface

import java.io.OutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

import sg.bigo.common.annotation.NonNull
import sg.bigo.opensdk.BuildConfigFlags
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback
import sg.bigo.opensdk.api.impl.ChannelManager
import sg.bigo.opensdk.api.impl.Constants
import sg.bigo.opensdk.api.impl.EntityTransverter
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener
import sg.bigo.opensdk.api.struct.VideoRenderInfo
import sg.bigo.opensdk.lbs.endpoint.ChanInfo
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2
import sg.bigo.opensdk.libreport.biz.LiveConnectState
import sg.bigo.opensdk.rtm.IpInfo
import sg.bigo.opensdk.stat.device.SDKEvent
import sg.bigo.opensdk.utils.CameraInfoUtil
import sg.bigo.opensdk.utils.DeviceUtils
import sg.bigo.opensdk.utils.HandlerHolder
import sg.bigo.opensdk.utils.Log
import sg.bigo.opensdk.utils.MediaConverter
import sg.bigo.opensdk.utils.PrintUtils
import com.ralbevan.mobile.videosdk.VideoEncoderConfiguration.VideoResolutionConfigType

/**
 * The instance is the engine's status and SDK-data listener as well as the VideoService, so
 * startService hands this same object to the engine and it receives those callbacks. state is the
 * shared StreamState that supplies the broadcaster role, the enabled flag, the session, the sid
 * and the uid.
 */
internal class VideoServiceImpl(context: Context, private val avContext: IAVContext, @NonNull state: StreamState) : YYVideo.OnVideoStatusListener, YYVideoInterface.SdkDataListener, VideoService {

    /**
     * Assigned once in init and never reassigned, so every method works on the same engine.
     */
    private lateinit var videoEngine: YYVideo

    private val context: Context
    /**
     * A HashSet, so adding the same listener twice registers it once; notifyConnectState walks it
     * on whatever thread dispatchStatus runs on.
     */
    private val listeners = HashSet<ConnectStateListener>()
    /**
     * Set from the constructor argument and never reassigned afterwards, so role and enabled
     * changes reach this class only through the shared StreamState object.
     */
    private var clientState: StreamState

    /**
     * Camera id handed to the engine in startService and switchCamera; chosen front-first, with
     * the back camera id used when getFrontCameraId returns -1.
     */
    private var cameraIndex: Int = 0
    /**
     * True only after joinVideoChannel succeeds; it decides whether requestLbs does a full join or
     * a rejoin, and whether pauseService acts at all. Only stopService sets it back to false.
     */
    private var started = false
    /**
     * Config id to value pairs filled by setDeviceRotations and pushed to the engine in
     * startService; both touch it under its own monitor, so a replace and a read cannot
     * interleave.
     */
    private val mediaConfigs = HashMap<Int, Int>()
    /**
     * Seat number to uid from the last setRenderInfos call; LinkedHashMap keeps insertion order,
     * so getVideoVersion lists seats in the order they were supplied.
     */
    private val seatUids = LinkedHashMap<Int, Long>()
    /**
     * Within this class both counters are advanced only in getVideoVersion, so their rates
     * describe the span between stats queries that are at least one second apart.
     */
    internal var encodeFpsCounter = VideoServiceImpl.FrameRateCounter()
    internal var captureFpsCounter = VideoServiceImpl.FrameRateCounter()

    /**
     * Cache for isLowEndDevice: -1 means not measured yet, 1 low-end, 0 not low-end. It must be
     * declared before defaultResolution, whose initializer calls isLowEndDevice. If it were
     * declared later, its field would still hold the JVM default 0 during that call, and the
     * device would be treated as not low-end.
     */
    private var lowEndState = -1

    /**
     * Serves as both the lower bound and the fallback for setResolution, and as the starting
     * resolutionType. Low-end devices get the 540p single-user type, others the high single-user
     * type.
     */
    private val defaultResolution: Int = if (isLowEndDevice()) {
        VideoResolutionConfigType.Resolution_1User_540p.value
    } else {
        VideoResolutionConfigType.Resolution_1User_high.value
    }

    /**
     * Applied to the engine when a broadcaster starts, in setRenderInfos and in setResolution;
     * within this class only setResolution changes it.
     */
    private var resolutionType = defaultResolution

    private var videoInfoArrays: VideoInfoArrays = VideoInfoArrays()

    /**
     * Plain holder for the last arrays passed to setBeautyParams; any array may be null, and
     * nothing checks that the lengths match.
     */
    class VideoInfoArrays {
        var ids: IntArray? = null
        var widths: IntArray? = null
        var heights: IntArray? = null
        var bitrates: IntArray? = null
        var frameRates: IntArray? = null
        var codecTypes: IntArray? = null
        var flags: IntArray? = null

        constructor()

        constructor(ids: IntArray?, widths: IntArray?, heights: IntArray?, bitrates: IntArray?, frameRates: IntArray?, codecTypes: IntArray?, flags: IntArray?) {
            this.ids = ids
            this.widths = widths
            this.heights = heights
            this.bitrates = bitrates
            this.frameRates = frameRates
            this.codecTypes = codecTypes
            this.flags = flags
        }
    }

    /**
     * Turns a growing frame count into frames per second, sampled only when update is called.
     */
    internal class FrameRateCounter {
        private var lastTimeMs: Long = 0
        private var lastFrameCount: Int = 0
        var rate: Double = 0.toDouble()
            private set

        /**
         * Example: a first call at uptime 5000 ms with count 100 sets the baseline and leaves rate
         * at 0. A call at 5600 ms changes nothing, since under 1000 ms have passed. A call at 6500
         * ms with count 145 gives 45 / 1.5 = 30.0 and moves the baseline to 6500 ms and 145.
         */
        fun update(frameCount: Int) {
            val currMs = SystemClock.uptimeMillis()
            // A zero timestamp means there is no baseline yet. A count lower than the baseline
            // means the source counter restarted, so the baseline is reset instead of producing a
            // negative rate.
            if (lastTimeMs == 0L || lastFrameCount > frameCount) {
                lastTimeMs = currMs
                lastFrameCount = frameCount
            } else {
                val diffMs = currMs - lastTimeMs
                // The rate stays unchanged between samples shorter than a second, so a few frames
                // cannot make it swing; the one-second minimum also keeps the divisor away from
                // zero.
                if (diffMs >= 1000) {
                    rate = (frameCount - lastFrameCount).toDouble() / (diffMs.toDouble() / 1000)

                    lastTimeMs = currMs
                    lastFrameCount = frameCount
                }
            }
        }
    }

    /**
     * Runs after the field initializers above it, so defaultResolution and resolutionType are
     * already set. It runs before the listener objects declared further down are built, and
     * nothing here uses them.
     */
    init {
        this.clientState = state
        // Passed to the YYVideo constructor: 0 in debug builds, 1 otherwise.
        val logLevel = if (DEBUG_ENABLED) 0 else 1
        videoEngine = YYVideo(context, AppType.MultiConference, logLevel)
        videoEngine.setSessionType(SessionType.Room)
        videoEngine.setAppSubType(AppSubType.MultiConferenceParty)
        // Holding the application context rather than the caller's context avoids keeping a
        // short-lived context alive; the engine was given the caller's context on the lines above.
        this.context = context.applicationContext
        cameraIndex = if (CameraInfoUtil.getFrontCameraId() == -1)
            CameraInfoUtil.getBackCameraId()
        else
            CameraInfoUtil.getFrontCameraId()
        Log.i(TAG, "VideoService create, with cameraIndex: $cameraIndex")
    }

    /**
     * Mic seat results arrive from the engine's cross-platform API. Each is reposted to the media
     * handler, so the mic connector is called on that handler's thread, and the seat's sid is
     * mapped back to the current channel name before the users are converted. The listener is
     * registered in isActive.
     */
    private val micSeatListener: OnVsMicSeatChangeListener = object : OnVsMicSeatChangeListener {
        override fun onMicSeatsUpdate(seats: VsMicSeats) {
            HandlerHolder.getMediaHandler().post {
                Log.i(TAG, "onMicSeatsUpdate  micSeats = [$seats] ")
                val nowChannelNameBySid = avContext.getUserMicConnector().getNowChannelNameBySid(seats.sid)
                avContext.getUserMicConnector().onMicStatusUpdate(1, seats.sid, seats.version,
                        MediaConverter.toVsMicUsers(nowChannelNameBySid, seats))
            }
        }

        override fun onEnableMicRes(res: VsEnableMicRes) {
            HandlerHolder.getMediaHandler().post {
                Log.i(TAG, "onEnableMicRes  res = [$res] ")
                val nowChannelNameBySid = avContext.getUserMicConnector().getNowChannelNameBySid(res.sid)
                avContext.getUserMicConnector().onSendClientRoleResult(1, res.sid, res.seqId, res.resCode,
                        res.orderVersion, MediaConverter.toVsEnableMicUsers(nowChannelNameBySid, res))
            }
        }
    }

    /**
     * Configures the engine before any channel is joined, in this order: logging, stored media
     * configs, app type and role, codec, bitrate and network switches, listeners, then resolution
     * and capture. mediaConfigs is read only here, so setDeviceRotations must run before this call
     * to take effect.
     */
    override fun startService() {
        if (Constants.DEBUG_ENABLED) {
            videoEngine.initLog()
        }
        videoEngine.enableDebug(Constants.DEBUG_ENABLED, if (Constants.DEBUG_ENABLED) 3 else -1)
        videoEngine!!.setLogHandler(LogHandlerProvider.getLogHandler())
        // Flattens the map into two parallel arrays under the same lock that setDeviceRotations
        // uses. HashMap order is arbitrary, but ids[i] and values[i] always come from the same
        // entry: {7→1, 3→0} may become ids [3,7] and values [0,1].
        synchronized(mediaConfigs) {
            if (mediaConfigs.size > 0) {
                var index = 0
                val ids = IntArray(mediaConfigs.size)
                val values = IntArray(mediaConfigs.size)
                for (key in mediaConfigs.keys) {
                    ids[index] = key
                    values[index] = mediaConfigs[key]!!
                    index++
                }
                videoEngine!!.setConfigs(ids, values)
            }
        }
        videoEngine.setAppType(AppType.MultiConference, AppSubType.MultiConferenceParty)
        // Broadcasters run as interactive players and audience members as plain users;
        // setNetworkType can switch this later.
        videoEngine.setPlayerRole(if (clientState.isBroadcaster)
            PlayerRole.UserInteractive
        else
            PlayerRole.User)
        YYVideo.setProxy(false, 0, 0)
        videoEngine.setFixGameOrientation(true)
        videoEngine.enableCamera2API(false)
        videoEngine.initHardwareCodec()
        // Hardware decoding and encoding are forced off when the app config reports no support, so
        // the flags passed are the inverse of the config values.
        videoEngine.setHWDocederForceDisable(!avContext.getClientConfig()
                .appConfig.mSupportHardwareDecoder)
        videoEngine.setHWEncoderForceDisable(!avContext.getClientConfig()
                .appConfig.mSupportHardwareEncoder)
        // Bitrate range, initial bitrate and initial frame rate are passed as plain numbers in the
        // engine's own units; the initial bitrate lies inside the range.
        videoEngine.setCodeRateRange(1000, 1000000)
        videoEngine.setInitCodeRate(400000)
        videoEngine.setInitFrameRate(8)
        videoEngine.setPeerDecoderCfg(0)
        videoEngine.enableP2pInServer(false)
        videoEngine.enableFecVideo(false)
        videoEngine.enableVideoP2pModify(false)
        videoEngine.enableVideoDataWithAck(false)
        videoEngine.remoteVideoIsClosed(false)
        videoEngine.enableGroup(true)
        videoEngine.setIsCaller(false)
        videoEngine.setCallAccepted(true)
        videoEngine.enableCongestionControl(true)
        videoEngine.enableModifiedCongestionControl(true)
        videoEngine.setPeerSupportNewAlgo(false)
        videoEngine.setPeerSupportLongGop(false)
        videoEngine.enableVideoInterleave(false)

        // The camera index chosen in init, or updated by pauseService or releaseVideo.
        videoEngine.setCameraIndex(cameraIndex)
        // Registers this object for SDK data and, on the next lines, status callbacks; from then
        // on onVideoStatusChange can fire.
        videoEngine.setSdkDataListener(this)

        videoEngine.setVideoStatusListener(this)
        // The uid starts at 0; the real uid reaches the engine later through updatePreviewUid and
        // prepare in requestLbs.
        videoEngine.setUid(0)
        videoEngine.setCountry(DeviceUtils.getCountryCode(context))
        videoEngine.setOperator(DeviceUtils.getNetworkOperatorName(context), 1)

        // frameObserver and localStatsListener are property initializers declared further down.
        // They are built during construction, so they are set by the time this method runs.
        videoEngine.setVideoFrameObserver(frameObserver)
        VideoCrossPlatformApi.instance().setLocalVideoStatsListener(localStatsListener)
        // Only a broadcaster uses the configurable resolutionType and may start capture, and only
        // when the stream state is enabled; audience members get a fixed 360p type.
        if (clientState.isBroadcaster) {
            videoEngine.setConfigResolutionType(resolutionType)
            if (clientState.enabled) {
                videoEngine.resumeCapture()
            }
        } else {
            videoEngine!!.setConfigResolutionType(VideoResolutionConfigType.Resolution_1to2_ratio9to8_360p.value)
        }
        Log.i(TAG, "VideoService preapre livemode -> true" + ", isBroadcaster -> " + clientState.isBroadcaster)
    }

    /**
     * Measured once and cached in lowEndState. A device counts as low-end when it has fewer than
     * two cores, or when getMaxCpuFreq reports a value at or below 1000000, or a negative value.
     */
    private fun isLowEndDevice(): Boolean {
        if (lowEndState == -1) {
            val maxCpuFrequency = CPUFeatures.getMaxCpuFreq()
            val lowEnd = CPUFeatures.getCpuCoreCount() < 2 || maxCpuFrequency <= 1000000 || maxCpuFrequency < 0
            lowEndState = if (lowEnd) 1 else 0
        }
        return lowEndState == 1

    }

    /**
     * Leaves any PK channel recorded in the session, then pauses capture and resets render mode
     * and orientation before unbinding. The teardown is wrapped so that a failing engine call is
     * logged and started is still cleared, letting the next requestLbs do a full join.
     */
    override fun stopService() {
        val session = clientState.session
        session?.let { videoEngine.leavePKChannel(it.endTime) }
        try {
            videoEngine.pauseCapture()
            videoEngine.setShowViewRenderMode(YYVideo.RenderMode.CENTER_CROP)
            videoEngine.setDisplayOrientation(YYVideo.Orientation.PORTRAIT)
            videoEngine.unbindForResident()
        } catch (e: Exception) {
            Log.w(TAG, "VideoService unPrepare stop video failed", e)
        }

        started = false
        Log.i(TAG, "VideoService unPrepare")
    }

    /**
     * Binds the engine, registers the mic seat listener, then turns engine debug logging off. It
     * returns true once these calls complete; an exception from bind propagates instead.
     */
    override fun isActive(): Boolean {
        Log.i(TAG, "VideoService bindService.")
        videoEngine.bind()
        VideoCrossPlatformApi.instance().setMicSeatChangeListener(micSeatListener)
        // 是否自己启动日志
        videoEngine.enableDebug(false, -1)
        return true
    }

    /**
     * The join info is set on the cross-platform API and the preview uid updated before joining.
     * The first successful call does a full join through joinVideoChannel; later calls only
     * rejoin. A failed first join leaves started false, so the next call tries the full join
     * again.
     */
    override fun requestLbs(info: ChanInfo): Boolean {
        VideoCrossPlatformApi.instance().preSetJoinChannelInfo(VideoChannelInfo(info.joinChannelTs))
        videoEngine.updatePreviewUid(info.msInfo.uid)
        val success: Boolean = if (!started) {
            // also stores the join result in started, so started becomes true only when
            // joinVideoChannel returns true.
            joinVideoChannel(info).also { started = it }
        } else {
            rejoinChannel(info)
        }
        Log.i(TAG, "VideoService start suc -> $success")
        return success
    }

    /**
     * Does nothing before a successful join. Otherwise it leaves a PK channel whose session
     * endTime is non-zero, resets the connection state, re-picks the front-first camera and leaves
     * the channel. started stays true, so the next requestLbs rejoins instead of running the full
     * join.
     */
    override fun pauseService() {
        Log.i(TAG, "VideoService stop mStarted -> $started")
        if (!started) return
        val session = clientState.session
        if (session != null && session.endTime != 0L) {
            videoEngine.leavePKChannel(session.endTime)
        }
        // Assigned directly rather than through updateConnectState, so no statistics event is sent
        // for this change.
        connectState = LiveConnectState.VS_DISCONNECTED
        cameraIndex = if (CameraInfoUtil.getFrontCameraId() == -1)
            CameraInfoUtil.getBackCameraId()
        else
            CameraInfoUtil.getFrontCameraId()
        videoEngine.leaveChannel()
    }

    /**
     * Joins a PK channel using the sid, uid and media server info from info, after marking the
     * player interactive with seat -1. The PK channel is left through resumeService, pauseService
     * or stopService, using the session's endTime.
     */
    override fun setLbsListener(info: ChannelInfo2) {
        Log.i(TAG, "VideoService startPk pkSid -> " + info.sid + ", pkUid -> " + info.uid)
        videoEngine.setJoinPKChannelTs(info.msInfo.extraLong2)
        videoEngine.setLiveType(0)
        videoEngine.setPlayerRoleAndSeatId(PlayerRole.UserInteractive, -1)
        videoEngine.joinPKChannel(info.sid, info.uid, info.msInfo.timestamp, info.msInfo.cookie, EntityTransverter.toIpInfoList(info.msInfo.videoProxyInfo), null, info.sid.toInt(), 0)
    }

    /**
     * Leaves the PK channel only when a session exists and its endTime is non-zero; a zero endTime
     * is treated as no PK channel to leave.
     */
    override fun resumeService() {
        val session = clientState.session
        session?.let {
            if (it.endTime != 0L) {
                Log.i(TAG, "VideoService stopPk pkSid -> " + it.endTime)
                videoEngine.leavePKChannel(it.endTime)
            }
        }
    }

    /**
     * Hands the buffer to the engine as media side information for the stream.
     */
    override fun pushBuffer(buf: ByteBuffer) {
        videoEngine.sendMediaSideInfo(buf)
    }

    /**
     * Wraps the SDK callback for the engine and holds it through a WeakReference, so registering
     * it does not keep the caller's callback alive. Once that callback is collected, received side
     * info is dropped.
     */
    private inner class MediaSideCallbackAdapter(callback: BigoMediaSideCallback) : YYVideo.IMediaSideCallback {
        private var callbackRef: WeakReference<BigoMediaSideCallback?> = WeakReference(callback)
        override fun onRecvMediaSideInfo(userid: Long, buf: ByteBuffer, bufLen: Int) {
            if (callbackRef?.get() != null) {
                callbackRef?.get()?.onRecvMediaSideInfo(userid, buf, bufLen)
            }
        }

    }

    /**
     * Null clears the engine's side callback; otherwise a new adapter is created on each call.
     */
    override fun setSideCallback(callback: BigoMediaSideCallback?) {
        Log.i(TAG, "setBigoMediaSideCallback")
        videoEngine.setMediaSideCallback(callback?.let { MediaSideCallbackAdapter(it) })
    }

    /**
     * Forwards each captured frame, with its arguments unchanged, to the engine callback held by
     * avContext.
     */
    private var frameObserver: YYVideo.IVideoFrameObserver = object : YYVideo.IVideoFrameObserver {
        override fun onCaptureVideoFrame(bytes: ByteArray, i: Int, i1: Int, i2: Int, i3: Int, i4: Int, l: Long) {
            avContext.getAVEngineCallback().onCaptureVideoFrame(bytes, i, i1, i2, i3, i4, l)
        }
    }

    /**
     * Forwards local video statistics from the cross-platform API to the engine callback;
     * registered in startService.
     */
    private var localStatsListener: OnLocalVideoStatsListener = object : OnLocalVideoStatsListener {
        override fun onLocalVideoStats(localVideoStats: LocalVideoStats) {
            avContext.getAVEngineCallback().onLocalVideoStats(localVideoStats)
        }

    }

    /**
     * Role 1 makes this client the host: video is unmuted, the player becomes interactive and
     * capture follows the enabled flag. Any other role becomes a plain user with capture paused.
     * The multi-conference live policy is off for hosts and on for everyone else, the same split
     * joinVideoChannel makes from isBroadcaster.
     */
    override fun setNetworkType(role: Int) {
        Log.i(TAG, "VideoService markClientRole role -> $role")
        if (role == 1) { // 如果是主播，我们开始采集并且编码
            videoEngine.muteVideo(false)
            videoEngine.setPlayerRole(PlayerRole.UserInteractive)
            videoEngine.setIsHost(true)
            if (clientState.enabled) {
                videoEngine.resumeCapture()
            } else {
                videoEngine.pauseCapture()
            }
            videoEngine.enableMultiConferenceLivePolicy(false)
        } else {
            videoEngine.muteVideo(false)
            videoEngine.setPlayerRole(PlayerRole.User)
            videoEngine.setIsHost(false)
            videoEngine.pauseCapture()
            videoEngine.enableMultiConferenceLivePolicy(true)
        }
    }

    /**
     * The channel's extra info string is looked up by sid, falling back to an empty string when
     * none is stored, and is passed along with the enable flag and mic number.
     */
    override fun setUserPolicy(sid: Long, enable: Boolean, micNum: Int) {
        val extraInfo = ChannelManager.sChannelExtraInfos.get(sid) ?: ""
        Log.i(TAG, "enableMic: $sid,enable: $enable,micNum: $micNum,extraInfo: $extraInfo")
        videoEngine.enableMic(sid, enable, micNum, extraInfo)
    }

    /**
     * Requests one page of the room's user list. The answer arrives in the LongArray overload of
     * onVideoStatusChange: status 18002 on success, 18005 on failure.
     */
    override fun setUserLevel(sid: Long, curPageIndex: Int) {
        Log.i(TAG, "queryChannelUserList: $sid,pageIdx: $curPageIndex")
        videoEngine.getRoomUserList(sid, curPageIndex)
    }

    /**
     * Re-fetched proxy addresses are ignored when the list is null or sid is 0.
     */
    override fun setUserIps(sid: Long, users: List<IpInfo>?) {
        Log.i(TAG, "VideoService onRegetChannelRes sid -> $sid")
        if (users != null && sid != 0L) {
            videoEngine.handleReget(EntityTransverter.toIpInfoList(users), sid, 0)
        }
    }

    override fun setPriority(appId: Int) {
        videoEngine.setAppId(appId)
    }

    override fun setQuality(statId: Int) {
        videoEngine.setStatId(statId)
    }

    /**
     * Attaches the GLSurfaceView the engine shows its video in.
     */
    override fun setRenderView(view: GLSurfaceView) {
        Log.i(TAG, "VideoService attachRendererView. ")
        videoEngine.setShowView(view)
    }

    /**
     * A non-null bitmap is copied into a width × height × 4 byte array and shown as the
     * background; null clears the background. The array assumes 4 bytes per pixel, so
     * copyPixelsToBuffer throws if the bitmap holds more bytes than that. Example: 720 × 1280
     * gives 3,686,400 bytes.
     */
    override fun takeSnapshot(bitmap: Bitmap?, originWidth: Int, originHeight: Int) {
        if (bitmap != null) {
            val buffer = ByteArray(originWidth * originHeight * 4)
            val wrap = ByteBuffer.wrap(buffer)
            bitmap.copyPixelsToBuffer(wrap)
            videoEngine.setBackgroundDisplay(buffer, originWidth, originHeight)
        } else {
            videoEngine.clearBackgroundDisplay()
        }
    }

    /**
     * Null is ignored; listeners are only added here, and each one is called from
     * notifyConnectState.
     */
    override fun setConnectListener(listener: ConnectStateListener?) {
        if (listener != null) {
            listeners.add(listener)
        }
    }

    /**
     * Rebuilds the seat map, converts each render info to the engine's interactive user info, and
     * sends the layout with its width and height. An entry whose conversion yields null is left
     * out of the engine config but is still recorded in seatUids.
     */
    override fun setRenderInfos(renderInfos: Map<Int, VideoRenderInfo>, width: Short, height: Short) {
        val sb = StringBuilder()
        seatUids.clear()
        sb.append("setupVideoRenderInfo: w -> ").append(width).append(" h -> ").append(height).append(" size -> ").append(renderInfos.size).append("\n")
        for ((key, value) in renderInfos.entries) {
            sb.append("seat: ").append(key).append(",canvas: ").append(value).append("\n")
            seatUids[key] = value.uid
        }
        Log.i(TAG, sb.toString())
        // LinkedHashMap keeps the caller's seat order when the map is passed to
        // setInteractiveUids.
        val newCfg = LinkedHashMap<Int, InteractiveUserInfo>()
        for ((key, value) in renderInfos.entries) {
            // The conversion runs twice per entry, once for the null check and once to store the
            // result.
            if (EntityTransverter.toInteractiveUserInfo(value) != null) {
                newCfg[key] = EntityTransverter.toInteractiveUserInfo(value)!!
            }
        }
        videoEngine.setInteractiveUids(newCfg, width, height, 0)

        // micCount counts channel users and videoMicCount counts converted seats; both appear only
        // in the log line below.
        val micCount = avContext.getChannelManager().channelUser.size
        val videoMicCount = newCfg.size

        var type = 0
        when (videoMicCount) {
            1, 2 -> type = VideoResolutionConfigType.Resolution_multiUser_1to2_360p.value
            3, 4 -> type = VideoResolutionConfigType.Resolution_multiUser_3to4_360p.value
            5, 6 -> type = VideoResolutionConfigType.Resolution_multiUser_5to6_240p.value
            7, 8, 9 -> type = VideoResolutionConfigType.Resolution_multiUser_7to9_240p.value
            else -> type = VideoResolutionConfigType.Resolution_multiUser_7to9_240p.value
        }
        // the configured resolution type is applied regardless of the mic count
        type = resolutionType

        Log.i(TAG, "updateVideoRate micCount -> $micCount, videoMicCount -> $videoMicCount, type -> $type")
        videoEngine.setConfigResolutionType(type)
    }

    /**
     * Resumes capture only when the stream state is enabled; otherwise it only logs.
     */
    override fun startPreview() {
        Log.i(TAG, "VideoService startPreview. ")
        if (clientState.enabled) {
            videoEngine.resumeCapture()
        }
    }

    override fun stopPreview() {
        Log.i(TAG, "VideoService stopPreview. ")
        // 暂停视频采集
        videoEngine.pauseCapture()
    }

    /**
     * Toggles between the front and back camera ids. If the current index equals the front id, the
     * back id is tried, otherwise the front id. If the target id is -1, the index is kept and an
     * error is logged, so a device that reports only one camera never switches.
     */
    override fun releaseVideo() {
        val switchId = if (cameraIndex == CameraInfoUtil.getFrontCameraId())
            CameraInfoUtil.getBackCameraId()
        else
            CameraInfoUtil.getFrontCameraId()
        if (switchId != -1) {
            cameraIndex = switchId
            videoEngine.switchCamera(cameraIndex)
            Log.i(TAG, "VideoService switchCamera -> $cameraIndex")
        } else {
            Log.e(TAG, "VideoService get swtich camera idx error, maybe there is only one camera")
        }
    }

    /**
     * Mutes or unmutes both the engine's video and the local outgoing stream in one call.
     */
    override fun setVideoEnabled(mute: Boolean) {
        videoEngine.muteVideo(mute)
        videoEngine.muteLocalVideoStream(mute)
    }

    /**
     * Mutes or unmutes all remote video streams at once.
     */
    override fun setLocalMute(mute: Boolean) {
        videoEngine.muteAllRemoteVideoStreams(mute)
    }

    override fun setRemoteMute(remoteUid: Long, mute: Boolean) {
        Log.i(TAG, "VideoService muteRemoteVideoStream uid -> " + remoteUid + ", muted -> " + mute)
        videoEngine.muteRemoteVideoStream(remoteUid, mute)
    }

    /**
     * Passes enabled straight to the engine's setDefaultMuteAllRemoteVideoStreams.
     */
    override fun setBeautyEnabled(enabled: Boolean) {
        Log.i(TAG, "VideoService setDefaultMuteAllRemoteVideoStreams muted -> $enabled")
        videoEngine.setDefaultMuteAllRemoteVideoStreams(enabled)
    }

    /**
     * Mode 1 turns front camera mirroring on and mode 2 turns it off; any other value changes
     * nothing.
     */
    override fun setCaptureMode(mode: Int) {
        Log.i(TAG, "VideoService setLocalVideoMirrorMode mode -> $mode")
        if (mode == 1) {
            videoEngine.enableFrontCameraMirrorImage(true)
        } else if (mode == 2) {
            videoEngine.enableFrontCameraMirrorImage(false)
        }
    }

    /**
     * The int is converted with YYVideo.RenderMode.valueOf before being set as the show view's
     * render mode.
     */
    override fun setEncodeMode(mode: Int) {
        videoEngine.setShowViewRenderMode(YYVideo.RenderMode.valueOf(mode))
    }

    /**
     * Passes the value straight to the engine's beautify strength.
     */
    override fun setPreviewMode(strength: Int) {
        videoEngine.setBeautifyStrength(strength)
    }

    var uid = -1
    /**
     * The arrays are stored in videoInfoArrays on every call, but the engine receives them only
     * when ids is non-null and non-empty; the other arrays are passed as they are, nulls included.
     */
    override fun setBeautyParams(ids: IntArray?, widths: IntArray?, heights: IntArray?, bitrates: IntArray?, frameRates: IntArray?, codecTypes: IntArray?, flags: IntArray?) {
        videoInfoArrays = VideoInfoArrays(ids, widths, heights, bitrates, frameRates, codecTypes, flags)
        if (ids != null && ids.isNotEmpty()) {
            videoEngine.setVideoInfoList2(ids, widths, heights, bitrates, frameRates, codecTypes, flags)
        }
    }

    /**
     * Replaces all stored config pairs under the lock; they reach the engine only on the next
     * startService.
     */
    override fun setDeviceRotations(rotations: Map<Int, Int>) {
        synchronized(mediaConfigs) {
            mediaConfigs.clear()
            mediaConfigs.putAll(rotations)
        }
    }

    /**
     * The smooth-play listener is registered directly on the engine; isRecording reads the same
     * engine status.
     */
    override fun setSmoothListener(listener: VideoPlaySmoothStatusListener) {
        videoEngine.setOnVideoPlaySmoothStatusListener(listener)
    }

    /**
     * Returns the engine's video play smooth status.
     */
    override fun isRecording(): Boolean {
        return videoEngine.getVideoPlaySmoothStatus()
    }

    /**
     * Clears the engine's render data.
     */
    override fun stopRecording() {
        videoEngine.clearRenderData()
    }

    /**
     * Writes a snapshot of the given type to os and returns the engine's Boolean unchanged; the
     * stream is not closed here.
     */
    override fun captureFrame(type: Int, os: OutputStream): Boolean {
        return videoEngine.snapshot(type, os)
    }

    /**
     * Returns whether the engine reports torch support for the current camera.
     */
    override fun isPreviewing(): Boolean {
        return videoEngine.cameraSupportTorch()
    }

    /**
     * Turns the torch on or off through the engine.
     */
    override fun setMirror(enabled: Boolean) {
        videoEngine.enableTorch(enabled)
    }

    override fun insertGlobalRecvUdpPort(port: Int, uid: Long) {
    }

    override fun eraseGlobalRecvUdpPort(port: Int) {
    }

    override fun clearGlobalRecvUdpPortMap() {
    }

    /**
     * Returns a new empty map on each call.
     */
    override fun getGlobalRecvUdpPortMap(): Map<Int, Long> {
        return HashMap<Int, Long>()
    }

    /**
     * Unlike the overloads below, this one dispatches on the calling thread instead of posting to
     * the media handler.
     */
    override fun onVideoStatusChange(op: Int) {
        Log.i(TAG, "VideoService onStatusChange -> status($op)")
        dispatchStatus(op, 0, 0)
    }

    /**
     * Posting runs the dispatch on the media handler's thread, in the order the events were
     * posted.
     */
    override fun onVideoStatusChange(op: Int, param1: Long) {
        Log.i(TAG, "VideoService onStatusChange -> status($op) param($param1)")
        HandlerHolder.getMediaHandler().post {
            dispatchStatus(op, param1, 0)
        }
    }

    override fun onVideoStatusChange(op: Int, param1: Long, param2: Long) {
        Log.i(TAG, "VideoService onStatusChange -> status($op) param($param1) param2($param2)")
        HandlerHolder.getMediaHandler().post {
            dispatchStatus(op, param1, param2)
        }

    }

    /**
     * This overload and the next one only log; nothing is dispatched.
     */
    override fun onVideoStatusChange(op: Int, ips: List<IPInfo>, timestamp: Long, sid: Long, extraInfo: ByteArray, headerVersion: Int, extraByte: Int) {
        Log.i(TAG, "VideoService onStatusChange -> status($op) timestamp($timestamp) sid($sid) mediaType($headerVersion)")
    }

    override fun onVideoStatusChange(status: Int, uid: Long, sid: Long, sidTimestamp: Short) {
        Log.i(TAG, "VideoService onStatusChange -> status($status) uid($uid) sid($sid) resCode($sidTimestamp)")
    }

    /**
     * 5002 carries uid, width and height and is reported as the first remote frame, with the
     * elapsed time since join. 18002, 18004 and 18005 go to the channel manager or mic connector
     * with the raw array. 18001 and 18003 are ignored. Any other code is reduced to its first two
     * values and sent through dispatchStatus.
     */
    override fun onVideoStatusChange(op: Int, params: LongArray?) {
        Log.i(TAG, "VideoService onStatusChange -> status($op) params${PrintUtils.toString(params)}")
        HandlerHolder.getMediaHandler().post {
            when (op) {
                5002 -> {
                    var uid = 0L
                    var width: Long = 0
                    var height: Long = 0
                    // With fewer than three values, or a null array, the event reports uid 0 and a
                    // 0×0 size.
                    if (params != null && params.size >= 3) {
                        uid = params[0]
                        width = params[1]
                        height = params[2]
                    }

                    val ts = avContext.getStatisticsManager().getElapsedTsFromJoinChannel()
                    Log.i("AV_SDK", "OnVideoStatusListener [" + "OP_FIRST_IFRAME_ARRIVE" + "] -> " + PrintUtils.toString(op, params) + ", elapse:" + ts)
                    avContext.getAVEngineCallback().onFirstRemoteVideoFrame(uid, width.toInt(), height.toInt(), ts)
                }
                18002 -> {
                    Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_ROOM_USER_LIST" + "] -> " + PrintUtils.toString(op, params))
                    avContext.getChannelManager().onQueryChannelUserListResult(params)
                }
                18004 -> {
                    Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_ENABLE_MIC_FAILED" + "] -> " + PrintUtils.toString(op, params))
                    avContext.getUserMicConnector().onSendClientRoleTimeout(params, 1)
                }
                18005 -> {
                    Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_GET_USER_ROOM_LIST_FAILED" + "] -> " + PrintUtils.toString(op, params))
                    avContext.getChannelManager().onQueryChannelUserListTimeout(params)
                }
                18001, 18003 -> {
                }
                else -> {
                    // Missing values default to 0. Example: params [42] dispatches (op, 42, 0),
                    // and null dispatches (op, 0, 0).
                    var param1: Long = 0
                    var param2: Long = 0
                    if (params != null) {
                        if (params.size > 0) param1 = params[0]
                        if (params.size > 1) param2 = params[1]
                    }
                    dispatchStatus(op, param1, param2)
                }
            }
        }
    }

    /**
     * Builds a multi-line, human-readable statistics report. Each seat whose uid differs from the
     * local uid adds a decode line; the local seat adds capture and encode figures and advances
     * the two FPS counters. Global network, loss and delay figures follow, then the remote seat
     * lines, then the codec lines.
     */
    override fun getVideoVersion(): String? {
        val buf = StringBuilder()
        val mediaBuf = StringBuilder()
        val cameraBuf = StringBuilder()

        val encodeBuf = StringBuilder()
        var codecType = -1
        var decodecType = -1

        val myUid = avContext.getMediaSdkState().uid
        for ((key, value) in seatUids) {
            // If the local uid is not in seatUids, no encode section is written and codecType
            // stays -1, so its line is left out below.
            if (myUid != value) {
                decodecType = videoEngine.deccodeType
                val playFrameRate = videoEngine.getPlayFrameRate(value)
                mediaBuf.append("Mic")
                        .append(key)
                        .append(" , ")
                        .append(value)
                        .append("\ndecWidth: ")
                        .append(videoEngine.remoteWidth)
                        .append(" decHieght: ")
                        .append(videoEngine.remoteHeight)
                        .append(" PlayFrameRate: ")
                        .append(videoEngine.getPlayFrameRate(value))
                        .append("\n")
            } else {
                codecType = videoEngine.codecType
                // The counters advance only here, so captureFrameRate and encodeFrameRate show 0
                // until two calls at least one second apart.
                encodeFpsCounter.update(videoEngine.encodeCount)
                captureFpsCounter.update(videoEngine.cameraCapCount)
                encodeBuf.append("captureWidth: ")
                        .append(videoEngine.cameraOpenWidth)
                        .append(" captureHeight: ")
                        .append(videoEngine.cameraOpenHeight)
                        .append("\nencodeWidth: ")
                        .append(videoEngine.encodeWidth)
                        .append(" encodeHieght: ")
                        .append(videoEngine.encodeHeight)
                        .append("\ncodeRate: ")
                        .append(videoEngine.codeRate)
                        .append(" CodecType: ")
                        .append(videoEngine.codecType)
                        .append(" FrameRate: ")
                        .append(videoEngine.frameRate)
                        .append("\ncaptureFrameRate: ")
                        .append(captureFpsCounter.rate.toInt())
                        .append(" encodeFrameRate: ")
                        .append(encodeFpsCounter.rate.toInt())
                        .append("\nencodeCount: ")
                        .append(videoEngine.encodeCount)
                        .append("\n")
            }
        }
        // -1 means the loop found no matching seat, so that codec line is omitted.
        cameraBuf.append(if (codecType != -1) "codecType: $codecType\n" else "")
                .append(if (decodecType != -1) "decodecType: $decodecType\n" else "")
        buf.append("----------Video statistics----------").append("\n")
                .append("VideoDataFlow: read ")
                .append(videoEngine.getReadCodeRate())
                .append(" kbps, write ")
                .append(videoEngine.getWriteCodeRate())
                .append(" kbps rtt: ")
                .append(videoEngine.rtt)
                .append("\nLossPkgCount: ")
                .append(videoEngine.lossPackageCount)
                .append(" LossRate: ")
                .append(videoEngine.lossRate)
                .append("\n")
                .append(encodeBuf.toString())
                .append("video bandwidth: ")
                .append(videoEngine.bandwidth)
                .append("\nremote width: ")
                .append(videoEngine.remoteWidth)
                .append(" remote height: ")
                .append(videoEngine.remoteHeight)
                .append("\nsend Byte: ")
                .append(videoEngine.bytesSend)
                .append(" recv byte: ")
                .append(videoEngine.bytesRecv)
                .append("\nloss rate: ")
                .append(videoEngine.lossRate)
                .append(" loss rate count: ")
                .append(videoEngine.lossPackageCount)
                .append("\nplayFrameRate: ")
                .append(videoEngine.getPlayFrameRate(myUid))
                .append("\nEncodeOutputDelayed: ").append(videoEngine.mEncodeOutputDelayed).append(" DecodeOutputDelayed: ").append(videoEngine.mDecodeOutputDelayed).append("\nEncodeASMDisabled: ").append(videoEngine.mEncodeASMDisabled)
                .append("\nDecoderConfig: ").append(videoEngine.decoderConfig).append("\nsocketType: ").append(videoEngine.socketType)
                .append("\n")
                .append(mediaBuf.toString())
                .append(cameraBuf.toString())
        return buf.toString()
    }

    /**
     * Debug builds only. The level goes in the first argument with -1 in the second; setBitrate
     * uses the reverse.
     */
    override fun setFrameRate(level: Int) {
        if (DEBUG_ENABLED) {
            videoEngine.setFaceliftLevel(level, -1)
        }
    }

    override fun setBitrate(level: Int) {
        if (DEBUG_ENABLED) {
            videoEngine.setFaceliftLevel(-1, level)
        }
    }

    /**
     * Passes the filter name and progress to the engine's filter progress.
     */
    override fun setWatermark(filter: String, progress: Int) {
        videoEngine.setFilterProgress(filter, progress)
    }

    /**
     * Debug builds only: a null or empty string unloads the current material, and anything else
     * loads it as sticker material.
     */
    override fun setFilter(material: String?) {
        if (DEBUG_ENABLED) {
            if (material == null || material.isEmpty()) {
                videoEngine.unloadMaterial()
            } else {
                videoEngine.loadStickerMaterial(material)
            }
        }
    }

    /**
     * Passes the name and progress to the engine's whiten progress.
     */
    override fun setSticker(name: String, progress: Int) {
        videoEngine.setWhitenProgress(name, progress)
    }

    /**
     * Debug builds only; the same string is passed for both engine arguments.
     */
    override fun setStyle(style: String) {
        if (DEBUG_ENABLED) {
            videoEngine.enableVenusEngine(style, style)
        }
    }

    /**
     * True exactly when the current camera index equals the front camera id.
     */
    override fun isAvailable(): Boolean {
        return if (cameraIndex == CameraInfoUtil.getFrontCameraId()) {
            true
        } else {
            false
        }
    }

    /**
     * Limits the requested type to the range from defaultResolution up to, but not including,
     * Resolution_num; out-of-range values fall back to defaultResolution. On a low-end device, the
     * default becomes the 540p single-user type. The result is stored in resolutionType and
     * applied as both the max encode params and the config type.
     */
    override fun setResolution(resType: Int, videoParams: Int) {
        var resType = resType
        if (resType < defaultResolution || resType >= VideoResolutionConfigType.Resolution_num.value) {
            resType = defaultResolution
        }
        if (resType == defaultResolution && isLowEndDevice()) {
            resType = VideoResolutionConfigType.Resolution_1User_540p.value
        }
        this.resolutionType = resType
        videoEngine.setVideoMaxEncodeParams(resolutionType, videoParams)
        videoEngine.setConfigResolutionType(resolutionType, true)
    }

    override fun pushYuv(data: ByteArray, width: Int, height: Int, format: Int, rotation: Int) {
    }

    override fun setBeautifyCallback(callback: BigoBeautifyDrawFrameCallback?) {
    }

    /**
     * Full first join: prepares the engine with the media server info and token, using half of
     * info.rtt. It then sets the live policy, passes the proxy list, and starts video when
     * enabled. Returns true once these calls complete; an Exception is logged and yields false.
     */
    private fun joinVideoChannel(info: ChanInfo): Boolean {
        var joined = false
        val sid = info.sid
        val token = info.token
        val msInfo = info.msInfo
        try {
            try {
                videoEngine.prepare(msInfo.uid, sid, 0L, msInfo.sidTimestamp.toLong(), msInfo.extraByte.toInt(),
                        msInfo.timestamp, info.rtt / 2, msInfo.cookie, token)
                // Audience members get the multi-conference live policy and broadcasters do not,
                // the same split setNetworkType makes.
                videoEngine.enableMultiConferenceLivePolicy(!clientState.isBroadcaster)
                val ips = EntityTransverter.toIpInfoList(msInfo.videoProxyInfo)
                videoEngine.networkOP(ips, 0)
                if (clientState.enabled) {
                    videoEngine.startVideo()
                }
                joined = true
                Log.i(TAG, "VideoService firstJoin sid=$sid mVideoProxyInfo=$msInfo")
                return true
            } catch (e: Exception) {
                Log.w(TAG, "VideoService start video failed", e)
                return false
            }
        } catch (t: Throwable) {
            // errors are swallowed; the result reached so far is returned
            return joined
        }
    }

    /**
     * Rejoin after the first join: calls joinChannel with the current sid, timestamp, half the
     * rtt, proxy list and token. Returns true if nothing throws; any exception or throwable yields
     * false.
     */
    private fun rejoinChannel(info: ChanInfo): Boolean {
        val sid = info.sid
        val token = info.token
        val msInfo = info.msInfo
        try {
            try {
                Log.i(TAG, "VideoService reJoin sid=$sid mVideoProxyInfo=$msInfo")
                val ips = EntityTransverter.toIpInfoList(msInfo.videoProxyInfo)
                videoEngine.joinChannel(sid, 0L, msInfo.timestamp, info.rtt / 2, ips, token, 0)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "VideoService reJoin failed", e)
                return false
            }
        } catch (t: Throwable) {
            return false
        }
    }

    /**
     * Last connection state derived from engine status codes; pauseService resets it directly.
     */
    private var connectState: LiveConnectState = LiveConnectState.VS_DISCONNECTED

    /**
     * Maps a status code to a LiveConnectState and reports it as a statistics event; untracked
     * codes return false with no event and no change. 5010 becomes reconnecting after a connected,
     * failed or P2P-disconnected state and connecting otherwise. So 5003 followed by 5010 gives
     * reconnecting, while 5010 right after pauseService gives connecting.
     */
    private fun updateConnectState(status: Int): Boolean {
        val lastState = connectState
        when (status) {
            5003, 6004 -> connectState = LiveConnectState.VS_CONNECTED
            5004 -> connectState = LiveConnectState.VS_DISCONNECTED
            5010 -> if (lastState.state == LiveConnectState.VS_CONNECTED.state || lastState.state == LiveConnectState.VS_CONNECTFAILED.state || lastState.state == LiveConnectState.VS_P2PDISCONNECTED.state) {
                connectState = LiveConnectState.VS_RECONNECTING
            } else {
                connectState = LiveConnectState.VS_CONNECTING
            }
            9000 -> connectState = LiveConnectState.VS_P2PCONNECTED
            9001 -> connectState = LiveConnectState.VS_P2PDISCONNECTED
            12001 -> connectState = LiveConnectState.VS_CONNECTFAILED
            else -> return false
        }
        // The event is sent even when the new state equals the previous one, for example on two
        // 5003 codes in a row.
        avContext.getStatisticsManager().notifyEvent(SDKEvent.createEvent(connectState))
        return true
    }

    /**
     * Central router for engine status codes. First-frame events go straight to the engine
     * callback. Every other code first passes through updateConnectState and then, where handled,
     * notifies listeners, requests a channel reget, reports camera state and errors, sends IP
     * report events or reports a kick. Codes not listed only affect the connection state.
     */
    private fun dispatchStatus(op: Int, param1: Long, param2: Long) {
        // first-frame events are handled apart and do not change the connect state
        if (op == 6003 || op == 5022 || op == 5002) {
            val format = PrintUtils.toString(op, param1, param2)
            when (op) {
                5002 -> {
                    Log.i(TAG, "OnVideoStatusListener [" + "OP_FIRST_IFRAME_ARRIVE" + "] -> " + PrintUtils.toString(op, param1, param2))
                    val ts = avContext.getStatisticsManager().getElapsedTsFromJoinChannel()
                    avContext.getAVEngineCallback().onFirstRemoteVideoFrame(param2, param1.toInt(), param2.toInt(), ts)
                }
                5022 -> {
                    Log.i(TAG, "OnVideoStatusListener [" + "OP_FIRST_IFRAME_ASSEMBLED" + "] -> " + PrintUtils.toString(op, param1, param2) + ", myUid -> " + avContext.getMediaSdkState().sid)
                    avContext.getAVEngineCallback().onFirstRemoteVideoDecoded(param1, avContext.getStatisticsManager().getElapsedTsFromJoinChannel())
                }
                6003 -> {
                    Log.i(TAG, "OnVideoStatusListener [" + "OP_FIRST_PACKET_RECEIVED" + "] -> " + PrintUtils.toString(op, param1, param2))
                    avContext.getAVEngineCallback().onFirstRemoteVideoPkgReceived(param1)
                }
            }
            return
        }

        // Runs first, so the statistics event for the new state is raised before the listeners
        // below are notified.
        updateConnectState(op)

        when (op) {
            5003, 6004 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_NETWORK_CONNECTED" + "] -> " + op + " " + param1 + " " + param2)
                notifyConnectState(true)
            }
            5004 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_NETWORK_DISCONNECTED" + "]")
                notifyConnectState(false)
            }
            5010 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_NETWORK_RECONNECTING" + "]")
            5005 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_REMOTE_VIDEO_RESOLUTION_CHANGED" + "]")
            5006 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_CAMERA_RESOLUTION_SET" + "]")
            5011 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_NETWORK_REQUEST_REGET" + "] sid -> " + param1)
                // Uses the sid and uid from the stream state; param1 is only logged.
                avContext.getChannelManager().regetChannelReq(clientState.sid, clientState.uid)
            }
            // A camera open failure reports local video state 2 and then error -14 to the engine
            // callback; a drawn preview (5020) reports state 1.
            5007 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_CAMERA_OPEN_ERROR" + "] -> " + op)
                avContext.getAVEngineCallback().onLocalVideoStateChanged(2)
                avContext.getAVEngineCallback().onError(-14)
            }
            5020 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_CAMERA_PREVIEW_DRAWN" + "] -> " + op)
                avContext.getAVEngineCallback().onLocalVideoStateChanged(1)
            }
            5023 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_MIX_INFO_CHANGED" + "] video mix info -> " + param1)
            5024 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_CROP_INFO_CHANGED" + "]")
            5025 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_ORIENTATION_CHANGED" + "]")
            5026 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_BLEND_UID_CHANGED" + "] -> blend uid changed")
            5027 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_UPSTREAM_BANDWIDTH_LOW" + "] -> upstream bandwidth low")
            5028 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_UPSTREAM_BANDWIDTH_NORMAL" + "] -> upstream bandwidth normal")
            5029 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_PLAY_RECORD_PROCESS_DONE" + "] -> video process done")
            5030 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_PLAY_RECORD_PROCESS_PERCENT" + "] -> video process percentage " + param1)
            5031 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_VIDEO_RENDER_MODE_CHANGED" + "] -> render mode changed " + param1)
            6002 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_INVALID_CAMERA_INDEX" + "]")
            9000 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_STATE_P2P_CONNECTED" + "]")
            9001 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_STATE_P2P_DISCONNECTED" + "]")
            10000 -> {
            }
            10001 -> {
            }
            12001 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_CONNECT_ERROR" + "]")
            12002 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_PK_STREAM_STATE_CHANGED" + "] pk mark -> " + (param1 == 1L))
            16001 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_SUCCESS_VS_IP_REPORT" + "]")
                avContext.getStatisticsManager().notifyEvent(SDKEvent.SDKEventFactory.createVsIpReport(true, param1))
            }
            16002 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "OP_FAIL_VS_IP_REPORT" + "]")
                avContext.getStatisticsManager().notifyEvent(SDKEvent.SDKEventFactory.createVsIpReport(false, param1))
            }
            16003 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_MEDIA_VIDEO_FLAG_REPORT" + "]")
            17000 -> Log.i(TAG, "OnVideoStatusListener [" + "OP_RENDER_ENV_INIT_FAILED" + "]")
            19001 -> {
                Log.i(TAG, "OnVideoStatusListener [" + "TEST_OP_KICKED" + "]")
                avContext.getAVEngineCallback().onKicked()
            }
        }
    }

    /**
     * Calls each listener synchronously, in the set's iteration order; a listener that throws
     * stops the remaining ones from being called.
     */
    private fun notifyConnectState(connected: Boolean) {
        for (l in listeners) {
            l.onConnectStateChanged(connected)
        }
    }

    /**
     * Turns custom video capture on or off; the two send methods below feed frames to it.
     */
    override fun setFlashEnabled(enabled: Boolean) {
        videoEngine!!.enableCustomVideoCapture(enabled)
    }

    /**
     * Sends an external texture frame for custom capture.
     */
    override fun setCropParams(textureId: Int, width: Int, height: Int, format: Int, mirror: Boolean, timestamp: Double) {
        videoEngine!!.sendCustomVideoCaptureTextureData(textureId, width, height, format, mirror, timestamp)
    }

    /**
     * Sends raw custom capture data and returns the engine's result code.
     */
    override fun pushVideoFrame(buffer: ByteBuffer?, format: Int, param: LorleliaVideoFrameParam?, timestamp: Double): Int {
        return videoEngine!!.sendCustomVideoCaptureRawData(buffer, format, param, timestamp)
    }

    /**
     * Passes the uid and view to the engine's setupLocalView.
     */
    override fun setRemoteRenderView(uid: Long, view: GLSurfaceView?) {
        videoEngine!!.setupLocalView(uid, view)
    }

    /**
     * Passes the uid and view to the engine's setupRemoteView.
     */
    override fun removeRemoteRenderView(uid: Long, view: GLSurfaceView?) {
        videoEngine!!.setupRemoteView(uid, view)
    }

    /**
     * uid!! throws NullPointerException when uid is null.
     */
    override fun getFrameData(mediaType: Int, uid: Long?): ByteArray? {
        return videoEngine.getVideoStatsEventsData(mediaType, uid!!)
    }

    companion object {

        /**
         * Log tag shared by most log lines; a few first-frame lines log under AV_SDK instead.
         */
        private val TAG = Constants.getLogTag(VideoServiceImpl::class.java)

        @JvmField
        val DEBUG_ENABLED = BuildConfigFlags.DEBUG_ENABLED
    }

}
