/*
 * Routes LBS requests through an LbsManager connection, queuing them while not logged in and
 * draining the queue when the link reports its connect result. send and close re-arm a 40-second
 * idle task that disables the manager. send and the online-state callback also post a check on the
 * request handler; that check re-enables the manager and reconnects for the first queued request
 * when the network comes up or changes type. Link events are passed on to an optional
 * LbsLinkListener set through setLbsConfig. The pending list is guarded by its own monitor because
 * link callbacks and the handler thread both touch it.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import android.content.Context;
import android.os.Handler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.rtm.ChannelSendOpt;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.rtm.internal.ChannelOptions;
import sg.bigo.opensdk.rtm.internal.Exchange;
import sg.bigo.opensdk.rtm.internal.LbsStorage;
import sg.bigo.opensdk.rtm.internal.RequestCallback;
import sg.bigo.opensdk.rtm.internal.RtmTransport;
import sg.bigo.opensdk.rtm.internal.SdkConfigProvider;
import sg.bigo.opensdk.rtm.internal.TimeoutConfig;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyManager;
import sg.bigo.opensdk.rtm.internal.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.internal.stat.StatReporter;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.NetworkUtils;

/**
 * 40 秒内没有请求就主动断开LBS连接
 */
public final class LbsImpl extends RtmTransport implements sg.bigo.common.y.x, LbsLinkListener {
    private final Context context;

    private final LbsStorage networkData;
    private final ProxyManager proxy;
    private SessionStatManager sender;

    final LbsManager connector;
    private LbsLinkListener listener;
    private final SdkConfigProvider settings;
    LbsEventListener callback;

    /**
     * All deferred work (queued requests, the idle task and the network check) runs on this single
     * request handler.
     */
    private final Handler handler = HandlerHolder.getRequestHandler();
    /**
     * Requests waiting for login; postLbsOperation rejects a new request whose key matches one
     * already here, so each key appears at most once.
     */
    private final List<LbsRequest> pendingRequests = new ArrayList<>();
    /**
     * Network state seen at the last check; checkNetworkChange compares against it to detect a
     * regained connection or a switch of network type.
     */
    private boolean networkAvailable;
    private int lastNetworkId;

    public LbsImpl(Context context, SdkConfigProvider settings, StatReporter reporter) {
        this.context = context;
        this.settings = settings;

        // Storage is built first because both the proxy manager and the LbsManager take it; the
        // manager also gets this object as its link listener.
        this.networkData = new NetworkData(this.context, this.settings);
        this.proxy = new ProxyManager(this.context, this.networkData, settings);
        this.sender = new SessionStatManager(context, reporter);
        this.connector = new LbsManager(this.context, this.settings, this, this.networkData, this.proxy, this.sender);

        sg.bigo.common.y.y.z().z(this.context);
        sg.bigo.common.z.z.y.z().z(this.context);

        // Initial snapshot, so the first posted check reconnects only if the state has changed
        // since construction.
        this.networkAvailable = NetworkUtils.isNetworkConnected(this.context);
        this.lastNetworkId = NetworkUtils.getNetworkType(this.context);

        sg.bigo.common.y.y.z().z(this);
    }

    @Override
    public final void setLbsConfig(LbsLinkListener listener) {
        this.listener = listener;
    }

    int count = 0;
    int limit = 3;

    /**
     * Bypasses the pending queue, the dedupe check and the idle timer, handing the message
     * straight to the manager.
     */
    protected final <E extends ProtoMessage> void sendMessage(ProtoMessage msg, RequestCallback<E> callback) {
        final LbsManager connector = this.connector;
        final RequestCallback<E> callbackRef = callback;
        final ProtoMessage proto = msg;

        LbsManager manager = connector;
        RequestCallback<E> requestCb = callbackRef;

        // response timeout with 2 resends, sent over TCP
        manager.sendInternal(proto, new ChannelOptions.OptionsBuilder().timeout(TimeoutConfig.getResponseTimeout()).resend(2).build(),
                ChannelSendOpt.CHANNEL_TCP_SEND, requestCb);
    }

    @Override
    public final boolean isConnected() {
        return this.connector.lbsLink.isConnected();
    }

    @Override
    public final boolean isLoggedIn() {
        return this.connector.isLoggedIn();
    }

    /**
     * Disables the LBS link and cancels the pending disconnect task.
     */
    public final void stopDisconnectTimeout() {
        // This is also what the idle task runs, so after 40 s without a send, close or online
        // event the manager is disabled; checkNetworkChange re-enables it only on a regained or
        // changed network.
        this.connector.setEnabled(false);

        Log.v("tobsdk-net-lbs", "stopDisconnectTimeout");
        this.handler.removeCallbacks(this.disconnectTask);
    }

    @Override
    public final SessionStatManager getStatus() {
        return sender;
    }

    @Override
    public final <Req extends ProtoMessage, Res extends ProtoMessage> boolean send(Exchange<Req, Res> exchange) {
        // Each send pushes the idle deadline back, so the link stays enabled while traffic
        // continues.
        this.restartDisconnectTimeout();
        this.checkNetworkChange();
        return this.postLbsOperation(new LbsRequest<>(exchange.getKey(), this, exchange));
    }

    @Override
    public final void setProxyConfig(LbsEventListener callback) {
        this.callback = callback;
    }

    @Override
    public final void close() {
        // Restarts the idle timer and, if not logged in, starts a connect under a freshly started
        // stats session.
        this.restartDisconnectTimeout();
        if (!this.connector.isLoggedIn()) {
            this.connector.connect(this.sender.startSession());
        }
    }

    @Override
    public final void z(boolean isOnline) {
        Log.i("tobsdk-net-lbs", "LbsImpl.onNetworkStateChanged available:" + isOnline);
        if (isOnline && this.connector != null) {
            // Coming online resets the manager's failure counter, so later reconnect attempts are
            // not counted against earlier failures.
            this.connector.failedCount = 0;
        }
        this.restartDisconnectTimeout();
        this.checkNetworkChange();
    }

    @Override
    public final void onLbsLinkConnect(boolean isConn, boolean isToClearQueue) {
        Log.i("tobsdk-net-lbs", "onLbsLinkConnect  connected = [" + isConn + "]+ clearQueue = [" + isToClearQueue + "] ");
        ArrayList<LbsRequest> pendingsToProcess = new ArrayList<>();
        // Requests are copied under the lock and then posted or failed outside it, so no request
        // callback runs while the monitor is held.
        synchronized (pendingRequests) {
            if (pendingRequests.isEmpty()) {
                //if no pending request, we won't check 'connected' state even if it's updated
                return;
            }
            pendingsToProcess.addAll(pendingRequests);
            // With (false, false) the queue stays intact and nothing is posted or failed; the
            // requests wait for a later connect result.
            if (isConn || isToClearQueue) {
                pendingRequests.clear();
            }
        }
        if (isConn) {
            //lbs link is OK, let these calls go directly without waiting
            for (LbsRequest request : pendingsToProcess) {
                handler.post(request);
            }
        } else if (isToClearQueue) {
            for (LbsRequest request : pendingsToProcess) {
                // A cleared queue after a failed connect fails every copied request through
                // onFinished(false).
                request.onFinished(false);
            }
        }
        // Because of the early return above, the listener hears about a connect result only when
        // requests were pending.
        if (listener != null) {
            listener.onLbsLinkConnect(isConn, isToClearQueue);
        }
    }

    /**
     * A link failed to connect; the connect attempt fails once no link is left.
     */
    final void onLbsError(int code) {
        Log.w("tobsdk-net-lbs", "LbsImpl.onLbsError " + code);
        this.connector.onLinkError();
    }

    @Override
    public final void onLbsLinkReport2(boolean isConnected, boolean clearsDisconnectedQueue, long activeTime, boolean TLSHandshaked, InetSocketAddress server) {
        Log.i("tobsdk-net-lbs", "onLbsLinkReport() called with: result = [" + isConnected + "], clearQueue = [" + clearsDisconnectedQueue + "], connectionUseTime = [" + activeTime + "], proxyEnabled = [" + TLSHandshaked + "], socketAddress = [" + server + "]");
        if (listener != null) {
            listener.onLbsLinkReport2(isConnected, clearsDisconnectedQueue, activeTime, TLSHandshaked, server);
        }
    }

    private <Req extends ProtoMessage, Res extends ProtoMessage> boolean postLbsOperation(LbsRequest<Req, Res> newElement) {
        // Example: while logged out, two sends with matching keys queue the first and trigger a
        // connect, and the second returns false; once logged in, each request is posted directly
        // with no duplicate check.
        if (!this.connector.isLoggedIn()) {
            synchronized (this.pendingRequests) {
                for (Exchange<ProtoMessage, ProtoMessage> oldElement : this.pendingRequests) {
                    if (oldElement.matchesKey((Exchange<ProtoMessage, ProtoMessage>) newElement)) {
                        Log.w("tobsdk-net-lbs", "LbsImpl.postLbsOperation:a same request is pending: " + newElement);
                        return false;
                    }
                }
                this.pendingRequests.add(newElement);
            }
            // connect is called outside the lock, using the new request's label.
            this.connector.connect(newElement.label);
        } else {
            this.handler.post(newElement);
        }
        return true;
    }

    private Runnable disconnectTask = new Runnable() {
        @Override
        public final void run() {
            Log.d("tobsdk-net-lbs", "mDisconnectTask run()");
            stopDisconnectTimeout();
        }
    };

    private void restartDisconnectTimeout() {
        Log.v("tobsdk-net-lbs", "restartDisconnectTimeout");
        // Removing before reposting keeps at most one idle task pending.
        handler.removeCallbacks(this.disconnectTask);
        handler.postDelayed(this.disconnectTask, 40000);
    }

    /**
     * The synchronized modifier only covers posting; the comparison itself runs later on the
     * handler thread, which is where networkAvailable and lastNetworkId are read and written.
     */
    private synchronized void checkNetworkChange() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                boolean isNetworkConn = NetworkUtils.isNetworkConnected(context);
                int networkId = NetworkUtils.getNetworkType(context);
                // Example: moving from one network type to another while staying connected makes
                // the types differ, so the manager is re-enabled; staying connected on the same
                // type does nothing.
                if (isNetworkConn && (!networkAvailable || lastNetworkId != networkId)) {
                    connector.setEnabled(true);

                    synchronized (pendingRequests) {
                        if (!pendingRequests.isEmpty()) {
                            // Reconnects using the label of the oldest queued request.
                            connector.connect(pendingRequests.get(0).label);
                        }
                    }
                }

                // The snapshot is updated on every run, even while offline, so the next connected
                // reading counts as regaining the network.
                networkAvailable = isNetworkConn;
                lastNetworkId = networkId;
            }
        });
    }
}
