/*
 * Turns connectivity broadcasts into an availability flag and passes it to every listener in the
 * list that has not been garbage-collected. Listeners are held by weak reference, so registering
 * one does not keep it alive. Cleared references are skipped but never removed.
 */
package com.ralbevan.mobile.video.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralbevan.mobile.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * notifyChanged locks this list while iterating, so adding or removing under the same lock
     * avoids concurrent modification.
     */
    public List<WeakReference<NetworkChangeListener>> listeners = new ArrayList();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to false, so any broadcast without EXTRA_NO_CONNECTIVITY is
        // reported as available.
        boolean networkAvailable = !intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        notifyChanged(networkAvailable);
    }

    private void notifyChanged(boolean networkAvailable) {
        Logger.warn("yy-audio", "[network-change-receiver]set notifyChanged available="
                + networkAvailable);
        synchronized (listeners) {
            for (WeakReference<NetworkChangeListener> listener : listeners) {
                NetworkChangeListener l = listener.get();
                if (l != null) {
                    l.onNetworkChanged(networkAvailable);
                }
            }
        }
    }
}
