/*
 * Subclasses supply a fragment shader and look up their own uniforms. init compiles that shader
 * with the shared vertex shader and reads the two attribute locations. begin makes the program
 * current; a subclass draw then sets its uniforms and calls drawQuad; end disables the attributes
 * and clears the bindings. The static helpers also build programs and direct float buffers for
 * other GL code.
 */
package sg.lorlelia.beautysdk.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import sg.lorlelia.beautysdk.util.Logger;

/**
 * A GL program that draws a full-viewport quad. Quads are triangle strips in the order
 * bottom-left, bottom-right, top-left, top-right. The mirrored and flipped vertex sets pair with
 * the texture sets of the same kind, so a mirrored vertex set with mirrored texture coordinates
 * draws the image unchanged. Every call must run on a thread with a current GL context.
 */
public abstract class RenderFilter {
    private static final String TAG = "RenderFilter";

    /**
     * Clip-space x,y pairs, two floats per corner; VERTICES_MIRRORED swaps left and right, and
     * FLIPPED_VERTICES swaps top and bottom.
     */
    public static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public static final float[] VERTICES_MIRRORED = {1f, -1f, -1f, -1f, 1f, 1f, -1f, 1f};
    public static final float[] FLIPPED_VERTICES = {-1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f};
    // Quarter turn: each corner moves to the next one counter-clockwise.
    public static final float[] ROTATED_VERTICES = {1f, -1f, 1f, 1f, -1f, -1f, -1f, 1f};
    public static final float[] ROTATED_FLIPPED_VERTICES = {1f, 1f, 1f, -1f, -1f, 1f, -1f, -1f};

    /**
     * Texture s,t pairs in the same corner order; TEX_COORDS_FLIPPED puts t=1 on the bottom
     * corners, so the quad samples the texture upside down.
     */
    public static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    public static final float[] TEX_COORDS_MIRRORED = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    public static final float[] TEX_COORDS_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    public static final float[] TEX_COORDS_FLIPPED_MIRRORED = {1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f};
    public static final float[] TEXTURE_COORDS = TEX_COORDS;
    public static final float[] FLIPPED_TEXTURE_COORDS = TEX_COORDS_FLIPPED;

    public static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * 0 means no program; begin with 0 leaves no program in use.
     */
    protected int program = 0;
    protected int positionHandle = -1;
    protected int texCoordHandle = -1;
    private boolean initialized = false;
    /**
     * Reused on every draw; they are direct and in native order because GL reads them as client
     * arrays.
     */
    private final FloatBuffer vertexBuffer = allocate(8);
    private final FloatBuffer texCoordBuffer = allocate(8);

    protected abstract String getFragmentShader();

    /**
     * Looks up the program's own uniforms; called once after a successful link.
     */
    protected abstract void onProgramReady(int program);

    public void init() {
        // Repeat calls do nothing once linked; a failed link leaves the filter uninitialized, so
        // init can be called again.
        if (initialized) {
            return;
        }
        program = createProgram(VERTEX_SHADER, getFragmentShader());
        if (program == 0) {
            Logger.error(TAG, "create program failed: " + getClass().getSimpleName());
            return;
        }
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        onProgramReady(program);
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void begin() {
        GLES20.glUseProgram(program);
    }

    public void end() {
        // glGetAttribLocation gives -1 for an attribute the linker dropped, so only attributes
        // that were found are disabled.
        if (positionHandle >= 0) {
            GLES20.glDisableVertexAttribArray(positionHandle);
        }
        if (texCoordHandle >= 0) {
            GLES20.glDisableVertexAttribArray(texCoordHandle);
        }
        // Only the active unit is unbound, and drawQuad leaves that at unit 0.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        initialized = false;
    }

    /**
     * Binds textures[i] to texture unit i, then draws the quad. Null coordinates mean the plain
     * VERTICES and TEX_COORDS.
     */
    protected final void drawQuad(int[] textures, String[] samplers, float[] vertices, float[] texCoords) {
        // Stops at the shorter array: two textures with the samplers sTexture and lutTexture go to
        // units 0 and 1, and an extra texture with no sampler is not bound.
        for (int i = 0; i < samplers.length && i < textures.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        // clear resets the position so that put writes from the start; position(0) makes GL read
        // from the first float.
        vertexBuffer.clear();
        vertexBuffer.put(vertices != null ? vertices : VERTICES).position(0);
        texCoordBuffer.clear();
        texCoordBuffer.put(texCoords != null ? texCoords : TEX_COORDS).position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // A stride of 8 is two floats of 4 bytes each.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Puts unit 0 back as the active unit, so that later binds by other code land there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Four bytes per float: allocate(8) gives 32 bytes, enough for one quad's four corners.
     */
    public static FloatBuffer allocate(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        // The shaders are deleted after linking in every case; GL keeps attached shaders alive
        // until the program itself is deleted.
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] != GLES20.GL_TRUE) {
                Logger.error(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
                // A failed link deletes the program and returns 0, as the other failures do.
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 is GL_FALSE, meaning the compile failed.
        if (status[0] == 0) {
            Logger.error(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
