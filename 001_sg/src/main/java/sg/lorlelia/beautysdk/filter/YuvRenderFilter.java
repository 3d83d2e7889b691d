/*
 * Converts three single-channel plane textures to RGBA on the GPU, with an alpha the caller
 * chooses. RenderFilter builds the program from getFragmentShader and then calls onProgramReady,
 * which stores the intensity uniform location. setIntensity and setSize only store values. draw
 * applies them to GL state and then has drawQuad bind the three planes to their samplers.
 */
package sg.lorlelia.beautysdk.filter;

import android.opengl.GLES20;

/**
 * Draws planar I420 from three luminance textures (Y, U, V in textures[0..2]) as RGBA, BT.601
 * video range. The intensity scales the output alpha.
 */
public final class YuvRenderFilter extends RenderFilter {
    /**
     * Y is stretched from video range: a sample of 0.0625 (16/255) maps to 0 and one of about 0.92
     * (235/255) to about 1.0. U and V are centred on zero, so mid-grey chroma of 0.5 adds no
     * colour.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "uniform float intensity;\n" +
            "void main() {\n" +
            "    float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n" +
            "    float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
            "    float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
            "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, intensity);\n" +
            "}\n";
    private static final String[] SAMPLERS = {"yTexture", "uTexture", "vTexture"};

    /**
     * Stays -1 until onProgramReady runs; GL ignores a uniform call at location -1, so a draw made
     * before then sets no alpha.
     */
    private int intensityHandle = -1;
    private float intensity = 1.0f;
    private int width = 0;
    private int height = 0;

    public YuvRenderFilter() {
    }

    /**
     * Callers pass 0; the value selects nothing.
     */
    public YuvRenderFilter(byte unused) {
        this();
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void onProgramReady(int program) {
        intensityHandle = GLES20.glGetUniformLocation(program, "intensity");
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * The frame size; draw sets the viewport to it.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(int[] textures, float[] vertices, float[] texCoords) {
        // With no positive size set, the viewport already current is kept, so only a caller that
        // needs a frame-sized viewport has to call setSize.
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        // The alpha is sent on every draw, so a setIntensity made between frames takes effect on
        // the next draw.
        GLES20.glUniform1f(intensityHandle, intensity);
        drawQuad(textures, SAMPLERS, vertices, texCoords);
    }
}
