/*
 * One connection attempt to an LBS server, made directly or through a proxy over a BaseConnection
 * with native key exchange. connect records the attempt in the session stats and then starts the
 * connection. The connection reports back through the NetCallback methods, which post their work
 * to the request handler. The first link to connect becomes the manager's selected link and
 * receives the manager as its data handler. A failing link clears that selection, closes itself,
 * leaves the resolver's pending list and reports an error to the LBS listener. The closed flag
 * makes close run once and stops a closed link from being selected.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.rtm.internal.DataListener;
import sg.bigo.opensdk.rtm.internal.ProxyConfig;
import sg.bigo.opensdk.rtm.internal.SdkConfigProvider;
import sg.bigo.opensdk.rtm.internal.nio.BaseConnection;
import sg.bigo.opensdk.rtm.internal.nio.NetCallback;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyManager;
import sg.bigo.opensdk.rtm.internal.stat.SessionStat;
import sg.bigo.opensdk.rtm.internal.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.rtmexchangekey.ExchangeKeyConfig;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.NetworkUtils;

public final class LbsLink implements NetCallback {
    /**
     * Stays null until connect gets past the network check.
     */
    BaseConnection link;
    InetSocketAddress remoteAddress;
    private ProxyManager proxyConnector;
    ProxyConfig proxyInfo;
    private Context context;
    LbsManager manager;
    private SdkConfigProvider netConfig;
    /**
     * Set once by close and never reset; the handler-posted tasks check it because close can
     * happen between a callback and its task.
     */
    boolean closed;
    /**
     * Written from connection callbacks and read by isConnected, hence volatile.
     */
    private volatile boolean connected;
    byte mLinkType;
    public String sessionKey;
    private SessionStatManager sessionStats;
    private final Handler handler;
    /**
     * Non-null only on the selected link; on any other link incoming data is logged and dropped.
     */
    DataListener uriHandler;

    public LbsLink(final Context context, final LbsManager manager, final SdkConfigProvider netConfig, final ProxyManager proxyConnector, final byte mLinkType, final String sessionKey, final SessionStatManager sessionStats) {
        this.link = null;
        this.remoteAddress = null;
        this.proxyInfo = null;
        this.closed = false;
        // Every callback below hands its real work to this handler, so selection and error
        // handling run in order on one thread.
        this.handler = HandlerHolder.getRequestHandler();
        this.context = null;
        this.manager = null;
        this.mLinkType = 0;
        this.context = context;
        this.manager = manager;
        this.netConfig = netConfig;
        this.proxyConnector = proxyConnector;
        this.mLinkType = mLinkType;
        this.sessionKey = sessionKey;
        this.sessionStats = sessionStats;
    }

    /**
     * Returns true only when the network is up and the underlying connection reports that it
     * started; with no network nothing is created and remoteAddress stays null.
     */
    public final boolean connect(final InetSocketAddress remoteAddress, ProxyInfo proxyInfo) {
        boolean b = false;
        if (!NetworkUtils.isNetworkConnectedNow(this.context)) {
            Log.w("tobsdk-net-lbs", "network not available when lbs.connect");
        }
        else {
            // Test mode ignores both the given address and any proxy and dials the configured LBS
            // IP and port directly.
            if (!this.netConfig.isTestMode()) {
                this.remoteAddress = remoteAddress;
            }
            else {
                this.remoteAddress = new InetSocketAddress(this.netConfig.getLbsIp(), this.netConfig.getLbsPort());
                proxyInfo = null;
            }
            this.proxyInfo = proxyInfo;
            // These static settings are applied before each exchange-key object is created for
            // this attempt.
            ExchangeKeyConfig.enableNextProto();
            ExchangeKeyConfig.useDefaultClientVersion();
            final TcpNativeExchangeKeyImpl tcpNativeExchangeKeyImpl = new TcpNativeExchangeKeyImpl();
            // record the start of this connection attempt in the session stats
            final String statKey = SessionStatManager.getSessionKey(this.sessionKey);
            final SessionStat sessionStat = this.sessionStats.sessions.get(statKey);
            // A missing session only skips the stat update; the connection still goes ahead.
            if (sessionStat == null) {
                Log.i("SessionStatManager", "markConnStart got null sessionStat, key is " + this.sessionKey + ", fg is " + this.sessionStats.foreground);
            }
            else {
                Log.d("SessionStatManager", "markConnStart " + this.sessionKey + ", " + this.remoteAddress + ", " + proxyInfo + ", 3");
                final SessionStat.StatItem statItem = SessionStatManager.getStatItem(sessionStat, this.sessionKey);
                if (statItem == null) {
                    Log.e("SessionStatManager", "markConnStart got null statItem for " + this.sessionKey);
                }
                else {
                    final String value = "0";
                    final String key = "httpMode";
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        statItem.extraMap.put(key, value);
                    }
                    // Skipped for an unresolved address; the port is stored as a short, so 443
                    // stays 443 but 50000 is recorded as -15536.
                    if (this.remoteAddress != null && this.remoteAddress.getAddress() != null && this.remoteAddress.getAddress().getAddress() != null) {
                        statItem.ip = NetworkUtils.bytesToInt(this.remoteAddress.getAddress().getAddress());
                        statItem.port = (short)this.remoteAddress.getPort();
                    }
                    if (proxyInfo != null) {
                        statItem.proxyIp = proxyInfo.getProxyIp();
                    }
                    statItem.exchangeKeyType = 3;
                    statItem.proc = 2;
                }
            }
            (this.link = BaseConnection.create(this.remoteAddress, proxyInfo, this.proxyConnector, this, tcpNativeExchangeKeyImpl, "lbslink", this.sessionStats)).setMode(NetworkUtils.getNetworkType(this.context));
            Log.i("tobsdk-net-lbs", "connecting to " + this.remoteAddress.toString() + ", proxy=" + ((proxyInfo == null) ? "null" : proxyInfo.toString()));
            b = this.link.connect();
        }
        return b;
    }

    /**
     * Safe to call more than once or before connect; the flag is set before the connection closes
     * so posted tasks already see it.
     */
    public final void close() {
        final String s = (this.remoteAddress == null) ? "" : this.remoteAddress.toString();
        Log.d("tobsdk-net-lbs", "closeLink " + s + ", proxyInfo: " + this.proxyInfo + ", isClosed = " + this.closed);
        if (this.closed) {
            return;
        }
        this.closed = true;
        if (this.link != null) {
            this.link.close();
        }
    }

    public final boolean isConnected() {
        // True only after onLinkConnected, while a connection object exists and close has not run.
        return this.link != null && this.connected && !this.closed;
    }

    @Override
    public final void onLinkConnected(final BaseConnection link) {
        Log.i("tobsdk-net-lbs", "connected to " + this.remoteAddress.toString() + ", proxyInfo: " + this.proxyInfo + ", conId : " + link.getId());
        // Marked connected even when already closed, but a closed link goes no further and is
        // never selected.
        this.connected = true;
        if (this.closed) {
            return;
        }
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Checked again because close may run between the post and this task.
                if (!LbsLink.this.closed) {
                    final LbsLink lbsLink = LbsLink.this;
                    final LbsManager manager = LbsLink.this.manager;
                    boolean selected = false;
                    // Under the manager lock only the first link to arrive is selected; later
                    // links log isSelected=false and are not closed here.
                    synchronized (manager.lock) {
                        // the first link to connect becomes the selected one
                        if (manager.selectedLink == null) {
                            manager.selectedLink = lbsLink;
                            manager.selectedLink.uriHandler = manager;
                            selected = true;
                            manager.sessionStats.setConnProc(lbsLink.sessionKey, (byte)5);
                            manager.hostResolver.onLinkSelected(lbsLink);
                        }
                    }
                    Log.i("tobsdk-net-lbs", "BaseLbsLinkManager.onConnected " + lbsLink + ", isSelected=" + selected);
                }
            }
        });
    }

    @Override
    public final void onError() {
        Log.w("tobsdk-net-lbs", "failed to connect " + this.remoteAddress.toString() + ", proxyInfo: " + this.proxyInfo);
        this.connected = false;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                final LbsManager manager = LbsLink.this.manager;
                final LbsLink lbsLink = LbsLink.this;
                synchronized (manager.lock) {
                    // Only the link that actually holds the selection clears it, so a failing
                    // spare link leaves the chosen one alone.
                    if (manager.selectedLink == lbsLink) {
                        manager.selectedLink = null;
                    }
                    lbsLink.close();
                }
                final LbsManager.HostResolver resolver = manager.hostResolver;
                // Paired with the locked add in HostResolveCallback, so the pending list changes
                // safely from both sides.
                synchronized (resolver.pendingLinks) {
                    resolver.pendingLinks.remove(lbsLink);
                }
                resolver.manager.lbsListener.onLbsError(1);
                Log.i("tobsdk-net-lbs", "BaseLbsLinkManager.onError " + lbsLink);
            }
        });
    }

    @Override
    public final void onConnected() {
        Log.i("tobsdk-net-lbs", "connected to proxy: " + this.link.getProxy());
        this.proxyConnector.onProxyConnected(this.link.getProxy());
    }

    @Override
    public final void onClosed() {
        final ProxyInfo proxy = this.link.getProxy();
        Log.w("tobsdk-net-lbs", "failed to connect proxy: " + proxy);
        this.proxyConnector.onProxyError(proxy);
    }

    @Override
    public final void onBytes(final ByteBuffer byteBuffer) {
        // The uri is read on the calling thread before the buffer is handed to the request
        // handler.
        final int uri = ProtoUtils.getUri(byteBuffer);
        Log.v("tobsdk-net-lbs", "onData uri=" + uri + ", len=" + byteBuffer.limit());
        if (this.uriHandler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    LbsLink.this.uriHandler.onData(uri, byteBuffer);
                }
            });
        }
        else {
            Log.w("tobsdk-net-lbs", "LbsLink.onData UriDataHandler not found for uri=" + uri);
        }
    }

    @Override
    public final String toString() {
        return (this.remoteAddress == null) ? super.toString() : (this.remoteAddress.toString() + ", proxyInfo: " + this.proxyInfo);
    }
}
