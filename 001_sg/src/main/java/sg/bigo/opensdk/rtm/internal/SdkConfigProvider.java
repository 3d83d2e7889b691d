package sg.bigo.opensdk.rtm.internal;

import android.content.Context;

import java.util.List;

/**
 * The provider provides SDK config info to default implementations
 */
public abstract class SdkConfigProvider {

    /**
     * Kept from construction; subclasses supply every other value.
     */
    private Context context;

    public SdkConfigProvider(Context context) {
        this.context = context;
    }

    /**
     * @return The LBS server's ip, used in test mode and by the link
     */
    public abstract String getLbsIp();

    /**
     * @return The device id as a string.
     */
    public abstract String getDeviceId();

    /**
     * @return The LBS server's port, used when no ports are configured
     */
    public abstract int getLbsPort();

    /**
     * @return The host name that the proxy manager resolves
     */
    public abstract String getProxyHost();

    /**
     * Retrieves the backup LBS ips.
     * @return A list of ips as strings.
     */
    public abstract List<String> getBackupIps();

    /**
     * Retrieves the built-in LBS ips.
     * @return A list of ips as strings.
     */
    public abstract List<String> getHardcodeIps();

    /**
     * Retrieves the LBS host names, primary first.
     * @return A list of host names.
     */
    public abstract List<String> getHostNames();

    /**
     * Retrieves a list of strings containing signatures.
     * @return A list of strings containing signatures.
     */
    public abstract List<String> getSignatures();

    /**
     * Retrieves a list of integers representing ports.
     * @return A list of integers representing ports
     */
    public abstract List<Integer> getPorts();

    /**
     * Subclasses must decide this; there is no default.
     */
    public abstract boolean isTestMode();

    /**
     * Whether the channel reconnects automatically.
     * @return true by default
     */
    public boolean isAutoReconnect() {
        return true;
    }
}
