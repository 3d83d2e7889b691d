/*
 * Declares a codec contract that creates, sizes, encodes and decodes ByteBuffer contents.
 */
package sg.bigo.opensdk.rtm.codec;

import java.nio.ByteBuffer;

public interface ByteBufferCodec {
    ByteBuffer create()
        throws Exception;

    int size(ByteBuffer buffer);

    ByteBuffer encode(ByteBuffer buffer);

    ByteBuffer decode(ByteBuffer buffer);
}
