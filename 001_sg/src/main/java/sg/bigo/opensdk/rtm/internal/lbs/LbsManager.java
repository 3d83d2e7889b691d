/*
 * Runs one connect attempt at a time to the LBS servers and carries request traffic over the link
 * that wins. connect starts HostResolver, which resolves each configured host (or uses the test
 * address) and opens LbsLinks. The attempt then either selects one link and closes the rest, or
 * fails when no link is left or its timer fires, and either outcome is reported to lbsListener.
 * sendInternal frames a request, registers it with the EnsureSender and writes it; the
 * EnsureSender's resends and the incoming onData responses pass through the same selected link.
 * selectedLink is guarded by lock, while pendingLinks and unresolved are guarded by the
 * pendingLinks list itself.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.rtm.ChannelSendOpt;
import sg.bigo.opensdk.rtm.internal.ChannelOptions;
import sg.bigo.opensdk.rtm.internal.DataListener;
import sg.bigo.opensdk.rtm.internal.LbsStorage;
import sg.bigo.opensdk.rtm.internal.RawPushFilter;
import sg.bigo.opensdk.rtm.internal.RequestCallback;
import sg.bigo.opensdk.rtm.internal.SdkConfigProvider;
import sg.bigo.opensdk.rtm.internal.SequenceCounter;
import sg.bigo.opensdk.rtm.internal.TimeoutConfig;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyManager;
import sg.bigo.opensdk.rtm.internal.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.internal.udp.EnsureSender;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;

/**
 * Opens the LBS link: races links to the configured hosts (or, in test mode, one link to the test
 * address), keeps the first that finishes its key exchange as the selected link, and sends the
 * framed requests over it. Responses go to the EnsureSender, which matches them to the requests.
 */
final class LbsManager implements DataListener {
    private static final String TAG = "tobsdk-net-lbs";

    final Context context;
    final SdkConfigProvider config;
    final LbsImpl lbsListener;
    final LbsStorage dnsCache;
    final ProxyManager proxyManager;
    final SessionStatManager sessionStats;
    /**
     * Shared request handler: the connect timeout, test-mode resolution and success reports run on
     * it.
     */
    final Handler handler = HandlerHolder.getRequestHandler();
    /**
     * Guards selectedLink; readers copy the reference under it and use the copy outside.
     */
    final Object lock = new Object();
    final HostResolver hostResolver = new HostResolver(this);

    /**
     * The link currently in use, null while not logged in.
     */
    LbsLink selectedLink;
    /**
     * The last selected link; an idle one until the first link is selected.
     */
    LbsLink lbsLink;
    /**
     * Stat session of the current connect attempt.
     */
    String sessionKey = "";
    /**
     * Attempts that failed since the last selected link: fail adds one, onLinkSelected resets it
     * to 0.
     */
    int failedCount;

    /**
     * Each request takes the next value as its seq, which is set on the message and kept on its
     * pending request.
     */
    private final SequenceCounter seqCounter = new SequenceCounter();
    final EnsureSender ensureSender;

    LbsManager(Context context, SdkConfigProvider config, LbsImpl lbsListener, LbsStorage dnsCache, ProxyManager proxyManager, SessionStatManager sessionStats) {
        this.context = context;
        this.config = config;
        this.lbsListener = lbsListener;
        this.dnsCache = dnsCache;
        this.proxyManager = proxyManager;
        this.sessionStats = sessionStats;
        this.lbsLink = new LbsLink(context, this, config, proxyManager, (byte) 0, "", sessionStats);
        // Resends from the EnsureSender go through write, so they use whichever link is selected
        // at that moment and report false when there is none.
        this.ensureSender = new EnsureSender(new RawPushFilter() {
            @Override
            public boolean accept(ByteBuffer byteBuffer) {
                return write(byteBuffer);
            }
        }, null);
    }

    final boolean isLoggedIn() {
        synchronized (lock) {
            return selectedLink != null;
        }
    }

    /**
     * Disabling closes the links; a later connect opens a new one.
     */
    final void setEnabled(boolean enabled) {
        Log.i(TAG, "LbsManager.setEnabled " + enabled);
        if (!enabled) {
            LbsLink link;
            // selectedLink is cleared under the lock but closed after the lock is released, so
            // close never runs while lock is held.
            synchronized (lock) {
                link = selectedLink;
                selectedLink = null;
            }
            if (link != null) {
                link.close();
            }
            // stop(null) closes every link still racing and cancels the connect timeout; enabling
            // does nothing here and waits for connect.
            hostResolver.stop(null);
        }
    }

    /**
     * Starts a connect attempt unless logged in or one is already running.
     */
    final void connect(String sessionKey) {
        // The two checks take separate locks; either one stops a second attempt from starting.
        if (isLoggedIn() || hostResolver.isActive()) {
            return;
        }
        // A null key becomes empty, so the stat calls get a string.
        this.sessionKey = sessionKey == null ? "" : sessionKey;
        Log.i(TAG, "LbsManager.connect session " + this.sessionKey);
        hostResolver.start();
    }

    /**
     * Frames the message as [length][uri][200][body], queues it until answered or timed out and
     * writes it to the selected link.
     */
    final <E extends ProtoMessage> void sendInternal(ProtoMessage msg, ChannelOptions options, ChannelSendOpt opt, RequestCallback<E> callback) {
        // A fresh sequence is set on the message before it is marshalled and is also kept on the
        // pending request below.
        int seq = seqCounter.sequence.incrementAndGet();
        msg.setSeq(seq);
        // The header is 10 bytes: 4 for the length, 4 for the uri, 2 for the constant 200. A
        // 30-byte body gives a 40-byte packet whose length field is 40.
        int length = 10 + msg.size();
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // Little-endian matches the order getUri reads, and it must be set before any put.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        buffer.putInt(msg.uri());
        buffer.putShort((short) 200);
        msg.marshall(buffer);
        // flip sets the limit to the bytes written and the position to 0, so the whole packet goes
        // out.
        buffer.flip();

        long now = SystemClock.elapsedRealtime();
        EnsureSender.PendingRequest<E> pending = new EnsureSender.PendingRequest<>();
        pending.buffer = buffer;
        pending.opt = opt;
        pending.retry = options.resend;
        pending.timeout = options.timeoutMs;
        pending.seq = seq;
        pending.sendTime = now;
        // The timeout is split evenly across the first send and the resends: timeoutMs 6000 with
        // resend 2 puts the first resend at now + 2000.
        pending.nextResend = now + options.timeoutMs / (options.resend + 1);
        pending.callback = callback;
        // The request is added under the list's monitor before it is written, so a response that
        // arrives at once can already find it.
        synchronized (ensureSender.pending) {
            ensureSender.pending.add(pending);
        }
        ensureSender.startCheckTask();
        write(buffer);
        // The same buffer object stays in pending; rewinding after the write resets its position
        // so a resend sends the full packet again.
        buffer.rewind();
    }

    private boolean write(ByteBuffer buffer) {
        LbsLink link;
        synchronized (lock) {
            link = selectedLink;
        }
        // Both the selected wrapper and its inner link must exist; otherwise nothing is sent,
        // false is returned and the request stays queued.
        if (link == null || link.link == null) {
            Log.w(TAG, "LbsManager.write no selected link");
            return false;
        }
        return link.link.write(buffer);
    }

    @Override
    public final void onData(int uri, ByteBuffer data) {
        // Every incoming uri goes to the EnsureSender; this class does no dispatch of its own.
        ensureSender.onResponse(uri, data);
    }

    /**
     * A link failed: the attempt fails once no link is left trying.
     */
    final void onLinkError() {
        // There is nothing to fail when no attempt is running or a link has already been selected.
        if (!hostResolver.isActive() || isLoggedIn()) {
            return;
        }
        synchronized (hostResolver.pendingLinks) {
            // Any link still trying, or any host still resolving, keeps the attempt alive.
            // Example: with three hosts and one resolved without opening a link, unresolved is 2,
            // so this returns.
            if (!hostResolver.pendingLinks.isEmpty() || hostResolver.unresolved > 0) {
                return;
            }
        }
        // Both counts are zero here, so every link and resolution has ended without a selection.
        hostResolver.fail();
    }

    /*------------------------------ hosts ------------------------------*/

    static String getPrimaryHost(LbsManager m) {
        // Host names are used by index: 0 primary, 1 secondary, 2 tertiary; a missing entry is
        // null and start skips it.
        return hostAt(m.config.getHostNames(), 0);
    }

    static String getSecondaryHost(LbsManager m) {
        return hostAt(m.config.getHostNames(), 1);
    }

    static String getTertiaryHost(LbsManager m) {
        return hostAt(m.config.getHostNames(), 2);
    }

    static String getBackupHost(LbsManager m) {
        return hostAt(m.config.getBackupIps(), 0);
    }

    private static String hostAt(List<String> hosts, int index) {
        // A null list or an index past the end yields null rather than throwing.
        return (hosts == null || hosts.size() <= index) ? null : hosts.get(index);
    }

    /**
     * A random hardcoded ip with the first configured port; the test address in test mode.
     */
    static InetSocketAddress getHardcodedAddress(LbsManager m) {
        if (m.config.isTestMode()) {
            // Test mode ignores the cached defaults and targets the configured LBS ip and port.
            return new InetSocketAddress(m.config.getLbsIp(), m.config.getLbsPort());
        }
        ArrayList<InetSocketAddress> list = m.dnsCache.getDefaultLbsAddresses();
        if (list == null || list.isEmpty()) {
            return null;
        }
        // A new Random on each call picks uniformly among the cached defaults; a null or empty
        // list gives null.
        return list.get(new Random().nextInt(list.size()));
    }

    static int getPort(LbsManager m) {
        List<Integer> ports = m.config.getPorts();
        // Only the first configured port is used; with none configured it falls back to the LBS
        // port.
        return (ports == null || ports.isEmpty()) ? m.config.getLbsPort() : ports.get(0);
    }

    static JSONObject parseJson(String s) {
        try {
            // Any parse error is logged and turned into null, so callers test for null instead of
            // catching.
            return new JSONObject(s);
        } catch (Exception e) {
            Log.w(TAG, "parseJson failed " + e);
            return null;
        }
    }

    static void applyIpList(LbsManager m, List<InetSocketAddress> list) {
        for (InetSocketAddress address : list) {
            // Each address gets its own stat session of link type 4, the same type connectTo gives
            // the link.
            m.hostResolver.connectTo(address, m.sessionStats.startLbs(m.sessionKey, (byte) 4, address.toString()));
        }
    }

    static void applyUrlList(LbsManager m, short version, List<String> list) {
        // The list is copied before saving, so later changes to the caller's list don't reach the
        // cache.
        m.dnsCache.saveLbsIpUrl(version, new ArrayList<>(list));
    }

    static void applyProxyList(LbsManager m, short version, List<InetSocketAddress> list) {
        m.dnsCache.saveDropboxLbsProxys(version, list);
    }

    static void applyPendingAddresses(LbsManager m, List<InetSocketAddress> list) {
        // Same as applyIpList: each address is linked at once.
        applyIpList(m, list);
    }

    /*------------------------------ callbacks ------------------------------*/

    /**
     * Result of resolving one LBS host name.
     */
    interface LbsCallback {
        void onResolved(String statKey, byte linkType, String host, ArrayList<InetAddress> addresses, int port);
    }

    /**
     * One connect attempt: resolves the hosts, opens a link per result and keeps the first link
     * that connects.
     */
    static final class HostResolver {
        final LbsManager manager;
        ArrayList<InetAddress> configuredHostIps;
        ArrayList<InetAddress> primaryIps;
        ArrayList<InetAddress> secondaryIps;
        ArrayList<InetAddress> tertiaryIps;
        /**
         * Holds the links whose connect call returned true and that are still racing; this list's
         * monitor also guards unresolved.
         */
        final List<LbsLink> pendingLinks = new ArrayList<>();
        /**
         * Host names whose resolution has not come back yet.
         */
        int unresolved;
        private boolean active;
        private long startTime;
        /**
         * Fires after the request plus response timeout and fails the attempt only if it is still
         * running and no link was selected.
         */
        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                if (isActive() && !manager.isLoggedIn()) {
                    Log.w(TAG, "LbsManager connect timeout");
                    fail();
                }
            }
        };

        HostResolver(LbsManager manager) {
            this.manager = manager;
        }

        synchronized boolean isActive() {
            return active;
        }

        /**
         * In test mode one link goes to the test address; otherwise each configured host name is
         * resolved and linked.
         */
        void start() {
            // active and startTime share the HostResolver monitor; startTime is the base for the
            // useTime reported on success or failure.
            synchronized (this) {
                active = true;
                startTime = SystemClock.elapsedRealtime();
            }
            manager.handler.postDelayed(timeoutTask, TimeoutConfig.getRequestTimeout() + TimeoutConfig.getResponseTimeout());
            final HostResolveCallback resolved = new HostResolveCallback(this);
            if (manager.config.isTestMode()) {
                String host = manager.config.getLbsIp();
                synchronized (pendingLinks) {
                    // One pending resolution stands for the test host, so the decrement in
                    // onResolved brings it to 0.
                    unresolved = 1;
                }
                manager.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String statKey = manager.sessionStats.startLbs(manager.sessionKey, (byte) 0, host);
                        // Test mode skips DNS: an empty address list with link type 0 and the LBS
                        // port goes straight to the resolve callback.
                        onResolved(resolved, statKey, (byte) 0, host, new ArrayList<>(), manager.config.getLbsPort());
                    }
                });
                return;
            }
            // The count is set before any task starts, so an early callback's decrement cannot
            // reach zero while other hosts are still outstanding. With two hosts, unresolved
            // starts at 2; with none, no task runs and only timeoutTask ends the attempt.
            String[] hosts = {getPrimaryHost(manager), getSecondaryHost(manager), getTertiaryHost(manager)};
            synchronized (pendingLinks) {
                unresolved = 0;
                for (String host : hosts) {
                    if (host != null) {
                        unresolved++;
                    }
                }
            }
            for (int i = 0; i < hosts.length; i++) {
                if (hosts[i] == null) {
                    continue;
                }
                // Link type follows the host index: 1 primary, 2 secondary, 3 tertiary.
                new DnsResolveTask(manager, hosts[i], (byte) (i + 1), manager.config.getLbsIp(), new LbsCallback() {
                    @Override
                    public void onResolved(String statKey, byte linkType, String host, ArrayList<InetAddress> addresses, int port) {
                        HostResolver.this.onResolved(resolved, statKey, linkType, host, addresses, port);
                    }
                }, getPort(manager)).start();
            }
        }

        private void onResolved(HostResolveCallback resolved, String statKey, byte linkType, String host, ArrayList<InetAddress> addresses, int port) {
            // The callback runs before unresolved drops, so when onLinkError checks the counts
            // afterwards, any link the callback added to pendingLinks is already counted.
            resolved.onResolved(statKey, linkType, host, addresses, port);
            synchronized (pendingLinks) {
                unresolved--;
            }
            manager.onLinkError();
        }

        void connectTo(InetSocketAddress address, String statKey) {
            LbsLink link = new LbsLink(manager.context, manager, manager.config, manager.proxyManager, (byte) 4, statKey, manager.sessionStats);
            // Only a link whose connect call returned true joins the race; a false result leaves
            // nothing to track.
            if (link.connect(address, null)) {
                synchronized (pendingLinks) {
                    pendingLinks.add(link);
                }
            }
        }

        /**
         * Called under manager.lock once a link is selected: the other links are closed and the
         * listener learns that the link is up.
         */
        void onLinkSelected(LbsLink link) {
            // Kept as the last selected link after stop clears pendingLinks.
            manager.lbsLink = link;
            manager.failedCount = 0;
            // Ending the attempt here closes the other racing links and cancels the timer, so no
            // later error or timeout can fail an attempt that succeeded.
            stop(link);
            manager.dnsCache.saveSuccessLbsAddress(manager.config.getLbsIp(), link.remoteAddress, link.proxyInfo);
            // Measured before posting, so the reported time leaves out the handler delay.
            final long useTime = SystemClock.elapsedRealtime() - startTime;
            final LbsLink selected = link;
            manager.handler.post(new Runnable() {
                @Override
                public void run() {
                    manager.lbsListener.onLbsLinkReport2(true, false, useTime, selected.proxyInfo != null, selected.remoteAddress);
                    manager.lbsListener.onLbsLinkConnect(true, false);
                }
            });
        }

        /**
         * Ends the attempt, closing every pending link but the one kept.
         */
        void stop(LbsLink keep) {
            synchronized (this) {
                active = false;
            }
            // Removing the timer keeps a stale timeout from failing a later attempt, since the
            // task only checks that some attempt is active.
            manager.handler.removeCallbacks(timeoutTask);
            ArrayList<LbsLink> links;
            synchronized (pendingLinks) {
                // The list is copied and cleared under the lock and the links are closed outside
                // it, so close runs without holding pendingLinks.
                links = new ArrayList<>(pendingLinks);
                pendingLinks.clear();
                unresolved = 0;
            }
            for (LbsLink l : links) {
                // The kept link stays open; with null, every link is closed.
                if (l != keep) {
                    l.close();
                }
            }
        }

        /**
         * Every link failed: the queued requests are failed.
         */
        void fail() {
            final long useTime = SystemClock.elapsedRealtime() - startTime;
            stop(null);
            // fail reports on the calling thread, unlike onLinkSelected, which posts its reports
            // to the handler.
            manager.failedCount++;
            manager.lbsListener.onLbsLinkReport2(false, true, useTime, false, null);
            manager.lbsListener.onLbsLinkConnect(false, true);
        }

        /**
         * A random address from the list.
         */
        static InetAddress pickAddress(HostResolver resolver, ArrayList<InetAddress> addresses) {
            // An empty list makes nextInt(0) throw IllegalArgumentException, so callers must pass
            // a non-empty list.
            return addresses.get(new Random().nextInt(addresses.size()));
        }
    }
}
