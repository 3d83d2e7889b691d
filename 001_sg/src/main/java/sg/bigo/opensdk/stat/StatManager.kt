/*
 * Holds the values a stat report is built from. Device, build and network details are read once at
 * construction, and init pulls the SIM operator, network type and country code from the
 * IAVContext's Android context. The registration, user, channel, join, timing and server address
 * fields start at defaults and are written by other code. Most fields are public and mutable, and
 * those marked @JvmField are plain fields to Java callers. roomType is the one computed read: it
 * depends on isPK.
 */
package sg.bigo.opensdk.stat

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import com.ralbevan.mobile.audio.BuildInfo

import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.rtm.util.NetworkInfoUtil
import sg.bigo.opensdk.utils.NetworkUtils

class StatManager(var context: IAVContext) {

    private val tag = "StatManager1"

    ////////////////////////////////////////////////////////////////////////
    ///// common info ///////////////////////////////////////////////////
    var timeZone: String = NetworkInfoUtil.getTimezoneOffsetHours().toString()
    var appIdInt = 0
    var appIdStr = ""
    var countryCode: String = ""
    var debug: Short = 0
    var isp = ""
    /**
     * The build number turned into text once at construction.
     */
    var mediaSdkVersion: String = BuildInfo.getBuildNumber().toString()
    /**
     * Build fields are constants of the running device, so reading them once is enough.
     */
    var model: String = Build.MODEL
    var osVersion: String = Build.VERSION.RELEASE
    var platform: Byte = 1
    var vendor: String = Build.BRAND
    /**
     * No initializer, so Kotlin needs the init block below to assign it before construction ends.
     */
    var networkType: Short
    var protocol: Byte = 0

    ////////////////////////////////////////////////////////////////////////
    ///// regis info ///////////////////////////////////////////////////
    var registState: Int = 3
    var regisResCode = 0

    // user info
    var uid: Long = 0
    var userAccount = ""
    private var role: Byte = 0
    var registTime = 0

    // channel info
    var channelName = ""
    var sid: Long = 0
    var statId = 0

    ///// join info ///////////////////////////////////////////////////
    var joinChannelTs: Long = 0

    var callStartTs: Long = 0
    var leaveChannelTs: Long = 0

    var joinTime = 0

    var joinResCode = 0
    var serverTs = 0
    var serverCreateTs: Long = 0

    // stop info
    var lastUpdateTs: Long = 0
    var totalTs = 0

    // extra info
    private var extraInfo: String? = null
    /**
     * While isPK is set, roomType reads as 3 but keeps its stored value. Clearing isPK brings
     * the stored value back.
     */
    var isPK = false
    // a PK session always reports room type 3
    var roomType: Byte = 0
        get() = if (isPK) 3 else field
    var pkChannelName = ""
    var pkSid: Long = 0
    var channelCountryCode = ""
    var configFlag = 0
    // the stream whose volume changes are reported
    var audioStreamType = 0
    var audioPlayType: Byte = 0
    var heartbeatInterval = 0

    ///// stats info ///////////////////////////////////////////////////
    var videoCodec = 0
    var sessionKey = ""

    // for report log
    var lastHeartbeatTs: Long = 0
    @JvmField
    var lastSDKErr = 0
    @JvmField
    var clientRole = 0
    @JvmField
    var netConnectedTime = 0
    @JvmField
    var firstVideoFrameTime = 0

    @JvmField
    var firstVideoDecodeTime = 0

    @JvmField
    var firstVideoPkgTime = 0

    @JvmField
    var firstAudioFrameTime = 0

    @JvmField
    var firstAudioDecodeTime = 0

    var videoRotation = 0

    var rendererViewHashCode = 0
    var enableCustomVideoCapture = false
    /**
     * Nullable and set when the object is built; toString does not print it.
     */
    private var createTime: Long? = NetworkUtils.currentTimeMillis()
    var tokenRemainSeconds = 0
    var errCode = 0

    @JvmField
    var firstAudioPkgTs = 0

    ///// logic ///////////////////////////////////////////////////
    var vsIp: String? = null
    var vsIpList = mutableListOf<String>()
    var msIp: String? = null
    var msIpList = mutableListOf<String>()
    var deviceId = ""
    var retryCount = -1

    init {
        // network info
        val tm = context.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Get the operator string
        this.isp = tm.simOperator

        this.networkType = NetworkUtils.getNetworkTypeCode(context.context)

        this.countryCode = NetworkInfoUtil.getCountryCode(context.context)
    }


    /**
     * Not every field is listed. For example, sessionKey, protocol, registState and the stream
     * stats are left out. The IAVContext is printed with its own toString.
     */
    override fun toString(): String {
        // leaveChannelTs prints under the label leavelChannelTs and serverTs under ServerTs, so
        // searches in logs must use those labels.
        return "StatManager(timeZone='$timeZone', appIdInt=$appIdInt, appIdStr='$appIdStr', countryCode='$countryCode', debug=$debug, isp='$isp', mediaSdkVersion='$mediaSdkVersion', model='$model', osVersion='$osVersion', platform=$platform, vendor='$vendor', regisResCode=$regisResCode, uid=$uid, userAccount='$userAccount', role=$role, registTime=$registTime, channelName='$channelName', sid=$sid, statId=$statId, joinChannelTs=$joinChannelTs, leavelChannelTs=$leaveChannelTs, joinTime=$joinTime, joinResCode=$joinResCode, ServerTs=$serverTs, serverCreateTs=$serverCreateTs, totalTs=$totalTs, extraInfo=$extraInfo, isPK=$isPK, rendererViewHashCode=$rendererViewHashCode, enableCustomVideoCapture=$enableCustomVideoCapture, tokenRemainSeconds=$tokenRemainSeconds, vsIp=$vsIp, vsIpList=$vsIpList, msIp=$msIp, msIpList=$msIpList, networkType=$networkType, lastSDKErr=$lastSDKErr, context=$context)"
    }
}
