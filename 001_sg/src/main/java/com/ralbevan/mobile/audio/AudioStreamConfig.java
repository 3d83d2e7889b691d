/*
 * Picks an Android audio stream type from two inputs: whether AudioDeviceManager reports that a
 * microphone route is needed, and the device API level, split into three bands (below Lollipop,
 * Lollipop up to apiLevelThreshold, and above it). Each of the six combinations reads its own
 * package-private field, so code in the package can retune one band and route without touching the
 * others. The constructor switches on four routing flags and caches the AudioManager system
 * service from the given Context.
 */
package com.ralbevan.mobile.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.ralbevan.mobile.util.Logger;

public final class AudioStreamConfig {
	public boolean bluetoothScoEnabled;
	public boolean speakerOutputEnabled;
	public boolean earpieceEnabled;
	public boolean wiredHeadsetEnabled;
	public boolean defaultToBTOnce;
	public static String TAG = "BluetoothConfig";
	public int defaultMode = 0;
	public int defaultStreamVolume = 7;
	// stream types below API 21
	int bluetoothScoStreamType = 2; 
	int legacyStreamType = 2;
	// stream types from API 21 up to apiLevelThreshold
	int bluetoothStreamTypeNew = 3;
	int legacyStreamTypeNew = 3;
	// stream types above apiLevelThreshold
	int bluetoothStreamTypeHigh = 3;
	/**
	 * With these defaults the lowest band yields 2 and both higher bands yield 3, whichever route
	 * is chosen.
	 */
	int streamTypeHigh = 3;
	public int audioSource = 0;

	private Context context;
	/**
	 * Static and mutable, so changing it moves the band boundary for every instance; the middle
	 * band includes this level itself because the test is <=.
	 */
	public static int apiLevelThreshold = 22;
	public volatile boolean scoConnected = false;
	public volatile boolean routingChanged = false;
	private AudioManager audioManager;
	
	public AudioStreamConfig(Context context) {
		bluetoothScoEnabled = true;
		speakerOutputEnabled = true;
		earpieceEnabled = true;
		wiredHeadsetEnabled = true;
		Logger.error("StartSeq", "BluetoothConfig constructor");
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

	}

	/**
	 * Stream type for the current API level and audio route.
	 * @return stream type.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final int getStreamType() {

		int streamType;
		// The route is checked on every call, so the result follows the current routing rather
		// than the routing at construction.
		if (AudioDeviceManager.getInstance().isMicRouteNeeded()) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {  // version less 5.0
				streamType = this.bluetoothScoStreamType;
			} else if (Build.VERSION.SDK_INT <= apiLevelThreshold) {  // up to apiLevelThreshold
				streamType = this.bluetoothStreamTypeNew;
			} else { // version greater than apiLevelThreshold
				streamType = this.bluetoothStreamTypeHigh;
			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				streamType = this.legacyStreamType;
			} else if (Build.VERSION.SDK_INT <= apiLevelThreshold) {
				streamType = this.legacyStreamTypeNew;
			} else {
				streamType = this.streamTypeHigh;
			}
		}
		return streamType;
	}
}
