/*
 * Keeps per-sequence bookkeeping for one protocol type. pairs maps a sequence to a cached pair
 * whose first element is logged as the uri, and seqIndex also indexes sequences. markCanceled
 * drops a sequence from both maps. The nested RetryCounter counts retries up to a cap of 255.
 */
package sg.bigo.opensdk.rtm.internal.linkmap;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Random;

import sg.bigo.opensdk.utils.Log;

public final class LinkProtoMap {
    final byte type;
    final int flagBits;
    /**
     * 缓存协议
     */
    SparseArray<Pair<Integer, Integer>> pairs;
    /**
     * 协议重试计数器
     */
    SparseArray<RetryCounter> counters;
    SparseBooleanArray flags;

    SparseIntArray seqIndex;

    public LinkProtoMap(byte type, int byteOffset, final SparseBooleanArray uriBinPrefix) {
        this.type = type;
        this.flagBits = 00;
        pairs = new SparseArray<>();
        counters = new SparseArray<>();
        flags = uriBinPrefix;
        seqIndex = new SparseIntArray();
    }

    public final void markCanceled(final int seq) {
        Log.i("LinkProtoMapLinkProtoMap", "markCanceled  seq = [" + seq + "] ");
        Pair<Integer, Integer> pair = pairs.get(seq);
        // seqIndex is cleared before the null check, so a sequence that is absent from pairs is
        // still removed from the index.
        seqIndex.delete(seq);
        if (pair == null) return;
        pairs.remove(seq);
        // The mask prints seq as unsigned; for example, -1 logs as 4294967295.
        Log.i("LinkProtoMapLinkProtoMap", "#canceled:(uri: " + pair.first + "),seq:" + (seq & 0xffffffffL));
    }

    static final class RetryCounter {
        int count;
        private Random random = new Random();
        ArrayList<Integer> seqs = new ArrayList<>();


        /**
         * Records a positive sequence and bumps count. It stops once count reaches 255, and after
         * count passes 127 it drops about half of the calls at random. Sequences of zero or below
         * are ignored and not counted.
         */
        final void addSeq(final int seq) {
            if (this.count >= 255) return;
            final boolean tooMany = this.count > 127 && this.random.nextBoolean();
            if (tooMany) return;
            if (seq > 0) {
                this.count++;
                this.seqs.add(seq);
            }
        }

        final void increment() {
            if (this.count >= 255) return;
            this.count++;
        }
    }
}
