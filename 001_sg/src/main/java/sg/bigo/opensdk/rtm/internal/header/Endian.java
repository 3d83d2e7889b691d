/*
 * Shared byte order, little-endian, used when packets are encoded.
 */
package sg.bigo.opensdk.rtm.internal.header;

import java.nio.ByteOrder;

public final class Endian {
    public static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
}
