/*
 * Encodes and decodes proto message fields in a ByteBuffer. The size methods predict how many
 * bytes the writers will emit, the writers put fields at the buffer's position, and the readers
 * consume them again, turning any underflow into InvalidProtocolData. The private elemSize,
 * writeElem and readElem handle the same element types (Byte, Short, Integer, Long, String, byte[]
 * and Marshallable), so a message's size() built from the size methods matches what its marshall
 * writes. Fixed-width values follow the byte order already set on the buffer, so callers set
 * little-endian before writing. Most public methods under other names just forward to one shared
 * implementation.
 */
package sg.bigo.opensdk.proto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Reads and writes the fields of proto messages. A packet is [u32 length][u32 uri][u16][body],
 * little-endian. In a body a string is a u16 byte count and its UTF-8 bytes, a byte array a u32
 * count and its bytes, a collection or map a u32 entry count and its entries. Null strings, byte
 * arrays, collections and maps are written as empty.
 */
public final class ProtoUtils {

    /**
     * Static helpers only; the class has no instances.
     */
    private ProtoUtils() {
    }

    /**
     * The uri at offset 4, read little-endian whatever the buffer's order; 0 for a buffer shorter
     * than 8 bytes.
     */
    public static int getUri(ByteBuffer bb) {
        // A null buffer, or one too short to hold the length and uri words, yields 0 instead of an
        // exception.
        if (bb == null || bb.limit() < 8) {
            return 0;
        }
        // Absolute gets leave the position untouched, and the value is assembled by hand so it
        // does not depend on bb.order(). Example: bytes 4..7 of 0x01 0x02 0x00 0x00 give 0x0201,
        // which is 513.
        return (bb.get(4) & 0xFF) | (bb.get(5) & 0xFF) << 8 | (bb.get(6) & 0xFF) << 16 | (bb.get(7) & 0xFF) << 24;
    }

    /**
     * Returns the same value as getUri: the int at offset 4.
     */
    public static int readVersion(ByteBuffer bb) {
        return getUri(bb);
    }

    /*------------------------------ sizes ------------------------------*/

    public static int calcMarshallSize(String s) {
        // Counts UTF-8 bytes, not chars: "héllo" is 6 bytes, so 8 in all; null costs only the
        // 2-byte count.
        return 2 + (s == null ? 0 : s.getBytes(StandardCharsets.UTF_8).length);
    }

    public static int calcMarshallSize(byte[] bytes) {
        return 4 + (bytes == null ? 0 : bytes.length);
    }

    /**
     * Four bytes for the count plus each element's own size; three Integers give 4 + 3*4 = 16, and
     * a null or empty collection gives 4.
     */
    public static int calcMarshallSize(Collection<?> data) {
        int size = 4;
        if (data != null) {
            for (Object o : data) {
                size += elemSize(o);
            }
        }
        return size;
    }

    /**
     * Each entry costs its key plus its value: one Short key with String value "ab" gives 4 + 2 +
     * (2 + 2) = 10.
     */
    public static int calcMarshallSize(Map<?, ?> data) {
        int size = 4;
        if (data != null) {
            for (Map.Entry<?, ?> e : data.entrySet()) {
                size += elemSize(e.getKey()) + elemSize(e.getValue());
            }
        }
        return size;
    }

    /**
     * size, stringSize, collectionSize and sizeOf are other names that forward to
     * calcMarshallSize.
     */
    public static int size(String s) {
        return calcMarshallSize(s);
    }

    public static int size(Collection<?> data) {
        return calcMarshallSize(data);
    }

    public static int size(Map<?, ?> data) {
        return calcMarshallSize(data);
    }

    public static int stringSize(String s) {
        return calcMarshallSize(s);
    }

    public static int collectionSize(Collection<?> data) {
        return calcMarshallSize(data);
    }

    public static int sizeOf(Collection<?> data) {
        return calcMarshallSize(data);
    }

    /**
     * Must handle types exactly as writeElem does, or a message's size() disagrees with the bytes
     * written. A null or any other type throws IllegalArgumentException.
     */
    private static int elemSize(Object o) {
        if (o instanceof Byte) {
            return 1;
        } else if (o instanceof Short) {
            return 2;
        } else if (o instanceof Integer) {
            return 4;
        } else if (o instanceof Long) {
            return 8;
        } else if (o instanceof String) {
            return calcMarshallSize((String) o);
        } else if (o instanceof byte[]) {
            return calcMarshallSize((byte[]) o);
        } else if (o instanceof Marshallable) {
            return ((Marshallable) o).size();
        }
        throw new IllegalArgumentException("cannot marshall " + (o == null ? "null" : o.getClass().getName()));
    }

    /*------------------------------ writers ------------------------------*/

    public static ByteBuffer marshall(ByteBuffer bb, String s) {
        // Null writes a zero count. The count is written as a short and read back unsigned, so the
        // round trip holds for 0 to 65535 bytes.
        byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        bb.putShort((short) bytes.length);
        bb.put(bytes);
        return bb;
    }

    public static ByteBuffer marshall(ByteBuffer bb, byte[] bytes) {
        // Null and empty both write count 0, so a reader gets an empty array back, not null.
        if (bytes == null) {
            bb.putInt(0);
        } else {
            bb.putInt(bytes.length);
            bb.put(bytes);
        }
        return bb;
    }

    /**
     * elemClass only fixes the generic type: each element is written by its runtime type through
     * writeElem, and a null element throws IllegalArgumentException.
     */
    public static <T> ByteBuffer marshall(ByteBuffer bb, Collection<T> data, Class<T> elemClass) {
        if (data == null) {
            bb.putInt(0);
            return bb;
        }
        // The count is taken from size() before the loop, so the collection must not change while
        // it is being written.
        bb.putInt(data.size());
        for (T t : data) {
            writeElem(bb, t);
        }
        return bb;
    }

    /**
     * Each key is written by its own runtime type (Short, Integer, Long or String).
     */
    public static <K, V> ByteBuffer marshall(ByteBuffer bb, Map<K, V> data, Class<V> valueClass) {
        // A null map writes count 0, which reads back as an empty map.
        if (data == null) {
            bb.putInt(0);
            return bb;
        }
        bb.putInt(data.size());
        for (Map.Entry<K, V> e : data.entrySet()) {
            writeElem(bb, e.getKey());
            writeElem(bb, e.getValue());
        }
        return bb;
    }

    /**
     * marshallString, marshallCollection and marshallList forward to marshall.
     */
    public static ByteBuffer marshallString(ByteBuffer bb, String s) {
        return marshall(bb, s);
    }

    public static <T> ByteBuffer marshallCollection(ByteBuffer bb, Collection<T> data, Class<T> elemClass) {
        return marshall(bb, data, elemClass);
    }

    public static <T> ByteBuffer marshallList(ByteBuffer bb, Collection<T> data, Class<T> elemClass) {
        return marshall(bb, data, elemClass);
    }

    /**
     * Fixed-width types take 1, 2, 4 or 8 bytes in the buffer's byte order; strings, arrays and
     * Marshallable values write their own count-prefixed or nested form.
     */
    private static void writeElem(ByteBuffer bb, Object o) {
        if (o instanceof Byte) {
            bb.put((Byte) o);
        } else if (o instanceof Short) {
            bb.putShort((Short) o);
        } else if (o instanceof Integer) {
            bb.putInt((Integer) o);
        } else if (o instanceof Long) {
            bb.putLong((Long) o);
        } else if (o instanceof String) {
            marshall(bb, (String) o);
        } else if (o instanceof byte[]) {
            marshall(bb, (byte[]) o);
        } else if (o instanceof Marshallable) {
            ((Marshallable) o).marshall(bb);
        } else {
            throw new IllegalArgumentException("cannot marshall " + (o == null ? "null" : o.getClass().getName()));
        }
    }

    /*------------------------------ readers ------------------------------*/

    public static String unmarshallString(ByteBuffer bb) throws InvalidProtocolData {
        try {
            // Masking with 0xFFFF reads the count as unsigned, so a stored short of -1 means 65535
            // bytes.
            int len = bb.getShort() & 0xFFFF;
            byte[] bytes = new byte[len];
            // There is no explicit length check here: a count larger than what remains makes get
            // throw BufferUnderflowException, which is reported as InvalidProtocolData.
            bb.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public static String unMarshallString(ByteBuffer bb) throws InvalidProtocolData {
        return unmarshallString(bb);
    }

    public static byte[] unmarshallBytes(ByteBuffer bb) throws InvalidProtocolData {
        try {
            // getInt is signed, so a count with its top bit set comes out negative.
            int len = bb.getInt();
            // Negative counts and counts beyond the remaining bytes are rejected before the array
            // is allocated.
            if (len < 0 || len > bb.remaining()) {
                throw new InvalidProtocolData(new BufferUnderflowException());
            }
            byte[] bytes = new byte[len];
            bb.get(bytes);
            return bytes;
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public static byte[] unMarshallByteArray(ByteBuffer bb) throws InvalidProtocolData {
        return unmarshallBytes(bb);
    }

    /**
     * Adds the entries read to the caller's collection.
     */
    public static <T> void unmarshall(ByteBuffer bb, Collection<T> data, Class<T> elemClass) throws InvalidProtocolData {
        try {
            int count = bb.getInt();
            // A negative or oversized count is rejected before any element is read or added.
            if (count < 0 || count > bb.remaining()) {
                throw new InvalidProtocolData(new BufferUnderflowException());
            }
            for (int i = 0; i < count; i++) {
                // Elements are appended to the caller's collection as they are read; if a later
                // element fails, those already added stay there.
                data.add(readElem(bb, elemClass));
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    public static <T> void unMarshall(ByteBuffer bb, Collection<T> data, Class<T> elemClass) throws InvalidProtocolData {
        unmarshall(bb, data, elemClass);
    }

    public static <T> void unmarshallCollection(ByteBuffer bb, Collection<T> data, Class<T> elemClass) throws InvalidProtocolData {
        unmarshall(bb, data, elemClass);
    }

    public static <T> void unmarshallList(ByteBuffer bb, Collection<T> data, Class<T> elemClass) throws InvalidProtocolData {
        unmarshall(bb, data, elemClass);
    }

    /**
     * Puts the entries read into the caller's map.
     */
    public static <K, V> void unmarshall(ByteBuffer bb, Map<K, V> data, Class<K> keyClass, Class<V> valueClass) throws InvalidProtocolData {
        try {
            int count = bb.getInt();
            if (count < 0 || count > bb.remaining()) {
                throw new InvalidProtocolData(new BufferUnderflowException());
            }
            for (int i = 0; i < count; i++) {
                // The key is read before its value, matching the writer's order; a repeated key
                // replaces the earlier value through put.
                K key = readElem(bb, keyClass);
                data.put(key, readElem(bb, valueClass));
            }
        } catch (BufferUnderflowException e) {
            throw new InvalidProtocolData(e);
        }
    }

    /**
     * The cast to T is unchecked, but each branch produces a value of clazz itself, boxed for the
     * numeric types.
     */
    @SuppressWarnings("unchecked")
    private static <T> T readElem(ByteBuffer bb, Class<T> clazz) throws InvalidProtocolData {
        Object o;
        // The classes are compared by identity with the boxed types, so a primitive Class such as
        // int.class falls through to the error branch.
        if (clazz == Byte.class) {
            o = bb.get();
        } else if (clazz == Short.class) {
            o = bb.getShort();
        } else if (clazz == Integer.class) {
            o = bb.getInt();
        } else if (clazz == Long.class) {
            o = bb.getLong();
        } else if (clazz == String.class) {
            o = unmarshallString(bb);
        } else if (clazz == byte[].class) {
            o = unmarshallBytes(bb);
        } else if (Marshallable.class.isAssignableFrom(clazz)) {
            Marshallable m;
            try {
                // A Marshallable type needs an accessible no-argument constructor; a missing or
                // failing one becomes InvalidProtocolData.
                m = (Marshallable) clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new InvalidProtocolData(e);
            }
            m.unmarshall(bb);
            o = m;
        } else {
            throw new InvalidProtocolData(new IllegalArgumentException("cannot unmarshall " + clazz.getName()));
        }
        return (T) o;
    }
}
