/*
 * Keeps the LBS address data in memory for the life of the object. The default and backup
 * addresses are built on each call from the config's IP lists and port. The IP URL list, the proxy
 * list, the last successful address per host and the resolved addresses per host and URL are
 * stored by the save methods and handed back by the getters. Methods that touch stored state are
 * synchronized on this object. Lists go in and come out as copies, so a caller that changes its
 * own list afterwards does not change what is stored.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.content.Context;
import android.util.Pair;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sg.bigo.opensdk.rtm.internal.LbsStorage;
import sg.bigo.opensdk.rtm.internal.ProxyConfig;
import sg.bigo.opensdk.rtm.internal.SdkConfigProvider;

/**
 * LBS addresses for this process: the default and backup lists come from the config, the rest is
 * what the LBS link manager saved while running.
 */
final class NetworkData implements LbsStorage {
    private final SdkConfigProvider config;

    private short ipUrlVersion;
    private ArrayList<String> ipUrls = new ArrayList<>();
    private short proxyVersion;
    private List<InetSocketAddress> proxies = new ArrayList<>();
    /**
     * Keyed by the first-level host; a later save for the same host replaces the earlier address
     * and proxy pair.
     */
    private final Map<String, Pair<InetSocketAddress, ProxyConfig>> lastSuccess = new HashMap<>();
    /**
     * Keyed by the host and the second URL joined with a bar, so host "h" with URL "u" is stored
     * under "h|u".
     */
    private final Map<String, ArrayList<InetAddress>> resolved = new HashMap<>();

    NetworkData(Context context, SdkConfigProvider config) {
        this.config = config;
    }

    @Override
    public short getDefaultLbsVersion() {
        return 0;
    }

    @Override
    public ArrayList<InetSocketAddress> getDefaultLbsAddresses() {
        // Built anew on each call, so a changed config shows on the next call; it is not
        // synchronized because it reads no stored field.
        return toAddresses(config.getHardcodeIps());
    }

    @Override
    public short getBackupLbsVersion() {
        return 0;
    }

    @Override
    public ArrayList<InetSocketAddress> getBackupLbsAddresses() {
        return toAddresses(config.getBackupIps());
    }

    @Override
    public synchronized short getLbsIpUrlVersion() {
        return ipUrlVersion;
    }

    @Override
    public synchronized void saveLbsIpUrl(short versionCode, ArrayList<String> addressList) {
        ipUrlVersion = versionCode;
        ipUrls = new ArrayList<>(addressList);
    }

    @Override
    public synchronized ArrayList<String> getLbsIpUrls() {
        return new ArrayList<>(ipUrls);
    }

    @Override
    public synchronized void saveDropboxLbsProxys(short versionCode, List<InetSocketAddress> proxyList) {
        proxyVersion = versionCode;
        proxies = new ArrayList<>(proxyList);
    }

    @Override
    public synchronized List<InetSocketAddress> getDropboxLbsProxys() {
        return new ArrayList<>(proxies);
    }

    @Override
    public synchronized void saveSuccessLbsAddress(String firstLevelHost, InetSocketAddress address, ProxyConfig proxyConfig) {
        lastSuccess.put(firstLevelHost, new Pair<>(address, proxyConfig));
    }

    @Override
    public synchronized Pair<InetSocketAddress, ProxyConfig> getLastSuccessLbsAddress(String firstLevelHost) {
        // Null when nothing has been saved for this host.
        return lastSuccess.get(firstLevelHost);
    }

    @Override
    public synchronized void saveResolvedAddresses(String firstLevelHost, String secondUrl, ArrayList<InetAddress> addresses) {
        resolved.put(firstLevelHost + "|" + secondUrl, new ArrayList<>(addresses));
    }

    @Override
    public synchronized ArrayList<InetAddress> getResolvedAddresses(String firstLevelHost, String secondUrl) {
        ArrayList<InetAddress> list = resolved.get(firstLevelHost + "|" + secondUrl);
        // Null, not an empty list, when no addresses were saved for this host and URL pair.
        return list == null ? null : new ArrayList<>(list);
    }

    @Override
    public int[] getHardCodeProxyConfig(String url) {
        return null;
    }

    @Override
    public ArrayList<InetSocketAddress> getHardCodeProxyList(String configHost) {
        return null;
    }

    /**
     * Pairs each ip literal with the first configured port.
     */
    private ArrayList<InetSocketAddress> toAddresses(List<String> ips) {
        ArrayList<InetSocketAddress> list = new ArrayList<>();
        List<Integer> ports = config.getPorts();
        // The first port wins: with ports [8000, 9000] every IP gets 8000, and a null or empty
        // port list falls back to the LBS port. InetSocketAddress throws IllegalArgumentException
        // for a port outside 0..65535.
        int port = (ports == null || ports.isEmpty()) ? config.getLbsPort() : ports.get(0);
        // A null IP list gives an empty list rather than null.
        if (ips != null) {
            for (String ip : ips) {
                list.add(new InetSocketAddress(ip, port));
            }
        }
        return list;
    }
}
