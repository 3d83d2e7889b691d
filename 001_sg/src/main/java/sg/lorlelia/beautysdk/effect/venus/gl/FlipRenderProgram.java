package sg.lorlelia.beautysdk.effect.venus.gl;

import java.nio.FloatBuffer;

import sg.lorlelia.beautysdk.filter.RenderFilter;
import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;

/**
 * The per-thread program that copies a texture upside down. programId is -1 until initProgram
 * links it; the owner deletes it and drops the buffers.
 */
public final class FlipRenderProgram {
    public int programId = -1;
    public FloatBuffer vertexBuffer = null;
    public FloatBuffer texCoordBuffer = null;

    public boolean isProgramReady() {
        return programId != -1;
    }

    public boolean initProgram() {
        int program = RenderFilter.createProgram(RenderFilter.VERTEX_SHADER, RgbaRenderFilter.FRAGMENT_SHADER);
        if (program == 0) {
            return false;
        }
        programId = program;
        vertexBuffer = RenderFilter.allocate(8);
        vertexBuffer.put(RenderFilter.VERTICES).position(0);
        texCoordBuffer = RenderFilter.allocate(8);
        texCoordBuffer.put(RenderFilter.TEX_COORDS_FLIPPED).position(0);
        return true;
    }
}
