/*
 * Watches Android connectivity broadcasts from construction onward and relays each change. Every
 * broadcast reads the current network type code through NetworkUtils and passes it to
 * onNetworkChanged. That method tells the engine callback, then reports a DeviceEvent carrying the
 * type to the statistics manager.
 */
package sg.bigo.opensdk.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import sg.bigo.opensdk.api.INetworkStatusManager;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.stat.device.DeviceEvent;
import sg.bigo.opensdk.utils.NetworkUtils;

public class NetworkStatusManager implements INetworkStatusManager {
    private Context mContext;
    private AVContext mAVContext;

    public NetworkStatusManager(Context context, AVContext avContext) {
        mContext = context;
        mAVContext = avContext;

        // Field initializers run before this body, so mReceiver is already set when it is
        // registered here.
        registerNetworkReceiver();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int NetworkTypeInt = NetworkUtils.getNetworkTypeCode(context);

            onNetworkChanged(NetworkTypeInt);
        }
    };

    @Override
    public void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void unRegisterNetworkReceiver() {
        // Android throws IllegalArgumentException if the receiver is not registered, so this must
        // run at most once per registration.
        mContext.unregisterReceiver(mReceiver);

    }

    @Override
    public void onNetworkChanged(int networkType) {
        // The engine callback is notified before statistics, and both receive the same type code.
        mAVContext.getAVEngineCallback().onNetworkTypeChanged(networkType);

        IStatisticsManager statisticsManager = mAVContext.getStatisticsManager();
        //inform stat networkType
        DeviceEvent.Companion companion = DeviceEvent.Companion;
        DeviceEvent.StateFlags stateFlags = DeviceEvent.StateFlags.INSTANCE;
        DeviceEvent sdkEvent = new DeviceEvent(DeviceEvent.StateFlags.getValue0());
        sdkEvent.putValue("type", networkType);
        statisticsManager.notifyEvent(sdkEvent);
    }
}
