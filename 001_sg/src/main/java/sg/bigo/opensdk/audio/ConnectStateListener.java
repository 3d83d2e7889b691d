package sg.bigo.opensdk.audio;

/**
 * This interface has a single method, so a listener can be given as a lambda.
 */
public interface ConnectStateListener {

    /**
     * Called when the connect state changes.
     */
    void onConnectStateChanged(boolean starting);
}
