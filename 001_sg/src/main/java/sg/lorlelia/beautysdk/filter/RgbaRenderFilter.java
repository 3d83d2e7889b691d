/*
 * Draws one RGBA texture with a pass-through fragment shader. RenderFilter gets the shader from
 * getFragmentShader, and draw forwards the texture, quad vertices and texture coordinates to
 * drawQuad together with the single sampler name.
 */
package sg.lorlelia.beautysdk.filter;

/**
 * Draws one RGBA texture (textures[0]) over the viewport.
 */
public final class RgbaRenderFilter extends RenderFilter {
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Sampler names pair by index with the textures array given to drawQuad, so textures[0] feeds
     * sTexture.
     */
    private static final String[] SAMPLERS = {"sTexture"};

    public RgbaRenderFilter() {
    }

    /**
     * Callers pass 0; the value selects nothing.
     */
    public RgbaRenderFilter(byte unused) {
        this();
    }

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    /**
     * The shader has no uniform besides its sampler, so there is no location to look up here.
     */
    @Override
    protected void onProgramReady(int program) {
    }

    public void draw(int[] textures, float[] vertices, float[] texCoords) {
        drawQuad(textures, SAMPLERS, vertices, texCoords);
    }
}
