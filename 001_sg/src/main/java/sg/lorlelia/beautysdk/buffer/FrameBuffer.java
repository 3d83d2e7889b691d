/*
 * A mutable holder for one frame's pixel bytes and their layout and orientation flags, filled
 * field by field by callers. clear() returns every field to its declared default and drops the
 * reference to the byte array, so the same object can be reused.
 */
package sg.lorlelia.beautysdk.buffer;

public final class FrameBuffer {
    public byte[] data = null;
    public int format = 0;
    public long timestampNs = 0L;
    public boolean keyFrame = false;
    public boolean flipped = false;
    public boolean mirrored = false;
    public int width = 0;
    public int height = 0;
    public int stride = 0;
    public int rotation = 0;
    public boolean hasAlpha = false;
    public boolean locked = false;
    public boolean dirty = false;

    public final void clear() {
        this.data = null;
        this.format = 0;
        this.timestampNs = 0L;
        this.keyFrame = false;
        this.flipped = false;
        this.mirrored = false;
        this.width = 0;
        this.height = 0;
        this.stride = 0;
        this.rotation = 0;
        this.hasAlpha = false;
        this.locked = false;
        this.dirty = false;
    }

    public FrameBuffer() {
    }
}
