package sg.lorlelia.beautysdk.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Uploads a bitmap into a 2D texture on the current GL context.
 */
public final class BitmapTextureLoader {

    /**
     * textureId -1 makes a new texture; otherwise that texture's contents are replaced. Returns
     * the texture id, or -1 when the bitmap is null or the upload fails.
     */
    public static int uploadBitmap(Bitmap bitmap, int textureId) {
        if (bitmap == null) {
            return -1;
        }
        int texture = textureId;
        if (texture == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            if (textureId == -1) {
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
            return -1;
        }
        return texture;
    }
}
