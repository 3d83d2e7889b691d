/*
 * Checks ProtoUtils on little-endian buffers. Unmarshalling a string, a list of longs or a byte
 * array throws InvalidProtocolData when the input is shorter than its prefix says. getUri reads
 * the int at offset 4 as little-endian whatever the buffer's own order, and gives 0 for a buffer
 * shorter than a header. Each reply's marshall writes exactly size() bytes.
 */
package sg.bigo.opensdk.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import sg.bigo.opensdk.lbs.proto.GetMediaServerRes;
import sg.bigo.opensdk.lbs.proto.JoinChannelRes;

/**
 * The fixed byte layout of a packet header, reads past the end of the input, and replies that
 * fill exactly the size they declare.
 */
public class ProtoUtilsTest {

    private static ByteBuffer buffer() {
        // 1024 bytes is room enough for every value written here.
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void truncatedInputThrowsInvalidProtocolData() {
        ByteBuffer string = buffer();
        ProtoUtils.marshall(string, "channel-1");
        string.flip();
        // One byte short of the string's declared length.
        string.limit(string.limit() - 1);
        ByteBuffer list = buffer();
        ProtoUtils.marshall(list, Arrays.asList(1L, 2L), Long.class);
        list.flip();
        // 4 bytes short: the second long is cut in half.
        list.limit(list.limit() - 4);
        ByteBuffer bytes = buffer();
        // Declares 100 bytes, but only 10 follow.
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
        // Header layout: int length 10, int uri at offset 4, short 200.
        packet.putInt(10).putInt(25999).putShort((short) 200);
        // Switched to big-endian, so the test passes only if getUri reads little-endian itself.
        packet.order(ByteOrder.BIG_ENDIAN);
        assertEquals(25999, ProtoUtils.getUri(packet));
        // the key exchange buffer may be shorter than a header
        assertEquals(0, ProtoUtils.getUri(ByteBuffer.allocate(6)));
    }

    @Test
    public void repliesFillExactlyTheSizeTheyDeclare() {
        JoinChannelRes join = new JoinChannelRes();
        join.channelName = "room-1";
        join.cookie = new byte[4];
        join.appidStr = "app-1";
        join.sidInfo = "";
        for (ProtoMessage reply : new ProtoMessage[]{join, new GetMediaServerRes()}) {
            // Sized exactly to size(): writing more throws BufferOverflowException, and the
            // position check catches writing less.
            ByteBuffer out = ByteBuffer.allocate(reply.size()).order(ByteOrder.LITTLE_ENDIAN);
            reply.marshall(out);
            assertEquals(reply.size(), out.position());
        }
    }
}
