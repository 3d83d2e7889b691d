/*
 * Handles one host's resolved addresses for the host resolver. It stores them in the resolver
 * field that matches the host name, picks one address, and opens an LbsLink to it. If the list is
 * empty, it falls back to the manager's hardcoded address. A link whose connect call returns true
 * is added to the resolver's pending links, and a result that arrives after the resolver stopped
 * is discarded, with its connection stat cancelled.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import sg.bigo.opensdk.utils.Log;

final class HostResolveCallback implements LbsManager.LbsCallback {
    final LbsManager.HostResolver resolver;

    HostResolveCallback(final LbsManager.HostResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public final void onResolved(final String s, final byte b, final String obj, final ArrayList<InetAddress> primaryIps, final int port) {
        // Results can land after the resolver stopped, and cancelling keeps the stats from showing
        // an attempt that never happens.
        if (!this.resolver.isActive()) {
            this.resolver.manager.sessionStats.cancelConn(s);
            return;
        }
        // The configured LBS IP is checked first, then the primary, secondary and tertiary hosts;
        // a name matching none updates no field but still connects.
        if (obj.equals(this.resolver.manager.config.getLbsIp())) {
            this.resolver.configuredHostIps = primaryIps;
        }
        else if (obj.equals(LbsManager.getPrimaryHost(this.resolver.manager))) {
            this.resolver.primaryIps = primaryIps;
        }
        else if (obj.equals(LbsManager.getSecondaryHost(this.resolver.manager))) {
            this.resolver.secondaryIps = primaryIps;
        }
        else if (obj.equals(LbsManager.getTertiaryHost(this.resolver.manager))) {
            this.resolver.tertiaryIps = primaryIps;
        }
        LbsLink link = null;
        InetSocketAddress inetSocketAddress;
        if (primaryIps != null && !primaryIps.isEmpty()) {
            final InetAddress pickAddress = LbsManager.HostResolver.pickAddress(this.resolver, primaryIps);
            inetSocketAddress = new InetSocketAddress(pickAddress, port);
        }
        else {
            // May be null, in which case no link is made and only the error below is logged.
            inetSocketAddress = LbsManager.getHardcodedAddress(this.resolver.manager);
        }
        if (inetSocketAddress != null) {
            link = new LbsLink(this.resolver.manager.context, this.resolver.manager, this.resolver.manager.config, this.resolver.manager.proxyManager, b, s, this.resolver.manager.sessionStats);
            // A link whose connect returns false, for example with no network, is never tracked
            // and is simply dropped.
            if (link.connect(inetSocketAddress, null)) {
                // Locked because LbsLink.onError removes entries from this same list on the
                // request handler.
                synchronized (this.resolver.pendingLinks) {
                    this.resolver.pendingLinks.add(link);
                }
            }
            return;
        }
        Log.e("tobsdk-net-lbs", "Resolve host and get hardcode IP Error!");
    }
}
