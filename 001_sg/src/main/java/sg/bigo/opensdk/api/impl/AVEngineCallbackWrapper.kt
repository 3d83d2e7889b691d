/*
 * Fans engine events out to registered IAVEngineCallback listeners on the thread of a given
 * Looper, and records many of them as SDKEvents through the context's statistics manager.
 * Registration changes and most notifications go through runOnApplicationThread. It runs the work
 * inline when the caller is already on that looper's thread and otherwise posts it to the handler,
 * so list edits and listener calls all happen on that one thread. A typical handler logs,
 * dispatches to every listener, then reports a stat, but some handlers skip one or more of these
 * steps. Captured video frames bypass the handler and reach listeners on the caller's thread
 * through a snapshot of the list.
 */
package sg.bigo.opensdk.api.impl

import android.os.Handler
import android.os.Looper

import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamErrCode
import com.ralbevan.mobile.mediasdk.KMediaRtmpStreamState
import com.ralbevan.mobile.mediasdk.LocalAudioStats
import com.ralbevan.mobile.videosdk.LocalVideoStats

import java.util.Collections

import sg.bigo.opensdk.api.IAVEngineCallback
import sg.bigo.opensdk.api.IAVEngineCallbackEx
import sg.bigo.opensdk.api.struct.ChannelMicUser
import sg.bigo.opensdk.stat.device.SDKEvent
import sg.bigo.opensdk.stat.device.SDKEvent.SDKEventCode
import sg.bigo.opensdk.utils.Log

/**
 * Receives engine callbacks as an IAVEngineCallbackEx and relays them, so the engine sees one
 * callback however many listeners are registered. The looper passed in fixes the thread on which
 * listeners are called, and mAVContext supplies the statistics manager used for event reporting.
 */
internal class AVEngineCallbackWrapper(private val mAVContext: AVContext,looper: Looper) : IAVEngineCallbackEx() {

    /**
     * Listener registry. Edits and most iterations happen on the looper thread, but
     * onCaptureVideoFrame reads it from whichever thread delivers frames, so it copies the list
     * under the list's own lock before iterating.
     */
    private val mCallbacks = Collections.synchronizedList(ArrayList<IAVEngineCallback>())
    /**
     * Handler bound to the constructor's looper. Its looper is compared against Looper.myLooper()
     * to decide whether work can run inline or must be posted.
     */
    private val mApplicationHandler = Handler(looper)

    /**
     * Adds a listener at most once, because the contains check drops duplicates. When called off
     * the looper thread the add is only posted, so events already queued ahead of it are not
     * delivered to the new listener.
     */
    fun addHandler(handler: IAVEngineCallback) {
        runOnApplicationThread(Runnable {
            if (!mCallbacks.contains(handler)) {
                mCallbacks.add(handler)
            }
        })
    }

    /**
     * Removal is also deferred when called off the looper thread. Notifications already queued
     * before the removal runnable still reach this listener. Removing a listener that is not
     * registered does nothing.
     */
    fun removeHandler(handler: IAVEngineCallback) {
        runOnApplicationThread(Runnable {
            mCallbacks.remove(handler)
        })
    }

    /**
     * Inline execution keeps callers on the looper thread synchronous. Posted runnables run in the
     * order they were posted. Because inline work skips the queue, it can run before runnables
     * that other threads posted earlier.
     */
    private fun runOnApplicationThread(runnable: Runnable) {
        if (Looper.myLooper() == mApplicationHandler.looper) {
            runnable.run()
        } else {
            mApplicationHandler.post(runnable)
        }
    }

    /**
     * The stat is sent on the calling thread right away, while listener delivery may be posted.
     * The error event can therefore be recorded before any listener sees the error.
     */
    override fun onError(errCode: Int) {
        Log.i(TAG, "onError: $errCode")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onError(errCode)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().errorEvent).putValue("errCode", errCode)
        )
    }

    /**
     * Unlike most handlers here, the stat is reported inside the runnable, after all listeners
     * have run on the looper thread. Only the two role ints are recorded; newRoleInfo goes to
     * listeners alone.
     */
    override fun onClientRoleChanged(oldRole: Int, newRole: Int, newRoleInfo: ChannelMicUser?) {
        Log.i(TAG, "onClientRoleChanged: oldRole $oldRole newRole $newRole")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onClientRoleChanged(oldRole,newRole,newRoleInfo)
            }
            mAVContext.statisticsManager.notifyEvent(
                    SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().clientRoleChangedEvent)
                            .putValue("oldRole",oldRole).putValue("newRole",newRole)
            )
        })
    }

    /**
     * The stat uses the newInstance overload that takes the user's sid, uid and timestamp from
     * channelMicUser. The other handlers use only an event code.
     */
    override fun onUserJoined(channelMicUser: ChannelMicUser, elapsed: Int) {
        Log.i(TAG, "markOnUserJoined: uid ${channelMicUser.uid} elapsed $elapsed")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onUserJoined(channelMicUser,elapsed)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(channelMicUser.sid,channelMicUser.uid,channelMicUser.timestamp, SDKEventCode.getInstance().userJoinedEvent)
                        .putValue("elapsed",elapsed)
        )

    }

    /**
     * Reported the same way as onUserJoined, using the user's sid, uid and timestamp. The reason
     * is added as a value.
     */
    override fun onUserOffline(channelMicUser: ChannelMicUser, reason: Int) {
        Log.i(TAG, "markOnUserOffline: uid ${channelMicUser.uid} reason $reason")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onUserOffline(channelMicUser,reason)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(channelMicUser.sid,channelMicUser.uid,channelMicUser.timestamp, SDKEventCode.getInstance().userOfflineEvent)
                        .putValue("reason",reason)
        )
    }

    /**
     * Both state and reason are forwarded unchanged to listeners and recorded in the stat.
     */
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        Log.i(TAG, "onConnectionStateChanged: state $state reason $reason")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onConnectionStateChanged(state,reason)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().connectionStateChangedEvent)
                        .putValue("state",state).putValue("reason",reason)
        )
    }

    /**
     * The token is passed to listeners but is neither logged nor recorded. The stat carries only
     * the event code.
     */
    override fun onTokenPrivilegeWillExpire(token: String) {
        Log.w(TAG, "onTokenPrivilegeWillExpire")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onTokenPrivilegeWillExpire(token)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().tokenPrivilegeWillExpireEvent)
        )
    }

    /**
     * No arguments to pass on; listeners are notified and a bare event code is recorded.
     */
    override fun onRequestToken() {
        Log.i(TAG, "onRequestToken: ")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onRequestToken()
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().requestTokenEvent)

        )
    }

    /**
     * Logged and dispatched only; no stat is recorded for microphone changes.
     */
    override fun onMicrophoneEnabled(enabled: Boolean) {
        Log.i(TAG, "onMicrophoneEnabled: enabled $enabled")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onMicrophoneEnabled(enabled)
            }
        })
    }

    override fun onAudioMixingStateChanged(mixingState: Int, errorCode: Int) {
        // Logging is skipped for mixing state 715, but listeners still receive that state like any
        // other.
        if (715 != mixingState) {
            Log.i(TAG, "onAudioMixingStateChanged state: $mixingState errorCode :$errorCode")
        }
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onAudioMixingStateChanged(mixingState, errorCode)
            }
        })
    }

    /**
     * Same rule as audio mixing: state 715 is not logged but is still dispatched.
     */
    override fun onAudioEffectStateChange(state: Int, soundId: Int, value: Int) {
        if (715 != state) {
            Log.d(TAG, "onAudioEffectStateChange() called with: state = [$state], soundID = [$soundId], value = [$value]")
        }
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onAudioEffectStateChange(state, soundId, value)
            }
        })
    }

    /**
     * Called without logging or stats. The arrays are handed to every listener as the same
     * instances, so a listener that changes them affects the listeners after it.
     */
    override fun onAudioVolumeIndication(uid: LongArray, micVolume: IntArray, front: IntArray, rearVolume: Array<String>, miniVolume: Int) {
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onAudioVolumeIndication(uid, micVolume, front, rearVolume, miniVolume)
            }
        })
    }

    /**
     * Dispatch only, with no log or stat.
     */
    override fun onActiveSpeaker(uid: Long) {
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onActiveSpeaker(uid)
            }
        })
    }

    override fun onSpeakerChange(uid: LongArray) {
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onSpeakerChange(uid)
            }
        })
    }

    override fun onAudioRecordStart() {
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onAudioRecordStart()
            }
        })
    }

    /**
     * Only listeners that are also IAVEngineCallbackEx receive this event; plain IAVEngineCallback
     * listeners are skipped. The stat is recorded either way.
     */
    override fun onFirstLocalAudioPkgSend(uid: Long, elapsed: Int) {
        Log.i(TAG, "onFirstLocalAudioPkgSend: uid $uid elapsed $elapsed")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                if (it is IAVEngineCallbackEx) {
                    it.onFirstLocalAudioPkgSend(uid, elapsed)
                }
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstLocalAudioPkgSendEvent)
                        .putValue("uid",uid).putValue("elapsed",elapsed)
        )
    }

    /**
     * Not dispatched to listeners at all. The event is only logged and recorded.
     */
    override fun onFirstLocalVideoPkgSend(uid: Long, elapsed: Int) {
        Log.i(TAG, "onFirstLocalVideoPkgSend: uid $uid elapsed $elapsed")
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstLocalVideoPkgSendEvent)
                        .putValue("uid",uid).putValue("elapsed",elapsed)
        )
    }

    /**
     * Every registered listener is called, then the uid is recorded from the calling thread.
     */
    override fun onFirstRemoteAudioPkgReceived(uid: Long) {
        Log.i(TAG, "onFirstRemoteAudioPkgReceived: uid $uid")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it.onFirstRemoteAudioPkgReceived(uid)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstRemoteAudioPkgReceivedEvent)
                        .putValue("uid",uid)
        )
    }

    override fun onFirstRemoteVideoPkgReceived(uid: Long) {
        Log.i(TAG, "onFirstRemoteVideoPkgReceived: uid $uid")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it.onFirstRemoteVideoPkgReceived(uid)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstRemoteVideoPkgReceivedEvent)
                        .putValue("uid",uid)
        )
    }

    /**
     * Stat-only handler; listeners never see the first local audio frame.
     */
    override fun onFirstLocalAudioFrame(elapsed: Int) {
        Log.i(TAG, "onFirstLocalAudioFrame: elapsed $elapsed")
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstLocalAudioFrameEvent)
                        .putValue("elapsed",elapsed)
        )
    }

    /**
     * Dispatched on the looper thread. The uid and elapsed values are recorded from the calling
     * thread.
     */
    override fun onFirstRemoteAudioFrame(uid: Long, elapsed: Int) {
        Log.i(TAG, "onFirstRemoteAudioFrame: uid $uid elapsed $elapsed")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onFirstRemoteAudioFrame(uid,elapsed)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstRemoteAudioFrameEvent)
                        .putValue("uid",uid).putValue("elapsed",elapsed)
        )
    }

    /**
     * Logged at debug level only: no dispatch and no stat.
     */
    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        Log.d(TAG, "onFirstLocalVideoFrame: width $width height $height elapsed $elapsed")
    }

    /**
     * Follows the usual pattern: dispatch on the looper thread, stat on the calling thread.
     */
    override fun onFirstRemoteVideoDecoded(uid: Long, elapsed: Int) {
        Log.i(TAG, "onFirstRemoteVideoDecoded: uid $uid elapsed $elapsed")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onFirstRemoteVideoDecoded(uid,elapsed)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstRemoteVideoDecodedEvent)
                        .putValue("uid",uid).putValue("elapsed",elapsed)
        )
    }

    /**
     * All four values go both to listeners and into the stat.
     */
    override fun onFirstRemoteVideoFrame(uid: Long, width: Int, height: Int, elapsed: Int) {
        Log.i(TAG, "onFirstRemoteVideoFrame: uid $uid width $width height $height elapsed $elapsed")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onFirstRemoteVideoFrame(uid,width,height,elapsed)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstRemoteVideoFrameEvent)
                        .putValue("uid",uid).putValue("width",width).putValue("height",height).putValue("elapsed",elapsed)
        )
    }

    /**
     * The muted flag is recorded as a Boolean value in the stat.
     */
    override fun onUserMuteAudio(uid: Long, muted: Boolean) {
        Log.i(TAG, "markOnUserMuteAudio: uid $uid muted $muted")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onUserMuteAudio(uid,muted)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().userMuteAudioEvent)
                        .putValue("uid",uid).putValue("muted",muted)
        )
    }

    /**
     * Same shape as onUserMuteAudio but uses the video mute event code.
     */
    override fun onUserMuteVideo(uid: Long, muted: Boolean) {

        Log.i(TAG, "markOnUserMuteVideo: uid $uid muted $muted")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onUserMuteVideo(uid,muted)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().userMuteVideoEvent)
                        .putValue("uid",uid).putValue("muted",muted)
        )
    }

    /**
     * Debug log only; size changes are not forwarded.
     */
    override fun onVideoSizeChanged(uid: Long, width: Int, height: Int, rotation: Int) {
        Log.d(TAG, "onVideoSizeChanged: uid $uid width $width height $height rotation $rotation")
    }

    /**
     * Debug log only; quality values are not forwarded or recorded.
     */
    override fun onNetworkQuality(uid: Long, txQuality: Int, rxQuality: Int) {
        Log.d(TAG, "onNetworkQuality: uid $uid txQuality $txQuality rxQuality $rxQuality")
    }

    /**
     * Same pattern as the other first-decoded events: dispatch, then stat with uid and elapsed.
     */
    override fun onFirstRemoteAudioDecoded(uid: Long, elapsed: Int) {
        Log.i(TAG, "onFirstRemoteAudioDecoded: uid $uid elapsed $elapsed")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onFirstRemoteAudioDecoded(uid,elapsed)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().firstRemoteAudioDecodedEvent)
                        .putValue("uid",uid).putValue("elapsed",elapsed)
        )
    }

    /**
     * Dispatched without a stat.
     */
    override fun onLocalVideoStateChanged(localVideoState: Int) {
        Log.i(TAG, "onLocalVideoStateChanged: localVideoState $localVideoState")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onLocalVideoStateChanged(localVideoState)
            }
        })
    }

    /**
     * The new type is both dispatched and recorded.
     */
    override fun onNetworkTypeChanged(type: Int) {
        Log.i(TAG, "onNetworkTypeChanged: type $type")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onNetworkTypeChanged(type)
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().networkTypeChangedEvent)
                        .putValue("type",type)
        )
    }

    /**
     * The stat is sent inside the runnable, so it is recorded only after every listener has
     * handled the kick.
     */
    override fun onKicked() {
        Log.i(TAG, "onKicked ")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onKicked()
            }
            mAVContext.statisticsManager.notifyEvent(
                    SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().kickedEvent)
            )
        })
    }

    /**
     * The log line prints the map's contents, while reportType is passed to listeners but not
     * logged. No stat is recorded.
     */
    override fun onReport(reportType: Int, report: Map<String, String>) {
        Log.i(TAG, "onReport: type ${report.toString()}")
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onReport(reportType, report)
            }
        })
    }

    /**
     * Dispatch only, without logging or stats.
     */
    override fun onProtoReq(protoType: Int, resType: Int) {
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onProtoReq(protoType, resType)
            }
        })
    }

    /**
     * Dispatch only, without logging or stats.
     */
    override fun onProtoRes(protoType: Int, code: Boolean) {
        runOnApplicationThread(Runnable {
            mCallbacks.forEach {
                it?.onProtoRes(protoType, code)
            }
        })
    }

    /**
     * Logging, dispatch and the stat all run on the looper thread. The state and error enums are
     * recorded by ordinal, so reordering their constants changes the numbers in the stats.
     */
    override fun onRtmpStreamingStateChanged(url: String,state: KMediaRtmpStreamState,errCode: KMediaRtmpStreamErrCode) {
        runOnApplicationThread(Runnable {
            Log.i(TAG, "onRtmpStreamingStateChanged  url = [$url] state = [$state] errCode = [$errCode] ")
            mCallbacks.forEach {
                it.onRtmpStreamingStateChanged(url,state, errCode)
            }
            mAVContext.statisticsManager.notifyEvent(
                    SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().rtmpStreamingStateChangedEvent)
                            .putValue("url",url).putValue("state",state.ordinal).putValue("errCode",errCode.ordinal)
            )
        })
    }

    /**
     * The log line runs inside the runnable, but the stat is sent from the calling thread. The
     * stat may therefore precede the log.
     */
    override fun onTranscodingUpdated() {
        runOnApplicationThread(Runnable {
            Log.i(TAG, "onLiveTranscodingInfoUpdated")
            mCallbacks.forEach {
                it.onTranscodingUpdated()
            }
        })
        mAVContext.statisticsManager.notifyEvent(
                SDKEvent.getFactory().newInstance(SDKEventCode.getInstance().transcodingUpdatedEvent)
        )
    }

    /**
     * Runs synchronously on the frame-producing thread for every frame, without posting. A frame
     * that crossed threads would be delivered after this method returns, and each post would add a
     * queued message.
     */
    override fun onCaptureVideoFrame(data: ByteArray?, width: Int, height: Int, rotation: Int, frameType: Int, videoSource: Int, externTimestamp: Long) {
        // Copying under the list's lock gives a stable snapshot, so a concurrent add or remove
        // cannot disturb iteration. The listeners themselves are called outside the lock.
        synchronized(mCallbacks) { ArrayList(mCallbacks) }.forEach {
            it.onCaptureVideoFrame(data, width, height, rotation, frameType, videoSource, externTimestamp)
        }
    }

    /**
     * Dispatch only; the stats object is passed to listeners and not recorded as an SDKEvent.
     */
    override fun onLocalVideoStats(stats: LocalVideoStats) {
        runOnApplicationThread(Runnable {
            Log.i(TAG, "onLocalVideoStats")
            mCallbacks.forEach {
                it.onLocalVideoStats(stats)
            }
        })

    }

    /**
     * Same handling as onLocalVideoStats, for audio.
     */
    override fun onLocalAudioStats(stats: LocalAudioStats) {
        runOnApplicationThread(Runnable {
            Log.i(TAG, "onLocalAudioStats")
            mCallbacks.forEach {
                it.onLocalAudioStats(stats)
            }
        })
    }

    companion object {
        /**
         * Log tag shared by every log call in this class.
         */
        private val TAG = Constants.getLogTag(AVEngineCallbackWrapper::class.java)
    }

}
