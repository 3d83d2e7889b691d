/*
 * Holds a mutable set of ten audio settings as public int fields with defaults, and copies all ten
 * from another instance in one call.
 */
package com.ralbevan.mobile.audio;

import android.media.AudioManager;

public final class AudioConfig {
	public int mode = 0;
	public int inputDevice = -1;
	public int outputDevice = -1;
	public int channelCount = 0;
	public int streamType = AudioManager.STREAM_MUSIC;
	public int inputSampleRate = 16000;
	public int outputSampleRate = 16000;
	public int inputChannels = 4;
	public int outputChannels = 4;
	public int bitsPerSample = 3;

	/**
	 * Copies field by field, so a field added to the class must also be added here or it keeps its
	 * old value; a null argument throws NullPointerException.
	 */
	public final void copyFrom(AudioConfig config) {
		mode = config.mode;
		inputDevice = config.inputDevice;
		outputDevice = config.outputDevice;
		channelCount = config.channelCount;
		streamType = config.streamType;
		inputSampleRate = config.inputSampleRate;
		outputSampleRate = config.outputSampleRate;
		inputChannels = config.inputChannels;
		outputChannels = config.outputChannels;
		bitsPerSample = config.bitsPerSample;
	}
}
