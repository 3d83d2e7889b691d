/*
 * Orders and de-duplicates UDP responses per uri. queues holds one SeqQueue per uri. In each,
 * order lists sequences in send order and pending caches responses that arrived early; ack and
 * drain release them front-first. EnsureSender calls notifyResponse on a matched response, a
 * timeout or a reset, which acks that sequence in its uri's queue. DuplicateFilter remembers
 * recent sequences per uri, so a response seen twice is dropped.
 */
package sg.bigo.opensdk.rtm.internal.udp;

import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.utils.Log;

public final class UdpResQueue {
    private static final String TAG = "UdpResQueue";
    private static final Set<Integer> knownUris = new HashSet<>();
    /**
     * 缓存黑名单
     */
    private static final Set<Integer> blockedUris = new HashSet<>();
    private SparseArray<SeqQueue> queues = new SparseArray<>();
    private Handler handler;
    /**
     * 重复包过滤
     */
    DuplicateFilter filter;
    ResponseListener listener;

    public final void notifyResponse(int uri, int seq) {
        if (uri == 0 || seq == 0) return;
        // Synchronizing on queues keeps acks arriving from different threads from interleaving.
        synchronized (queues) {
            SeqQueue sq = queues.get(uri);
            if (sq == null) return;
            sq.ack(seq);
        }
    }

    /*--------------------------------------------------------------------------------*/

    static final class DuplicateFilter {
        /**
         * 按uri存放已收到的seq
         */
        private SparseArray<ArrayList<Integer>> seen = new SparseArray<>();

        /*--------------------------------------------------------------------------------*/

        public final boolean isDuplicate(int uri, int seq) {
            if (uri == 0 || seq == 0) return false;
            // Uris in blockedUris are never reported as duplicates.
            if (blockedUris.contains(uri)) return false;
            synchronized (seen) {
                ArrayList<Integer> seqs = seen.get(uri);
                if (seqs == null) {
                    seqs = new ArrayList<>();
                    seqs.add(seq);
                    seen.put(uri, seqs);
                    return false;
                }
                if (seqs.contains(seq)) return true;
                // Only the last 50 sequences per uri are kept. At 50 the oldest is dropped, so a
                // repeat older than that is not detected.
                if (seqs.size() >= 50) {
                    seqs.remove(0);
                }
                seqs.add(seq);
            }
            return false;
        }
    }

    /**
     * 负责按业务发送顺序收包
     */
    final class SeqQueue {
        private int key;
        public SparseArray<Pair<ProtoMessage, ByteBuffer>> pending;
        public ArrayList<Integer> order;
        UdpResQueue owner;


        /**
         * Removes seq from the order and drops any cached response for it. If seq was at the
         * front, drain releases whatever now sits at the head. For example, with order [5, 6, 7]
         * and 6 and 7 cached, ack(5) drains both.
         */
        public final void ack(int seq) {
            int index = order.indexOf(seq);
            if (index != -1) {
                order.remove(index);
            }
            pending.remove(seq);// 移除缓存的响应
            if (index == 0) { // 响应队列回调
                drain();
            }
        }

        private void drain() {
            while (!order.isEmpty()) {
                int first = order.get(0);
                Pair kv = (Pair) pending.get(first);
                if (kv == null) break;// 没有收前面的包
                order.remove(0);
                pending.remove(first);
                Log.d(TAG, "item#onUdpRes(seq found): " + this.key);

                final ProtoMessage msg = (ProtoMessage) kv.first;
                final ByteBuffer buffer = (ByteBuffer) kv.second;
                final UdpResQueue queue = this.owner;
                if (msg == null || queue.listener == null) continue;
                queue.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        int uri = msg.uri();
                        int seq = msg.seq();
                        // The duplicate check runs on the handler thread, after the entry has
                        // already left the queue.
                        if (!queue.filter.isDuplicate(uri, seq)) {
                            if (queue.listener != null) {
                                ResponseListener current = queue.listener;
                            }
                        } else {
                            Log.d(TAG, "notifyHandler(duplicate): seq=" + msg.seq() + ", uri=" + msg.uri());
                        }
                    }
                });
            }
            // Once the order list is empty, any leftover cached responses for sequences not in the
            // order are discarded.
            if (order.isEmpty()) {
                pending.clear();
            }
        }
    }

    public interface ResponseListener {
    }
}
