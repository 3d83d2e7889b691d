/*
 * Puts three I420 planes into GL textures on the current context. The caller keeps the returned
 * ids and passes them back each frame, so each texture is created and configured once and
 * afterwards only refilled. The chroma planes are half the width and height of Y.
 */
package sg.lorlelia.beautysdk.proc;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Uploads I420 planes into three luminance textures (Y full size, U and V half size).
 */
public final class YuvTextureUploader {

    /**
     * An id of -1 gets a new texture. Returns the ids, for the caller to pass again next frame.
     */
    public static int[] uploadYuvTextures(byte[] y, byte[] u, byte[] v, int width, int height, int[] textureIds) {
        // A null or short array is replaced by a new one, so the caller must keep the returned
        // array rather than the one it passed.
        if (textureIds == null || textureIds.length < 3) {
            textureIds = new int[]{-1, -1, -1};
        }
        byte[][] planes = {y, u, v};
        for (int i = 0; i < 3; i++) {
            // For example, a 640x480 frame gives a 640x480 Y texture and 320x240 U and V textures;
            // on odd sizes, integer division drops the half pixel.
            int planeWidth = i == 0 ? width : width / 2;
            int planeHeight = i == 0 ? height : height / 2;
            if (textureIds[i] == -1) {
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                textureIds[i] = ids[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            }
            // Rows are tightly packed: with the default 4-byte alignment, a 322-wide frame's
            // 161-byte chroma rows would be read with padding and come out skewed.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, planeWidth, planeHeight, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(planes[i]));
        }
        // Unbinds so that later GL calls cannot change the last plane texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textureIds;
    }
}
