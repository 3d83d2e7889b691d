package sg.bigo.opensdk.rtm.internal;

import java.nio.ByteBuffer;

/**
 * Raw push message filter interface declaration
 */
public interface RawPushFilter {

    /**
     * Gets the raw push bytes before unmarshalling; true accepts them.
     */
    boolean accept(ByteBuffer byteBuffer);
}
