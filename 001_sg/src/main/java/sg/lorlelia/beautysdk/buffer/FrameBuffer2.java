/*
 * Creates a texture of the given size and attaches it as the colour target of a new framebuffer,
 * adding a 16-bit depth renderbuffer when asked. Callers render into it with bind and unbind, read
 * it back with readPixels, or draw its texture into another target with drawRgba. initialized
 * marks a complete framebuffer. A failed init deletes what it created, so init can be called
 * again. The draw filter is made on the first draw and freed with everything else in release.
 */
package sg.lorlelia.beautysdk.buffer;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;
import sg.lorlelia.beautysdk.util.Logger;

/**
 * A GL framebuffer with one RGBA texture attached, and a depth buffer when asked for. Every call
 * must run on a thread with a current GL context.
 */
public final class FrameBuffer2 {
    private static final String TAG = "FrameBuffer2";
    /**
     * GL names are -1 until init creates them and again after release, which is how release knows
     * what to delete.
     */
    public int frameBuffer = -1;
    public int texture = -1;
    private int depthBuffer = -1;
    public boolean initialized = false;
    private int width = 0;
    private int height = 0;
    private RgbaRenderFilter drawFilter = null;

    public void init(int width, int height) {
        init(width, height, false);
    }

    public void init(int width, int height, boolean withDepth) {
        // A second init does nothing, even with another size; call release first to resize.
        if (initialized) {
            return;
        }
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data allocates width x height RGBA storage whose contents are undefined.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture is unbound before it is attached; the attachment refers to it by name only.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        if (withDepth) {
            GLES20.glGenRenderbuffers(1, ids, 0);
            depthBuffer = ids[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
        // The status is read while this framebuffer is still bound, and the default framebuffer is
        // bound again whatever the result.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Logger.error(TAG, "framebuffer incomplete: 0x" + Integer.toHexString(status));
            // release resets every name to -1, so a later init starts from nothing.
            release();
            return;
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getTexture() {
        return texture;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // The viewport follows the framebuffer size; without it, drawing would keep the previous
        // viewport, such as the screen's.
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Reads the bound framebuffer as RGBA into out, which must hold width*height*4 bytes.
     */
    public boolean readPixels(byte[] out) {
        // Reads from whatever framebuffer is bound, so call bind first. For a 4x2 framebuffer out
        // needs at least 32 bytes; a shorter array returns false without reading.
        if (!initialized || out == null || out.length < width * height * 4) {
            return false;
        }
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(out));
        // glGetError reports the oldest pending error flag, which may come from an earlier GL
        // call.
        return GLES20.glGetError() == GLES20.GL_NO_ERROR;
    }

    /**
     * Draws this framebuffer's texture into whatever is bound now.
     */
    public void drawRgba() {
        drawRgbaWithFilter(true);
    }

    /**
     * As drawRgba; clear first clears the bound target to opaque black.
     */
    public void drawRgbaWithFilter(boolean clear) {
        // Created lazily, so the filter is built on the GL thread at the first draw.
        if (drawFilter == null) {
            drawFilter = new RgbaRenderFilter();
            drawFilter.init();
        }
        drawFilter.begin();
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        drawFilter.draw(new int[]{texture}, null, null);
        drawFilter.end();
    }

    public void release() {
        if (frameBuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = -1;
        }
        if (texture != -1) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = -1;
        }
        if (depthBuffer != -1) {
            GLES20.glDeleteRenderbuffers(1, new int[]{depthBuffer}, 0);
            depthBuffer = -1;
        }
        if (drawFilter != null) {
            drawFilter.release();
            drawFilter = null;
        }
        initialized = false;
    }
}
