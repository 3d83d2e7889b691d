package sg.bigo.opensdk.api.callback;

import java.nio.ByteBuffer;

/**
 * Receives the media side info (SEI) that a remote user sent.
 */
public interface BigoMediaSideCallback {
    void onRecvMediaSideInfo(long uid, ByteBuffer buffer, int length);
}
