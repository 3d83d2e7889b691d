/*
 * Holds one statistics record: device and build details, app and user identity, channel timestamps
 * and result codes, server address lists and error state. The constructor fills the carrier,
 * network type and country code from the given context. The other fields keep their defaults until
 * callers set them. toString writes the fields out as one line and formats the two IP lists
 * through helpers on BackgroundExecutor.
 */
package app.stat

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import media.sdk.core.common.Utils
import media.sdk.core.net.util.NetUtils
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.rtm.IpInfo
import shared.lib.base.util.BackgroundExecutor

/**
 * The context supplies the Android context read in init and is printed at the end of toString.
 */
class StatManager(var context: IAVContext) {


    /**
     * Read once from NetUtils when the object is built.
     */
    var timeZone: String = NetUtils.timeZone().toString()


    var appIdInt: Int = 0


    var appIdStr: String = ""

    var countryCode: String = ""

    var debug: Short = 0
    var isp: String = ""


    var mediaSdkVersion: String = 6147.toString()

    var model: String = Build.MODEL

    var osVersion: String = Build.VERSION.RELEASE


    var platform: Byte = 1


    var vendor: String = Build.BRAND


    var netType: Short = 0

    // A PK session always reports role 3.
    var role: Byte = 0
        get() = if (isPK) 3 else roleCode


    var regisResCode: Int = 0


    var uid: Long = 0


    var userAccount: String = ""


    var mode: Int = 3


    var registTime: Int = 0


    var channelName: String = ""


    var sid: Long = 0


    var statId: Int = 0


    var joinChannelTs: Long = 0


    var leaveChannelTs: Long = 0


    var lastTs: Long = 0


    var leavelChannelTs: Long = 0


    var joinTime: Int = 0


    var joinResCode: Int = 0


    var serverTs: Int = 0


    var serverCreateTs: Long = 0

    var serverRecvTs: Long = 0

    var totalTs: Int = 0

    /**
     * isPK takes priority over roleCode in role's getter: with isPK true and roleCode 1, role
     * reads 3.
     */
    var isPK: Boolean = false


    /**
     * role returns this value unless isPK is set. Assigning role writes only its backing field,
     * which the getter never reads.
     */
    var roleCode: Byte = 0

    var retryCount: Int = 0


    var sessionTs: ULong = 0UL


    var lastSDKErr: Int = 0

    var reserved1: Int = 0

    var reserved2: Int = 0

    var reserved3: Int = 0

    var reserved4: Int = 0

    var reserved5: Int = 0

    var reserved6: Int = 0

    var reserved7: Int = 0

    var reserved8: Int = 0

    var rendererViewHashCode: Int = 0


    var enableCustomVideoCapture: Boolean = false

    var tokenRemainSeconds: Int = 0


    /**
     * msIpList and vsIpList stay null until they are set; toString passes them unchanged to the
     * BackgroundExecutor helpers.
     */
    var msIpList: List<IpInfo>? = null

    var vsIpList: List<IpInfo>? = null

    var errorMessage: String = ""

    var errorCode: Int = -1

    /**
     * Runs after all the property initializers above, so these values replace the empty and zero
     * defaults. The system service result is cast straight to TelephonyManager, and isp takes the
     * SIM operator string.
     */
    init {
        Utils.sync()
        val telephonyManager = context.context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        isp = telephonyManager.simOperator
        netType = Utils.getNetworkType(context.context)
        countryCode = NetUtils.getNetworkCountryCode2(context.context)
    }

    /**
     * role is read through its getter, so a PK session prints 3. extraInfo is always printed as
     * null, and mode, retryCount, sessionTs and the reserved fields are not included.
     */
    override fun toString(): String {
        return "StatManager(" +
                "timeZone='" + timeZone + '\'' +
                ", appIdInt=" + appIdInt +
                ", appIdStr='" + appIdStr + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", debug=" + debug +
                ", isp='" + isp + '\'' +
                ", mediaSdkVersion='" + mediaSdkVersion + '\'' +
                ", model='" + model + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", platform=" + platform +
                ", vendor='" + vendor + '\'' +
                ", regisResCode=" + regisResCode +
                ", uid=" + uid +
                ", userAccount='" + userAccount + '\'' +
                ", role=" + role +
                ", registTime=" + registTime +
                ", channelName='" + channelName + '\'' +
                ", sid=" + sid +
                ", statId=" + statId +
                ", joinChannelTs=" + joinChannelTs +
                ", leavelChannelTs=" + leavelChannelTs +
                ", joinTime=" + joinTime +
                ", joinResCode=" + joinResCode +
                ", ServerTs=" + serverTs +
                ", serverCreateTs=" + serverCreateTs +
                ", totalTs=" + totalTs +
                ", extraInfo=" + null +
                ", isPK=" + isPK +
                ", rendererViewHashCode=" + rendererViewHashCode +
                ", enableCustomVideoCapture=" + enableCustomVideoCapture +
                ", tokenRemainSeconds=" + tokenRemainSeconds +
                ", vsIp=" + BackgroundExecutor.ipAddressesOf(vsIpList) +
                ", vsIpList=" + BackgroundExecutor.ipInfosOf(vsIpList) +
                ", msIp=" + BackgroundExecutor.ipAddressesOf(msIpList) +
                ", msIpList=" + BackgroundExecutor.ipInfosOf(msIpList) +
                ", netType=" + netType +
                ", lastSDKErr=" + lastSDKErr +
                ", context=" + context +
                ')'
    }

}
