/*
 * Resolves one LBS hostname on its own thread and reports the addresses to the callback on the
 * manager's handler. A non-empty cached result from the manager's DNS cache is reported first, but
 * the live lookup still runs so the cache gets refreshed. If there was no cached entry, the
 * callback instead gets the live result, which may be empty. If the lookup throws and backup IPs
 * are configured, a backup host is resolved in its place. Exactly one callback is posted per run,
 * and detail codes 1, 2 and 3 record whether addresses came from the cache, the live lookup or the
 * backup host.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import sg.bigo.opensdk.utils.Log;

/**
 * Holds everything the lookup needs and reports through the same manager whose stats, cache,
 * config and handler it uses.
 */
final class DnsResolveTask extends Thread {
    final String hostname;
    final byte linkType;
    final String group;
    final LbsManager.LbsCallback callback;
    final int port;
    final LbsManager manager;

    DnsResolveTask(final LbsManager manager, final String hostname, final byte linkType, final String group, final LbsManager.LbsCallback callback, final int port) {
        super();
        this.manager = manager;
        this.hostname = hostname;
        this.linkType = linkType;
        this.group = group;
        this.callback = callback;
        this.port = port;
    }

    @Override
    public final void run() {
        Log.i("tobsdk-net-lbs", "BaseLbsLinkManager.getLbsAddresses hostname=" + this.hostname);
        // The stats key returned here ties every later detail update and the callback to this one
        // lookup.
        final String startLbs = this.manager.sessionStats.startLbs(this.manager.sessionKey, this.linkType, this.hostname);
        final ArrayList<InetAddress> resolvedAddresses = this.manager.dnsCache.getResolvedAddresses(this.group, this.hostname);
        // A null and an empty cache both give zero, and that zero routes the callback to the
        // live-lookup path below.
        final int size = (resolvedAddresses == null) ? 0 : resolvedAddresses.size();
        // On a cache hit the caller can connect at once, while this thread goes on to refresh the
        // cache.
        if (size > 0) {
            this.manager.handler.post(new Runnable() {
                @Override
                public final void run() {
                    manager.sessionStats.setLbsDnsDetail(startLbs, (byte)1);
                    callback.onResolved(startLbs, linkType, hostname, resolvedAddresses, port);
                }
            });
        }
        final ArrayList<InetAddress> list = new ArrayList<InetAddress>();
        // Stays null when the lookup throws, which is the only case that triggers the backup host
        // below.
        InetAddress[] allByName = null;
        try {
            allByName = InetAddress.getAllByName(this.hostname);
        }
        catch (Exception ex) {
            Log.w("tobsdk-net-lbs", "resolve " + this.hostname + " failed", ex);
        }
        Log.i("tobsdk-net-lbs", "getLbsAddresses DNS " + this.hostname + " result count " + ((allByName != null) ? allByName.length : 0));
        if (allByName != null && allByName.length > 0) {
            this.manager.sessionStats.setLbsDnsDetail(startLbs, (byte)2);
        }
        // A successful primary lookup never falls through here, so detail 3 can only replace an
        // empty detail, never 2.
        if (allByName == null && this.manager.config.getBackupIps() != null) {
            try {
                allByName = InetAddress.getAllByName(LbsManager.getBackupHost(this.manager));
            }
            catch (Exception ex2) {
                Log.w("tobsdk-net-lbs", "resolve backup " + LbsManager.getBackupHost(this.manager) + " failed", ex2);
            }
            if (allByName != null && allByName.length > 0) {
                this.manager.sessionStats.setLbsDnsDetail(startLbs, (byte)3);
            }
        }
        if (allByName != null) {
            list.addAll(Arrays.asList(allByName));
        }
        ArrayList<InetAddress> list2 = null;
        if (allByName != null) {
            // The cache gets its own copy of the list, separate from the list handed to the
            // callback.
            list2 = new ArrayList<InetAddress>(list);
        }
        // Without a cached entry, the live list is reported even when it is empty, so the caller
        // still hears back after both lookups fail.
        if (size <= 0) {
            this.manager.handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onResolved(startLbs, linkType, hostname, list, port);
                }
            });
        }
        // Saving only non-empty results keeps a failed lookup from wiping out earlier cached
        // addresses.
        if (list2 != null && list2.size() > 0) {
            this.manager.dnsCache.saveResolvedAddresses(this.group, this.hostname, list2);
        }
    }
}
