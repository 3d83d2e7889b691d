package sg.bigo.opensdk.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.lbs.proto.MicOrderUserInfo;
import sg.bigo.opensdk.libreport.proto.ParamInfo;
import sg.bigo.opensdk.rtm.IpInfo;

/**
 * Round trips of every field kind the protos put on the wire, with the sizes the writers report.
 */
public class ProtoUtilsTest {

    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void stringsAndByteArraysRoundTrip() throws Exception {
        ByteBuffer bb = buffer();
        String[] strings = {"", "channel-1", "h\u00e9llo \u4e2d\u6587 \ud83d\ude00"};
        int expected = 0;
        for (String s : strings) {
            ProtoUtils.marshall(bb, s);
            expected += ProtoUtils.calcMarshallSize(s);
        }
        ProtoUtils.marshall(bb, (String) null);
        expected += ProtoUtils.calcMarshallSize((String) null);
        byte[] bytes = {1, -2, 127, -128, 0};
        ProtoUtils.marshall(bb, bytes);
        ProtoUtils.marshall(bb, (byte[]) null);
        expected += ProtoUtils.calcMarshallSize(bytes) + ProtoUtils.calcMarshallSize((byte[]) null);
        assertEquals(expected, bb.position());

        bb.flip();
        for (String s : strings) {
            assertEquals(s, ProtoUtils.unmarshallString(bb));
        }
        assertEquals("", ProtoUtils.unMarshallString(bb));
        assertArrayEquals(bytes, ProtoUtils.unmarshallBytes(bb));
        assertArrayEquals(new byte[0], ProtoUtils.unMarshallByteArray(bb));
        assertFalse(bb.hasRemaining());
    }

    @Test
    public void collectionsOfEachElementTypeRoundTrip() throws Exception {
        List<Short> shorts = Arrays.asList((short) 7230, (short) -1);
        List<Integer> ints = Arrays.asList(7230, 13470, Integer.MIN_VALUE);
        Set<Long> longs = new LinkedHashSet<>(Arrays.asList(10000L, Long.MAX_VALUE));
        List<String> strings = Arrays.asList("127.0.0.1", "");
        IpInfo ip = new IpInfo();
        ip.ip = 0x0100007F;
        ip.tcpPorts.add((short) 7230);
        ip.udpPorts.addAll(shorts);
        List<IpInfo> ips = Arrays.asList(ip, new IpInfo());
        List<UserInfo> users = Arrays.asList(new UserInfo(10000L, "alice"), new UserInfo(10001L, ""));
        ParamInfo param = new ParamInfo();
        param.setParamName("rtt");
        param.setParamType((byte) 2);
        param.setU32Val(120);
        List<ParamInfo> params = Arrays.asList(param);

        ByteBuffer bb = buffer();
        ProtoUtils.marshallList(bb, shorts, Short.class);
        ProtoUtils.marshall(bb, ints, Integer.class);
        ProtoUtils.marshallCollection(bb, longs, Long.class);
        ProtoUtils.marshall(bb, strings, String.class);
        ProtoUtils.marshall(bb, ips, IpInfo.class);
        ProtoUtils.marshall(bb, users, UserInfo.class);
        ProtoUtils.marshall(bb, params, ParamInfo.class);
        ProtoUtils.marshall(bb, (List<Long>) null, Long.class);
        assertEquals(ProtoUtils.sizeOf(shorts) + ProtoUtils.size(ints) + ProtoUtils.collectionSize(longs)
                + ProtoUtils.calcMarshallSize(strings) + ProtoUtils.calcMarshallSize(ips)
                + ProtoUtils.calcMarshallSize(users) + ProtoUtils.calcMarshallSize(params) + 4, bb.position());

        bb.flip();
        List<Short> shorts2 = new ArrayList<>();
        ProtoUtils.unmarshallList(bb, shorts2, Short.class);
        assertEquals(shorts, shorts2);
        List<Integer> ints2 = new ArrayList<>();
        ProtoUtils.unmarshall(bb, ints2, Integer.class);
        assertEquals(ints, ints2);
        Set<Long> longs2 = new HashSet<>();
        ProtoUtils.unmarshallCollection(bb, longs2, Long.class);
        assertEquals(longs, longs2);
        List<String> strings2 = new ArrayList<>();
        ProtoUtils.unMarshall(bb, strings2, String.class);
        assertEquals(strings, strings2);
        List<IpInfo> ips2 = new ArrayList<>();
        ProtoUtils.unmarshall(bb, ips2, IpInfo.class);
        assertEquals(2, ips2.size());
        assertEquals(ip.ip, ips2.get(0).ip);
        assertEquals(ip.tcpPorts, ips2.get(0).tcpPorts);
        assertEquals(ip.udpPorts, ips2.get(0).udpPorts);
        assertEquals(0, ips2.get(1).tcpPorts.size());
        List<UserInfo> users2 = new ArrayList<>();
        ProtoUtils.unmarshall(bb, users2, UserInfo.class);
        assertEquals(10001L, users2.get(1).uid);
        assertEquals("alice", users2.get(0).userAccount);
        List<ParamInfo> params2 = new ArrayList<>();
        ProtoUtils.unmarshall(bb, params2, ParamInfo.class);
        assertEquals("rtt", params2.get(0).getParamName());
        assertEquals(120, params2.get(0).getU32Val());
        List<Long> empty = new ArrayList<>();
        ProtoUtils.unmarshall(bb, empty, Long.class);
        assertEquals(0, empty.size());
        assertFalse(bb.hasRemaining());
    }

    @Test
    public void mapsOfEachKeyAndValueTypeRoundTrip() throws Exception {
        Map<Integer, String> configs = new HashMap<>();
        configs.put(1, "SG");
        configs.put(2, "3");
        Map<Short, MicOrderUserInfo> seats = new HashMap<>();
        MicOrderUserInfo seat = new MicOrderUserInfo();
        seat.uid = 10000L;
        seat.timestamp = 1700000000;
        seat.micFlag = 1;
        seats.put((short) 3, seat);
        Map<Long, String> nicknames = new HashMap<>();
        nicknames.put(10000L, "alice");

        ByteBuffer bb = buffer();
        ProtoUtils.marshall(bb, configs, String.class);
        ProtoUtils.marshall(bb, seats, MicOrderUserInfo.class);
        ProtoUtils.marshall(bb, nicknames, String.class);
        assertEquals(ProtoUtils.calcMarshallSize(configs) + ProtoUtils.size(seats) + ProtoUtils.calcMarshallSize(nicknames), bb.position());

        bb.flip();
        Map<Integer, String> configs2 = new HashMap<>();
        ProtoUtils.unmarshall(bb, configs2, Integer.class, String.class);
        assertEquals(configs, configs2);
        Map<Short, MicOrderUserInfo> seats2 = new HashMap<>();
        ProtoUtils.unmarshall(bb, seats2, Short.class, MicOrderUserInfo.class);
        assertEquals(10000L, seats2.get((short) 3).uid);
        assertEquals(1700000000, seats2.get((short) 3).timestamp);
        assertEquals(1, seats2.get((short) 3).micFlag);
        Map<Long, String> nicknames2 = new HashMap<>();
        ProtoUtils.unmarshall(bb, nicknames2, Long.class, String.class);
        assertEquals(nicknames, nicknames2);
        assertFalse(bb.hasRemaining());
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
