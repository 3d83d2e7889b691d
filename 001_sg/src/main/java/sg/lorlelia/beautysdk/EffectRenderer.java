/*
 * Effect renderer contract. FrameRenderProcessor treats render's int result as the output texture
 * id, which equals the input id when no effect applies.
 */
package sg.lorlelia.beautysdk;

public interface EffectRenderer {
    boolean supportsFormat(ARControllerConstant.PixelFormat format);

    int render(byte[] data, int textureId, int width, int height, boolean mirrored);

    void updateFrame(byte[] data, int width, int height);

    void release();
}
