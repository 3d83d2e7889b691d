/*
 * Records the send of one request in the current stat window, keyed by its sequence number so that
 * StatManager.onEnter or onExit can later find it; it does nothing while no window is open.
 */
package sg.bigo.opensdk.rtm.internal.linkmap;

import android.os.SystemClock;
import android.util.Pair;

import sg.bigo.opensdk.rtm.internal.TimeoutConfig;
import sg.bigo.opensdk.utils.Log;

public final class MarkSendTask implements Runnable {
    final int uri;
    final int seq;
    final StatManager manager;

    public MarkSendTask(StatManager statManager, int uri2, int seq2) {
        this.manager = statManager;
        this.uri = uri2;
        this.seq = seq2;
    }

    @Override
    public final void run() {
        if (this.manager.currentStat != null) {
            LinkProtoMap stat = this.manager.currentStat;
            // The send time is truncated to int, as is the receive time in onEnter, so their
            // difference stays correct even if the truncated counter wraps between the two reads.
            stat.pairs.put(this.seq, new Pair(this.uri, (int) SystemClock.uptimeMillis()));
            if (!stat.flags.get(this.uri, false)) {
                stat.seqIndex.put(this.seq, TimeoutConfig.getRetryTimeout());
            }
            Log.i("LinkProtoMapLinkProtoMap",
                    "markSend  reqUri = [" + this.uri + "]+ seq = [" + this.seq + "] ");
        }
    }
}
