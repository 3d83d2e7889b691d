/*
 * Builds SDK-source events, source 2. Each SDKEvent carries an eventType and gets a "time" value
 * on creation. SDKEventCode holds the numeric type codes, both as codeN functions and as named
 * aliases, and the companion and SDKEventFactory build events with the values each type expects.
 * Readers fetch those values by key through IEvent's typed getters, so a key's name and stored
 * type must match between builders and readers.
 */
package sg.bigo.opensdk.stat.device

import sg.bigo.opensdk.libreport.biz.LiveConnectState
import sg.bigo.opensdk.utils.NetworkUtils

class SDKEvent(
        val eventType : Int
) : IEvent(IEvent.IEventCode.code2()) {
    object SDKEventCode {
        private const val  CODE_26 = 26
        private const val  CODE_25 = 25
        private const val  CODE_24 = 24
        private const val  CODE_23 = 23
        private const val  CODE_22 = 22
        private const val  CODE_21 = 21
        private const val  CODE_20 = 20
        private const val  CODE_19 = 19
        private const val  CODE_18 = 18
        private const val  CODE_17 = 17
        private const val  CODE_16 = 16
        private const val  CODE_15 = 15
        private const val  CODE_14 = 14
        private const val  CODE_0 = 0
        private const val  CODE_1 = 1
        private const val  CODE_2 = 2
        private const val  CODE_3 = 3
        private const val  CODE_4 = 4
        private const val  CODE_5 = 5
        private const val  CODE_6 = 6
        private const val  CODE_7 = 7
        private const val  CODE_8 = 8
        private const val  CODE_9 = 9
        private const val  CODE_10 = 10
        private const val  CODE_11 = 11
        private const val  CODE_12 = 12
        private const val  CODE_13 = 13

        @JvmStatic fun code26(): Int = CODE_26
        @JvmStatic fun code25(): Int = CODE_25
        @JvmStatic fun code24(): Int = CODE_24
        @JvmStatic fun code23(): Int = CODE_23
        @JvmStatic fun code22(): Int = CODE_22
        @JvmStatic fun code21(): Int = CODE_21
        @JvmStatic fun code20(): Int = CODE_20
        @JvmStatic fun code19(): Int = CODE_19
        @JvmStatic fun code18(): Int = CODE_18
        @JvmStatic fun code17(): Int = CODE_17
        @JvmStatic fun code16(): Int = CODE_16
        @JvmStatic fun code15(): Int = CODE_15
        @JvmStatic fun code14(): Int = CODE_14
        @JvmStatic fun code0(): Int = CODE_0
        @JvmStatic fun code1(): Int = CODE_1
        @JvmStatic fun code2(): Int = CODE_2
        @JvmStatic fun code3(): Int = CODE_3
        @JvmStatic fun code4(): Int = CODE_4
        @JvmStatic fun code5(): Int = CODE_5
        @JvmStatic fun code6(): Int = CODE_6
        @JvmStatic fun code7(): Int = CODE_7
        @JvmStatic fun code8(): Int = CODE_8
        @JvmStatic fun code9(): Int = CODE_9
        @JvmStatic fun code10(): Int = CODE_10
        @JvmStatic fun code11(): Int = CODE_11
        @JvmStatic fun code12(): Int = CODE_12
        @JvmStatic fun code13(): Int = CODE_13

        // The codes under the names the engine callbacks use.
        @JvmStatic fun getInstance(): SDKEventCode = this
        val errorEvent = CODE_0
        val clientRoleChangedEvent = CODE_1
        val userJoinedEvent = CODE_2
        val userOfflineEvent = CODE_3
        val connectionStateChangedEvent = CODE_4
        val tokenPrivilegeWillExpireEvent = CODE_5
        val requestTokenEvent = CODE_6
        val firstLocalAudioPkgSendEvent = CODE_7
        val firstLocalVideoPkgSendEvent = CODE_8
        val firstRemoteAudioPkgReceivedEvent = CODE_9
        val firstRemoteVideoPkgReceivedEvent = CODE_10
        val firstLocalAudioFrameEvent = CODE_11
        val firstRemoteAudioFrameEvent = CODE_12
        val firstRemoteVideoDecodedEvent = CODE_13
        val firstRemoteVideoFrameEvent = CODE_14
        val userMuteAudioEvent = CODE_15
        val userMuteVideoEvent = CODE_16
        val firstRemoteAudioDecodedEvent = CODE_17
        val networkTypeChangedEvent = CODE_20
        val kickedEvent = CODE_22
        val rtmpStreamingStateChangedEvent = CODE_23
        val transcodingUpdatedEvent = CODE_24

        // The codes under the names StatisticsManager uses.
        val error = errorEvent
        val onClientRoleChanged = clientRoleChangedEvent
        val microphone_info = userJoinedEvent
        val on_audio_route_changed = userOfflineEvent
        val first_audio_pkg = firstLocalAudioPkgSendEvent
        val first_video_pkg = firstRemoteVideoPkgReceivedEvent
        val first_audio_frame = firstRemoteAudioFrameEvent
        val first_video_decode = firstRemoteVideoDecodedEvent
        val first_video_frame = firstRemoteVideoFrameEvent
        val first_audio_decode = firstRemoteAudioDecodedEvent
        val onKicked = kickedEvent
        val onRtmpStreamingStateChanged = rtmpStreamingStateChangedEvent
        val onTranscodingUpdated = transcodingUpdatedEvent
        /**
         * These two have no callback-name counterpart; codes 18, 19 and 21 have no named alias
         * here and are reached through code18, code19 and code21 in SDKEventFactory.
         */
        val onLbsLinkEvent = CODE_25
        val net_conntected = CODE_26
    }

    object EventType {
        @JvmStatic fun lbsConnectEvent(): Int = SDKEventCode.onLbsLinkEvent
    }

    init {
        // Runs after IEvent's constructor, so the map already exists, and every SDKEvent starts
        // with "time" as its first entry.
        val time = NetworkUtils.currentTimeMillis()
        this.putValue("time", time)
    }

    override fun toString(): String {
        // Puts the type in front of the base form, e.g. SDKEvent(type=19)IEvent(source=2,
        // data={time=..., stat=3}).
        return "SDKEvent(type=$eventType)" + super.toString()
    }

    companion object {
        /**
         * Returns the companion itself, so callers can hold the factory as a value.
         */
        fun getFactory(): Companion = this

        fun newInstance(eventType: Int): IEvent {
            return SDKEvent(eventType)
        }

        /**
         * For the mic user events: the user's sid, uid and timestamp come with the event.
         */
        fun newInstance(sid: Long, uid: Long, timestamp: Int, eventType: Int): IEvent {
            // putValue returns IEvent, so the chain is typed IEvent; sid, uid and timestamp follow
            // "time" in insertion order.
            return SDKEvent(eventType).putValue("sid", sid).putValue("uid", uid).putValue("timestamp", timestamp)
        }

        fun createEvent(state: LiveConnectState): IEvent {
            // state.state.toInt() is an Int, so overload resolution picks create(stat: Int). The
            // result is a code 19 event holding the value under "stat", not a code 18 event from
            // the Long overload.
            return SDKEventFactory.create(state.state.toInt())
        }
    }

    object SDKEventFactory {
        /**
         *  18
         */
        @JvmStatic
        fun create(disconnectedIp: Long): IEvent {
            val sdkEvent = SDKEvent(SDKEventCode.code18())

            // Code 18 events always carry isConnected false, unlike code 21, where the caller
            // chooses.
            sdkEvent.putValue("isConnected", false)
            // This is the same key createVsIpReport uses, so readers need not tell the two codes
            // apart to get the address.
            sdkEvent.putValue("ip", disconnectedIp);

            return sdkEvent
        }

        /**
         * 21
         */
        fun createVsIpReport(isConnected: Boolean, disconnectedIp: Long): IEvent {
            val sdkEvent = SDKEvent(SDKEventCode.code21())

            // Stored as a Boolean, so getBoolean reads it and getFlag turns it into 1 or 0.
            sdkEvent.putValue("isConnected", isConnected)
            sdkEvent.putValue("ip", disconnectedIp);

            return sdkEvent
        }

        /**
         * 19
         */
        @JvmStatic
        fun create(stat: Int): IEvent {
            val sdkEvent = SDKEvent(SDKEventCode.code19())

            // Stored as an Int, so a reader gets it back with getInt("stat").
            sdkEvent.putValue("stat", stat)

            return sdkEvent
        }
    }
}
