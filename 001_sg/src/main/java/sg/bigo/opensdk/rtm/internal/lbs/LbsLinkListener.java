/*
 * Callbacks for an LBS link's connect result and a detailed connection report; LbsImpl both
 * implements and forwards them.
 */
package sg.bigo.opensdk.rtm.internal.lbs;

import java.net.InetSocketAddress;

public interface LbsLinkListener {
    void onLbsLinkConnect(boolean connected, boolean clearQueue);

    void onLbsLinkReport2(boolean connected, boolean clearQueue, long connectionUseTime, boolean proxyEnabled, InetSocketAddress socketAddress);
}
