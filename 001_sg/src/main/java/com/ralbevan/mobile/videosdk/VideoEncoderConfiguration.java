/*
 * Holds video encoder settings: the resolution type in use, a maximum resolution type, a maximum
 * frame rate in frames per second and a maximum bitrate. Both enums expose explicit integers
 * through getValue. Every constructor fills all four fields. With a single resolution argument,
 * the current and maximum types are equal; with two arguments, they can differ.
 */
package com.ralbevan.mobile.videosdk;

public final class VideoEncoderConfiguration {

    //视频清晰度码率参数
    public enum VideoResolutionConfigType {
        Resolution_hd(0),
        Resolution_std(1),
        Resolution_fluent(2),
        Resolution_interactive_9to16(3),
        Resolution_interactive_9to12(4),
        Resolution_1to2_ratio9to8_360p(5),
        Resolution_3to4_ratio9to16_360p(6),
        Resolution_5to6_ratio9to12_360p(7),
        Resolution_7to8_ratio9to8_360p(8),
        Resolution_1to2_ratio9to8_270p(9),
        Resolution_3to4_ratio9to16_270p(10),
        Resolution_5to6_ratio9to12_270p(11),
        Resolution_7to8_ratio9to8_270p(12),
        Resolution_1to2_ratio9to8_180p(13),
        Resolution_3to4_ratio9to16_180p(14),
        Resolution_5to6_ratio9to12_180p(15),
        Resolution_7to8_ratio9to8_180p(16),
        Resolution_multiUser_1to2_360p(17),
        Resolution_multiUser_3to4_360p(18),
        Resolution_multiUser_5to6_240p(19),
        Resolution_multiUser_7to9_240p(20),
        Resolution_multiUser_1to2_240p(21),
        Resolution_multiUser_3to4_240p(22),
        Resolution_multiUser_5to6_160p(23),
        Resolution_multiUser_7to9_120p(24),
        Resolution_multiUser_1to2_120p(25),
        Resolution_multiUser_3to4_120p(26),
        Resolution_multiUser_5to6_120p(27),
        Resolution_multiUser_7to9_120p_lcr(28),
        Resolution_std_pk(29),//pk模式的视频配置
        Resolution_fluent_pk(30),//pk模式的视频配置
        Resolution_4User_1to2_high(31),
        Resolution_4User_3to4_high(32),
        Resolution_6User_1_high(33),
        Resolution_6User_2to3_high(34),
        Resolution_6User_4to6_high(35),
        Resolution_4User_1to2_std(36),
        Resolution_4User_3to4_std(37),
        Resolution_6User_1_std(38),
        Resolution_6User_2to3_std(39),
        Resolution_6User_4to6_std(40),
        Resolution_4User_1to2_fluent(41),
        Resolution_4User_3to4_fluent(42),
        Resolution_6User_1_fluent(43),
        Resolution_6User_2to3_fluent(44),
        Resolution_6User_4to6_fluent(45),
        Resolution_1User_high(46),
        Resolution_1User_540p(47),
        Resolution_1User_480p(48),
        Resolution_1User_std(49),
        Resolution_1User_fluent(50),
        Resolution_1User_180p(51),
        Resolution_3to4_high(52),
        Resolution_5to6_high(53),
        Resolution_7to9_high(54),

        Resolution_3to4_std(55),
        Resolution_5to6_std(56),
        Resolution_7to9_std(57),

        Resolution_1to2_fluent(58),
        Resolution_3to4_fluent(59),
        Resolution_5to6_fluent(60),
        Resolution_7to9_fluent_lcr(61),
        // number of types above
        Resolution_num(62),
        ;

        private int value;

        VideoResolutionConfigType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Each value is the frame rate itself, so FRAME_RATE_FPS_24.getValue() is 24.
     */
    public enum FRAME_RATE {
        /** fps value = 1 */
        FRAME_RATE_FPS_1(1),
        /** fps value = 7 */
        FRAME_RATE_FPS_7(7),
        /** fps value = 10 */
        FRAME_RATE_FPS_10(10),
        /** fps value = 15 */
        FRAME_RATE_FPS_15(15),
        /** fps value = 24 */
        FRAME_RATE_FPS_24(24),
        /** fps value = 30 */
        FRAME_RATE_FPS_30(30),
        ;

        private int value;

        FRAME_RATE(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Value -1; the default constructor stores it into maxBitrate.
     */
    public static final int DEFAULT_MAX_FRAMERATE = -1;

    public VideoResolutionConfigType resolutionType;
    public int maxBitrate;
    public int maxFrameRate;
    public VideoResolutionConfigType maxResolutionType; // video stream max Resolution
    /**
     * Defaults: Resolution_std for both the current and the maximum type, 24 fps, and maxBitrate
     * set to -1.
     */
    public VideoEncoderConfiguration() {
        this.resolutionType = VideoResolutionConfigType.Resolution_std;
        this.maxResolutionType = VideoResolutionConfigType.Resolution_std;
        this.maxFrameRate = FRAME_RATE.FRAME_RATE_FPS_24.value;
        this.maxBitrate = DEFAULT_MAX_FRAMERATE;
    }

    /**
     * The single resolution is used as both the maximum and the current type, and the enum is
     * turned into its fps number.
     */
    public VideoEncoderConfiguration(VideoResolutionConfigType maxdefinition, FRAME_RATE framerate, int bitrate) {
        this.maxResolutionType = maxdefinition;
        this.resolutionType = maxdefinition;
        this.maxFrameRate = framerate.getValue();
        this.maxBitrate = bitrate;
    }

    /**
     * Unlike the three-argument constructor, the current resolutionType takes minDefinition, while
     * maxDefinition becomes only the maximum.
     */
    public VideoEncoderConfiguration(VideoResolutionConfigType maxDefinition, VideoResolutionConfigType minDefinition, FRAME_RATE framerate, int bitrate) {
        this.maxResolutionType = maxDefinition;
        this.resolutionType = minDefinition;
        this.maxFrameRate = framerate.getValue();
        this.maxBitrate = bitrate;
    }
}
