package sg.lorlelia.beautysdk.buffer;

import com.ralbevan.mobile.videosdk.render.PixelBuffer;

/**
 * Two pixel-pack buffers used in turn: startRead begins an asynchronous read of the bound
 * framebuffer into the current one, and readBack copies out the other one, filled by the read
 * begun before the last swap. The pixels therefore come back one frame late.
 */
public final class DoublePixelBuffer {
    private final PixelBuffer[] buffers = {new PixelBuffer(), new PixelBuffer()};
    private int current = 0;

    public void init(int width, int height) {
        buffers[0].init(width, height);
        buffers[1].init(width, height);
        current = 0;
    }

    public boolean isReady() {
        return buffers[0].isInitialized() && buffers[1].isInitialized();
    }

    public boolean startRead() {
        return buffers[current].bind();
    }

    public boolean endRead() {
        return buffers[current].unbind();
    }

    public void swap() {
        current = 1 - current;
    }

    public boolean readBack(byte[] out) {
        return buffers[1 - current].readPixels(out);
    }

    public void release() {
        buffers[0].release();
        buffers[1].release();
    }
}
