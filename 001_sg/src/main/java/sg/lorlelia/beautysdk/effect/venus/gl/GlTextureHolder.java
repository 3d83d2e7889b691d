package sg.lorlelia.beautysdk.effect.venus.gl;

import sg.lorlelia.beautysdk.buffer.FrameBuffer2;

/**
 * The per-thread framebuffer that Venus renders stickers into. released is set while texture
 * holds a framebuffer and cleared by release.
 */
public class GlTextureHolder {
    public static final String className = "GlTextureHolder";
    public static final String logPrefix = "[GlTextureHolder]";
    public FrameBuffer2 texture = null;
    public boolean released = false;

    public void release() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
        released = false;
    }
}
