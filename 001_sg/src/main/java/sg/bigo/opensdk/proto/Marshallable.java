package sg.bigo.opensdk.proto;

import java.nio.ByteBuffer;

/**
 * <p> Marshallable is all objects  which can be marshalled to bytes or unmarshalls from bytes.
 */
public interface Marshallable {
    /**
     * size of the marshalled bytes
     */
    int size();

    /**
     * marshall this object to given ByteBuffer
     */
    ByteBuffer marshall(ByteBuffer out);

    /**
     * unmarshall data in in and assign them to this object
     *
     * @param in data
     * @throws InvalidProtocolData if the data cannot be read
     */
    void unmarshall(ByteBuffer in) throws InvalidProtocolData;
}
