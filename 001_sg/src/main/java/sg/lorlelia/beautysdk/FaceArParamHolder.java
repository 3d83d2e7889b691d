/*
 * Wraps one FaceArRenderParam, created together with the holder.
 */
package sg.lorlelia.beautysdk;

public final class FaceArParamHolder {
    FaceArRenderParam params = new FaceArRenderParam();
}
