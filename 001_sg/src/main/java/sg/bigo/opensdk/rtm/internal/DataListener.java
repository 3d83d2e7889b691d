package sg.bigo.opensdk.rtm.internal;

import java.nio.ByteBuffer;

/**
 * Listener for received data buffers
 */
public interface DataListener {

    /**
     * Callback of received data payload bytes
     * @param size size of the data
     * @param data ByteBuffer which contains the data
     */
    void onData(int size, ByteBuffer data);
}
