/*
 * Turns network-change events into a debounced call to the NewMsRequester listener's requestNewMS.
 * The first event after construction is ignored. Each later event cancels any pending request on
 * the DaemonHandler handler, and a connected event schedules a new one 3 seconds later. A burst of
 * changes therefore yields at most one request, fired 3 seconds after the final event if that
 * event reports connected.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;
import android.os.Handler;

import com.ralbevan.mobile.audio.callback.NewMsRequester;
import com.ralbevan.mobile.video.daemon.DaemonHandler;
import com.ralbevan.mobile.video.network.NetworkChangeListener;
import com.ralbevan.mobile.video.network.NetworkChangeReceiver;

public final class NetworkChangeMsRequester implements NetworkChangeListener{
	public Context context;
	private Handler handler;
	public NewMsRequester msListener;
	public boolean skipFirstChange = true;
	public boolean pending = false;
	public boolean registered = false;

	private Runnable requestTask = new Runnable() {
		@Override
		public void run() {
			// The listener is read when the task runs, not when it is posted, and a null listener
			// makes the task do nothing.
			if (msListener != null) {
				msListener.requestNewMS();
			}
		}
	};

	public NetworkChangeReceiver networkReceiver;

	public NetworkChangeMsRequester(Context context) {
		this.context = context;
		this.networkReceiver = new NetworkChangeReceiver();
		handler = DaemonHandler.getHandler();
	}

	@Override
	public void onNetworkChanged(boolean isConnected) {
		if (skipFirstChange) {
			skipFirstChange = false;
			return;
		}
		handler.removeCallbacks(requestTask);
		if (isConnected) {
			handler.postDelayed(requestTask, 3000);
		}
		return;
	}
}
