/*
 * Wraps Android Bluetooth headset state and SCO audio links. The constructor asks the adapter for
 * HEADSET and A2DP profile proxies, whose listener callbacks later fill or clear headsetProfile
 * and a2dpProfile asynchronously, then registers a receiver for SCO audio state broadcasts. That
 * receiver updates scoState and interrupts the thread given to the constructor once the link is
 * connected; connectSco starts SCO, sleeps on the calling thread and then reads scoState, so the
 * interrupt cuts a sleep short when connectSco runs on that thread. Any exception during setup or
 * a profile query sets bluetoothUnavailable, after which every public method returns false or an
 * empty name.
 */
package com.ralbevan.mobile.audio;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public final class BluetoothController {
	Context context = null;
	BluetoothAdapter bluetoothAdapter = null;
	BluetoothProfile headsetProfile = null;
	BluetoothProfile a2dpProfile = null;
	AudioManager audioManager = null;
	/**
	 * Volatile so another thread can set it; connectSco checks it after each sleep and returns
	 * false at once when it is set.
	 */
	volatile boolean scoCancelled = false;
	boolean bluetoothUnavailable = false;
	boolean scoReceiverRegistered = false;
	/**
	 * When true, connectSco skips the sleep after a restart in the reconnect branch and, in both
	 * branches, the extra 4-second wait while CONNECTING; the sleep after stopping and the first
	 * sleep of a fresh start still happen.
	 */
	boolean skipScoDelay = false;

	/**
	 * Interrupted by the receiver when SCO becomes connected, so it must be non-null by the time
	 * that broadcast arrives or onReceive throws NullPointerException.
	 */
	Thread waitingThread;

	public BluetoothController(Context context, Thread waitingThread) {
		this.context = context;
		this.waitingThread = waitingThread;
		// With a null context audioManager stays null, so connectSco and disconnectSco return
		// false and registerScoReceiver returns early.
		if (this.context != null) {
			audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		}
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) {
				// Proxy delivery is asynchronous: headsetProfile stays null until this callback
				// runs, and connectSco returns false if called before then.
				bluetoothAdapter.getProfileProxy(this.context, new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceDisconnected(int arg0) {
						Log.d(BluetoothController.class.getSimpleName(), "HEADSET service disconnected:" + arg0);
						if (arg0 == BluetoothProfile.HEADSET) {
							headsetProfile = null;
						}
					}

					@Override
					public void onServiceConnected(int arg0, BluetoothProfile arg1) {
						// A null proxy is ignored, so any previously stored profile is kept.
						if (arg1 == null) {
							Log.w(BluetoothController.class.getSimpleName(), "HEADSET proxy is null");
							return;
						}
						Log.d(BluetoothController.class.getSimpleName(), "HEADSET service connected");

						if (arg0 == BluetoothProfile.HEADSET) {
							headsetProfile = arg1;
							List<BluetoothDevice> btDevList = headsetProfile.getConnectedDevices();
							// An empty device list is only logged; the profile is still stored and
							// used.
							if (btDevList.isEmpty()) {
								Log.e(BluetoothController.class.getSimpleName(), "btDevList is empty!");
							}
							for (BluetoothDevice device : btDevList) {
								Log.d(BluetoothController.class.getSimpleName(), "connected dev name:" + device.getName());
							}
						}
					}
				}, BluetoothProfile.HEADSET);

				bluetoothAdapter.getProfileProxy(this.context, new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceDisconnected(int arg0) {
						Log.d(BluetoothController.class.getSimpleName(), "A2DP service disconnected:" + arg0);
						if (arg0 == BluetoothProfile.A2DP) {
							a2dpProfile = null;
						}
					}

					@Override
					public void onServiceConnected(int arg0, BluetoothProfile arg1) {
						if (arg1 == null) {
							Log.w(BluetoothController.class.getSimpleName(), "A2DP proxy is null");
							return;
						}
						if (arg0 == BluetoothProfile.A2DP) {
							Log.d(BluetoothController.class.getSimpleName(), "A2DP service connected");

							a2dpProfile = arg1;
							List<BluetoothDevice> btDevList = a2dpProfile.getConnectedDevices();
							if (btDevList.isEmpty()) {
								Log.e(BluetoothController.class.getSimpleName(), "btDevList is empty!");
							}
							for (BluetoothDevice device : btDevList) {
								Log.d(BluetoothController.class.getSimpleName(), "connected dev name:" + device.getName());
							}
						}
					}
				}, BluetoothProfile.A2DP);
			}

			// register receiver
			registerScoReceiver();
		} catch (Exception e) {		
			Log.wtf(BluetoothController.class.getSimpleName(), "Unexcepted error, may be bluetooth permission problem.");
			// Reached when adapter lookup or a proxy request throws; registerScoReceiver catches
			// its own errors. From here on every public call returns false or an empty name.
			bluetoothUnavailable = true;
		}
	}

	@SuppressWarnings("deprecation")
	public final boolean isHeadsetConnected() {
		if (bluetoothUnavailable) {
			return false;
		}
		boolean isConnected = false;
		if (bluetoothAdapter != null) {
			try {
				// Asks the adapter rather than the proxy, so this answers even before the profile
				// callback has arrived.
				isConnected = (BluetoothProfile.STATE_CONNECTED == bluetoothAdapter
						.getProfileConnectionState(BluetoothProfile.HEADSET));
			} catch (Exception e) {
				isConnected = false;
				// One failed query disables all Bluetooth calls for the rest of this instance's
				// life.
				bluetoothUnavailable = true;
			}
		}
		return isConnected;
	}

	public final boolean isA2dpConnected() {
		if (bluetoothUnavailable) {
			return false;
		}
		boolean isConnected = false;
		if (bluetoothAdapter != null) {
			try {
				isConnected = (BluetoothProfile.STATE_CONNECTED == bluetoothAdapter
						.getProfileConnectionState(BluetoothProfile.A2DP));
			} catch (Exception e) {
				isConnected = false;
				bluetoothUnavailable = true;
			}
		}
		return isConnected;
	}

	public final String getHeadsetDeviceName() {
		if (bluetoothUnavailable) {
			return "";
		}
		String deviceName = "";
		if (headsetProfile != null) {
			try {
				List<BluetoothDevice> btDevList = headsetProfile.getConnectedDevices();
				// The loop keeps overwriting, so with several connected headsets the last device
				// in the list wins, and a null name becomes an empty string.
				for (BluetoothDevice device : btDevList) {
					Log.d(BluetoothController.class.getSimpleName(), "headset device:" + device.getName());
					deviceName = device.getName();
				}
				if (deviceName == null) {
					deviceName = "";
				}
			} catch (Exception e) {
				deviceName = "";
			}
		}
		return deviceName;
	}

	/**
	 * A sentinel outside the platform SCO states; scoState holds it until the first broadcast
	 * arrives.
	 */
	private final int SCO_AUDIO_STATUS_UNREGISTERED = -3;
	volatile int scoState = SCO_AUDIO_STATUS_UNREGISTERED;

	final class ScoStateReceiver extends BroadcastReceiver {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public void onReceive(Context context, Intent intent) {
			// receive android.media.ACTION_SCO_AUDIO_STATE_UPDATED
			// -1 = ERROR; 0 = DISCONNECTED; 1 = CONNECTED; 2 = CONNECTING(Android 4.0)
			int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			String stateStr;
			switch (state) {
			case AudioManager.SCO_AUDIO_STATE_CONNECTING:
				stateStr = "CONNECTING";
				break;
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				stateStr = "CONNECTED";
				break;
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				stateStr = "DISCONNECTED";
				break;
			case AudioManager.SCO_AUDIO_STATE_ERROR:
				stateStr = "ERROR";
				break;
			case SCO_AUDIO_STATUS_UNREGISTERED:
				stateStr = "Unregistered";
				break;
			default:
				stateStr = "Unknown";
				break;
			}
			Log.v(BluetoothController.class.getSimpleName(), "BluetoothSco broadcast received, state = " + stateStr);

			// Only CONNECTED wakes the waiting thread; other states just update scoState for
			// connectSco to read after its sleep.
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				scoState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
				
				// interrupt thread
				waitingThread.interrupt();
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
				scoState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
			} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
			} else {
				// ERROR, the -1 default when the extra is missing, unknown values and CONNECTING
				// below API 14 all collapse to ERROR here.
				scoState = AudioManager.SCO_AUDIO_STATE_ERROR;
			}
		}
	}

	ScoStateReceiver scoReceiver = new ScoStateReceiver();

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int registerScoReceiver() {
		Log.v(BluetoothController.class.getSimpleName(), "registerBluetoothReceiver()");
		if (bluetoothUnavailable) {
			return SCO_AUDIO_STATUS_UNREGISTERED;
		}

		if (context == null) {
			return SCO_AUDIO_STATUS_UNREGISTERED;
		}

		try {
			// Returns the state carried by the last sticky broadcast if there is one, -1 if that
			// broadcast lacks the extra, and -3 when there is none, registration is skipped or
			// registration throws.
			Intent intent = context.registerReceiver(scoReceiver,
					new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
			scoReceiverRegistered = true;

			if (intent != null)
				return intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
		} catch (Exception e) {
			Log.e(BluetoothController.class.getSimpleName(), "registerBluetoothReceiver error");
		}

		return SCO_AUDIO_STATUS_UNREGISTERED;
	}

	/**
	 * Blocks the caller: a fresh start waits 2 s and, if still CONNECTING, 4 s more (about 6 s); a
	 * reconnect adds a 2 s pause after stopping (about 8 s). It returns true only when scoState
	 * reads CONNECTED after a wait, and only then routes audio with setBluetoothScoOn(true).
	 */
	public final boolean connectSco() {
		if (bluetoothUnavailable) {
			return false;
		}
		if (headsetProfile == null || audioManager == null) {
			Log.d(BluetoothController.class.getSimpleName(), "sco proxy is null or mAM is null");
			return false;
		} else {
			// If the receiver last reported CONNECTED, the link is stopped and started again
			// rather than reused.
			if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				Log.d(BluetoothController.class.getSimpleName(), "sco already connected, shutdown and reconnect");
				try {
					audioManager.stopBluetoothSco();
				} catch (Exception e) {
					Log.wtf(BluetoothController.class.getSimpleName(), "stopBluetoothSco caught an unexcepted error");
				}
				try {
					// An interrupt only ends the sleep early; the method then carries on with the
					// next step.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				if (scoCancelled) {
					return false;
				}
				try {
					audioManager.startBluetoothSco();
				} catch (Exception e) {
					Log.wtf(BluetoothController.class.getSimpleName(), "stopBluetoothSco caught an unexcepted error");
				}
				Log.d(BluetoothController.class.getSimpleName(), "startBluetoothSco");
				if (!skipScoDelay) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				if (scoCancelled) {
					return false;
				}
				// scoState is written by the receiver on another thread; being volatile makes its
				// latest value visible here.
				if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					Log.d(BluetoothController.class.getSimpleName(), "sco started");
					audioManager.setBluetoothScoOn(true);
					return true;
				} else if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING && !skipScoDelay) {
					// CONNECTING gets one more 4-second grace period; any other state counts as
					// failure.
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						Log.e(BluetoothController.class.getSimpleName(), "mBluetoothScoLastState equal AudioManager.SCO_AUDIO_STATE_CONNECTED");
					}
					if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
						audioManager.setBluetoothScoOn(true);
						return true;
					} else {
						return false;
					}
				} else {
					Log.d(BluetoothController.class.getSimpleName(), "start sco failed");
					return false;
				}
			} else {
				// No link is reported as connected, so SCO is started directly without a prior
				// stop.
				try {
					audioManager.startBluetoothSco();
				} catch (Exception e) {
					Log.wtf(BluetoothController.class.getSimpleName(), "stopBluetoothSco caught an unexcepted error");
				}
				Log.d(BluetoothController.class.getSimpleName(), "startBluetoothSco");

				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
				if (scoCancelled) {
					return false;
				}
				if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					Log.d(BluetoothController.class.getSimpleName(), "sco started");
					audioManager.setBluetoothScoOn(true);
					return true;
				} else if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTING && !skipScoDelay) {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						Log.e(BluetoothController.class.getSimpleName(), "mBluetoothScoLastState equal AudioManager.SCO_AUDIO_STATE_CONNECTED1");
					}
					if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
						audioManager.setBluetoothScoOn(true);
						return true;
					} else {
						return false;
					}
				} else {
					Log.d(BluetoothController.class.getSimpleName(), "start sco failed");
					return false;
				}
			}
		}
	}

	/**
	 * Turns SCO routing off before stopping the link and returns true without waiting for a
	 * DISCONNECTED broadcast; unlike connectSco, exceptions from these calls are not caught here.
	 */
	public final boolean disconnectSco() {
		if (bluetoothUnavailable) {
			return false;
		}
		Log.d(BluetoothController.class.getSimpleName(), "disconnect sco");
		if (headsetProfile == null || audioManager == null) {
			return false;
		} else {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
			return true;
		}
	}
}
