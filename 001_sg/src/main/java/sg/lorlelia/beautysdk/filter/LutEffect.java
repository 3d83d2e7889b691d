/*
 * Colours a texture through a lookup image. For each pixel, the shader finds the two tiles on
 * either side of the pixel's blue level and samples both at its red and green position. It blends
 * the two samples by the fractional part of blue, then mixes the result over the input by
 * intensity.
 */
package sg.lorlelia.beautysdk.filter;

import android.opengl.GLES20;

/**
 * Colour lookup through a 512x512 LUT image: 8x8 tiles of 64x64, blue selecting the tile, red
 * and green the place inside it. The intensity (0..1) mixes the looked-up colour over the input.
 */
public final class LutEffect extends RenderFilter {
    /**
     * For blue 0.5, blue is 31.5. The lower tile 31 sits at column 7, row 3, and the upper tile 32
     * at column 0, row 4; each is scaled by 0.125 into texture space, and the two samples blend
     * half and half. The half-texel offset and the 63/512 span keep red and green on texel centres
     * inside one 64-wide tile.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D lutTexture;\n" +
            "uniform float intensity;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "    float blue = color.b * 63.0;\n" +
            "    vec2 quad1;\n" +
            "    quad1.y = floor(floor(blue) / 8.0);\n" +
            "    quad1.x = floor(blue) - quad1.y * 8.0;\n" +
            "    vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blue) / 8.0);\n" +
            "    quad2.x = ceil(blue) - quad2.y * 8.0;\n" +
            "    vec2 rg = 0.5 / 512.0 + (63.0 / 512.0) * color.rg;\n" +
            "    vec4 c1 = texture2D(lutTexture, quad1 * 0.125 + rg);\n" +
            "    vec4 c2 = texture2D(lutTexture, quad2 * 0.125 + rg);\n" +
            "    vec4 lut = mix(c1, c2, fract(blue));\n" +
            "    gl_FragColor = mix(color, vec4(lut.rgb, color.a), intensity);\n" +
            "}\n";
    private static final String[] SAMPLERS = {"sTexture", "lutTexture"};

    private int intensityHandle = -1;

    @Override
    protected String getFragmentShader() {
        return FRAGMENT_SHADER;
    }

    @Override
    protected void onProgramReady(int program) {
        intensityHandle = GLES20.glGetUniformLocation(program, "intensity");
    }

    /**
     * Sets the uniform on the current program, so call this between begin and end; the input
     * texture goes to unit 0 and the LUT to unit 1.
     */
    public void draw(int texture, int lutTexture, float intensity) {
        GLES20.glUniform1f(intensityHandle, intensity);
        drawQuad(new int[]{texture, lutTexture}, SAMPLERS, null, null);
    }
}
