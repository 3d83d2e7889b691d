/*
 * Drives one non-blocking TCP link through an optional SOCKS5 proxy handshake and an optional key
 * exchange, then splits the incoming byte stream into length-prefixed packets for a listener.
 * connect opens the channel, isConnectPending finishes the connect and starts the next phase, and
 * onReadable routes each read by connState, which moves from 1 (connecting) through 2–4 (SOCKS
 * greeting, auth, connect request) and 5 (key exchange) to 6 (ready) or 7 (closed). One timeout
 * posted on a handler guards every phase before 6 and is restarted at each step. Outgoing data
 * goes through the codec and then doSend, which keeps unsent bytes in pendingSendBuffer under
 * sendLock until onWritable flushes them. Timeouts, read failures and send overflow end in
 * handleError, which closes the channel and notifies the listener.
 */
package sg.bigo.opensdk.rtm.internal.nio;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.rtm.codec.ByteBufferCodec;
import sg.bigo.opensdk.rtm.internal.TimeoutConfig;
import sg.bigo.opensdk.rtm.internal.header.AddressedMessage;
import sg.bigo.opensdk.rtm.internal.header.ByteFlags;
import sg.bigo.opensdk.rtm.internal.header.Endian;
import sg.bigo.opensdk.rtm.internal.header.EncodedPacket;
import sg.bigo.opensdk.rtm.internal.header.PacketHeader;
import sg.bigo.opensdk.rtm.internal.header.SmallHeader;
import sg.bigo.opensdk.rtm.internal.header.Payload;
import sg.bigo.opensdk.rtm.internal.proxy.ProxyInfo;
import sg.bigo.opensdk.rtm.internal.stat.SessionStat;
import sg.bigo.opensdk.rtm.internal.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.rtmexchangekey.ExchangeKeyConfig;
import sg.bigo.opensdk.rtm.util.NetworkInfoUtil;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;

public final class TcpConnection extends BaseConnection implements NioTarget {

    /**
     * Record of one outgoing buffer kept in the sendItems history; blocked is true when the buffer
     * was merged into pending data or only partly written.
     */
    public static final class SendItem {
        public boolean blocked;
        public int length;
        public long time;
        public int uri;

        @Override
        public final String toString() {
            // uri is masked to an unsigned 32-bit value, so a uri with the top bit set prints as a
            // positive number; for example -1 prints as 4294967295.
            return "SendItem{time=" + this.time + ", uri=" + (((long) this.uri) & 0xffffffffL) + ", len=" + this.length + ", blocked=" + this.blocked + '}';
        }
    }

    /**
     * Guards pendingSendBuffer and sendItems while doSend merges, writes or requeues them, and
     * while onWritable checks for pending data.
     */
    private final Object sendLock;
    /**
     * Handshake phase: 0 new, 1 connecting, 2 SOCKS greeting sent, 3 SOCKS auth sent, 4 SOCKS
     * connect sent, 5 key exchange sent, 6 ready for packets, 7 closed. Tests such as < 6 in the
     * timeout and < 4 in handleError rely on this order.
     */
    int connState;
    private SocketChannel channel;
    /**
     * Identifies this link in every SessionStatManager report and in the log lines.
     */
    String linkKey;
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * Takes at most 8192 bytes per onReadable call; it is cleared before each read and flipped
     * before the bytes are routed.
     */
    private ByteBuffer readBuffer;
    /**
     * Holds decoded bytes until whole packets are present; parsePackets grows it in 8192-byte
     * steps when incoming data would not fit.
     */
    private ByteBuffer packetBuffer;
    /**
     * Bytes accepted but not yet written to the socket, kept flipped and ready to write; null
     * means nothing is queued.
     */
    private ByteBuffer pendingSendBuffer;
    /**
     * Shared by every connection; set when any connection drops its link because the unsent
     * remainder exceeded 10240 bytes, and never reset in this class.
     */
    public static boolean overLimit = false;
    /**
     * Holds the sendItems lists themselves (the same list objects, not copies) of up to 4
     * connections that hit the send limit, oldest dropped first; access is synchronized on this
     * list.
     */
    public static LinkedList<LinkedList<SendItem>> pendingQueues = new LinkedList<>();
    /**
     * History of recent sends for this connection, trimmed to 128 entries on the normal path and
     * to 256 when a send is merged into pending data.
     */
    private LinkedList<SendItem> sendItems;


    @Nullable
    private SessionStatManager callback;

    /**
     * Only allocates buffers and reads the two timeouts; no socket is opened until connect.
     * connectTimeout bounds the TCP connect, and readTimeout bounds each handshake reply and is
     * also set as the socket read timeout.
     */
    public TcpConnection(InetSocketAddress address, ProxyInfo proxy, NetCallback listener, ByteBufferCodec hook, String linkKey, SessionStatManager callback) {
        super(address, proxy, listener, hook);
        this.readBuffer = ByteBuffer.allocate(8192);
        this.packetBuffer = ByteBuffer.allocate(32768);
        this.sendLock = new Object();
        this.connState = 0;
        this.sendItems = new LinkedList<>();
        this.connectTimeout = TimeoutConfig.getRequestTimeout();
        this.readTimeout = TimeoutConfig.getResponseTimeout();
        this.linkKey = linkKey;
        this.callback = callback;
    }

    /**
     * As a field initializer this is set before the constructor body runs, so it is ready for the
     * first startTimeout in connect.
     */
    private Handler handler  = HandlerHolder.getDaemonHandler();

    /**
     * Fires when a handshake phase did not finish in time. It reads connState when it runs, so a
     * link that already reached 6 or was closed (7) ignores a stale post.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public final void run() {
            // timeoutCount is static, so three key-exchange timeouts in a row across all
            // connections, with no exchange reply in between, force a key refresh and restart the
            // count.
            if (TcpConnection.this.connState == 5 && TcpConnection.timeoutCount.incrementAndGet() >= 3) {
                ExchangeKeyConfig.setForceKeyRefresh(true);
                TcpConnection.timeoutCount.set(0);
            }
            // Every phase before ready counts, including 0 and 1 where the TCP connect itself has
            // not finished.
            if (TcpConnection.this.connState < 6) {
                Log.e("tobsdk-net-tcp", "TCP connecting timeout " + TcpConnection.this.address);
                if (TcpConnection.this.callback != null) {
                    TcpConnection.this.callback.setConnError(TcpConnection.this.linkKey, (byte) 101);
                }
                TcpConnection.this.handleError();
            }
        }
    };

    /**
     * Starts a non-blocking connect to the proxy if one is set, else to the target, and registers
     * the connection with NioRunner. Returns true once the connect was started; on an exception or
     * AssertionError it reports a stats error, tears the link down through handleError and returns
     * false.
     */
    @Override
    public final boolean connect() {
        Log.i("tobsdk-net-tcp", "TCP Connecting to: " + this.address + " proxy=" + this.proxy + " connId = " + this.id + ", linkkey=" + this.linkKey);
        // The timeout is armed before the socket is opened so a connect that never completes is
        // still caught; the catch blocks cancel it because handleError follows at once.
        this.startTimeout((long) this.connectTimeout);
        // bytesSent holds the start time here so the failure logs can report the elapsed
        // milliseconds.
        this.bytesSent = SystemClock.elapsedRealtime();
        try {
            this.channel = SocketChannel.open();
            this.channel.configureBlocking(false);
            this.channel.socket().setSoTimeout(this.readTimeout);
            this.channel.socket().setTcpNoDelay(true);
            this.channel.connect(this.proxy != null ? this.proxy.getSocketAddress() : this.address);
            this.connState = 1;
            // The new socket starts with nothing queued to send.
            this.pendingSendBuffer = null;
            NioRunner.getInstance().register(this, 8);
            return true;
        } catch (Exception e) {
            int elapsed = (int) (SystemClock.elapsedRealtime() - this.bytesSent);
            Log.e("tobsdk-net-tcp", "TCP connect to " + this.address + " proxy=" + this.proxy + " failed, time use " + elapsed);
            this.cancelTimeout();
            if (this.callback != null) {
                this.callback.setConnError(this.linkKey, SessionStat.ERR_CONNECT_EXCEPTION);
            }
            e.getMessage();
            this.handleError();
        }  catch (AssertionError ex) {
            int elapsed = (int) (SystemClock.elapsedRealtime() - this.bytesSent);
            Log.e("tobsdk-net-tcp", "TCP connect to " + this.address + " proxy=" + this.proxy + " failed, time use " + elapsed);
            this.cancelTimeout();
            if (this.callback != null) {
                this.callback.setConnError(this.linkKey, SessionStat.ERR_CONNECT_ASSERTION);
            }
            ex.getMessage();
            this.handleError();
        }

        return false;
    }

    /**
     * Completes the pending connect and starts the next phase: the SOCKS greeting when proxied,
     * the key exchange when a codec returns a key, or straight to ready. Returns false while the
     * connect is still in progress or after an error, and true once connected and the next phase
     * has begun.
     */
    @Override
    public final boolean isConnectPending() {
        try {
            // Not pending means no connect is in progress on this channel, so the link is torn
            // down.
            if (!this.channel.isConnectionPending()) {
                Log.e("tobsdk-net-tcp", "TCP is not in connection pending state.");
                this.cancelTimeout();
                this.handleError();
                if (this.callback != null) {
                    this.callback.setConnError(this.linkKey, SessionStat.ERR_NOT_CONNECTION_PENDING);
                }
                return false;
            } else if (!this.channel.finishConnect()) {
                Log.e("tobsdk-net-tcp", "TCP still connecting..." + this.address + " proxy=" + this.proxy + " connId = " + this.id + ", linkkey=" + this.linkKey);
                return false;
            } else {
                Log.i("tobsdk-net-tcp", "TCP Connected to: " + this.address + " proxy=" + this.proxy + " connId = " + this.id + ", linkkey=" + this.linkKey);
                this.cancelTimeout();
                // bytesRecv records when the TCP connect completed.
                this.bytesRecv = SystemClock.elapsedRealtime();
                // With a proxy, the key exchange waits until the SOCKS connect reply is handled in
                // onReadable state 4.
                if (this.proxy != null) {
                    if (this.callback != null) {
                        this.callback.setConnProc(this.linkKey, (byte) 3);
                    }
                    this.sendSocksExchange();
                    this.connState = 2;
                    this.startTimeout((long) this.readTimeout);
                } else if (this.hook == null) {
                    this.connState = 6;
                    if (this.listener != null) {
                        this.connectEnd = SystemClock.elapsedRealtime();
                        this.listener.onLinkConnected(this);
                    }
                } else {
                    ByteBuffer keyBuffer;
                    try {
                        keyBuffer = this.hook.create();
                    } catch (Exception e) {
                        Log.e("tobsdk-net-tcp", "TCP getCryptKey failed connId = " + this.id + ", linkkey=" + this.linkKey, e);
                        e.getMessage();
                        this.handleError();
                        if (this.callback != null) {
                            this.callback.setConnError(this.linkKey, SessionStat.ERR_GET_CRYPT_KEY);
                        }
                        return false;
                    }
                    // A null key means the codec needs no exchange, so the link goes straight to
                    // ready below.
                    if (keyBuffer != null) {
                        this.connState = 5;
                        this.startTimeout((long) this.readTimeout);
                        if (this.callback != null) {
                            this.callback.setConnProc(this.linkKey, (byte) 4);
                        }
                        Log.i("tobsdk-net-tcp", "send exchangekey to server, connId = " + this.id + " kReadTimeout is " + this.readTimeout);
                        // send passes the key through hook.encode before doSend.
                        send(keyBuffer);
                        return true;
                    }
                    this.connState = 6;
                    if (this.listener != null) {
                        this.connectEnd = SystemClock.elapsedRealtime();
                        this.listener.onLinkConnected(this);
                    }
                }
                return true;
            }
        } catch (IOException e2) {
            Log.e("tobsdk-net-tcp", "TCP onConnected exception  connId = " + this.id + ", linkkey=" + this.linkKey, e2);
            this.cancelTimeout();
            e2.getMessage();
            this.handleError();
        } catch (NoConnectionPendingException e3) {
            Log.e("tobsdk-net-tcp", "TCP onConnected exception  connId = " + this.id + ", linkkey=" + this.linkKey, e3);
            this.cancelTimeout();
            e3.getMessage();
            this.handleError();
        } catch (NullPointerException e4) {
            Log.e("tobsdk-net-tcp", "TCP onConnected exception  connId = " + this.id + ", linkkey=" + this.linkKey, e4);
            this.cancelTimeout();
            e4.getMessage();
            this.handleError();
        }
        return false;
    }

    /**
     * Reads once from the channel and routes the bytes by connState: SOCKS replies in 2–4, the key
     * exchange reply in 5 and framed packets in 6. Each SOCKS and key reply is parsed straight
     * from this single read, with no buffering across reads.
     */
    @Override
    public final void onReadable() {
        if (this.channel == null) {
            Log.e("tobsdk-net-tcp", "TCP trying to read null channel " + this.address + " proxy=" + this.proxy + " connId = " + this.id + ", linkkey=" + this.linkKey);
            return;
        }
        // lastReadTime is set before the read, so it also moves when the read fails.
        this.lastReadTime = SystemClock.elapsedRealtime();
        try {
            this.readBuffer.clear();
            int read = this.channel.read(this.readBuffer);
            // A result of 0 is handled the same as -1, as the server closing the link.
            if (read <= 0) {
                Log.e("tobsdk-net-tcp", "TCP read -1, server close conn: " + this.address + " proxy=" + this.proxy + ", linkkey=" + this.linkKey);
                markServerClosed();
                if (this.callback != null) {
                    this.callback.setConnError(this.linkKey, SessionStat.ERR_SERVER_CLOSED);
                }
                this.handleError();
                return;
            }
            // deadline records the time of the last successful read and retryDelay adds up the
            // total bytes received.
            this.deadline = SystemClock.elapsedRealtime();
            this.retryDelay += (long) read;
            this.readBuffer.flip();
            ByteBuffer byteBuffer = this.readBuffer;
            ByteBuffer data = byteBuffer;
            // Greeting reply: on success either send username/password auth (state 3) or go
            // straight to the SOCKS connect request (state 4).
            if (this.connState == 2) {
                // Each reply state cancels the timeout first and restarts it only after sending
                // the next request.
                this.cancelTimeout();
                if (!onSocksExchange(byteBuffer)) {
                    return;
                }
                // Auth is chosen from the local proxy setting, not from the method byte in the
                // reply.
                if (this.proxy.isAuthEnabled()) {
                    AddressedMessage authRequest = new AddressedMessage();
                    authRequest.code = (byte) 1;
                    authRequest.host = this.proxy.getUserName();
                    authRequest.path = this.proxy.getPassword();
                    try {
                        // Auth message: version byte 1, user length, user, password length,
                        // password; for user "ab" and password "xyz" the buffer is 3+2+3 = 8
                        // bytes. getBytes uses the platform default charset.
                        byte[] userBytes = authRequest.host.getBytes();
                        byte[] passBytes = authRequest.path.getBytes();
                        ByteBuffer authBuffer = ByteBuffer.allocate(3 + userBytes.length + passBytes.length);
                        authBuffer.order(Endian.byteOrder);
                        authBuffer.put(authRequest.code);
                        authBuffer.put((byte) userBytes.length);
                        authBuffer.put(userBytes);
                        authBuffer.put((byte) passBytes.length);
                        authBuffer.put(passBytes);
                        authBuffer.flip();
                        // A failed auth write is only logged; the state still moves to 3 and the
                        // timeout ends the link if no reply comes.
                        this.channel.write(authBuffer);
                    } catch (IOException e) {
                        Log.w("tobsdk-net-tcp", "send socks auth failed", e);
                    }
                    this.connState = 3;
                    this.startTimeout((long) this.readTimeout);
                    return;
                }
                // connectStart and onConnected mark the end of proxy negotiation, before the
                // target connect request is sent.
                this.connectStart = SystemClock.elapsedRealtime();
                if (this.listener != null) {
                    this.listener.onConnected();
                }
                this.sendSocksConnect();
                this.connState = 4;
                this.startTimeout((long) this.readTimeout);
            } else if (this.connState == 3) {
                this.cancelTimeout();
                if (!onSocksAuth(byteBuffer)) {
                    return;
                }
                this.connectStart = SystemClock.elapsedRealtime();
                if (this.listener != null) {
                    this.listener.onConnected();
                }
                this.sendSocksConnect();
                this.connState = 4;
                this.startTimeout((long) this.readTimeout);
            } else if (this.connState == 4) {
                this.cancelTimeout();
                if (!onSocksConnect(byteBuffer)) {
                    return;
                }
                if (this.hook != null) {
                    ByteBuffer keyBuffer;
                    try {
                        keyBuffer = this.hook.create();
                    } catch (Exception e2) {
                        Log.e("tobsdk-net-tcp", "TCP getCryptKey failed connId = " + this.id + ", linkkey=" + this.linkKey, e2);
                        if (this.callback != null) {
                            this.callback.setConnError(this.linkKey, SessionStat.ERR_GET_CRYPT_KEY);
                        }
                        e2.getMessage();
                        this.handleError();
                        return;
                    }
                    if (keyBuffer != null) {
                        this.connState = 5;
                        this.startTimeout((long) this.readTimeout);
                        if (this.callback != null) {
                            this.callback.setConnProc(this.linkKey, (byte) 4);
                        }
                        send(keyBuffer);
                        return;
                    }
                    this.connState = 6;
                    if (this.listener != null) {
                        this.connectEnd = SystemClock.elapsedRealtime();
                        this.listener.onLinkConnected(this);
                        return;
                    }
                    return;
                }
                this.connState = 6;
                if (this.listener != null) {
                    this.connectEnd = SystemClock.elapsedRealtime();
                    this.listener.onLinkConnected(this);
                }
            } else if (this.connState == 5) {
                onExchangeKey(byteBuffer);
            } else if (this.connState == 6) {
                // With a codec each read is decoded as one unit before framing; a null result
                // drops those bytes but keeps the link open.
                if (this.hook != null) {
                    data = this.hook.decode(byteBuffer);
                    if (data == null) {
                        Log.w("tobsdk-net-tcp", "TCP receive data decrypt error");
                        return;
                    }
                }
                parsePackets(data);
            } else {
                Log.w("tobsdk-net-tcp", "TCP receive data in invalid conn");
            }
        } catch (IOException e3) {
            Log.e("tobsdk-net-tcp", "TCP onRead exception @" + this.address + " proxy=" + this.proxy + ", linkkey=" + this.linkKey, e3);
            markServerClosed();
            if (this.callback != null) {
                this.callback.setConnError(this.linkKey, SessionStat.ERR_READ_EXCEPTION);
            }
            e3.getMessage();
            this.handleError();
        } catch(NullPointerException  ex) {
            Log.e("tobsdk-net-tcp", "TCP onRead exception @" + this.address + " proxy=" + this.proxy + ", linkkey=" + this.linkKey, ex);
        }
    }

    /**
     * Flushes pendingSendBuffer when called; the lock covers only the null check and the length
     * for the log, and doSend takes it again for the write.
     */
    @Override
    public final void onWritable() {
        int length;
        synchronized (this.sendLock) {
            if (this.pendingSendBuffer == null) {
                return;
            } else {
                length = this.pendingSendBuffer.capacity();
            }
        }
        Log.i("tobsdk-net-tcp", "onWrite send buffer, len:" + length);
        doSend((ByteBuffer) null);
    }

    /**
     * Encodes through the codec when one is set and the buffer is non-null, then hands the result
     * to doSend; a null from encode reaches doSend as null and only flushes pending data.
     */
    private int send(ByteBuffer byteBuffer) {
        ByteBuffer byteBuffer1 = null;
        if (this.hook == null || byteBuffer == null) {
            byteBuffer1 = byteBuffer;
        }else if (this.hook != null) {
            byteBuffer1 = this.hook.encode(byteBuffer);
        }
        return doSend(byteBuffer1);
    }

    /**
     * Returns bytes written, 0 when the buffer was queued behind pending data, -1 on a missing
     * channel, send error or overflow, and -2 when there is nothing to send. While
     * pendingSendBuffer is non-null, new data is appended to it rather than written, keeping byte
     * order; only a call with a null buffer, as from onWritable, writes the pending data.
     */
    private int doSend(ByteBuffer byteBuffer) {
        SendItem sendItemTmp = null;
        if (byteBuffer == null && this.pendingSendBuffer == null) {
            Log.e("tobsdk-net-tcp", "buf mSendBuf all empty ");
            return -2;
        }

        try {
            if (this.channel == null || !this.channel.isConnected()) {
                Log.e("tobsdk-net-tcp", "TCP trying to write null or not connected channel " + this.address + " connId = " + this.id + ", linkkey=" + this.linkKey);
                return -1;
            }

            synchronized (this.sendLock) {
                ByteBuffer readyToSend = null;
                if (this.pendingSendBuffer != null) {
                    Log.w("tobsdk-net-tcp", "send buffer data len: " + this.pendingSendBuffer.capacity());
                    if (byteBuffer != null) {
                        // Merges old and new bytes into one buffer sized by their capacities; 2000
                        // pending plus 500 new gives 2500.
                        readyToSend = ByteBuffer.allocate(this.pendingSendBuffer.capacity() + byteBuffer.capacity());
                        readyToSend.put(this.pendingSendBuffer);
                        readyToSend.put(byteBuffer);
                        readyToSend.flip();
                        sendItemTmp = new SendItem();
                        sendItemTmp.time = System.currentTimeMillis();
                        sendItemTmp.uri = ProtoUtils.getUri(byteBuffer);
                        sendItemTmp.length = byteBuffer.capacity();
                        sendItemTmp.blocked = true;
                        // This path trims the history at 256 entries, while the path below trims
                        // at 128.
                        if (this.sendItems.size() >= 256) {
                            this.sendItems.removeFirst();
                        }
                        this.sendItems.addLast(sendItemTmp);
                    } else {
                        readyToSend = this.pendingSendBuffer;
                    }
                    this.pendingSendBuffer = null;
                }
                if (readyToSend == null) {
                    readyToSend = byteBuffer;
                    if (byteBuffer != null) {
                        sendItemTmp = new SendItem();
                        sendItemTmp.time = System.currentTimeMillis();
                        sendItemTmp.uri = ProtoUtils.getUri(byteBuffer);
                        sendItemTmp.length = byteBuffer.capacity();
                        sendItemTmp.blocked = false;
                        if (this.sendItems.size() >= 128) {
                            Log.w("tobsdk-net-tcp", "remove first sendItem, exceed 128 items");
                            this.sendItems.removeFirst();
                        }
                        this.sendItems.addLast(sendItemTmp);
                    }
                } else if (byteBuffer != null) {
                    // Merged data is not written here; it waits for a flush, so the earlier bytes
                    // still go first.
                    this.pendingSendBuffer = readyToSend;
                    return 0;
                }
                if (readyToSend != null) {
                    int write = this.channel.write(readyToSend);
                    Log.d("tobsdk-net-tcp", "write to server " + write);
                    if (write < 0) {
                        return write;
                    }
                    // The check compares against capacity, so it relies on readyToSend covering
                    // its whole array from position 0, as the merged and copied buffers here do.
                    if (write != readyToSend.capacity()) {
                        Log.w("tobsdk-net-tcp", "send data partly: " + write + "/" + readyToSend.capacity());
                        int result = readyToSend.capacity() - write;
                        // More than 10240 unsent bytes ends the link: 20000 bytes with 5000
                        // written leaves 15000 and fails, while 12000 with 5000 written leaves
                        // 7000, which is kept as pending.
                        if (result > 10240) {
                            Log.e("tobsdk-net-tcp", "send buffer over limit");
                            synchronized (pendingQueues) {
                                // The contains check keeps one entry per connection; at most 4
                                // lists are kept and the oldest is removed first.
                                if (!pendingQueues.contains(sendItems)) {
                                    if (pendingQueues.size() >= 4) {
                                        pendingQueues.removeFirst();
                                    }
                                    pendingQueues.addLast(sendItems);
                                }
                            }
                            overLimit = true;
                            if (callback != null) {
                                callback.setConnError(linkKey, SessionStat.ERR_SEND_BUFFER_OVER_LIMIT);
                            }
                            handleError();
                            return -1;
                        }
                        // Copies the unwritten tail from the backing array at offset write and
                        // flips it for the next write attempt.
                        this.pendingSendBuffer = ByteBuffer.allocate(result);
                        this.pendingSendBuffer.put(readyToSend.array(), write, result);
                        this.pendingSendBuffer.flip();
                        // Registers the connection with NioRunner again after leaving data
                        // pending.
                        NioRunner.getInstance().register(this, 5);
                        // The item just recorded is marked blocked because part of it stayed
                        // unsent.
                        if (sendItemTmp != null) {
                            sendItemTmp.blocked = true;
                        }
                    }
                    // Returns the partial count, so write reports success even when part of the
                    // data is still pending.
                    return write;
                }
                Log.e("tobsdk-net-tcp", "TCP doSend crypt failed");
                return 0;
            }
        } catch (IOException e) {
            Log.e("tobsdk-net-tcp", "TCP doSend exception, " + this.address + " proxy=" + this.proxy + ", linkkey=" + this.linkKey, e);
            if (this.callback != null) {
                this.callback.setConnError(this.linkKey, SessionStat.ERR_SEND_EXCEPTION);
            }
            e.getMessage();
            this.handleError();
            return -1;
        } catch(NullPointerException ex)  {
            Log.e("tobsdk-net-tcp", "TCP doSend exception, " + this.address + " proxy=" + this.proxy + ", linkkey=" + this.linkKey, ex);
        }
        return -1;
    }

    /**
     * Appends decoded bytes to packetBuffer and hands each complete packet to the listener as its
     * own little-endian buffer, leaving a partial packet at the start of packetBuffer for the next
     * read.
     */
    private void parsePackets(ByteBuffer byteBuffer) {
        // Grows to the next multiple of 8192 above the needed size: with 30000 bytes buffered and
        // 5000 incoming, ((5000+30000)/8192+1)*8192 = 40960.
        if (this.packetBuffer.remaining() < byteBuffer.limit()) {
            int position = this.packetBuffer.position();
            ByteBuffer expanded = ByteBuffer.allocate(((byteBuffer.limit() + position) / 8192 + 1) * 8192);
            this.packetBuffer.flip();
            expanded.put(this.packetBuffer);
            this.packetBuffer = expanded;
        }
        this.packetBuffer.put(byteBuffer);
        // Clears the source so readBuffer or the decoded buffer can be filled again.
        byteBuffer.clear();
        // Set after any growth because a newly allocated buffer is big-endian.
        this.packetBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Each packet starts with its total length as a little-endian int
        while (this.packetBuffer.position() >= 4) {
            int dataEnd = this.packetBuffer.position();
            // Absolute read of the length field, which counts its own 4 bytes, so a value below 4
            // cannot be a valid packet and all buffered bytes are dropped.
            int i = this.packetBuffer.getInt(0);
            if (i < 4) {
                Log.e("tobsdk-net-tcp", "TCP invalid packet length " + i + " connId = " + this.id + ", linkkey=" + this.linkKey);
                this.packetBuffer.clear();
                this.handleError();
                return;
            }
            // Partial packet: wait for more data with the bytes kept in place.
            if (dataEnd < i) {
                break;
            }
            // readyState counts delivered packets.
            this.readyState++;
            // Example: 10 bytes buffered with a length of 6 yields a 6-byte packet; compact then
            // moves the other 4 bytes to the start and the loop reads the next length.
            this.packetBuffer.flip();
            this.packetBuffer.limit(i);
            if (this.listener != null) {
                // The packet is copied out so the listener can keep it after packetBuffer is
                // compacted.
                ByteBuffer packet = ByteBuffer.allocate(i);
                packet.order(ByteOrder.LITTLE_ENDIAN);
                packet.put(this.packetBuffer);
                packet.flip();
                this.listener.onBytes(packet);
            }
            this.packetBuffer.position(i);
            this.packetBuffer.limit(dataEnd);
            this.packetBuffer.compact();
        }
    }

    @Override
    public final SelectableChannel getChannel() {
        return this.channel;
    }

    /**
     * Set when the peer ends the stream or a read fails.
     */
    private AtomicBoolean serverClosed = new AtomicBoolean(false);

    private void markServerClosed() {
        this.serverClosed.set(true);
    }

    /**
     * Removes any earlier post first, so each connection has at most one timeout waiting.
     */
    private void startTimeout(long l) {
        this.handler.removeCallbacks(this.connectTimeoutTask);
        this.handler.postDelayed(this.connectTimeoutTask, l);
    }

    /**
     * Shared by all connections; counts key-exchange timeouts in a row and is reset by any
     * exchange reply or after forcing a key refresh.
     */
    private static final AtomicInteger timeoutCount = new AtomicInteger(0);

    private void cancelTimeout() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.connectTimeoutTask);
        }
    }

    /**
     * Closes the link and reports it: onClosed only for a proxied link that failed before the
     * SOCKS connect request (state below 4), then onError whenever a listener exists. The state
     * test runs before close because close sets connState to 7.
     */
    public final void handleError() {
        Log.e("tobsdk-net-tcp", "TCP error happens: " + this.address + " proxy=" + this.proxy + " connId= " + this.id + ", linkkey=" + this.linkKey);
        if (this.listener != null && this.proxy != null && this.connState < 4) {
            this.listener.onClosed();
        }
        this.close();
        if (this.listener != null) {
            this.listener.onError();
        }
    }

    /**
     * Runs only once per link: state 7 marks it closed, so later calls do nothing. It hands the
     * channel to NioRunner, cancels the timeout and drops unsent data.
     */
    @Override
    public final void close() {
        if (this.connState != 7) {
            Log.i("tobsdk-net-tcp", "TCP close channel: " + this.address + " proxy=" + this.proxy + " connId= " + this.id + ", linkkey=" + this.linkKey);
            if (this.channel != null) {
                NioRunner.getInstance().closeChannel(this.channel);
                this.channel = null;
            }
            this.cancelTimeout();
            this.connState = 7;
            this.pendingSendBuffer = null;
            // lastWriteTime records when the link was closed.
            this.lastWriteTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns true only when bytes were written now; a send queued behind pending data returns 0
     * and gives false although the data stays queued. idleTime adds up bytes written and
     * errorCount counts successful writes.
     */
    @Override
    public final boolean write(ByteBuffer byteBuffer) {
        int send = send(byteBuffer);
        if (send > 0) {
            this.idleTime += (long) send;
            this.errorCount++;
        }
        return send > 0;
    }


    /**
     * Greeting reply is version then chosen method; only a method byte of -1 (0xFF, no acceptable
     * method) fails the link.
     */
    private boolean onSocksExchange(ByteBuffer byteBuffer) {
        SmallHeader reply = new SmallHeader();
        reply.type = byteBuffer.get();
        reply.subType = byteBuffer.get();
        if (reply.subType != -1) {
            return true;
        }
        Log.e("tobsdk-net-tcp", "TCP socks5 exchange cmd failed connId = " + this.id);
        if (this.callback != null) {
            this.callback.setConnError(this.linkKey, SessionStat.ERR_SOCKS_EXCHANGE);
        }
        this.handleError();
        return false;
    }


    /**
     * Auth reply is version then status; status 0 is success, and any other value fails and is
     * logged as unsigned.
     */
    private boolean onSocksAuth(ByteBuffer byteBuffer) {
        ByteFlags reply = new ByteFlags();
        reply.major = byteBuffer.get();
        reply.minor = byteBuffer.get();
        if (reply.minor == 0) {
            return true;
        }
        Log.e("tobsdk-net-tcp", "TCP socks5 auth failed connId = " + this.id + " , status = " + (reply.minor & 255));
        if (this.callback != null) {
            this.callback.setConnError(this.linkKey, SessionStat.ERR_SOCKS_AUTH);
        }
        this.handleError();
        return false;
    }


    /**
     * Parses the SOCKS5 connect reply: version, reply code, reserved byte, address type, bound
     * address (into token for type 1, or a length-prefixed name for type 3), then the port as an
     * unsigned short. Any non-zero reply code fails the link.
     */
    private boolean onSocksConnect(ByteBuffer byteBuffer) {
        PacketHeader reply = new PacketHeader();
        reply.version = byteBuffer.get();
        reply.kind = byteBuffer.get();
        reply.mode = byteBuffer.get();
        reply.status = byteBuffer.get();
        if (reply.status == 1) {
            byteBuffer.get(reply.token);
        } else if (reply.status == 3) {
            byte[] nameBytes = new byte[byteBuffer.get()];
            byteBuffer.get(nameBytes);
            reply.name = new String(nameBytes);
        }
        reply.seq = ((short) byteBuffer.getShort()) & 65535;
        if (reply.kind != 0) {
            Log.e("tobsdk-net-tcp", "TCP socks5 connect failed connId = " + this.id + ", reply = " + reply.kind);
            if (this.callback != null) {
                this.callback.setConnError(this.linkKey, SessionStat.ERR_SOCKS_CONNECT);
            }
            this.handleError();
            return false;
        }
        // The bound address is stored in state only when it is non-zero, not private and not the
        // proxy's own IP.
        int proxyIp = this.proxy.getProxyIp();
        int boundIp = NetworkInfoUtil.bytesToInt(reply.token);
        boolean isPrivateAddress = NetworkInfoUtil.isPrivateAddress(reply.token);
        if (!(boundIp == 0 || isPrivateAddress || boundIp == proxyIp)) {
            this.state = boundIp;
        }
        return true;
    }


    /**
     * Reads the key exchange reply through hook.size: 0 makes the link ready, 2 sends a new key
     * through the codec, 3 or 4 send a new key through doSend. Any other result, a null new key or
     * a create failure ends the link with ERR_READ_CRYPT_KEY.
     */
    private void onExchangeKey(ByteBuffer byteBuffer) {
        // Any reply, even a failing one, resets the shared timeout streak.
        timeoutCount.set(0);
        boolean handled = false;
        if (this.hook != null) {
            int res = this.hook.size(byteBuffer);
            Log.i("tobsdk-net-tcp", "readCryptKey result res " + res + " connId = " + this.id);
            if (res == 0) {
                this.connState = 6;
                this.cancelTimeout();
                if (this.listener != null) {
                    this.connectEnd = SystemClock.elapsedRealtime();
                    this.listener.onLinkConnected(this);
                }
                handled = true;
            } else if (res == 2) {
                Log.w("tobsdk-net-tcp", "TCP readCryptKey time stamp error, will retry " + this.id + ", data.len=" + byteBuffer.limit());
                try {
                    ByteBuffer keyBuffer = this.hook.create();
                    if (keyBuffer != null) {
                        this.connState = 5;
                        if (this.callback != null) {
                            this.callback.setConnProc(this.linkKey, (byte) 4);
                        }
                        this.startTimeout((long) this.readTimeout);
                        send(keyBuffer);
                        handled = true;
                    }
                } catch (Exception e) {
                    Log.e("tobsdk-net-tcp", "TCP getCryptKey failed 2 connId = " + this.id, e);
                }
            } else if (res == 3 || res == 4) {
                Log.w("tobsdk-net-tcp", "TCP readCryptKey gen fail(3) or demotion(4), error = " + res + ", will switch proto , connId=" + this.id);
                try {
                    ByteBuffer keyBuffer = this.hook.create();
                    if (keyBuffer != null) {
                        this.connState = 5;
                        this.startTimeout((long) this.readTimeout);
                        // Sent as is, without passing through the codec
                        doSend(keyBuffer);
                        handled = true;
                    }
                } catch (Exception e) {
                    Log.e("tobsdk-net-tcp", "TCP getCryptKey failed " + res + " connId = " + this.id, e);
                }
            }
        } else {
            Log.w("tobsdk-net-tcp", "onExchangeKey not have mExchangeKeyHandler, should not call onExchangeKey connId= " + this.id);
        }
        if (!handled) {
            Log.e("tobsdk-net-tcp", "TCP readCryptKey failed connId = " + this.id + ", data.len=" + byteBuffer.limit());
            if (this.callback != null) {
                this.callback.setConnError(this.linkKey, SessionStat.ERR_READ_CRYPT_KEY);
            }
            this.handleError();
        }
    }


    private void sendSocksConnect() {
        EncodedPacket request = new EncodedPacket();
        byte[] addressBytes = this.address.getAddress().getAddress();
        short port = (short) this.address.getPort();
        request.value = ((addressBytes[3] & 255) << 24) | ((addressBytes[2] & 255) << 16) | ((addressBytes[1] & 255) << 8) | (addressBytes[0] & 255);
        request.checksum = (short) (((port & 255) << 8) | ((port >> 8) & 255));
        request.version = 5;
        request.kind = 1;
        request.mode = 0;
        request.status = 1;
        try {
            this.channel.write(request.encode());
        } catch (IOException e) {
            Log.w("tobsdk-net-tcp", "send socks connect failed", e);
        }
    }


    /**
     * Sends the SOCKS5 greeting: version 5, a method count of 1 and one method, 2
     * (username/password) when auth is enabled or 0 otherwise, so the buffer is 3 bytes.
     */
    private void sendSocksExchange() {
        Payload greeting = new Payload();
        greeting.type = 5;
        if (this.proxy.isAuthEnabled()) {
            greeting.payload = new byte[]{2};
        } else {
            greeting.payload = new byte[]{0};
        }
        try {
            ByteBuffer buffer = ByteBuffer.allocate(2 + greeting.payload.length);
            buffer.order(Endian.byteOrder);
            buffer.put(greeting.type);
            buffer.put((byte) (greeting.payload.length & 0xff));
            buffer.put(greeting.payload);
            buffer.flip();
            this.channel.write(buffer);
        } catch (IOException e) {
            Log.w("tobsdk-net-tcp", "send socks exchange failed", e);
        }
    }
}
