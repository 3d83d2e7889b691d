/*
 * Holds one report record and converts it to and from a ByteBuffer. The record is a block of
 * fixed-width numbers mixed with length-prefixed strings, a ParamInfo list, a nested LibOpenEvents
 * object and two byte arrays. marshall writes these in one fixed order, and unmarshall reads them
 * back in that same order. size() predicts the encoded length so a buffer can be allocated before
 * marshall. reset and merge let one instance be reused across reports.
 */
package sg.bigo.opensdk.libreport.proto

import android.util.Log
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import sg.bigo.opensdk.proto.InvalidProtocolData
import sg.bigo.opensdk.proto.Marshallable
import sg.bigo.opensdk.proto.ProtoUtils

class SDKReportInfo : Marshallable {
    // res 统计包
    var appInt: Int = 0

    var appIdStr: String? = ""

    var countryCode: String? = ""

    var debug: Short = 0

    var isp: String? = ""

    var timeZone: String? = ""

    var tobVersion: String? = ""

    var mediaSdkVersion: String? = ""

    var model: String? = ""

    var vendor: String? = ""

    var os_version: String? = ""

    var platform: Byte = 1

    var sid: Long = 0L

    var channel: String? = ""

    /**
     * Unsigned in memory but carried on the wire as the same 64 bits in a signed long.
     */
    var traceId: ULong = 0u

    var interval: Short = 0

    var uid: Long = 0L

    var user: String? = ""

    var net: Short = 0

    var roomType: Byte = 0

    var curState: Byte = 0

    var joinChannelTime: Long = 0L

    var createChannelTs: Int = 0 // 创建频道时间戳

    var extraInfo: List<ParamInfo> = mutableListOf() // 额外的透传信息

    var cEvents: LibOpenEvents = LibOpenEvents() // 统计信息

    // res 质量包
    var audioData: ByteArray? = null

    var videoData: ByteArray? = null

    /**
     * Clears only the per-report payload: events, audio and video. Identity and session fields
     * stay set, so the next report reuses them.
     */
    fun reset() {
        cEvents = LibOpenEvents()
        audioData = null
        videoData = null
    }

    override fun size(): Int {
        // The 49 is the fixed-width part: debug 2 + platform 1 + interval 2 + net 2 + appInt 4 +
        // uid 8 + roomType 1 + curState 1 + sid 8 + traceId 8 + joinChannelTime 8 +
        // createChannelTs 4. Adding, removing or resizing a primitive field must change this
        // constant.
        return 49 + ProtoUtils.calcMarshallSize(appIdStr) +
                ProtoUtils.calcMarshallSize(countryCode) +
                ProtoUtils.calcMarshallSize(isp) +
                ProtoUtils.calcMarshallSize(timeZone) +
                ProtoUtils.calcMarshallSize(tobVersion) +
                ProtoUtils.calcMarshallSize(mediaSdkVersion) +
                ProtoUtils.calcMarshallSize(model) +
                ProtoUtils.calcMarshallSize(vendor) +
                ProtoUtils.calcMarshallSize(os_version) +
                ProtoUtils.calcMarshallSize(user) +
                cEvents.size() +
                ProtoUtils.calcMarshallSize(channel) +
                ProtoUtils.calcMarshallSize(audioData) +
                ProtoUtils.calcMarshallSize(videoData) +
                ProtoUtils.calcMarshallSize(extraInfo)
    }

    /**
     * The write order here is the wire format. It must stay identical to the read order in
     * unmarshall, or every later field is read from the wrong offset.
     */
    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.putShort(debug)
        out.put(platform)
        out.putShort(interval)
        out.putShort(net)
        out.putInt(appInt)
        out.putLong(uid)
        out.put(roomType)
        out.put(curState)
        out.putLong(sid)
        ProtoUtils.marshall(out, channel)
        // Writes the raw bit pattern, so a traceId above Long.MAX_VALUE goes out as a negative
        // long. toULong in unmarshall restores the original value.
        out.putLong(traceId.toLong())
        ProtoUtils.marshall(out, appIdStr)
        ProtoUtils.marshall(out, countryCode)
        ProtoUtils.marshall(out, isp)
        ProtoUtils.marshall(out, timeZone)
        ProtoUtils.marshall(out, tobVersion)
        ProtoUtils.marshall(out, mediaSdkVersion)
        ProtoUtils.marshall(out, model)
        ProtoUtils.marshall(out, vendor)
        ProtoUtils.marshall(out, os_version)
        ProtoUtils.marshall(out, user)
        out.putLong(joinChannelTime)
        // extraInfo is encoded as a collection of ParamInfo, with its length written by
        // ProtoUtils.
        ProtoUtils.marshall(out, extraInfo, ParamInfo::class.java)
        cEvents.marshall(out)
        ProtoUtils.marshall(out, audioData)
        ProtoUtils.marshall(out, videoData)
        // createChannelTs comes after all the variable-length parts, so it can only be read once
        // those have been consumed.
        out.putInt(createChannelTs)
        return out
    }

    override fun unmarshall(bb: ByteBuffer) {
        // A short buffer is reported as InvalidProtocolData. Fields assigned before the underflow
        // keep their new values, so a failed decode leaves the object partly overwritten.
        try {
            debug = bb.short
            platform = bb.get()
            interval = bb.short
            net = bb.short
            appInt = bb.int
            uid = bb.long
            roomType = bb.get()
            curState = bb.get()
            sid = bb.long
            channel = ProtoUtils.unMarshallString(bb)
            traceId = bb.long.toULong()
            appIdStr = ProtoUtils.unMarshallString(bb)
            countryCode = ProtoUtils.unMarshallString(bb)
            isp = ProtoUtils.unMarshallString(bb)
            timeZone = ProtoUtils.unMarshallString(bb)
            tobVersion = ProtoUtils.unMarshallString(bb)
            mediaSdkVersion = ProtoUtils.unMarshallString(bb)
            model = ProtoUtils.unMarshallString(bb)
            vendor = ProtoUtils.unMarshallString(bb)
            os_version = ProtoUtils.unMarshallString(bb)
            user = ProtoUtils.unMarshallString(bb)
            joinChannelTime = bb.long
            // Passes the current extraInfo instance to ProtoUtils.unMarshall instead of assigning
            // a returned list.
            ProtoUtils.unMarshall(bb, extraInfo, ParamInfo::class.java)
            // Decodes into the existing cEvents object rather than creating a new one.
            cEvents.unmarshall(bb)
            audioData = ProtoUtils.unMarshallByteArray(bb)
            videoData = ProtoUtils.unMarshallByteArray(bb)
            createChannelTs = bb.int
        } catch (e: BufferUnderflowException) {
            throw InvalidProtocolData(e)
        }
        // toString includes the full audio and video byte contents, so this log line grows with
        // the payload size.
        Log.d("SDKReportInfo", "unmarshall() called with: info = $this")
    }

    override fun toString(): String {
        return "SDKReportInfo" +
                "(appInt=$appInt" +
                ", appIdStr=$appIdStr" +
                ", countryCode=$countryCode" +
                ", debug=$debug" +
                ", isp=$isp" +
                ", timeZone=$timeZone" +
                ", tobVersion=$tobVersion" +
                ", mediaSdkVersion=$mediaSdkVersion" +
                ", model=$model" +
                ", vendor=$vendor" +
                ", os_version=$os_version" +
                ", platform=$platform" +
                ", sid=$sid" +
                ", channel=$channel" +
                ", traceId=${traceId.toString()}" +
                ", interval=$interval" +
                ", uid=$uid" +
                ", user=$user" +
                ", net=$net" +
                ", roomType=$roomType" +
                ", curState=$curState" +
                ", createChannelTs=$createChannelTs" +
                "extraInfo=$extraInfo" +
                ", cEvents=$cEvents" +
                ", joinChannelTime=$joinChannelTime" +
                ", audioData=${audioData?.contentToString()}" +
                ", videoData=${videoData?.contentToString()}" +
                ")"
    }

    fun isValid(): Boolean {
        return true
    }

    /**
     * Overwrites every field with the value from it. Nothing is combined. extraInfo, cEvents and
     * both byte arrays are assigned by reference, so both instances share those objects afterward.
     */
    fun merge(it: SDKReportInfo) {
        appInt = it.appInt

        appIdStr = it.appIdStr

        countryCode = it.countryCode

        debug = it.debug

        isp = it.isp

        timeZone = it.timeZone

        tobVersion = it.tobVersion

        mediaSdkVersion = it.mediaSdkVersion

        model = it.model

        vendor = it.vendor

        os_version = it.os_version

        platform = it.platform

        sid = it.sid

        channel = it.channel

        traceId = it.traceId

        interval = it.interval

        uid = it.uid

        createChannelTs = it.createChannelTs

        user = it.user

        net = it.net

        roomType = it.roomType

        curState = it.curState

        joinChannelTime = it.joinChannelTime

        extraInfo = it.extraInfo

        cEvents = it.cEvents

        audioData = it.audioData

        videoData = it.videoData
    }
}
