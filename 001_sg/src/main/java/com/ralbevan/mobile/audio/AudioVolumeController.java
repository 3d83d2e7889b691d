/*
 * Maps a caller's volume step onto the platform stream volume through AudioManager and reads it
 * back. The stream is looked up on each call from the playback controller held by
 * AudioDeviceManager, and the step scale is SdkConfig's logLevel, so both must be set up before
 * setVolume runs. setVolume records in public fields whether it muted and the volume the platform
 * reports afterwards.
 */
package com.ralbevan.mobile.audio;

import android.content.Context;
import android.media.AudioManager;

import com.ralbevan.mobile.sdk.core.SdkConfig;
import com.ralbevan.mobile.util.Logger;

public final class AudioVolumeController {
	public AudioManager audioManager;
	public static String TAG = "AudioVolumeController";
	private Context context;

	public AudioVolumeController(Context context) {
		Logger.error("StartSeq", "AudioVolumeController constructor");
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}


	public boolean muted = false;
	public int lastVolume = 0;

	/**
	 * set current volume.
	 * @param volume volume step
	 */
	public final void setVolume(int volume) {
		int maxVolume = audioManager.getStreamMaxVolume(AudioVolumeController.getStreamType());
		// Example: maxVolume 15 and logLevel 10 give, for volume 4, 5*15/10 = 7 by integer
		// division, and 15 for volume 9. The +1 makes step 0 map to 1, which is why step 0 is
		// handled separately below; a logLevel of 0 throws ArithmeticException.
		int i = (volume + 1) * maxVolume / SdkConfig.getInstance().logLevel;
		muted = false;
		// Steps past the top of the scale are clamped to the stream maximum.
		if (i > maxVolume) {
			audioManager.setStreamVolume(AudioVolumeController.getStreamType(), maxVolume, 0);
		} else {
			if (volume == 0) {
				// Sets muted; a later non-zero volume clears it above.
				muted = true;
				audioManager.setStreamVolume(AudioVolumeController.getStreamType(), 0, 0);
			} else {
				audioManager.setStreamVolume(AudioVolumeController.getStreamType(), i, 0);
			}
		}
		// Stores the volume the platform reports after the set, not the computed value i.
		lastVolume = audioManager.getStreamVolume(AudioVolumeController.getStreamType());
	}


	/**
	 * get current volume
	 * @return current volume.
	 */
	public final int getVolume() {
		return audioManager.getStreamVolume(AudioVolumeController.getStreamType());
	}
	
	/**
	 * get the configured stream type.
	 * @return stream type.
	 */
	public static int getStreamType() {
		// Reads the field on every call, so a change to the playback controller's stream type
		// applies to the next volume call.
		return AudioDeviceManager.getInstance().getPlaybackController().streamType;
	}
}
