/*
 * Callback told whether the network is available after a connectivity broadcast.
 */
package com.ralbevan.mobile.video.network;

public interface NetworkChangeListener {
    public void onNetworkChanged(boolean networkAvailable);
}
