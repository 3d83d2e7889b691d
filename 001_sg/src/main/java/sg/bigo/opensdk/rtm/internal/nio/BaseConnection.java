/*
 * Abstract base for one network connection. It holds the target address, an optional proxy, the
 * event callback and a byte codec, plus counters and timestamps for subclasses to fill. Each
 * instance takes a process-wide id from an atomic counter. The static create factory always builds
 * a TcpConnection, choosing the proxy from ProxyManager settings when they are set.
 */
package sg.bigo.opensdk.rtm.internal.nio;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.opensdk.rtm.codec.ByteBufferCodec;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyManager;
import sg.bigo.opensdk.rtm.internal.stat.SessionStatManager;

public abstract class BaseConnection {
    /**
     * Shared by all connections; incrementAndGet makes ids start at 1 and stay unique across
     * threads.
     */
    private static final AtomicInteger nextId = new AtomicInteger(0);
    protected final int id;
    protected final InetSocketAddress address;
    protected final NetCallback listener;
    protected final ProxyInfo proxy;
    protected final ByteBufferCodec hook;
    protected int mode;
    protected int readyState;
    protected long deadline;
    protected long idleTime;
    protected long bytesSent;
    protected long bytesRecv;
    protected long connectStart;
    protected long connectEnd;
    protected long lastReadTime;
    protected long lastWriteTime;
    protected int errorCount;
    protected int state;
    protected long retryDelay;

    public BaseConnection(InetSocketAddress address, final ProxyInfo proxy, NetCallback listener, ByteBufferCodec hook) {
        this.address = address;
        this.proxy = proxy;
        this.listener = listener;
        this.hook = hook;
        this.id = nextId.incrementAndGet();
    }

    public static BaseConnection create(InetSocketAddress address, ProxyInfo proxy, ProxyManager proxyManager, NetCallback listener, ByteBufferCodec hook, String name, SessionStatManager stat) {
        final ProxyInfo defaultProxyInfo = proxy;
        ProxyInfo proxyInfo;
        final int code = proxyManager.proxyPriority;
        final int version = proxyManager.proxyWeight;
        // A nonzero proxyPriority builds a new ProxyInfo from the manager's proxyWeight,
        // proxyPriority cast to short, and two empty strings. A zero priority keeps the proxy
        // passed in, which may be null.
        if (code != 0) {
            proxyInfo = new ProxyInfo(version, (short) code, "", "");
        } else {
            proxyInfo = defaultProxyInfo;
        }
        BaseConnection tcpConnection = new TcpConnection(address, proxyInfo, listener, hook, name, stat);
        return tcpConnection;
    }

    public abstract boolean connect();

    public abstract void close();

    public abstract boolean write(ByteBuffer data);

    public final ProxyInfo getProxy() {
        return this.proxy;
    }

    public final boolean hasProxy() {
        return this.proxy != null;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getId() {
        return this.id;
    }
}
