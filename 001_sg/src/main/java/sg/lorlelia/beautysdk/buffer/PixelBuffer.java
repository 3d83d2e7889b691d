/*
 * Wraps one OpenGL ES 3 pixel-pack buffer sized for an RGBA image. init must run on a thread with
 * a current GL context; it allocates the buffer once and records the row stride and size. release
 * deletes the buffer, and finalize also calls release. checkGlError turns any pending GL error
 * into a RuntimeException, which init catches and logs.
 */
package sg.lorlelia.beautysdk.buffer;

import android.annotation.TargetApi;
import android.opengl.GLES30;
import android.os.Build;

import sg.lorlelia.beautysdk.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class PixelBuffer {
    static boolean enabled = false;
    static int instanceCount = 0;
    boolean initialized = false;
    boolean pending = false;
    int bufferId = 0;
    int bufferSize;
    int height = 0;
    private int width = 0;
    int rowStride = 0;

    public final void init(int width, int height) {
        if (this.initialized) {
            Logger.info("PixelBuffer", "already inited");
        } else {
            try {
                // glGetError returns one stored error per call, so this first call drains an error
                // left by earlier GL work before it can be blamed on the calls below; its
                // exception is only logged.
                checkGlError("clear");
            } catch (RuntimeException e) {
                e.printStackTrace();
                Logger.warn("PixelBuffer", "clear failed", e);
            }

            int[] buffers = new int[1];
            try {
                this.width = width;
                this.height = height;
                // Rounds 4 bytes per pixel up to a multiple of 4; since width*4 is already a
                // multiple of 4 the result equals width*4. For example, width 1280 gives 5120, and
                // with height 720 bufferSize is 3,686,400.
                this.rowStride = width * 4 + 3 & -4;
                this.bufferSize = this.rowStride * height;
                Logger.info("PixelBuffer", "width: " + this.width + ", height: " + this.height + ", RowStride: " + this.rowStride);
                GLES30.glGenBuffers(1, buffers, 0);
                checkGlError("glGenBuffers");
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, buffers[0]);
                checkGlError("glBindBuffer");
                // Null data allocates storage without copying anything, and GL_DYNAMIC_READ hints
                // that the app reads the buffer back; unbinding afterwards leaves no pack buffer
                // bound for later glReadPixels calls.
                GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, this.bufferSize, null, GLES30.GL_DYNAMIC_READ);
                checkGlError("glBufferData");
                GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
                checkGlError("glBindBuffer");
                this.bufferId = buffers[0];
                this.initialized = true;
                Logger.info("PixelBuffer", "create pbo. id: " + this.bufferId + ", size: " + this.bufferSize);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Logger.warn("PixelBuffer", "init occurred: ", e);
                if (buffers[0] != 0) {
                    GLES30.glDeleteBuffers(1, buffers, 0);
                }
            }

        }
    }

    /**
     * Acts only after a successful init; initialized is cleared first, so repeated calls do not
     * delete the buffer twice.
     */
    public final void release() {
        Logger.info("PixelBuffer", "=== release ===");
        if(this.initialized) {
            this.initialized = false;
            if(this.bufferId != 0) {
                GLES30.glDeleteBuffers(1, new int[]{this.bufferId}, 0);
            }

        }
    }

    protected final void finalize() throws Throwable {
        try {
            this.release();
        } finally {
            super.finalize();
        }

    }

    /**
     * The message gives the operation name and the error code in hex.
     */
    public static void checkGlError(String op) {
        int error;
        if ((error = GLES30.glGetError()) != 0) {
            throw new RuntimeException(new StringBuilder("GL Operation '").append(op).append("' caused error ").append(Integer.toHexString(error)).append("!").toString());
        }
    }
}
