/*
 * Builds user-source events, source 1: each UserEvent holds an eventType, gets a "time" value on
 * creation, and stores the values its type needs under fixed keys. UserEventCode keeps the numeric
 * codes private behind codeN functions and named constants. The UserEventFactory companion turns
 * API-level actions into events and is reached from Java through the static factory field. How
 * each value is stored, as Byte, Short, Int or Boolean, decides which IEvent getter reads it back,
 * since a getter for another type returns its default.
 */
package sg.bigo.opensdk.stat.device

import sg.bigo.opensdk.api.struct.UserInfo
import sg.bigo.opensdk.utils.NetworkUtils

class UserEvent(
        val eventType : Int
) : IEvent(IEvent.IEventCode.code1()) {

    object UserEventCode{
        private const val CODE_47 = 47
        private const val CODE_46 = 46
        private const val CODE_45 = 45
        private const val CODE_44 = 44
        private const val CODE_43 = 43
        private const val CODE_42 = 42
        private const val CODE_41 = 41
        private const val CODE_40 = 40
        private const val CODE_39 = 39
        private const val CODE_38 = 38
        private const val CODE_37 = 37
        private const val CODE_36 = 36
        private const val CODE_35 = 35
        private const val CODE_34 = 34
        private const val CODE_33 = 33
        private const val CODE_32 = 32
        private const val CODE_31 = 31
        private const val CODE_30 = 30
        private const val CODE_29 = 29
        private const val CODE_28 = 28
        private const val CODE_27 = 27
        private const val CODE_26 = 26
        private const val CODE_25 = 25
        private const val CODE_24 = 24
        private const val CODE_23 = 23
        private const val CODE_22 = 22
        private const val CODE_20 = 20
        private const val CODE_19 = 19
        private const val CODE_18 = 18
        private const val CODE_17 = 17
        private const val CODE_16 = 16
        private const val CODE_15 = 15
        private const val CODE_14 = 14
        private const val CODE_13 = 13
        private const val CODE_12 = 12
        private const val CODE_11 = 11
        private const val CODE_10 = 10
        private const val CODE_9  = 9
        private const val CODE_8  = 8
        private const val CODE_7  = 7
        private const val CODE_6  = 6
        private const val CODE_5  = 5
        private const val CODE_4  = 4
        private const val CODE_3  = 3
        private const val CODE_2  = 2
        private const val CODE_1  = 1
        private const val CODE_0  = 0

        @JvmStatic fun code47(): Int = CODE_47
        @JvmStatic fun code46(): Int = CODE_46
        @JvmStatic fun code45(): Int = CODE_45
        @JvmStatic fun code44(): Int = CODE_44
        @JvmStatic fun code43(): Int = CODE_43
        @JvmStatic fun code42(): Int = CODE_42
        @JvmStatic fun code41(): Int = CODE_41
        @JvmStatic fun code40(): Int = CODE_40
        @JvmStatic fun code39(): Int = CODE_39
        @JvmStatic fun code38(): Int = CODE_38
        @JvmStatic fun code37(): Int = CODE_37
        @JvmStatic fun code36(): Int = CODE_36
        @JvmStatic fun code35(): Int = CODE_35
        @JvmStatic fun code34(): Int = CODE_34
        @JvmStatic fun code33(): Int = CODE_33
        @JvmStatic fun code32(): Int = CODE_32
        @JvmStatic fun code31(): Int = CODE_31
        @JvmStatic fun code30(): Int = CODE_30
        @JvmStatic fun code29(): Int = CODE_29
        @JvmStatic fun code28(): Int = CODE_28
        @JvmStatic fun code26(): Int = CODE_26
        @JvmStatic fun code25(): Int = CODE_25
        @JvmStatic fun code24(): Int = CODE_24
        @JvmStatic fun code23(): Int = CODE_23
        @JvmStatic fun code22(): Int = CODE_22
        @JvmStatic fun code20(): Int = CODE_20
        @JvmStatic fun code19(): Int = CODE_19
        @JvmStatic fun code18(): Int = CODE_18
        @JvmStatic fun code17(): Int = CODE_17
        @JvmStatic fun code16(): Int = CODE_16
        @JvmStatic fun code14(): Int = CODE_14
        @JvmStatic fun code13(): Int = CODE_13
        @JvmStatic fun code12(): Int = CODE_12
        @JvmStatic fun code11(): Int = CODE_11
        @JvmStatic fun code9(): Int = CODE_9
        @JvmStatic fun code8(): Int = CODE_8
        @JvmStatic fun code7(): Int = CODE_7
        @JvmStatic fun code6(): Int = CODE_6
        @JvmStatic fun code5(): Int = CODE_5
        @JvmStatic fun code4(): Int = CODE_4
        @JvmStatic fun code3(): Int = CODE_3
        @JvmStatic fun code2(): Int = CODE_2
        @JvmStatic fun code1(): Int = CODE_1
        @JvmStatic fun code0(): Int = CODE_0

        // The codes under the names StatisticsManager uses.
        const val JOIN_CHANNEL = CODE_0
        const val JOIN_CHANNEL_COMPLETE = CODE_1
        const val LEAVE_CHANNEL = CODE_2
        const val LEAVE_PK_CHANNEL = CODE_3
        const val SET_BEAUTIFY_BIG_EYE = CODE_4
        const val SET_BEAUTIFY_WHITE_SKIN = CODE_5
        const val SET_BEAUTIFY_SMOOTH_SKIN = CODE_6
        const val SET_BEAUTIFY_THIN_FACE = CODE_7
        const val ENABLE_SPEAKERPHONE = CODE_8
        const val SWITCH_CAMERA = CODE_9
        const val LIVE_TRANSCODING_START = CODE_11
        const val LIVE_TRANSCODING_STOP = CODE_12
        const val PUBLISH_STREAM_START = CODE_13
        const val PUBLISH_STREAM_STOP = CODE_14
        const val ENABLE_CUSTOM_CAPTURE = CODE_16
        const val SET_ROOM_TYPE = CODE_17
        const val KICK_USER = CODE_18
        const val ENABLE_NETWORK = CODE_19
        const val SET_CLIENT_ROLE = CODE_20
        const val REGISTER = CODE_22
        const val SET_VIEW = CODE_23
        const val ADJUST_PLAYBACK_VOLUME = CODE_24
        const val ENABLE_LOCAL_AUDIO = CODE_25
        const val RENEW_TOKEN = CODE_26
        const val MUTE_LOCAL_AUDIO = CODE_28
        const val SET_ALL_VIDEO_MAX_ENCODE_PARAMS = CODE_29
        const val START_AUDIO_MIXING = CODE_30
        const val STOP_AUDIO_MIXING = CODE_31
        const val PAUSE_AUDIO_MIXING = CODE_32
        const val RESUME_AUDIO_MIXING = CODE_34
        const val SET_MEDIA_SIDE_FLAGS = CODE_35
        const val ENABLE_IN_EAR_MONITORING = CODE_36
        const val ENABLE_CALL_AUDIO_STREAM = CODE_37
        const val SET_COUNTRY_CODE = CODE_38
    }

    init {
        // Runs after IEvent's constructor, so the map exists, and "time" is every UserEvent's
        // first entry.
        val time = NetworkUtils.currentTimeMillis()
        this.putValue("time", time)
    }

    override fun toString(): String {
        // For example: UserEvent(type=17)IEvent(source=1, data={time=..., roomType=2}).
        return "UserEvent(type=$eventType)" + super.toString()
    }

    companion object UserEventFactory {
        // what callers reach the factory through
        @JvmField
        val factory: UserEventFactory = this

        /**
         * Returns the code 0 constant; it builds no event.
         */
        fun uEVTUserJoinChannel(): Int = UserEventCode.JOIN_CHANNEL

        fun uEVTReceiveJoinChannelRst(): Int = UserEventCode.JOIN_CHANNEL_COMPLETE

        /**
         * Maps the app config change onto SET_COUNTRY_CODE, code 38.
         */
        fun uEVTAppConfigChange(): Int = UserEventCode.SET_COUNTRY_CODE

        fun setChannelMode(mode: Int): IEvent {
            // The mode is narrowed with toByte and stored under "roomType", so read it with
            // getByte; a mode above 127 wraps, e.g. 300 becomes 44 and 200 becomes -56.
            return UserEvent(UserEventCode.SET_ROOM_TYPE).putValue("roomType", mode.toByte())
        }

        /**
         * A code 2 event that carries only "time", as does the code 3 event below.
         */
        fun leaveChannel(): IEvent = UserEvent(UserEventCode.LEAVE_CHANNEL)

        fun leavePkChannel(): IEvent = UserEvent(UserEventCode.LEAVE_PK_CHANNEL)

        @JvmStatic
        fun boolToInt(flag: Boolean): Int {
            return if (flag) {
                1
            }else {
                0
            }
        }

        @JvmStatic
        fun boolToByte(flag: Boolean): Byte {
            return if (flag) {
                1
            }else {
                0
            }
        }

        // 20
        fun roleEvent(role: Int, isInChannel: Boolean): IEvent {
            val userEvent = UserEvent(UserEventCode.code20())

            // Code 20 stores role as an Int, read with getInt, next to the Byte isInChannel.
            userEvent.putValue("role", role)

            userEvent.putValue("isInChannel", if(isInChannel) 1.toByte() else 0.toByte())
            return userEvent
        }

        // 22
        fun createEvent(resCode: Int, userInfo: UserInfo, regTime: Int, local: Boolean): IEvent {
            val userEvent = UserEvent(UserEventCode.code22())

            // Code 22 keeps the result code, registration time and the useLocal Boolean for every
            // result.
            userEvent.putValue("resCode", resCode)
            userEvent.putValue("regTime", regTime)
            userEvent.putValue("useLocal", local)
            // uid and userAccount are stored only when the result is 200; for any other code they
            // are absent, and readers get "" and the getter's zero default.
            if(resCode == 200) {
                userEvent.putValue("uid", userInfo.uid)
                userEvent.putValue("userAccount", userInfo.userAccount)
            }

            return userEvent
        }

        // 26
        fun createEvent(token: String, tokenAction: Short, tokenLeftTs: Int): IEvent {
            // Kotlin picks between the two createEvent overloads by argument types: this one
            // builds the same code 26 event as tokenEvent, and the other builds code 22.
            return tokenEvent(token, tokenAction, tokenLeftTs)
        }

        // 26
        fun tokenEvent(token: String, tokenAction: Short, tokenLeftTs: Int): IEvent {
            val userEvent = UserEvent(UserEventCode.code26())

            userEvent.putValue("token", token)
            // Stored as a Short, so read it with getShort. getInt returns 0.
            userEvent.putValue("tokenAction", tokenAction)
            // Stored as an Int for getInt.
            userEvent.putValue("tokenLeftTs", tokenLeftTs)
            return userEvent
        }

        // 33
        fun createLocal(isLocal: Boolean): IEvent {
            // Code 33, with the flag under "isLocal".
            val userEvent = UserEvent(UserEventCode.code33())

            // Stored as a Boolean, so both getBoolean and getFlag can read it.
            userEvent.putValue("isLocal", isLocal)
            return userEvent
        }
    }

}
