/*
 * Collects per-uri response-time statistics for requests in fixed windows and reports them every
 * three minutes. A window is a LinkProtoMap held in currentStat. A new one opens when the link
 * reports state 0 or when the periodic task runs while config is done and ready. Sends are
 * recorded by MarkSendTask, and onEnter and onExit close them as a response or a timeout. onError
 * cancels a sequence. Every callback routes its work through postTask, so windows are changed on
 * the handler's looper thread. sendingTask moves the finished window to pendingStats, turns each
 * pending window into a ProtoStatReport for the reporter, and reschedules itself.
 */
package sg.bigo.opensdk.rtm.internal.linkmap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import sg.bigo.opensdk.rtm.internal.TimeoutConfig;
import sg.bigo.opensdk.rtm.internal.stat.StatListener;
import sg.bigo.opensdk.rtm.internal.stat.StatReporter;
import sg.bigo.opensdk.utils.NetworkUtils;

public final class StatManager implements StatListener {
    Context context;
    StatReporter reporter;
    private Handler handler;
    private Looper looper;
    LinkProtoMap currentStat;
    /**
     * Finished windows that still have to be reported. sendingTask drains it, and flushCurrentStat
     * adds to it.
     */
    CopyOnWriteArrayList<LinkProtoMap> pendingStats = new CopyOnWriteArrayList<>();
    public Checkable config;
    public SparseBooleanArray seqTimeouts = new SparseBooleanArray();
    SparseBooleanArray statFlags = new SparseBooleanArray();

    public StatManager(Context context2, Checkable checkable, StatReporter statReporter, Handler handler2) {
        this.context = context2;
        this.config = checkable;
        this.reporter = statReporter;
        this.handler = handler2;
        this.looper = this.handler.getLooper();
        // The first report cycle starts three minutes after construction. sendingTask then keeps
        // itself going by reposting with the same delay.
        postTask(this.sendingTask, TimeUnit.MINUTES.toMillis(3));
    }

    private boolean isOnLooperThread() {
        return this.looper == Looper.myLooper();
    }

    /**
     * Runs the task inline only when the caller is already on the handler's looper thread and no
     * delay is asked for. Everything else, including zero-delay calls from other threads, is
     * posted, so the task always runs on that thread.
     */
    public final void postTask(Runnable runnable, long j) {
        if (isOnLooperThread() && j <= 0) {
            runnable.run();
        } else {
            this.handler.postDelayed(runnable, j);
        }
    }

    @Override
    public final void onEnter(final int i) {
        // Marks the response to sequence i. A zero sequence or a missing config is ignored. The
        // lookup happens on the looper thread, and a sequence never marked as sent, or already
        // closed, is skipped silently.
        if (this.config != null && i != 0) {
            postTask(new Runnable() {
                @Override
                public final void run() {
                    if (StatManager.this.currentStat != null) {
                        // While config is not ready the response is not measured. The sequence is
                        // handed to markCanceled instead.
                        if (!StatManager.this.config.isReady()) {
                            StatManager.this.currentStat.markCanceled(i);
                            return;
                        }
                        LinkProtoMap stat = StatManager.this.currentStat;
                        sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap", "markRecv  seq = [" + i + "] ");
                        Pair pair = (Pair) stat.pairs.get(i);
                        if (pair != null) {
                            stat.pairs.remove(i);
                            // Elapsed time since MarkSendTask stored the send time, for example a
                            // receive at 10450 after a send at 10000 gives 450 ms.
                            int respTime = (int) SystemClock.uptimeMillis() - ((Integer) pair.second).intValue();
                            LinkProtoMap.RetryCounter counter =
                                    (LinkProtoMap.RetryCounter) stat.counters.get((Integer) pair.first);
                            if (counter == null) {
                                counter = new LinkProtoMap.RetryCounter();
                                stat.counters.put((Integer) pair.first, counter);
                            }
                            // Uris in flags are always counted as responses, however slow.
                            if (!stat.flags.get(((Integer) pair.first).intValue(), false)) {
                                // responses slower than the timeout of their request count as timeouts
                                int timeout = stat.seqIndex.get(i, TimeoutConfig.getRetryTimeout());
                                stat.seqIndex.delete(i);
                                // With the stored timeout at 2000, a 2500 ms response goes to
                                // counter.increment() and a 450 ms response is recorded with
                                // addSeq(450), so only the second adds a sample to the time
                                // buckets.
                                if (respTime > timeout) {
                                    counter.increment();
                                } else {
                                    counter.addSeq(respTime);
                                }
                            } else {
                                counter.addSeq(respTime);
                            }
                            // The seq is masked to an unsigned long for the log, so a seq of -1
                            // prints as 4294967295.
                            sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap",
                                    "#recv:(uri: " + pair.first + "),seq:" + (0xffffffffL & i) + ",resp time:"
                                            + respTime + "ms");
                        }
                    }
                }
            }, 0);
            Log.i("ProtoStatistic2", "markRecv: ");
        }
    }

    @Override
    public final void onExit(final int i) {
        // Marks sequence i as timed out. It shares onEnter's guards and its cancellation while
        // config is not ready, and it always increments the uri's counter instead of recording a
        // time.
        if (this.config != null && i != 0) {
            postTask(new Runnable() {
                @Override
                public final void run() {
                    if (StatManager.this.currentStat != null) {
                        if (!StatManager.this.config.isReady()) {
                            StatManager.this.currentStat.markCanceled(i);
                            return;
                        }
                        LinkProtoMap stat = StatManager.this.currentStat;
                        sg.bigo.opensdk.utils.Log.e("LinkProtoMapLinkProtoMap", "markTimeout  seq = [" + i + "] ");
                        Pair pair = (Pair) stat.pairs.get(i);
                        // The stored timeout is removed even when the sequence has no pending
                        // send, so no stale entry stays in seqIndex.
                        stat.seqIndex.delete(i);
                        if (pair != null) {
                            stat.pairs.remove(i);
                            LinkProtoMap.RetryCounter counter =
                                    (LinkProtoMap.RetryCounter) stat.counters.get((Integer) pair.first);
                            if (counter == null) {
                                counter = new LinkProtoMap.RetryCounter();
                                stat.counters.put((Integer) pair.first, counter);
                            }
                            counter.increment();
                            sg.bigo.opensdk.utils.Log.w("LinkProtoMapLinkProtoMap",
                                    "#timeout:(uri: " + pair.first + "),seq:" + (0xffffffffL & i));
                        }
                    }
                }
            }, 0);
            Log.i("ProtoStatistic2", "markTimeout: ");
        }
    }

    /**
     * Ends the current window. A window with no counters is dropped rather than queued, so reports
     * only hold windows with at least one counted uri. currentStat is null afterwards until
     * something opens a new window.
     */
    final void flushCurrentStat() {
        if (this.currentStat != null) {
            boolean z = false;
            if (this.currentStat.counters.size() == 0) {
                z = true;
            }
            if (!z) {
                this.pendingStats.add(this.currentStat);
            }
        }
        this.currentStat = null;
    }

    /**
     * The periodic report cycle. It flushes the current window first, so the window that just
     * ended is part of this report. It then opens a fresh window only when config is both done and
     * ready. Otherwise the manager records nothing until onLinkdConnStat(0) opens one.
     */
    Runnable sendingTask = new Runnable() {
        @Override
        public final void run() {
            StatManager.this.flushCurrentStat();
            if (StatManager.this.config != null && StatManager.this.config.isDone() && StatManager.this.config.isReady()) {
                StatManager.this.currentStat = new LinkProtoMap((byte) NetworkUtils.getNetworkType(StatManager.this.context), 0, StatManager.this.statFlags);
            }
            Log.e("ProtoStatistic2", "run: mSendingTask");
            if (!StatManager.this.pendingStats.isEmpty()) {
                for (LinkProtoMap stat : StatManager.this.pendingStats) {
                    sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap", "export   ");
                    int reqCount = 0;
                    int resCount = 0;
                    ProtoStatReport protoStatReport = new ProtoStatReport();
                    protoStatReport.netType = stat.type;
                    protoStatReport.clientIp = stat.flagBits;
                    // One ProtoStat per uri that has a counter. reqCount and resCount only feed
                    // the log line and are summed over all uris in the window.
                    for (int index = 0; index < stat.counters.size(); index++) {
                        LinkProtoMap.RetryCounter counter = (LinkProtoMap.RetryCounter) stat.counters.valueAt(index);
                        if (counter != null) {
                            reqCount += counter.count;
                            resCount += counter.seqs.size();
                            int uri = stat.counters.keyAt(index);
                            ProtoStatReport.ProtoStat protoStat = new ProtoStatReport.ProtoStat(uri);
                            protoStat.countTotal = counter.count;
                            // response times are bucketed into <=200, <=500, <=2000 and >2000 ms
                            int timeSumA = 0;
                            int timeSumB = 0;
                            int timeSumC = 0;
                            int timeSumD = 0;
                            int countA = 0;
                            int countB = 0;
                            int countC = 0;
                            int countD = 0;
                            // Samples fall into four bucket ranges, and a non-positive time falls
                            // into none of them. For example, samples 100, 300, 320 and 2500 give
                            // A=(1, avg 100), B=(2, avg 310), C empty and D=(1, avg 2500).
                            for (Integer respTime : counter.seqs) {
                                int time = respTime;
                                if (time > 0 && time <= 200) {
                                    timeSumA += time;
                                    countA++;
                                    continue;
                                }
                                if (time > 200 && time <= 500) {
                                    timeSumB += time;
                                    countB++;
                                    continue;
                                }
                                if (time > 500 && time <= 2000) {
                                    timeSumC += time;
                                    countC++;
                                    continue;
                                }
                                if (time > 2000) {
                                    timeSumD += time;
                                    countD++;
                                }
                            }
                            if (timeSumA > 0 && countA > 0) {
                                protoStat.avgTimeDistA = (short) (timeSumA / countA);
                                protoStat.countDistA = countA;
                            }
                            if (timeSumB > 0 && countB > 0) {
                                protoStat.avgTimeDistB = (short) (timeSumB / countB);
                                protoStat.countDistB = countB;
                            }
                            if (timeSumC > 0 && countC > 0) {
                                protoStat.avgTimeDistC = (short) (timeSumC / countC);
                                protoStat.countDistC = countC;
                            }
                            if (timeSumD > 0 && countD > 0) {
                                // Only bucket D is capped, because its average has no upper bound
                                // and would otherwise wrap when cast to short. A to C averages
                                // stay at or below 2000.
                                protoStat.avgTimeDistD = (short) Math.min(timeSumD / countD, Short.MAX_VALUE);
                                protoStat.countDistD = countD;
                            }
                            protoStatReport.protoStats.add(protoStat);
                        }
                    }
                    sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap",
                            "export proto stat, reqCount=" + reqCount + ", resCount=" + resCount);
                    protoStatReport.uid = 0;
                    protoStatReport.clientVersionCode = 1499;
                    sg.bigo.opensdk.utils.Log.d("ProtoStatistic2", "PProtoStatReport --> " + protoStatReport.toMap().toString());
                    StatManager.this.reporter.report("2", protoStatReport.toMap());
                }
                sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "sending report, size:" + StatManager.this.pendingStats.size());
                // Cleared only after every pending window has been reported, so a window is never
                // reported twice.
                StatManager.this.pendingStats.clear();
            } else {
                sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "run mSendingTask empty, size:" + StatManager.this.pendingStats.size());
            }
            // Reposted with a delay, so postTask always queues it on the handler rather than
            // running it inline.
            StatManager.this.postTask(StatManager.this.sendingTask, TimeUnit.MINUTES.toMillis(3));
        }
    };

    /**
     * Link state 0 opens a new empty window if config is ready, replacing any current one without
     * flushing it. State 1 flushes the current window into pendingStats. Any other value changes
     * nothing.
     */
    public final void onLinkdConnStat(final int i) {
        sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "#proto stat, onLinkdConnStat:" + i);
        if (this.config != null) {
            postTask(new Runnable() {
                @Override
                public final void run() {
                    if (i == 0 && StatManager.this.config.isReady()) {
                        StatManager.this.currentStat = new LinkProtoMap((byte) NetworkUtils.getNetworkType(StatManager.this.context), 0, StatManager.this.statFlags);
                    } else if (i == 1) {
                        StatManager.this.flushCurrentStat();
                    }
                }
            }, 0);
        }
    }

    @Override
    public final void onError(final int i) {
        // Hands the sequence to the current window's markCanceled. If no window is open, the error
        // is dropped.
        if (this.config != null) {
            postTask(new Runnable() {
                @Override
                public final void run() {
                    if (StatManager.this.currentStat != null) {
                        StatManager.this.currentStat.markCanceled(i);
                    }
                }
            }, 0);
            Log.i("ProtoStatistic2", "markReqCanceled: ");
        }
    }
}
