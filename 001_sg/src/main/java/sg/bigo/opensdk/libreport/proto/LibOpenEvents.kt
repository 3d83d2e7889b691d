/*
 * Batches LibOpenEvent records into one protocol message: three flag bytes come before the
 * marshalled event list. uri() returns a fixed message id, and seq()/setSeq() hold a sequence
 * number kept outside the payload. marshall and unmarshall walk the same order (flagEventList,
 * flagEvent, flagParam, then the list), and size() counts exactly those bytes, so the three must
 * change together. EVENT_ID gives Short event codes, the same type as LibOpenEvent.eventId, and
 * getName maps a code back to a readable label.
 */
package sg.bigo.opensdk.libreport.proto

import java.nio.ByteBuffer

import sg.bigo.opensdk.proto.InvalidProtocolData
import sg.bigo.opensdk.proto.ProtoMessage
import sg.bigo.opensdk.proto.ProtoUtils

class LibOpenEvents : ProtoMessage {
    /**
     * Only read and written through seq() and setSeq(). Neither marshall nor size includes it, so
     * it never appears in the bytes this class produces.
     */
    var seqVal = 0

    var eventList: MutableList<LibOpenEvent> = mutableListOf()

    /**
     * Written as the first byte and read back first. The class itself never inspects any of the
     * three flag values.
     */
    var flagEventList: Byte = 0

    var flagEvent: Byte = 0

    var flagParam: Byte = 0

    /**
     * Constant identifier for this message type; every instance returns the same value whatever
     * its contents.
     */
    override fun uri(): Int {
        return 231938
    }

    override fun seq(): Int {
        return seqVal
    }

    /**
     * Must equal the bytes marshall writes. A buffer allocated from a smaller value would make the
     * puts in marshall throw.
     */
    override fun size(): Int {
        // three flag bytes followed by the event list
        return 3 + ProtoUtils.calcMarshallSize(eventList)
    }

    /**
     * Overwrites any earlier sequence value; the payload bytes are unaffected.
     */
    override fun setSeq(seq: Int) {
        this.seqVal = seq
    }

    @Throws(InvalidProtocolData::class)
    override fun unmarshall(bb: ByteBuffer?) {
        // A null buffer returns early and leaves all fields as they were. Otherwise the reads
        // mirror marshall's write order and advance the buffer's position.
        bb ?: return
        flagEventList = bb.get()
        flagEvent = bb.get()
        flagParam = bb.get()
        ProtoUtils.unMarshall(bb, eventList, LibOpenEvent::class.java)
    }

    /**
     * Writes at the buffer's current position and byte order, and returns the same buffer
     * positioned after the last event.
     */
    override fun marshall(out: ByteBuffer): ByteBuffer {
        out.put(flagEventList)
        out.put(flagEvent)
        out.put(flagParam)
        ProtoUtils.marshall(out, eventList, LibOpenEvent::class.java)
        return out
    }

    /**
     * The text lists the flags after eventList, the reverse of the byte order, and leaves out
     * seqVal.
     */
    override fun toString(): String {
        return "PCS_ClientEvents(" +
                "eventList=$eventList, " +
                "flagEventList=$flagEventList, " +
                "flagEvent=$flagEvent, " +
                "flagParam=$flagParam" +
                ")"
    }

    /**
     * Holds the single node-type constant declared here, a Byte to match LibOpenEvent.nodeType.
     */
    object NODE_TYPE {
        val OPEN_SDK = 2.toByte()
    }

    /**
     * Short codes for event kinds. Each trailing comment repeats the value, and getName compares
     * against these exact fields.
     */
    object EVENT_ID {
        val joinChannelComplete = 0.toShort()                  //0
        val leaveChannel = 1.toShort()                              //1
        val networkChangeEvent = 2.toShort()                   //2

        val setBeautifyBigEye = 3.toShort()                      //3
        val setBeautifyWhiteSkin = 4.toShort()                   //4
        val setBeautifySmoothSkin = 5.toShort()                  //5
        val setBeautifyThinFace = 6.toShort()                   //6
        val bacakGroundChange = 7.toShort()                  //7
        val enableSpeakerphone = 8.toShort()        //8
        val switchCamera = 9.toShort()                                //9
        val RENEW_TOKEN = 10.toShort()                      //10
        val MIC_INFO = 11.toShort()                         //11
        val setClientRole = 12.toShort()                   //12
        val liveTranscoding = 13.toShort()                  //13
        val publishStreamUrl = 14.toShort()                 //14
        val enableCustomVideoCapture = 15.toShort()         //15
        val switchRoomType = 16.toShort()                    //16
        val kickUser = 17.toShort()                       //17
        val attachRendererView = 18.toShort()      //18
        val SDK_ERROR = 19.toShort()      //19
        val enableLocalAudio = 20.toShort()      //20
        val muteLocalAudioStream = 21.toShort()      //21
        val setAllVideoMaxEncodeParams = 22.toShort()      //22
        val audioFocusChange = 23.toShort()               //23
        val startAudioMixing = 24.toShort()               //24
        val stopAudioMixing = 25.toShort()                //25
        val pauseAudioMixing = 26.toShort()               //26
        val resumeAudioMixing = 27.toShort()              //27
        val adjustPlaybackSignalVolume = 28.toShort()      //28
        val setAppConfig = 29.toShort()      //29
        val setMediaSideFlags = 30.toShort()      //30
        val onClientRoleChanged = 31.toShort()      //31
        val onKicked = 32.toShort()      //32
        /**
         * No constant is declared for 33, so getName(33) falls through to "unknow".
         */
        val onRtmpStreamingStateChanged = 34.toShort()      //34
        val onTranscodingUpdated = 35.toShort()             //35
        val headSetConnect = 36.toShort()                   //36
        val enableInEarMonitoring = 37.toShort()                  //37
        val joinPKChannel = 38.toShort()                //38
        val leavePKChannel = 39.toShort()              //39
        val audioPlayTypeChange = 40.toShort()              //40
        val onLbsLinkEvent = 41.toShort()           //41

        /**
         * Compares index against each constant in turn and returns the label of the first match.
         * For example, getName(9) returns "SwitchCamera" and getName(42) returns "unknow". Labels
         * do not share one casing: most start with a capital, some keep the field's lower-case
         * "on" prefix, and RENEW_TOKEN, MIC_INFO and SDK_ERROR stay upper case.
         */
        fun getName(index: Short): String {
            if (index == joinChannelComplete)
                return "JoinChannelComplete"
            else if (index == leaveChannel)
                return "LeaveChannel"
            else if (index == networkChangeEvent)
                return "NetworkChangeEvent"
            else if (index == setBeautifyBigEye)
                return "SetBeautifyBigEye"
            else if (index == setBeautifyWhiteSkin)
                return "SetBeautifyWhiteSkin"
            else if (index == setBeautifySmoothSkin)
                return "SetBeautifySmoothSkin"
            else if (index == setBeautifyThinFace)
                return "SetBeautifyThinFace"
            else if (index == bacakGroundChange)
                return "BacakGroundChange"
            else if (index == enableSpeakerphone)
                return "EnableSpeakerphone"
            else if (index == switchCamera)
                return "SwitchCamera"
            else if (index == RENEW_TOKEN)
                return "RENEW_TOKEN"
            else if (index == MIC_INFO)
                return "MIC_INFO"
            else if (index == setClientRole)
                return "SetClientRole"
            else if (index == liveTranscoding)
                return "LiveTranscoding"
            else if (index == publishStreamUrl)
                return "PublishStreamUrl"
            else if (index == enableCustomVideoCapture)
                return "EnableCustomVideoCapture"
            else if (index == switchRoomType)
                return "SwitchRoomType"
            else if (index == kickUser)
                return "KickUser"
            else if (index == attachRendererView)
                return "AttachRendererView"
            else if (index == SDK_ERROR)
                return "SDK_ERROR"
            else if (index == enableLocalAudio)
                return "EnableLocalAudio"
            else if (index == muteLocalAudioStream)
                return "MuteLocalAudioStream"
            else if (index == muteLocalAudioStream)
                return "MuteLocalAudioStream"
            else if (index == setAllVideoMaxEncodeParams)
                return "SetAllVideoMaxEncodeParams"
            else if (index == audioFocusChange)
                return "AudioFocusChange"
            else if (index == startAudioMixing)
                return "StartAudioMixing"
            else if (index == stopAudioMixing)
                return "StopAudioMixing"
            else if (index == pauseAudioMixing)
                return "PauseAudioMixing"
            else if (index == resumeAudioMixing)
                return "ResumeAudioMixing"
            else if (index == leavePKChannel)
                return "LeavePKChannel"
            else if (index == joinPKChannel)
                return "JoinPKChannel"
            else if (index == enableInEarMonitoring)
                return "EnableInEarMonitoring"
            else if (index == headSetConnect)
                return "HeadSetConnect"
            else if (index == onTranscodingUpdated)
                return "onTranscodingUpdated"
            else if (index == onRtmpStreamingStateChanged)
                return "onRtmpStreamingStateChanged"
            else if (index == onKicked)
                return "onKicked"
            else if (index == onClientRoleChanged)
                return "onClientRoleChanged"
            else if (index == setMediaSideFlags)
                return "SetMediaSideFlags"
            else if (index == setAppConfig)
                return "SetAppConfig"
            else if (index == adjustPlaybackSignalVolume)
                return "AdjustPlaybackSignalVolume"
            else if (index == audioPlayTypeChange)
                return "AudioPlayTypeChange"
            else if (index == onLbsLinkEvent)
                return "onLbsLinkEvent"
            else
                return "unknow"
        }
    }
}
