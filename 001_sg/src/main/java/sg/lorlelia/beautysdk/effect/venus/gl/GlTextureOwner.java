package sg.lorlelia.beautysdk.effect.venus.gl;

/**
 * The per-thread framebuffer for the flipped copy of a frame, held as GlTextureHolder holds its
 * own.
 */
public final class GlTextureOwner extends GlTextureHolder {
    public static final String className = "GlTextureOwner";
    public static final String logPrefix = "[GlTextureOwner]";
}
