/*
 * Tracks requests that await a response, resending them and timing them out. Requests sit in
 * pending. After startCheckTask, checkTask runs on the request handler about once a second: it
 * removes expired entries with onTimeout and collects resends that are due, then sends them
 * through channel. onResponse matches an incoming buffer to pending entries by response uri and
 * sequence, notifies seqTracker and udpQueue, and posts the callback to the handler. reset drains
 * every entry. Access to pending is guarded by synchronizing on the list itself.
 */
package sg.bigo.opensdk.rtm.internal.udp;

import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import sg.bigo.opensdk.proto.InvalidProtocolData;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.rtm.ChannelSendOpt;
import sg.bigo.opensdk.rtm.internal.RawPushFilter;
import sg.bigo.opensdk.rtm.internal.RequestCallback;
import sg.bigo.opensdk.rtm.internal.stat.StatListener;
import sg.bigo.opensdk.rtm.util.NetworkInfoUtil;
import sg.bigo.opensdk.utils.HandlerHolder;
import sg.bigo.opensdk.utils.Log;

public final class EnsureSender {
    private static final String TAG = "EnsureSender";
    public int sendWindow;
    public RawPushFilter channel;
    UdpResQueue udpQueue;
    StatListener seqTracker;
    Handler handler;
    /**
     * 发送缓存队列
     */
    public final LinkedList<EnsureSender.PendingRequest> pending;
    private int completed;
    /**
     * Guarded by this object's monitor through the synchronized start and stop methods.
     */
    private boolean checkRunning;
    Runnable checkTask;

    public EnsureSender(final RawPushFilter channel, StatListener seqTracker) {
        this.pending = new LinkedList<>();
        this.handler = HandlerHolder.getRequestHandler();
        this.checkTask = new Runnable() {
            @Override
            public final void run() {
                // 用于检测是否超时和是否需要重发包
                long now = SystemClock.elapsedRealtime();
                // Resends are gathered here and sent only after the pending lock is released, so
                // channel.accept never runs while the lock is held.
                List<SendItem> timeouts = new ArrayList();
                synchronized (pending) {
                    Log.v(TAG, "checkTask count=" + pending.size());
                    Iterator iterator = pending.iterator();

                    while (iterator.hasNext()) {
                        EnsureSender.PendingRequest p = (EnsureSender.PendingRequest) iterator.next();
                        // An entry expires once sendTime + timeout is earlier than now. For
                        // example, an entry sent at 10000 ms with timeout 5000 expires on the
                        // first check after 15000.
                        if (p.sendTime + p.timeout < now) {
                            // 如果expired time到了，退出队列并做timeout处理
                            iterator.remove();
                            Log.i(TAG, "checkTask send timeout, reqUri=" +
                                    NetworkInfoUtil.formatVersion(ProtoUtils.getUri(p.buffer)) +
                                    ", resUri=" + NetworkInfoUtil.formatVersion(p.callback.getResUri()) +
                                    ", seq=" + (p.seq & 4294967295L));
                            p.callback.onTimeout();
                            if (EnsureSender.this.seqTracker != null) {
                                EnsureSender.this.seqTracker.onExit(p.seq);
                            }

                            // Acking the sequence in udpQueue lets responses queued behind it be
                            // released.
                            if (udpQueue != null) {
                                UdpResQueue queue = udpQueue;
                                int resUri = p.callback.getResUri();
                                int seq = p.seq;
                                queue.notifyResponse(resUri, seq);
                            }
                        } else {
                            // 如果还没有超时那么判断是否要重发包
                            boolean preSend = p.tcpSent && p.needsResend;
                            boolean quickResend = p.quickSent && p.preSent;
                            if (p.nextResend < now || preSend || quickResend) {
                                // nextResend时间到了把包放到timeouts列表中
                                p.buffer.rewind();
                                // Resends are spaced by timeout / (retry + 1). For example,
                                // timeout 6000 with retry 2 moves nextResend forward by 2000 ms on
                                // each resend.
                                p.nextResend += (long) (p.timeout / (p.retry + 1));
                                ++p.resendCount;
                                // Clearing these flags makes a flag-forced resend happen only
                                // once. Later resends wait for nextResend unless the flags are set
                                // again.
                                if (preSend && p.preSent) {
                                    p.preSent = false;
                                }

                                p.quickSent = false;
                                p.needsResend = false;
                                timeouts.add(new SendItem(p.opt, p.resendCount, p.buffer, false, preSend));
                                Log.i(TAG, "checkTask resend, reqUri=" + (ProtoUtils.getUri(p.buffer) & 4294967295L) + ", resUri=" + (p.callback.getResUri() & 4294967295L) + ", seq=" + (p.seq & 4294967295L) + ", noTcp=false, quickResend=" + quickResend + ", preSend=" + preSend);
                            }
                        }
                    }

                    // The task reschedules itself while entries remain and stops when the list
                    // empties, so startCheckTask must be called again after new entries are added.
                    if (pending.isEmpty()) {
                        stopCheckTask();
                    } else {
                        handler.postDelayed(checkTask, 1000L);
                    }
                }

                for (SendItem item : timeouts) {
                    if (item.opt == ChannelSendOpt.CHANNEL_ENSURE_SEND) {
                        if (item.resendCount % 2 == 1) {
                            EnsureSender.this.channel.accept(item.buffer);
                        } else {
                            EnsureSender.this.channel.accept(item.buffer);
                        }
                    } else {
                        EnsureSender.this.channel.accept(item.buffer);
                    }
                }

            }
        };
        this.seqTracker = seqTracker;
        this.channel = channel;
    }

    /**
     * Parses the response lazily and delivers it to each pending request that has the same
     * response uri and sequence. A parsed message is reused across entries whose seq does not
     * match, and is reset after each match. Entries marked noRetry stay queued after a match. The
     * others are removed and counted. Delivery is posted to the handler, so it happens outside the
     * lock.
     */
    public final void onResponse(int uri, ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.getShort(8);
        ProtoMessage resEntity = null;
        long curTime = SystemClock.elapsedRealtime();
        synchronized (this.pending) {
            // 先找出uri一样的，再把seq一样的取出来回调
            Iterator iterator = pending.iterator();
            while (iterator.hasNext()) {
                PendingRequest req = (PendingRequest) iterator.next();
                if (req.callback.getResUri() == uri) {
                    RequestCallback callback = req.callback;
                    if (callback == null) {
                        Log.e(TAG, "onRes found null RequestCallback " + NetworkInfoUtil.parseBufferString(buffer));
                    } else {
                        if (resEntity == null) {
                            resEntity = req.callback.getNewInstance();// resEntity为null时重新解析响应
                            ProtoMessage response = (ProtoMessage) resEntity;
                            buffer.order(ByteOrder.LITTLE_ENDIAN);
                            // The message is unmarshalled from byte 10 onward. Setting the
                            // position before every parse lets the same buffer be parsed again for
                            // a later entry.
                            buffer.position(10);
                            if (response != null) {
                                try {
                                    response.unmarshall(buffer);
                                } catch (InvalidProtocolData ex) {
                                    Log.e(TAG, "IProtocol.unmarshall failed", ex);
                                    // A parse failure abandons the whole response, leaving every
                                    // matching entry pending.
                                    return;
                                }
                            } else {
                                Log.e(TAG, "RequestCallback type refactor failed");
                            }

                            if (resEntity == null) {
                                Log.e(TAG, "onRes response == null");
                                return;
                            }
                        }

                        // A message whose seq differs stays in resEntity and is reused for the
                        // next entry with this uri.
                        if (req.seq != ((ProtoMessage) resEntity).seq()) {
                            continue;
                        }

                        if (this.seqTracker != null) {
                            this.seqTracker.onEnter(((ProtoMessage) resEntity).seq());
                        }

                        if (this.udpQueue != null) {
                            this.udpQueue.notifyResponse(uri, ((ProtoMessage) resEntity).seq());
                        }

                        if (!req.noRetry) {
                            iterator.remove();
                            ++this.completed;
                        }

                        final ProtoMessage msg = resEntity;
                        final RequestCallback callback2 = req.callback;

                        // Delivery runs later on the handler thread, and the raw path passes this
                        // same buffer object.
                        this.handler.post(new Runnable() {
                            public final void run() {
                                try {
                                    if (callback2.needRawResponse()) {
                                        callback2.onResponse(buffer, msg.uri(), msg.seq(), callback2.getResClzName());
                                    } else {
                                        callback2.onResponse(msg);
                                    }
                                } catch (Throwable e) {
                                    Log.e(TAG, "onResponse error " + e);
                                }

                            }
                        });

                        Log.v(TAG, "onRes remove, total time=" + (curTime - req.sendTime) + ", seq=" + (req.seq & 4294967295L));
                        // Reset so that a further entry with the same uri gets a freshly parsed
                        // instance.
                        resEntity = null;
                    }
                }
            }
        }
    }

    /**
     * Removes every pending entry. For each one it reports an error to seqTracker, acks it in
     * udpQueue and calls onRemoveSend(true); then it stops the check task. Unlike onResponse,
     * these callbacks run inline while the lock is held.
     */
    public final void reset() {
        Log.v(TAG, "reset");
        synchronized (this.pending) {
            Iterator iterator = pending.iterator();
            while (iterator.hasNext()) {
                PendingRequest req = (PendingRequest) iterator.next();
                iterator.remove();
                if (this.seqTracker != null) {
                    this.seqTracker.onError(req.seq);
                }

                if (this.udpQueue != null) {
                    UdpResQueue queue = this.udpQueue;
                    int resUri = req.callback.getResUri();
                    int seq = req.seq;
                    queue.notifyResponse(resUri, seq);
                }
                if (req.callback != null) {
                    req.callback.onRemoveSend(true);
                }
            }
        }

        this.stopCheckTask();
    }

    /**
     * Posts checkTask once. Repeated calls while it is running are ignored, so only one chain of
     * checks is scheduled at a time.
     */
    public synchronized void startCheckTask() {
        Log.v(TAG, "startCheckTask mCheckTaskRunning=" + this.checkRunning);
        if (this.checkRunning) {
            return;
        }
        this.handler.postDelayed(this.checkTask, 1000L);
        this.checkRunning = true;
    }

    final synchronized void stopCheckTask() {
        Log.v(TAG, "stopCheckTask mCheckTaskRunning=" + this.checkRunning);
        // removeCallbacks cancels a queued run, but a run that is already executing still
        // finishes.
        this.handler.removeCallbacks(this.checkTask);
        this.checkRunning = false;
    }

    /*--------------------------------------------------------------------------------*/

    public static final class PendingRequest<E extends ProtoMessage> {
        public ByteBuffer buffer;
        public ChannelSendOpt opt;
        public int retry;
        /**
         * When true, a matching response leaves the entry in pending.
         */
        public boolean noRetry;
        /**
         * sendTime and timeout are both milliseconds on the elapsedRealtime clock, and the entry
         * expires at sendTime + timeout.
         */
        public long sendTime;
        public int timeout;
        public int seq;
        public boolean needsResend;
        public boolean tcpSent;
        public boolean preSent;
        public int resendCount;
        public boolean quickSent;
        /**
         * Absolute elapsedRealtime of the next scheduled resend, advanced by timeout / (retry + 1)
         * on each resend.
         */
        public long nextResend;
        public RequestCallback<E> callback;
    }

    /*--------------------------------------------------------------------------------*/

    static final class SendItem {
        boolean viaTcp;
        ByteBuffer buffer;
        int resendCount;
        ChannelSendOpt opt;
        boolean preSend;

        SendItem(ChannelSendOpt opt, int resendCount, ByteBuffer buffer, boolean tcpFlag, boolean preSend) {
            this.opt = opt;
            this.resendCount = resendCount;
            this.buffer = buffer;
            this.viaTcp = false;
            this.preSend = preSend;
        }
    }
}
