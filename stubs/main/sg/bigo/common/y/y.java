/*
 * Stand-in for the outside common library (sg.bigo.common), which no registry serves: the
 * network monitor. z(Context) registers for Android's connectivity broadcasts; z(x) adds a
 * listener that is told, on each broadcast, whether the device is online.
 */
package sg.bigo.common.y;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public final class y {
    private static final y INSTANCE = new y();

    private final CopyOnWriteArrayList<x> listeners = new CopyOnWriteArrayList<>();
    private Context appContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = isOnline(context);
            for (x l : listeners) {
                l.z(online);
            }
        }
    };

    public static y z() {
        return INSTANCE;
    }

    public synchronized void z(Context context) {
        if (appContext != null || context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void z(x listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
