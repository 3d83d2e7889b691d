package sg.bigo.opensdk.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fixed byte layout of a packet header, and reads past the end of the input.
 */
public class ProtoUtilsTest {

    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void truncatedInputThrowsInvalidProtocolData() {
        ByteBuffer string = buffer();
        ProtoUtils.marshall(string, "channel-1");
        string.flip();
        string.limit(string.limit() - 1);
        ByteBuffer list = buffer();
        ProtoUtils.marshall(list, Arrays.asList(1L, 2L), Long.class);
        list.flip();
        list.limit(list.limit() - 4);
        ByteBuffer bytes = buffer();
        bytes.putInt(100).put(new byte[10]).flip();
        ByteBuffer[] inputs = {string, list, bytes};
        for (int i = 0; i < inputs.length; i++) {
            try {
                if (i == 0) {
                    ProtoUtils.unmarshallString(inputs[i]);
                } else if (i == 1) {
                    ProtoUtils.unmarshall(inputs[i], new ArrayList<Long>(), Long.class);
                } else {
                    ProtoUtils.unmarshallBytes(inputs[i]);
                }
                fail("read past the end of input " + i);
            } catch (InvalidProtocolData expected) {
            }
        }
    }

    @Test
    public void uriIsReadLittleEndianAtOffsetFour() {
        ByteBuffer packet = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10).putInt(25999).putShort((short) 200);
        packet.order(ByteOrder.BIG_ENDIAN);
        assertEquals(25999, ProtoUtils.getUri(packet));
        // the key exchange buffer may be shorter than a header
        assertEquals(0, ProtoUtils.getUri(ByteBuffer.allocate(6)));
    }
}
