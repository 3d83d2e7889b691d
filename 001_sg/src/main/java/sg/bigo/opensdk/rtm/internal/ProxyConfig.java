package sg.bigo.opensdk.rtm.internal;

/**
 * Proxy config, include host ip, port, username and password
 */
public interface ProxyConfig {
    int getProxyIp();
    /**
     * The port is a signed short, so 65535 reads back as -1.
     */
    short getProxyPort();
    String getUserName();
    String getPassword();
}
