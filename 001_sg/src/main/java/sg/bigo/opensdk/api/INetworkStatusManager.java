package sg.bigo.opensdk.api;

/**
 * Watches the device's network and reports its changes.
 */
public interface INetworkStatusManager {
    void registerNetworkReceiver();

    void unRegisterNetworkReceiver();

    void onNetworkChanged(int networkType);
}
