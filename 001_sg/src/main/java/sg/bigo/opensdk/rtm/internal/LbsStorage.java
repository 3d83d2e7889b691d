/*
 * Declares storage for load-balancing server data. It covers default and backup address lists with
 * their version numbers, versioned IP-URL lists, proxy lists, the last address that worked for
 * each first-level host together with its proxy config, and resolved addresses kept for each host
 * and second-URL pair.
 */
package sg.bigo.opensdk.rtm.internal;

import android.util.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public interface LbsStorage {

    short getDefaultLbsVersion();

    ArrayList<InetSocketAddress> getDefaultLbsAddresses();

    short getBackupLbsVersion();

    ArrayList<InetSocketAddress> getBackupLbsAddresses();

    short getLbsIpUrlVersion();

    void saveLbsIpUrl(short versionCode, ArrayList<String> addressList);

    ArrayList<String> getLbsIpUrls();

    void saveDropboxLbsProxys(short versionCode, List<InetSocketAddress> proxyList);

    List<InetSocketAddress> getDropboxLbsProxys();

    void saveSuccessLbsAddress(
            String firstLevelHost, InetSocketAddress address,
            ProxyConfig proxyConfig
    );

    /**
     * Uses the same first-level host key as saveSuccessLbsAddress and returns the address and its
     * ProxyConfig together in one Pair.
     */
    Pair<InetSocketAddress, ProxyConfig> getLastSuccessLbsAddress(String firstLevelHost);

    void saveResolvedAddresses(
            String firstLevelHost, String secondUrl,
            ArrayList<InetAddress> addresses);

    ArrayList<InetAddress> getResolvedAddresses(String firstLevelHost, String secondUrl);

    int[] getHardCodeProxyConfig(String url);

    ArrayList<InetSocketAddress> getHardCodeProxyList(String configHost);
}
