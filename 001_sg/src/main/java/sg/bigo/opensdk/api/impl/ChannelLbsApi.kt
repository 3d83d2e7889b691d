/*
 * Builds channel requests for the LBS (join, media-server refetch, channel priority user list,
 * channel-name-to-sid lookup, publish stream URL add and remove) from the shared AV context and
 * sends them through the context's LbsSender. Each response is logged and then handed to the
 * caller's CommonLbsCallback together with the elapsed time the sender callback reports. A
 * successful join records the channel's sid in an in-memory map, and getSidByChannelName consults
 * that map first. This lets setChannelPriorityUserList, called after a join on the same instance,
 * skip the lookup round trip. Publish-stream requests take uid, sid, token and channel name from
 * the media SDK state instead of from parameters.
 */
package sg.bigo.opensdk.api.impl

import android.text.TextUtils

import com.ralbevan.mobile.audio.BuildInfo

import sg.bigo.common.annotation.NonNull
import sg.bigo.common.CommonUtils
import sg.bigo.opensdk.api.IAVContext
import sg.bigo.opensdk.api.IChannelLbsApi
import sg.bigo.opensdk.api.impl.callback.CommonLbsCallback
import sg.bigo.opensdk.lbs.endpoint.LbsCallback
import sg.bigo.opensdk.lbs.endpoint.LbsSender
import sg.bigo.opensdk.lbs.proto.ChannelFlag
import sg.bigo.opensdk.lbs.proto.GetMediaServerRes
import sg.bigo.opensdk.lbs.proto.GetSidByChannelNameReq
import sg.bigo.opensdk.lbs.proto.GetSidByChannelNameRes
import sg.bigo.opensdk.lbs.proto.JoinChannelRes
import sg.bigo.opensdk.lbs.proto.ReGetMediaServer
import sg.bigo.opensdk.lbs.proto.SDKJoinChannel
import sg.bigo.opensdk.lbs.proto.SetRoomPriUserListReq
import sg.bigo.opensdk.lbs.proto.SetRoomPriUserListRes
import sg.bigo.opensdk.lbs.proto.room.RoomType
import sg.bigo.opensdk.lbs.proto.room.SdkType
import sg.bigo.opensdk.lbs.proto.z.SetPublishStreamUrl
import sg.bigo.opensdk.lbs.proto.z.SetPublishStreamUrlRes
import sg.bigo.opensdk.stat.IpFormatter
import sg.bigo.opensdk.stat.device.UserEvent
import sg.bigo.opensdk.utils.Log

internal class ChannelLbsApi(private val mAvContext: IAVContext) : IChannelLbsApi {

    /**
     * Read from the context once, at construction, so every request from this instance goes
     * through this one sender object.
     */
    @NonNull
    private val mILbs: LbsSender = mAvContext.lbs

    /**
     * 缓存channel name 对应的sid
     * 在拿到joinchannel成功后，添加cache
     * 然后请求此channel 对应的 channel priority时，直接查询添加的cache，无需再通过getSidByChannelName请求
     */
    private val mChannelSids: MutableMap<String, Long> = HashMap()
    /**
     * Fills an SDKJoinChannel from the arguments and the context, reports the attempt to
     * statistics, and sends it. On response it adjusts the token lifetime, caches the sid, reports
     * the result, and forwards the response.
     */
    override fun joinChannel(
        token: String, uid: Long, channelName: String,
        isPk: Boolean, @NonNull callback: CommonLbsCallback<JoinChannelRes>
    ) {
        val joinReq = SDKJoinChannel()
        joinReq.uid = uid
        joinReq.sdkVersion = BuildInfo.getBuildNumber()
        joinReq.token = token
        joinReq.appId = mAvContext.developerInfo.appIdStr
        val isMultiSdkChannel = mAvContext.mediaSdkState.isMultiSdkChannel
        // PK joins and multi-SDK channels both join as audience with the audience-can-open-room
        // bit set. Any other join uses the owner flag.
        joinReq.flag =
            if (isPk) {
                (ChannelFlag.audience.value.toInt() or ChannelFlag.flag_audience_can_open_room.value.toInt()).toShort()
            } else if (isMultiSdkChannel) (ChannelFlag.audience.value.toInt() or ChannelFlag.flag_audience_can_open_room.value.toInt()).toShort() else ChannelFlag.owner.value.toShort()
        // The platform bit is ORed in after the branch is chosen, so every join carries it
        // whichever role was picked.
        joinReq.flag =
            (joinReq.flag.toInt() or ChannelFlag.iOSAndroidFlag.value.toInt()).toShort()
        joinReq.deviceId = CommonUtils.getDeviceId()
        joinReq.channelName = channelName
        joinReq.countryCode = mAvContext.clientConfig.countryCode
        joinReq.roomType = RoomType.COMMOM_ROOM.`val`()
        val localCountry = mAvContext.clientConfig.appConfig.mChannelCountryCode
        if (!TextUtils.isEmpty(localCountry)) {
            // Config key 1 carries the app's channel country code. The key is left out entirely
            // when that code is null or empty, rather than being sent blank.
            joinReq.channelConfigs[1] = localCountry
        } else {
            Log.w(TAG, "you are not set local country code, so joinChannel not take this key")
        }
        // Config key 2 carries the SDK type value as a decimal string.
        joinReq.channelConfigs[2] = SdkType.AV_SDK.`val`().toString() + ""
        Log.i(
            TAG,
            "joinChannel: " + joinReq.toString()
        )
        // The attempt is reported before the request is sent, so it is recorded even if no
        // response ever arrives.
        mAvContext.statisticsManager.notifyEvent(UserEvent(UserEvent.factory.uEVTUserJoinChannel()).apply {
            putValue("uid",uid)
            putValue("channelName",channelName)
            putValue("isPk",isPk)
        })

        mILbs.send(joinReq, object : LbsCallback<JoinChannelRes>() {
            override fun onRes(res: JoinChannelRes) {
                Log.i(TAG, "joinChannel result: " + res.toString())
                Log.i(
                    TAG, "joinChannel ms:" + IpFormatter.joinIps(res.mediaProxyInfo) +
                            " vs:" + IpFormatter.joinIps(res.videoProxyInfo)
                )
                // Clamps the reported token lifetime to at least 31 seconds. For example, a server
                // value of 0 or 30 becomes 31, and this adjusted value is what the statistics
                // event and the caller see.
                if (res.tokenRemainSeconds <= 30) {
                    res.tokenRemainSeconds = 31
                }
                // Only successful joins are cached. The key is the channel name returned by the
                // server, not the channelName argument.
                if (res.isSuccess) {
                    mChannelSids[res.channelName] = res.sid
                }


                mAvContext.statisticsManager.notifyEvent(UserEvent(UserEvent.factory.uEVTReceiveJoinChannelRst()).apply {
                    res?.let {
                        putValue("resCode",res.code)
                        if (res.isSuccess){
                            putValue("uid",res.uid)
                            putValue("channelName",res.channelName)
                            putValue("sid",res.sid)
                            putValue("elapsedTime",elapsedTime)
                            putValue("appId",res.appId)
                            putValue("serverTs",res.timestamp)
                            putValue("tokenRemainSeconds",res.tokenRemainSeconds)
                            putValue("msIp",res.mediaProxyInfo)
                            putValue("vsIp",res.videoProxyInfo)
                            putValue("ispk",isPk)
                            // A zero or negative extraByte falls back to a report interval of 3.
                            val interval: Byte = if (res.extraByte.toInt() <= 0) 3 else res.extraByte
                            putValue("reportInterval",interval)
                            // When extraLong1 is not positive, sidTimestamp is scaled by 1000
                            // instead. For example, a sidTimestamp of 1700 reports 1700000.
                            putValue("createChannelTs",if (res.extraLong1 <= 0 ) res.sidTimestamp * 1000L else res.extraLong1)
                            // Same fallback rule for the join time: extraLong2 if positive,
                            // otherwise the server timestamp times 1000.
                            putValue("joinChannelTs",if (res.extraLong2 <= 0) res.timestamp * 1000L else res.extraLong2)

                        }
                    }
                })
                // The caller receives the response after the token clamp and the caching above.
                callback.onRes(res, elapsedTime)
            }
        })
    }

    /**
     * Asks the LBS again for media and video proxy addresses for an already known sid. The flag is
     * fixed at 3, and the response is passed through unchanged after its addresses are logged.
     */
    override fun regetMediaServer(
        sid: Long,
        uid: Long,
        @NonNull callback: CommonLbsCallback<GetMediaServerRes>
    ) {
        val reGetReq = ReGetMediaServer()
        reGetReq.uid = uid
        reGetReq.sid = sid
        reGetReq.appIdStr = mAvContext.developerInfo.appIdStr
        reGetReq.flag = 3
        Log.i(
            TAG,
            "regetMediaServer: " + reGetReq.toString()
        )
        mILbs.send(reGetReq, object : LbsCallback<GetMediaServerRes>() {
            override fun onRes(res: GetMediaServerRes) {
                Log.i(
                    TAG,
                    "regetMediaServer result: " + res.toString()
                )
                Log.i(
                    TAG,
                    "regetMediaServer ms:" + IpFormatter.joinIps(res.mediaProxyInfo) + " vs:" + IpFormatter.joinIps(
                        res.videoProxyInfo
                    )
                )

                callback.onRes(res, elapsedTime)
            }
        })
    }

    /**
     * Two-step call: resolve the channel's sid first, from the cache or the network, and only then
     * send the priority list under that sid.
     */
    override fun setChannelPriorityUserList(
        token: String, channelName: String,
        uid: Long, uids: List<Long>, @NonNull callback: CommonLbsCallback<SetRoomPriUserListRes>
    ) {
        getSidByChannelName(
            token,
            channelName,
            uid,
            object : CommonLbsCallback<GetSidByChannelNameRes> {
                override fun onRes(res: GetSidByChannelNameRes, elapsedTime: Long) {
                    if (res.isSuccess) {
                        doSetChannelPriorityUserList(
                            channelName,
                            res.sid,
                            uid,
                            uids,
                            callback
                        )
                    } else {
                        // When the sid lookup fails, no set request is sent. The caller gets a
                        // SetRoomPriUserListRes carrying the lookup's code and the lookup's
                        // elapsed time.
                        callback.onRes(
                            SetRoomPriUserListRes(
                                res.code
                            ), elapsedTime
                        )
                    }
                }
            })
    }

    /**
     * Sends the priority list for a sid that is already resolved. The uids are appended to the
     * request's list in the given order, with no de-duplication.
     */
    private fun doSetChannelPriorityUserList(
        channelName: String, sid: Long,
        uid: Long, uidList: List<Long>, @NonNull callback: CommonLbsCallback<SetRoomPriUserListRes>
    ) {
        val setReq = SetRoomPriUserListReq()
        setReq.channelName = channelName
        setReq.sid = sid
        setReq.uid = uid
        setReq.uidList.addAll(uidList)
        setReq.appId = mAvContext.developerInfo.appIdStr
        Log.i(
            TAG,
            "setChannelPriorityUserList: " + setReq.toString()
        )
        mILbs.send(setReq, object : LbsCallback<SetRoomPriUserListRes>() {
            override fun onRes(res: SetRoomPriUserListRes) {
                Log.i(
                    TAG,
                    "setChannelPriorityUserList result: " + res.toString()
                )
                callback.onRes(res, elapsedTime)
            }
        })
    }

    /**
     * Answers from the sid cache when it can, otherwise asks the LBS for the sid.
     */
    override fun getSidByChannelName(
        token: String,
        channelName: String,
        uid: Long,
        callback: CommonLbsCallback<GetSidByChannelNameRes>
    ) {
        val sid = mChannelSids[channelName]
        // A cache hit answers synchronously on the calling thread with elapsed time 0 and sends
        // nothing, so the token is not used in that case.
        if (sid != null) {
            val res = GetSidByChannelNameRes(sid)
            callback.onRes(res, 0)
            return
        }
        // A network lookup result is not written back to the cache. Only joinChannel fills the
        // cache.
        val sidReq = GetSidByChannelNameReq()
        sidReq.token = token
        sidReq.channelName = channelName
        sidReq.uid = uid
        sidReq.appId = mAvContext.developerInfo.appIdStr
        sidReq.deviceId = CommonUtils.getDeviceId()
        Log.i(
            TAG,
            "getSidByChannelName: " + sidReq.toString()
        )
        mILbs.send(sidReq, object : LbsCallback<GetSidByChannelNameRes>() {
            override fun onRes(res: GetSidByChannelNameRes) {
                Log.i(
                    TAG,
                    "getSidByChannelName result: " + res.toString()
                )
                callback.onRes(res, elapsedTime)
            }
        })
    }

    override fun preConnectLbs() {
        mILbs.close()
    }

    /**
     * Type 1 marks the shared publish-stream request as an add.
     */
    override fun addPublishStreamUrl(
        url: String,
        callback: CommonLbsCallback<SetPublishStreamUrlRes>
    ) {
        val req = getCommSetPublishStreamUrl()
        req.type = 1
        req.url = url
        Log.i(TAG, "addPublishStreamUrl req $req")
        mILbs.send(req, object : LbsCallback<SetPublishStreamUrlRes>() {
            override fun onRes(res: SetPublishStreamUrlRes) {
                Log.i(TAG, "addPublishStreamUrl res $res")
                callback.onRes(res, elapsedTime)
            }
        })
    }

    override fun removePublishStreamUrl(
        url: String,
        callback: CommonLbsCallback<SetPublishStreamUrlRes>
    ) {
        val req = getCommSetPublishStreamUrl()
        // Type 2 marks the same request shape as a removal.
        req.type = 2
        req.url = url
        Log.i(TAG, "addPublishStreamUrl req $req")
        mILbs.send(req, object : LbsCallback<SetPublishStreamUrlRes>() {
            override fun onRes(res: SetPublishStreamUrlRes) {
                Log.i(TAG, "addPublishStreamUrl res $res")
                callback.onRes(res, elapsedTime)
            }
        })
    }

    /**
     * Fills the fields shared by the add and remove requests. They are read from the media SDK
     * state at the moment of the call, so these requests target whichever channel that state
     * currently holds.
     */
    private fun getCommSetPublishStreamUrl(): SetPublishStreamUrl {
        val req = SetPublishStreamUrl()
        req.appId = mAvContext.developerInfo.appIdStr
        req.token = mAvContext.mediaSdkState.token
        req.uid = mAvContext.mediaSdkState.uid
        req.sid = mAvContext.mediaSdkState.sid
        // joinTimestamp is widened to Long to fit the request field.
        req.joinChannelTs = mAvContext.mediaSdkState.joinTimestamp.toLong()
        req.channelName = mAvContext.mediaSdkState.channelName
        req.certType = SdkType.AV_SDK.`val`()
        return req
    }

    companion object {
        private val TAG: String = Constants.getLogTag(
            ChannelLbsApi::class.java
        )
    }


}
