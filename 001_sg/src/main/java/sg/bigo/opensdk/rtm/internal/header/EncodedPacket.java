/*
 * Serializes a small packet into a little-endian ByteBuffer: four header bytes, then a body chosen
 * by status, then a two-byte checksum. Status 1 adds the int value, status 3 adds a
 * length-prefixed text, and any other status adds no body.
 */
package sg.bigo.opensdk.rtm.internal.header;

import java.nio.ByteBuffer;

public final class EncodedPacket {
    public byte version;
    public byte kind;
    public byte mode;
    public byte status;
    public int value;
    public String text;
    public short checksum;

    /**
     * Examples: status 1 gives 4 + 4 + 2 = 10 bytes; status 3 with 5-byte text gives 4 + 1 + 5 + 2
     * = 12; any other status gives 4 + 2 = 6.
     */
    private int computeSize() {
        int size = 4;
        if (status == 1) {
            size += 4;
        } else if (status == 3) {
            size += 1 + text.getBytes().length;
        }
        return size + 2;
    }

    public final ByteBuffer encode() {
        // computeSize must match the put calls below exactly, because an undercount makes a put
        // throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(computeSize());
        buffer.order(Endian.byteOrder);
        buffer.put(version);
        buffer.put(kind);
        buffer.put(mode);
        buffer.put(status);
        if (status == 1) {
            buffer.putInt(value);
        } else if (status == 3) {
            byte[] textBytes = text.getBytes();
            buffer.put((byte) textBytes.length);
            buffer.put(textBytes);
        }
        buffer.putShort(checksum);
        // Flip so the returned buffer reads from position 0 up to the last byte written.
        buffer.flip();
        return buffer;
    }
}
