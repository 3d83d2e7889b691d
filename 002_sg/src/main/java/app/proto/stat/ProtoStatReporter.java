/*
 * Collects per-protocol request statistics and, every three minutes, turns the finished ones into
 * report maps sent through the report sender. A repeating task runs on the supplied handler's
 * looper. It first queues the current pendingStat if it has samples. It starts a fresh ProtoStat
 * when the link is connected and stat collection is enabled, then exports each queued stat, clears
 * the queue and schedules itself again. Connection-state changes go through the same
 * runOrPostDelayed helper, so that work also runs on the handler's thread.
 */
package app.proto.stat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.proto.api.LinkdStatListener;
import app.proto.api.StatReporter;
import app.proto.linkd.LinkdConnection;
import app.report.StatClient;
import app.util.Clock;

public class ProtoStatReporter implements LinkdStatListener {

    public Handler       handler;
    public Looper        looper;
    public Context       context;
    public LinkdStateSource linkState;
    /**
     * The stat being filled during the current cycle; it is replaced on each run of sendTask.
     */
    public ProtoStat     pendingStat;
    public StatReporter reportSender;
    /**
     * The copy-on-write list lets sendTask iterate over a snapshot while other code adds to the
     * list.
     */
    public CopyOnWriteArrayList<ProtoStat> pendingStats = new CopyOnWriteArrayList();
    public SparseBooleanArray              sampledProtos = new SparseBooleanArray();
    /**
     * Passed to every new ProtoStat that sendTask creates.
     */
    public SparseBooleanArray              protoSampling = new SparseBooleanArray();
    public Runnable sendTask;

    public ProtoStatReporter(Context context, LinkdStateSource linkState, StatReporter reportSender, Handler handler) {
        // The task is built before the other fields are assigned, but it first runs three minutes
        // later, by which time the constructor has set them.
        this.sendTask = new Runnable() {
            public void run() {
                ProtoStatReporter.this.flushPendingStat();
                // A new stat needs a non-null link, a live connection and protoStatEnabled;
                // otherwise pendingStat stays null until the next cycle.
                if (ProtoStatReporter.this.linkState != null && ((LinkdConnection) ProtoStatReporter.this.linkState).isConnected() && ((LinkdConnection) ProtoStatReporter.this.linkState).config.protoStatEnabled) {
                    // The Clock.read result is narrowed to a byte, keeping only its low 8 bits.
                    ProtoStatReporter.this.pendingStat = new ProtoStat((byte) Clock.read(ProtoStatReporter.this.context), 0, ProtoStatReporter.this.protoSampling);
                }

                Log.e("ProtoStatistic2", "run: mSendingTask");
                if (!ProtoStatReporter.this.pendingStats.isEmpty()) {
                    Iterator statIterator = ProtoStatReporter.this.pendingStats.iterator();

                    // The loop ends only through the break once the iterator is exhausted; each
                    // exported stat continues to the next.
                    exportLoop:
                    {
                        while (true) {
                            if (!statIterator.hasNext()) {
                                break exportLoop;
                            }

                            ProtoStat stat = (ProtoStat) statIterator.next();
                            if (stat != null) {
                                sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap", "export   ");
                                // Totals across all samples of this stat, used only in the log
                                // line after the loop.
                                int reqCount = 0;
                                int resCount = 0;
                                ProtoStatReport report = new ProtoStatReport();
                                report.type = stat.type;
                                report.subType = stat.subType;

                                // Each non-null sample becomes one report item, created with that
                                // sample's key from the sparse array.
                                for (int i = 0; i < stat.samples.size(); ++i) {
                                    ProtoStat.ProtoStatSample sample = (ProtoStat.ProtoStatSample) stat.samples.valueAt(i);
                                    if (sample != null) {
                                        reqCount += sample.requestCount;
                                        // The response count is the number of recorded times,
                                        // which can differ from requestCount.
                                        resCount += sample.responseTimes.size();
                                        ProtoStatReport.ProtoStatItem item = new ProtoStatReport.ProtoStatItem(stat.samples.keyAt(i));
                                        item.reqCount = sample.requestCount;
                                        int sum200 = 0;
                                        int sum500 = 0;
                                        int sum2000 = 0;
                                        int sumOver2000 = 0;
                                        int count200 = 0;
                                        int count500 = 0;
                                        int count2000 = 0;
                                        int countOver2000 = 0;
                                        Iterator timeIterator = sample.responseTimes.iterator();

                                        // Bucket the response times: (0,200], (200,500], (500,2000], above 2000
                                        while (timeIterator.hasNext()) {
                                            // Times of zero or below fall into no bucket, so they
                                            // count toward resCount but not toward any average.
                                            // For example, times 150, 300 and 2500 give one entry
                                            // each in the first, second and last buckets.
                                            int time = (Integer) timeIterator.next();
                                            if (time > 0 && time <= 200) {
                                                sum200 += time;
                                                ++count200;
                                            } else if (time > 200 && time <= 500) {
                                                sum500 += time;
                                                ++count500;
                                            } else if (time > 500 && time <= 2000) {
                                                sum2000 += time;
                                                ++count2000;
                                            } else if (time > 2000) {
                                                sumOver2000 += time;
                                                ++countOver2000;
                                            }
                                        }

                                        // Averages use integer division, so 100 and 151 give
                                        // avg200 = 125; a bucket with no times leaves the item's
                                        // fields at their defaults.
                                        if (sum200 > 0 && count200 > 0) {
                                            item.avg200 = (short) (sum200 / count200);
                                            item.count200 = count200;
                                        }

                                        if (sum500 > 0 && count500 > 0) {
                                            item.avg500 = (short) (sum500 / count500);
                                            item.count500 = count500;
                                        }

                                        if (sum2000 > 0 && count2000 > 0) {
                                            // Averages in the first three buckets are at most
                                            // 2000, so their short casts cannot overflow.
                                            item.avg2000 = (short) (sum2000 / count2000);
                                            item.count2000 = count2000;
                                        }

                                        if (sumOver2000 > 0 && countOver2000 > 0) {
                                            // The short cast holds up to 32767. A larger average
                                            // is capped at 32767.
                                            item.avgOver2000 = (short) Math.min(sumOver2000 / countOver2000, Short.MAX_VALUE);
                                            item.countOver2000 = countOver2000;
                                        }

                                        report.items.add(item);
                                    }
                                }

                                sg.bigo.opensdk.utils.Log.i("LinkProtoMapLinkProtoMap", "export proto stat, reqCount=" + reqCount + ", resCount=" + resCount);
                                if (ProtoStatReporter.this.linkState != null) {
                                    // Every report carries seqId 0 and this fixed uri, and its map
                                    // is sent with "2" as the first argument.
                                    report.seqId = 0L;
                                    report.uri = 1859;
                                    sg.bigo.opensdk.utils.Log.d("ProtoStatistic2", "PProtoStatReport --> " + report.toMap().toString());
                                    ((StatClient.ReportSender) ProtoStatReporter.this.reportSender).send("2", report.toMap());
                                    continue;
                                }
                            }

                            throw null;
                        }
                    }

                    sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "sending report, size:" + ProtoStatReporter.this.pendingStats.size());
                    // The queue is cleared only after the whole pass has finished exporting.
                    ProtoStatReporter.this.pendingStats.clear();
                } else {
                    sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "run mSendingTask empty, size:" + ProtoStatReporter.this.pendingStats.size());
                }

                // A positive delay means the task is always posted, 180000 ms ahead, and never run
                // inline.
                ProtoStatReporter.this.runOrPostDelayed(ProtoStatReporter.this.sendTask, TimeUnit.MINUTES.toMillis(3L));
            }
        };
        this.context = context;
        this.linkState = linkState;
        this.reportSender = reportSender;
        this.handler = handler;
        this.looper = handler.getLooper();
        LinkdConnection connection = (LinkdConnection) linkState;
        // Schedules the first run three minutes after construction.
        this.runOrPostDelayed(this.sendTask, TimeUnit.MINUTES.toMillis(3L));
    }

    /**
     * Queues only a stat that has samples and always resets pendingStat, so the same stat object
     * is never queued twice.
     */
    public final void flushPendingStat() {
        if (this.pendingStat != null && this.pendingStat.samples.size() != 0) {
            this.pendingStats.add(this.pendingStat);
        }

        this.pendingStat = null;
    }

    // Runs the task right away when already on the handler's thread with no delay, otherwise posts it.
    public final void runOrPostDelayed(Runnable task, long delayMillis) {
        // Both conditions are required: a call from another thread with delay 0 is posted to run
        // as soon as possible, not run inline.
        if (this.looper == Looper.myLooper() && delayMillis <= 0L) {
            task.run();
        } else {
            this.handler.postDelayed(task, delayMillis);
        }
    }

    public void onLinkdConnStat(int connStat) {
        sg.bigo.opensdk.utils.Log.i("ProtoStatistic2", "#proto stat, onLinkdConnStat:" + connStat);
        // Connection-state changes are dropped when there is no link source.
        if (this.linkState != null) {
            this.runOrPostDelayed(new LinkdConnStatTask(this, connStat), 0L);
        }

    }
}
