/*
 * Builds ordered candidate lists of proxy addresses for the current network, which is identified
 * by a tag from NetworkInfoUtil. There are three sources: a hard-coded list and flag config from
 * LbsStorage, addresses resolved by DNS on a background ResolveThread, and a dropbox list from
 * LbsStorage. For each network tag the manager remembers the proxy that last connected and the
 * addresses that failed. buildProxyInfos uses these to put the connected proxy first, leave out
 * failed ones, and order the sources by the requested proxySource. The public methods synchronize
 * on the instance, and the resolve thread writes its result under the same lock.
 */
package sg.bigo.opensdk.rtm.internal.proxy;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import sg.bigo.opensdk.rtm.internal.LbsStorage;
import sg.bigo.opensdk.rtm.internal.SdkConfigProvider;
import sg.bigo.opensdk.rtm.util.NetworkInfoUtil;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;

public final class ProxyManager {
    Context context;
    SdkConfigProvider settings;

    private boolean proxyEnabled = false;
    public int proxyPriority;
    public int proxyWeight;
    long lastResolveTime;

    private LbsStorage proxyConfigSource;

    /**
     * Resolved proxy addresses per network tag. Each resolve replaces the whole entry for its tag.
     */
    final LinkedHashMap<String, ArrayList<InetAddress>> dnsProxies = new LinkedHashMap<>();

    /**
     * Per network tag, the addresses reported through onProxyError, without duplicates. They are
     * left out of the preferred lists but kept in the fallback lists.
     */
    private final LinkedHashMap<String, ArrayList<InetAddress>> proxyErrors = new LinkedHashMap<>();

    /**
     * Per network tag, the last proxy that reported a connection. It is removed when that same
     * address later reports an error.
     */
    private final LinkedHashMap<String, InetAddress> connectedProxies = new LinkedHashMap<>();

    public ProxyManager(Context context2, LbsStorage lbsStorage, SdkConfigProvider sdkConfigProvider) {
        this.context = context2;
        this.proxyConfigSource = lbsStorage;
        this.settings = sdkConfigProvider;
        // The first DNS resolve runs 8 s after construction on the daemon handler. Later resolves
        // are started from buildProxyInfos.
        HandlerHolder.getDaemonHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                new ResolveThread((byte) 0).start();
            }
        }, 8000L);
    }

    /**
     * Resolves the host named by settings.getProxyHost() and stores the result under the network
     * tag current at the time the lookup finishes.
     */
    final class ResolveThread extends Thread {
        private ResolveThread() {
        }

        ResolveThread(byte b) {
            this();
        }

        @Override
        public final void run() {
            ArrayList<InetAddress> arrayList = new ArrayList<>();
            try {
                InetAddress[] allByName = InetAddress.getAllByName(ProxyManager.this.settings.getProxyHost());
                if (allByName != null) {
                    arrayList.addAll(Arrays.asList(allByName));
                }
            } catch (Exception e) {
                Log.w("tobsdk-net-proxy", "resolve proxy url failed", e);
            }
            if (arrayList.size() <= 1) {
                try {
                    if (!TextUtils.isEmpty("")) {
                        arrayList.add(InetAddress.getByName(""));
                    }
                    if (!TextUtils.isEmpty("")) {
                        arrayList.add(InetAddress.getByName(""));
                    }
                    if (!TextUtils.isEmpty("")) {
                        arrayList.add(InetAddress.getByName(""));
                    }
                } catch (Exception e2) {
                    Log.w("tobsdk-net-proxy", "resolve proxy ip failed", e2);
                }
            }
            StringBuilder sb2 = new StringBuilder();
            for (InetAddress address : arrayList) {
                sb2.append(address.getHostAddress());
                sb2.append(' ');
            }
            Log.i("tobsdk-net-proxy", "GetProxyInfoThread get proxy ip: " + sb2.toString());
            // An empty list is stored too when resolution fails, which replaces any earlier
            // addresses for this tag.
            synchronized (ProxyManager.this) {
                ProxyManager.this.dnsProxies.put(NetworkInfoUtil.getNetworkTag(ProxyManager.this.context), arrayList);
            }
            // Set even after a failed resolve, so the next retry waits for the 60 s window in
            // buildProxyInfos.
            ProxyManager.this.lastResolveTime = SystemClock.elapsedRealtime();
        }
    }

    public final synchronized void enableProxy() {
        Log.i("tobsdk-net-proxy", "ProxyManager.enableProxy");
        this.proxyEnabled = true;
    }

    public final synchronized void disableProxy() {
        Log.i("tobsdk-net-proxy", "ProxyManager.disableProxy");
        this.proxyEnabled = false;
    }

    /**
     * Remembers the proxy's address for the network that is current at call time. It replaces any
     * earlier connected proxy for that network.
     */
    public final synchronized void onProxyConnected(ProxyInfo proxyInfo) {
        Log.i("tobsdk-net-proxy", "onProxyConnected " + proxyInfo);
        String networkTag = NetworkInfoUtil.getNetworkTag(this.context);
        this.connectedProxies.put(networkTag, proxyInfo.getInetAddress());
    }

    /**
     * Adds the address to the network's failure list once and clears the connected entry only when
     * it is the same address. A failure of some other proxy leaves the connected one in place.
     */
    public final synchronized void onProxyError(ProxyInfo proxyInfo) {
        Log.i("tobsdk-net-proxy", "onProxyError " + proxyInfo);
        String networkTag = NetworkInfoUtil.getNetworkTag(this.context);
        InetAddress inetAddress = proxyInfo.getInetAddress();
        ArrayList arrayList = this.proxyErrors.get(networkTag);
        if (arrayList == null) {
            arrayList = new ArrayList();
            this.proxyErrors.put(networkTag, arrayList);
        }
        InetAddress inetAddress2 = this.connectedProxies.get(networkTag);
        if (inetAddress2 != null && inetAddress2.equals(inetAddress)) {
            this.connectedProxies.remove(networkTag);
        }
        if (!arrayList.contains(inetAddress)) {
            arrayList.add(inetAddress);
        }
    }

    public final synchronized List<ProxyInfo> getProxyInfos(int i) {
        return getProxyInfosBySource(i, 1);
    }

    public final synchronized List<ProxyInfo> getProxyInfosBySource(int i, int i2) {
        return buildProxyInfos(i, i2);
    }

    private synchronized List<ProxyInfo> buildProxyInfos(int size, int proxySource) {
        // Starts a new resolve when more than 60 s have passed since the last one finished. For
        // example, a resolve at 100000 and a call at 170000 differ by 70000, so a thread starts.
        // This call still uses the older dnsProxies because the thread runs asynchronously.
        if (Math.abs(SystemClock.elapsedRealtime() - this.lastResolveTime) > 60000L) {
            new ResolveThread((byte) 0).start();
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos size: " + size + ", proxySource: " + proxySource + ", dup: true");
        String networkTag = NetworkInfoUtil.getNetworkTag(this.context);
        ArrayList<InetAddress> errorProxies = this.proxyErrors.get(networkTag);
        List<ProxyInfo> connectedInfos = new ArrayList<>();
        InetAddress connectedAddress = this.connectedProxies.get(networkTag);
        // The connected proxy is always listed with port 80, like the DNS proxies. Hard-coded and
        // dropbox entries keep their own ports.
        if (connectedAddress != null) {
            connectedInfos.add(new ProxyInfo(NetworkInfoUtil.bytesToInt(connectedAddress.getAddress()), (short) 80,
                    buildUserKey(), buildIoaKey()));
        }
        // each source keeps one list without the proxies that failed on this network and one with all of them
        List<ProxyInfo> hardCodeInfos = new ArrayList<>();
        List<ProxyInfo> allHardCodeInfos = new ArrayList<>();
        ArrayList<InetSocketAddress> hardCodeProxyList = this.proxyConfigSource.getHardCodeProxyList(networkTag);
        if (hardCodeProxyList != null) {
            for (InetSocketAddress socketAddress : hardCodeProxyList) {
                if (socketAddress != null && socketAddress.getAddress() != null) {
                    ProxyInfo info = new ProxyInfo(NetworkInfoUtil.bytesToInt(socketAddress.getAddress().getAddress()),
                            (short) socketAddress.getPort(), buildUserKey(), buildIoaKey());
                    allHardCodeInfos.add(info);
                    // Every entry still goes into the all-list first, so the fallback can try a
                    // failed proxy again.
                    if (errorProxies != null && errorProxies.contains(socketAddress.getAddress())) {
                        continue;
                    }
                    hardCodeInfos.add(info);
                }
            }
        }
        Log.d("tobsdk-net-proxy",
                "getProxyInfos for hard code proxy : " + hardCodeInfos + ", all: " + allHardCodeInfos);
        List<ProxyInfo> dnsInfos = new ArrayList<>();
        List<ProxyInfo> allDnsInfos = new ArrayList<>();
        ArrayList<InetAddress> dnsAddresses = this.dnsProxies.get(networkTag);
        if (dnsAddresses != null) {
            for (InetAddress address : dnsAddresses) {
                if (address != null) {
                    ProxyInfo info = new ProxyInfo(NetworkInfoUtil.bytesToInt(address.getAddress()), (short) 80,
                            buildUserKey(), buildIoaKey());
                    allDnsInfos.add(info);
                    if (errorProxies != null && errorProxies.contains(address)) {
                        continue;
                    }
                    dnsInfos.add(info);
                }
            }
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos for dns proxy : " + dnsInfos + ", all: " + allDnsInfos);
        List<ProxyInfo> dropboxInfos = new ArrayList<>();
        List<ProxyInfo> allDropboxInfos = new ArrayList<>();
        List<InetSocketAddress> dropboxLbsProxys = this.proxyConfigSource.getDropboxLbsProxys();
        if (dropboxLbsProxys != null) {
            for (InetSocketAddress socketAddress : dropboxLbsProxys) {
                if (socketAddress != null && socketAddress.getAddress() != null) {
                    ProxyInfo info = new ProxyInfo(NetworkInfoUtil.bytesToInt(socketAddress.getAddress().getAddress()),
                            (short) socketAddress.getPort(), buildUserKey(), buildIoaKey());
                    allDropboxInfos.add(info);
                    if (errorProxies != null && errorProxies.contains(socketAddress.getAddress())) {
                        continue;
                    }
                    dropboxInfos.add(info);
                }
            }
        }
        Log.d("tobsdk-net-proxy", "getProxyInfos for dropbox proxy : " + dropboxInfos + ", all: " + allDropboxInfos);
        // the proxy source decides which list is tried first
        List[] preferredLists = null;
        List[] fallbackLists = null;
        // Each source puts its own list right after the connected proxy and keeps the other two in
        // a fixed order. The fallback arrays leave out the connected proxy. An unknown source
        // leaves both arrays null.
        if (proxySource == 1) {
            preferredLists = new List[]{connectedInfos, hardCodeInfos, dnsInfos, dropboxInfos};
            fallbackLists = new List[]{allHardCodeInfos, allDnsInfos, allDropboxInfos};
        } else if (proxySource == 2) {
            preferredLists = new List[]{connectedInfos, dnsInfos, hardCodeInfos, dropboxInfos};
            fallbackLists = new List[]{allDnsInfos, allHardCodeInfos, allDropboxInfos};
        } else if (proxySource == 3) {
            preferredLists = new List[]{connectedInfos, dropboxInfos, hardCodeInfos, dnsInfos};
            fallbackLists = new List[]{allDropboxInfos, allHardCodeInfos, allDnsInfos};
        } else {
            Log.e("tobsdk-net-proxy", "getProxyInfos met unknown proxySource " + proxySource);
        }
        List result = NetworkInfoUtil.mergeSubsets(preferredLists, size, true);
        Log.d("tobsdk-net-proxy", "getProxyInfos res: " + result);
        // The fallback runs only when the preferred lists together give nothing. Previously failed
        // proxies then become candidates again.
        if (result.isEmpty()) {
            result = NetworkInfoUtil.mergeSubsets(fallbackLists, size, true);
            Log.d("tobsdk-net-proxy", "getProxyInfos res all: " + result);
        }
        return result;
    }

    /**
     * Always returns the same fixed string, built from "user", "_" and two appended zeros.
     */
    private static String buildUserKey() {
        StringBuilder sb = new StringBuilder();
        sb.append("user");
        sb.append("_");
        StringBuilder sb2 = new StringBuilder(sb.toString() + 0);
        sb2.append(0);
        return sb2.toString();
    }

    private static String buildIoaKey() {
        return "PROXY_PASSWORD";
    }

    public final synchronized boolean isProxyPrefer() {
        return isProxyPreferConfig(NetworkInfoUtil.getNetworkTag(this.context));
    }

    private synchronized boolean isProxyPreferConfig(String str) {
        boolean result = false;
        int[] hardCodeProxyConfig = this.proxyConfigSource.getHardCodeProxyConfig(str);
        // Prefer is bit value 1 of the first config element, and force is bit value 4. Both are
        // read only when the config has at least three elements. For example, config[0] = 5 makes
        // both true, and config[0] = 4 makes only force true.
        if (hardCodeProxyConfig != null && hardCodeProxyConfig.length >= 3) {
            result = (hardCodeProxyConfig[0] & 1) != 0;
        }
        Log.i("tobsdk-net-proxy", "ProxyManager.isProxyPrefer: " + result + ", magic: " + str);
        return result;
    }

    public final synchronized boolean isProxyForce() {
        return isProxyForceConfig(NetworkInfoUtil.getNetworkTag(this.context));
    }

    private synchronized boolean isProxyForceConfig(String str) {
        boolean result = false;
        int[] hardCodeProxyConfig = this.proxyConfigSource.getHardCodeProxyConfig(str);
        if (hardCodeProxyConfig != null && hardCodeProxyConfig.length >= 3) {
            // Checks the same element and length rule as isProxyPreferConfig, so a missing or
            // short config reads as false.
            result = (hardCodeProxyConfig[0] & 4) != 0;
        }
        Log.i("tobsdk-net-proxy", "ProxyManager.isProxyForce: " + result + ", magic: " + str);
        return result;
    }
}
