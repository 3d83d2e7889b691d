package sg.bigo.opensdk.api;

@SuppressWarnings({"unused", "RedundantSuppression"})
public interface AVEngineConstant {
    // client role
    interface ClientRole {
        int ROLE_AUDIENCE = 0;
        int ROLE_BROADCAST = 1;
    }

    // channel profile
    interface ChannelProfile {
        int COMMUNICATION = 0;
        int LIVE_BROADCASTING = 1;
    }

    // audio quality
    interface AudioQuality {
        int FLUENT = 0;
        int HD = 1;
    }

    // renderer mode
    interface RenderMode {
        int FIT_CENTER = 0;
        int CENTER_CROP = 1;
    }

    // max resolution types
    interface MaxResolutionTypes {
        /**
         * Codes are not zero-based. They run contiguously from 0x2e to 0x36 (46 to 54), so 0 or a
         * list index is not one of them. The last three names carry ratios, not pixel sizes.
         */
        int MR_1280x720 = 0x2e;
        int MR_960x540 = 0x2f;
        int MR_854x480 = 0x30;
        int MR_640x360 = 0x31;
        int MR_480x270 = 0x32;
        int MR_320x180 = 0x33;
        int MR_MC_3to4 = 0x34;
        int MR_MC_5to6 = 0x35;
        int MR_MC_7to9 = 0x36;
    }

    // frame rate
    interface FrameRate {
        /**
         * Each value equals its frames per second, e.g. FPS_24 is 24, so a literal rate and the
         * constant are interchangeable.
         */
        int FPS_1 = 1;
        int FPS_7 = 7;
        int FPS_10 = 10;
        int FPS_15 = 15;
        int FPS_24 = 24;
        int FPS_30 = 30;
    }

    // video mirror mode
    interface VideoMirrorMode {
        /**
         * AUTO is 0, so an int field left at its default means AUTO rather than ENABLE or DISABLE.
         */
        int AUTO = 0;
        int ENABLE = 1;
        int DISABLE = 2;
    }

    // local video stream state
    interface LocalVideoStreamState {
        int CAPTURING = 1;
        int DEVICE_NO_PERMISSION = 2;
    }

    // audio profile and scenario
    interface AudioProfileConfigValue {
        /**
         * Profile and scenario codes both span 0x00 to 0x07; see setAudioProfile for the argument
         * order.
         */
        int AUDIO_PROFILE_DEFAULT = 0x00;
        int AUDIO_PROFILE_SPEECH_STANDARD = 0x01;
        int AUDIO_PROFILE_MUSIC_STANDARD = 0x02;
        int AUDIO_PROFILE_MUSIC_STANDARD_STEREO = 0x03;
        int AUDIO_PROFILE_MUSIC_HIGH_QUALITY = 0x04;
        int AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO = 0x05;
        int AUDIO_PROFILE_ADJUST = 0x06;
        int AUDIO_PROFILE_UNKNOWN = 0x07;
    }

    interface AudioScenarioType {
        int AUDIO_SCENARIO_DEFAULT = 0x00;
        int AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT = 0x01;
        int AUDIO_SCENARIO_EDUCATION = 0x02;
        int AUDIO_SCENARIO_GAME_STREAMING = 0x03;
        int AUDIO_SCENARIO_SHOWROOM = 0x04;
        int AUDIO_SCENARIO_CHATROOM_GAMING = 0x05;
        int AUDIO_SCENARIO_CUSTOM = 0x06;
        int AUDIO_SCENARIO_UNKNOWN = 0x07;
    }

    // error code
    interface ErrorCode {
        /**
         * Zero means success and every failure is negative, from -0x1 (-1) to -0x14 (-20). Values
         * -1 to -4 also appear in KickReason, so read a code only against its own group.
         */
        int ERR_NONE = 0;
        int ERR_TIMEOUT = -0x1;//rooomid time out
        int ERR_PROTO_FAILE = -0x2;//rooomid proto parse fail
        int ERR_ROOM_INVALID = -0x3;//join room failed
        int ERR_ROOM_OPERATE = -0x4;//room operate failed
        int ERR_IN_BLACKLIST = -0x5;//in blacklist
        int ERR_NOT_IN_WHITELIST = -0x6;//not in whitelist
        int ERR_BLOCKED_BY_HOST = -0x7;//blocked by host
        int ERR_NO_WHITELIST = -0x8;//whitelist is empty
        int ERR_REMOVE_SELF = -0x9;//remove oneself
        int ERR_ALREADY_IN_CHANNEL = -0xa;
        int ERR_CHANNEL_STATE_INVALID = -0xb;
        int ERR_MEDIA_RECORDER_DEVICE = -0xc;
        int ERR_MEDIA_AUDIO_RECORD_INIT = -0xd;
        int ERR_OPEN_CAMERA = -0xe;
        int ERR_GROUP_NOT_FOUND = -0xf;
        int ERR_TOKEN_INVALIDED = -0x10;
        int ERR_CHANNEL_PROFILE_NOT_SUPPORT = -0x11;
        int ERR_INVALID_ARGUMENT = -0x12;
        int ERR_NOT_INCHANNEL = -0x13;
        int ERR_SET_CLIENTROLE = -0x14;
    }

    // stat report type
    interface StatReportType {
        int TYPE_LBS = 1;
        int TYPE_CHANNEL = 2;
        int TYPE_LBS_PROTO_QUALITY = 3;
    }

    // kick reason
    interface KickReason {
        /**
         * These are the same numbers as ERR_TIMEOUT through ERR_ROOM_OPERATE, so a kick reason
         * must not be looked up in ErrorCode.
         */
        int KICK_BY_BROADCAST = -1;
        int KICK_BY_ROOMPRIVATED = -2;
        int KICK_BY_BLACKLIST = -3;
        int KICK_BY_BROADCASTKICKALL = -4;
    }

    // pixel format
    interface PixelFormat {
        /**
         * Values 0 to 2 name byte layouts of frame data in memory. Values 3 and 4 name OpenGL
         * texture targets, where the frame is a texture rather than bytes.
         */
        int I420 = 0;
        int NV21 = 1;
        int RGBA = 2;
        int TEXTURE_2D = 3;
        int TEXTURE_OES = 4;
    }

    interface BeautyType {
        int FILTER = 0;
        int SKIN = 1;
        int SHAPE = 2;
        int STICKER = 3;
    }

    // rtmp streaming state
    interface RtmpStreamingState {
        // Initial state
        int IDLE = 0;

        // Server work normally
        int RUNNING = 1;

        // Failure
        int FAILURE = 2;
    }

    // OK is 0. onRtmpStreamingStateChanged delivers KMediaRtmpStreamState and
    // KMediaRtmpStreamErrCode objects, not these ints.
    interface RtmpStreamingErrorCode {
        // No error
        int OK = 0;

        // Some parameters are invalid. For example, the rtmp URL is invalid, or no video stream is set
        // to transcode before started.
        int INVALID_PARAMETERS = 1;

        // Internal server error
        int INTERNAL_SERVER_ERROR = 2;
    }

    //net type
    interface NetType {
        int Unavailable = 0; // No network
        int Type_Wifi = 1; // WIFI
        int Type_2G = 2;   // 2G
        int Type_3G = 3;   // 3G
        int Type_4G = 4;   // 4G
        int UnKnow = 5;    // unknow net type
        /**
         * Numbering is not by network generation: UnKnow is 5 and Type_5G is 6, so comparing
         * values by size does not rank networks.
         */
        int Type_5G = 6;
    }

    // Audio effect
    interface AudioEventMixingState {
        // 710 The audio file is playing
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_PLAY = 710;
        // 711 Pause the offline audio file
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_PAUSED = 711;
        // 713 Stop the offline audio file
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_STOPPED = 713;
        // 714 Audio file cannot be played, which is generally due to an incorrect directory
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_ERROR = 714;
        // 715 Current progress of audio file play
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_PROGRESS = 715;
    }

    // Reason codes 701 to 706 sit below the mixing state codes 710 to 715, so one int tells which
    // group it belongs to.
    interface AudioEventMixingResaonCode {
        // 701 The sound mixing file cannot be opened.
        int MEDIA_ENGINE_AUDIO_ERROR_MIXING_OPEN = 701;
        int MEDIA_ENGINE_AUDIO_ERROR_MIXING_TOO_FREQUENT = 702;
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_INTERRUPTED_EOF = 703;
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_ENDOFFILE = 704;
        int MEDIA_ENGINE_AUDIO_EVENT_MIXING_ACTIVESTOP = 705;
        int MEDIA_ENGINE_AUDIO_EVENT_EFFECT_NUM_FULL = 706;
    }

    // The value is a band index from 0 to 9, not a frequency in Hz: BAND_1K is 0x05, not 1000.
    // Each named band is about double the one before.
    interface AudioEqBand {
        int AUDIO_EQUALIZATION_BAND_31 = 0x00;
        int AUDIO_EQUALIZATION_BAND_62 = 0x01;
        int AUDIO_EQUALIZATION_BAND_125 = 0x02;
        int AUDIO_EQUALIZATION_BAND_250 = 0x03;
        int AUDIO_EQUALIZATION_BAND_500 = 0x04;
        int AUDIO_EQUALIZATION_BAND_1K = 0x05;
        int AUDIO_EQUALIZATION_BAND_2K = 0x06;
        int AUDIO_EQUALIZATION_BAND_4K = 0x07;
        int AUDIO_EQUALIZATION_BAND_8K = 0x08;
        int AUDIO_EQUALIZATION_BAND_16K = 0x09;
    }

    interface AudioReverbKey {
        int AUDIO_REVERB_DRY_LEVEL = 0x00;
        int AUDIO_REVERB_WET_LEVEL = 0x01;
        int AUDIO_REVERB_ROOM_SIZE = 0x02;
        int AUDIO_REVERB_WET_DELAY = 0x03;
        int AUDIO_REVERB_STRENGTH = 0x04;
    }

    interface VoiceChangerType {
        int VOICE_CHANGER_OFF = 0x00;
        int VOICE_CHANGER_OLDMAN = 0x01;
        int VOICE_CHANGER_BABYBOY = 0x02;
        int VOICE_CHANGER_BABYGIRL = 0x03;
        int VOICE_CHANGER_ZHUBAJIE = 0x04;
        int VOICE_CHANGER_ETHEREAL = 0x05;
        int VOICE_CHANGER_HULK = 0x06;
        int VOICE_CHANGER_MONSTER = 0x07;
        int VOICE_CHANGER_ROBOT = 0x08;
        int VOICE_CHANGER_ALIEN = 0x09;
    }

    interface AudioReverbType {
        int AUDIO_REVERB_OFF = 0x00;
        int AUDIO_REVERB_CONCERT = 0x01;
        int AUDIO_REVERB_STUDIO = 0x02;
        int AUDIO_REVERB_KTV = 0x03;
        int AUDIO_REVERB_CHURCH = 0x04;
        int AUDIO_REVERB_CLUB = 0x05;
        int AUDIO_REVERB_BATHROOM = 0x06;
    }

    interface AudioEqType {
        int AUDIO_EQUALIZER_OFF = 0x00;
        int AUDIO_EQUALIZER_SOFT = 0x01;
        int AUDIO_EQUALIZER_SUPERBASS = 0x02;
    }
}
