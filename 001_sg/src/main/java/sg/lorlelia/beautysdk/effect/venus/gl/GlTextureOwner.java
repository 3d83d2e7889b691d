package sg.lorlelia.beautysdk.effect.venus.gl;

import sg.lorlelia.beautysdk.buffer.FrameBuffer2;

/**
 * The per-thread framebuffer for the flipped copy of a frame. released is set while texture
 * holds a framebuffer and cleared by release.
 */
public final class GlTextureOwner {
    public static final String className = "GlTextureOwner";
    public static final String logPrefix = "[GlTextureOwner]";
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
