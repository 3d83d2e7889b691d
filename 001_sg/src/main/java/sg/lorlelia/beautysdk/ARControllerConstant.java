/*
 * Integer-coded enumerations for pixel formats and face-lift adjustment types. Each constant
 * carries a fixed code that intValue returns, so callers pass that int rather than the ordinal.
 */
package sg.lorlelia.beautysdk;

public interface ARControllerConstant {
    /**
     * Pixel format definition
     */
    enum PixelFormat {
        /**
         * Codes here equal the ordinals, running 0 to 4.
         */
        I420(0),        // YUV 3 plane
        NV21(1),        // YUV 2 plane
        RGBA(2),        // RGB
        TEXTURE_2D(3),  // Texture
        TEXTURE_OES(4);

        final int value;

        private PixelFormat(int value) { this.value = value; }

        public final int intValue() {
            return value;
        }
    }

    /**
     * <p><b> param of FaceLift</b></p>
     */
    enum FaceLiftType {
            /**
             * Codes start at 1, so each code is its ordinal plus one; ENLARGE_EYE is ordinal 0 and
             * code 1, FL_MAX_TYPE ordinal 15 and code 16.
             */
            ENLARGE_EYE(1),
            SHRINK_FACE(2),
            SLIM_NOSE(3),
            LIPS(4),
            LIPS_SCALE(5),
            CHINS_SCALE(6),
            PHIL_TRUM_SCALE(7),
            EYE_BROW(8),
            NOSE_LENGTH(9),
            INNER_CAN_THUS(10),
            OUTER_CAN_THUS(11),
            EYE_ANGLE(12),
            EYE_DIST(13),
            HAIR_LINE(14),
            EYE_CIRCLES_CALE(15),
            FL_MAX_TYPE(16);

        final int value;

        private FaceLiftType(int value) {this.value = value;}

        public final int intValue() {
            return value;
        }
    }
}
