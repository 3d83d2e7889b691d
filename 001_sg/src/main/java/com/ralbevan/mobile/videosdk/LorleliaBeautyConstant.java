/*
 * Constants for beauty settings: two int mode pairs and the FaceLift enum. Each FaceLift constant
 * pairs an explicit numeric code, 1 to 16, with the engine's ARControllerConstant.FaceLiftType.
 * LorleliaARController.setFaceliftLevelforType passes getType() to the engine, so the code number
 * is only exposed through intValue.
 */
package com.ralbevan.mobile.videosdk;

import sg.lorlelia.beautysdk.ARControllerConstant;

public interface LorleliaBeautyConstant {

    /**
     * 美颜模式
     */
    public interface BeautyMode {
        int ADVANCED = 0;
        int BASE = 1;
    }

    /**
     * 磨皮性能模式
     */
    public interface PerformanceMode {
        int Low = 0;
        int High = 1;
    }

    /**
     * facelift
     */
    public enum FaceLift {
        /**
         * The codes are written out rather than taken from ordinal(), so reordering the constants
         * does not change intValue.
         */
        ENLARGE_EYE(1, ARControllerConstant.FaceLiftType.ENLARGE_EYE),
        SHRINK_FACE(2, ARControllerConstant.FaceLiftType.SHRINK_FACE),
        SLIM_NOSE(3, ARControllerConstant.FaceLiftType.SLIM_NOSE),
        LIPS(4, ARControllerConstant.FaceLiftType.LIPS),
        LIPS_SCALE(5, ARControllerConstant.FaceLiftType.LIPS_SCALE),
        CHINS_SCALE(6, ARControllerConstant.FaceLiftType.CHINS_SCALE),
        PHIL_TRUM_SCALE(7, ARControllerConstant.FaceLiftType.PHIL_TRUM_SCALE),
        EYE_BROW(8, ARControllerConstant.FaceLiftType.EYE_BROW),
        NOSE_LENGTH(9, ARControllerConstant.FaceLiftType.NOSE_LENGTH),
        INNER_CAN_THUS(10, ARControllerConstant.FaceLiftType.INNER_CAN_THUS),
        OUTER_CAN_THUS(11, ARControllerConstant.FaceLiftType.OUTER_CAN_THUS),
        EYE_ANGLE(12, ARControllerConstant.FaceLiftType.EYE_ANGLE),
        EYE_DIST(13, ARControllerConstant.FaceLiftType.EYE_DIST),
        HAIR_LINE(14, ARControllerConstant.FaceLiftType.HAIR_LINE),
        EYE_CIRCLES_CALE(15, ARControllerConstant.FaceLiftType.EYE_CIRCLES_CALE),
        /**
         * FL_MAX_TYPE carries the highest code, 16.
         */
        FL_MAX_TYPE(16, ARControllerConstant.FaceLiftType.FL_MAX_TYPE);

        final int value;
        final ARControllerConstant.FaceLiftType type;

        FaceLift(int value, ARControllerConstant.FaceLiftType type) {
            this.value = value;
            this.type = type;
        }

        public final int intValue() {
            return value;
        }

        /**
         * Returns the engine enum handed to BeautyEngine.setFaceLift by LorleliaARController.
         */
        public final ARControllerConstant.FaceLiftType getType() {
            return type;
        }
    }
}
