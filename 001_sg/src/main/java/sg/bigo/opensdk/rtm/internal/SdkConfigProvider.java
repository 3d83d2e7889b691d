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
     * @return App id
     */
    public abstract String getAppId();

    /**
     * @return The device id as a string.
     */
    public abstract String getDeviceId();

    /**
     * @return Platform code
     */
    public abstract int getPlatform();

    /**
     * @return SDK version name
     */
    public abstract String getVersionName();

    /**
     * Retrieves a list of LBS host names.
     * @return A list of host names.
     */
    public abstract List<String> getHosts();

    /**
     * Retrieves a list of IP addresses.
     * @return A list of IP addresses as strings.
     */
    public abstract List<String> getIpAddresses();

    /**
     * Retrieves a list of strings containing certificates.
     * @return A list of strings containing certificates.
     */
    public abstract List<String> getCertificates();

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
    public abstract boolean isEnabled();

    /**
     * Whether the channel reconnects automatically.
     * @return true by default
     */
    public boolean isAutoReconnect() {
        return true;
    }
}
