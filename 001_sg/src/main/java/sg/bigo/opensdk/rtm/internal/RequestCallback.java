package sg.bigo.opensdk.rtm.internal;

import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.utils.Log;

public abstract class RequestCallback<E extends ProtoMessage> extends ProtocolCallback<E> {
    private static final String TAG = "RequestCallback";

    /**
     * Does receive NOT fully unmarshalled response message?
     * Do NOT override this method if you don't want receive RAW response message
     * @return false by default
     */
    public boolean needRawResponse() {
        return false;
    }

    /**
     * Receive RAW response message
     * @param byteBuffer the NOT unmarshalled response message content
     * @param uri response message uri
     * @param version response message version
     */
    public void onResponse(ByteBuffer byteBuffer, int uri, int version, String peerIpAddr) {
        // override by your own logic
    }

    /**
     * Receives un-marshalled response after it matches
     * @param res the strong type response message matches
     */
    public abstract void onResponse(E res);

    /**
     * Timeout when did not receive response message during allowed time duration
     */
    public abstract void onTimeout();

    /**
     * Called when send request message during reset, override this
     * method to unlock caller or handle other tasks
     */
    public void onRemoveSend(boolean bReset) {
        // Only a reset reports a timeout; removal without reset does nothing by default.
        if (bReset) {
            Log.i(TAG, "RequestCallback onRemoveSend by reset " + getResClzName());
            onTimeout();
        }
    }

    /**
     * These codes are public static and not final, so any code can reassign them.
     */
    public static int ERR_UNKNOWN = 0;
    public static int ERR_SERVICE_DISCONNECT = 1;
    public void onError(int errCode) {
        // getResUri may create a response instance just to log its uri.
        Log.w(TAG, "RequestCallback onError " + errCode + " not handled for " + getResUri());
    }
}
