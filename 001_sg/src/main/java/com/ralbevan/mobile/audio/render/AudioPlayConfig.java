/*
 * Holds the mutable playback settings (output device code, stream type, sample rate, channel mask,
 * encoding and buffer mode) and derives log text and buffer sizes from them. applyParams copies an
 * AudioConfig into these fields under lock, and paramsDiffer tells whether two configs differ in
 * the fields applyParams uses for routing and format. The static describe helpers map device
 * codes, stream types, channel masks and sample rates to labels, and describePlayDevice joins
 * those labels into one line. resolveStreamType picks a stream for a device code from
 * AudioDeviceManager's state. setLooping forwards to the device manager so a deferred speaker
 * change can run.
 */
package com.ralbevan.mobile.audio.render;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralbevan.mobile.audio.AudioConfig;
import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.mediasdk.YYMedia;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;

public final class AudioPlayConfig {
    public static String TAG = "AudioPlayConfig";
    /**
     * Uses the device codes that describeDevice labels; -1 prints as "None".
     */
    public int outputDevice = -1;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int sampleRate = 44100;
    public int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * applyParams fills this from conf.bitsPerSample; getBufferSize does not read it.
     */
    public int bufferMode = 3;
    /**
     * applyParams writes the routing and format fields while holding this monitor.
     */
    public Object lock;
    private Context context = null;
    public AudioManager audioManager;
    public boolean isPlaying = false;
    public volatile boolean looping = false;
    volatile boolean ready = false;
    public YYMedia.onAudioRouteChangeListener routeChangeListener = null;
    /**
     * Set by setDefaultAudioRoutetoSpeakerphone; while true the route is the speaker.
     */
    public volatile boolean forceSpeaker = false;

    public AudioPlayConfig(Context context) {
        this.context = context;
        Logger.error("StartSeq", "AudioPlayConfig constructor");
        // context must be non-null, because it is used right away to fetch the AudioManager.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        lock = new Object();
    }

    /**
     * Builds the summary from the track's own stream, channel, rate and encoding, with a
     * placeholder for any value it does not know. For example, a music stereo 44100 Hz 16-bit
     * track gives "AudioTrack params: Stream Music, Stereo, 44.1KHz 16bit.".
     */
    public static String describeTrack(AudioTrack at) {
        String x = "AudioTrack params: Stream";
        switch (at.getStreamType()) {
            case AudioManager.STREAM_VOICE_CALL:
                x += " Voice";
                break;
            case AudioManager.STREAM_MUSIC:
                x += " Music";
                break;
            default:
                x += " Unknown";
                break;
        }
        switch (at.getChannelConfiguration()) {
            case AudioFormat.CHANNEL_OUT_MONO:
                x += ", Mono";
                break;
            case AudioFormat.CHANNEL_OUT_STEREO:
                x += ", Stereo";
                break;
            default:
                x += ", Unknown Channel";
                break;
        }
        switch (at.getSampleRate()) {
            case 44100:
                x += ", 44.1KHz";
                break;
            case 16000:
                x += ", 16KHz";
                break;
            case 48000:
                x += ", 48KHz";
                break;
            case 8000:
                x += ", 8KHz";
                break;
            default:
                x += ", ?? Hz";
                break;
        }
        switch (at.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_16BIT:
                x += " 16bit.";
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                x += " 8bit.";
                break;
            default:
                x += ", ?? bit.";
                break;
        }
        return x;
    }

    /**
     * Every code from -1 through 5 has a label; any other value returns "Unknown Device".
     */
    public static String describeDevice(int outputDevice) {
        String x = "Unknown Device";
        switch (outputDevice) {
            case -1:
                x = "None";
                break;
            case 4:
                x = "Bluetooth Sco";
                break;
            case 5:
                x = "Bluetooth A2dp";
                break;
            case 1:
                x = "Earphone";
                break;
            case 3:
                x = "Wired Earpiece";
                break;
            case 2:
                x = "Wired Headset";
                break;
            case 0:
                x = "Speakerphone";
                break;
        }
        return x;
    }

    /**
     * Only the voice-call and music streams get labels; every other stream type returns "Unknown
     * Stream".
     */
    public static String describeStream(int streamType) {
        String x = "Unknown Stream";
        switch (streamType) {
            case AudioManager.STREAM_VOICE_CALL:
                x = "Voice";
                break;
            case AudioManager.STREAM_MUSIC:
                x = "Media";
        }
        return x;
    }

    public static String describeChannel(int channel) {
        String x = "Unknown Channel";
        switch (channel) {
            case AudioFormat.CHANNEL_OUT_MONO:
                x = "Mono";
                break;
            case AudioFormat.CHANNEL_OUT_STEREO:
                x = "Stereo";
        }
        return x;
    }

    public static String describeSampleRate(int sampleRate) {
        String x = "?? Hz";
        switch (sampleRate) {
            case 8000:
                x = "8KHz";
                break;
            case 16000:
                x = "16KHz";
                break;
            case 44100:
                x = "44.1KHz";
                break;
            case 48000:
                x = "48KHz";
                break;
        }
        return x;
    }

    /**
     * True only for CHANNEL_OUT_STEREO, so an unknown mask reads as not stereo, while
     * getChannelCount counts any non-mono mask as 2 channels.
     */
    public final boolean isStereo() {
        boolean stereo = false;
        switch (channelConfig) {
            case AudioFormat.CHANNEL_OUT_STEREO:
                stereo = true;
                break;
            case AudioFormat.CHANNEL_OUT_MONO:
                stereo = false;
                break;
        }
        return stereo;
    }

    public final int getChannelCount() {
        return channelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2;
    }

    /**
     * Accepts exactly the codes 2, 3, 4 and 5, and rejects everything else.
     */
    public static boolean isSupportedFormat(int dataFormat) {
        return dataFormat == 3 || dataFormat == 2 || dataFormat == 5 || dataFormat == 4;
    }

    /**
     * True for device codes 1 and 0, which describeDevice labels Earphone and Speakerphone.
     */
    public static boolean isEarpieceOrSpeaker(int device) {
        return device == 1
                || device == 0;
    }

    /**
     * Adds "OpenSL " only when AudioParams exists and reports OpenSL play, then joins the device,
     * stream, channel and rate labels with ", ". With the field defaults this gives "Play Device:
     * None, Media, Stereo, 44.1KHz".
     */
    public final String describePlayDevice() {
        String x = "Play Device: ";
        AudioParams audioParams = AudioParams.inst();
        if (audioParams != null && audioParams.isUsingOpenslPlay()) {
            x += "OpenSL ";
            // The extra configuration text appears only when openslPlayParam0 is nonzero. The two
            // buffer sizes are followed by the literal "0ms", so a value of 4 prints as "40ms".
            if (SdkEnvironment.CONFIG.openslPlayParam0 != 0) {
                x += "conf: " + SdkEnvironment.CONFIG.openslPlayParam1
                        + "kHz," + SdkEnvironment.CONFIG.reservedByte1
                        + "," + SdkEnvironment.CONFIG.openslPlayParam2
                        + "0ms," + SdkEnvironment.CONFIG.openslPlayParam3 + "0ms" +
                        ". ";
            }
        }
        x += describeDevice(outputDevice);
        x += ", " + describeStream(streamType);
        x += ", " + describeChannel(channelConfig);
        x += ", " + describeSampleRate(sampleRate);
        return x;
    }

    // bytes needed for 20 ms of audio
    public final int getBufferSize() {
        // Every encoding except 8-bit counts as 2 bytes per sample. For 44100 Hz stereo 16-bit,
        // the size is 20*44100*2*2/1000 = 3528 bytes; for 8000 Hz mono 16-bit it is 320.
        final int bytesPerSample = (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        int bufSize = 20 * sampleRate * bytesPerSample * getChannelCount() / 1000;
        return bufSize;
    }

    public int frameCount = 0;

    /**
     * Code 4 takes the karaoke state's stream type. Codes 0 to 3 use the voice-call stream while
     * communication mode is in use, and the music stream otherwise. Code 5 and any other value use
     * the music stream. The device manager is fetched before the switch, whatever the code.
     */
    public static int resolveStreamType(final int outputDevice) {
        final int streamType;
        final AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();
        switch (outputDevice) {
            case 4:
                streamType = AudioDeviceManager.getKaraokeState().getStreamType();
                break;
            case 1:
            case 3:
            case 0:
            case 2:
                streamType = (deviceManager.isCommunicationModeUsed() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
                break;
            case 5:
            default:
                streamType = AudioManager.STREAM_MUSIC;
                break;
        }
        return streamType;
    }

    // Bluetooth SCO output (device 4) maps to stream 6
    public static int selectOrDefault(int outputDevice, int def) {
        // Any code other than 4, including -1, returns def unchanged.
        return (outputDevice == 4 ? 6 : def);
    }

    /**
     * The five writes happen under lock, so a reader that also holds lock never sees a
     * half-applied config. bitsPerSample goes into bufferMode and not into audioFormat.
     */
    public final void applyParams(AudioConfig conf) {
        synchronized (lock) {
            outputDevice = conf.outputDevice;
            streamType = conf.streamType;
            sampleRate = conf.outputSampleRate;
            channelConfig = conf.outputChannels;
            bufferMode = conf.bitsPerSample;
        }
    }

    /**
     * Compares device, stream, sample rate and channels only, so configs that differ only in
     * bitsPerSample count as equal. Neither argument may be null.
     */
    public static boolean paramsDiffer(AudioConfig curConf, AudioConfig newConf) {
        return (curConf.outputDevice != newConf.outputDevice || curConf.streamType != newConf.streamType
                || curConf.outputSampleRate != newConf.outputSampleRate
                || curConf.outputChannels != newConf.outputChannels);
    }

    /**
     * The flag is written before the device manager is asked to apply its delayed speaker change.
     * The call is skipped when there is no device manager instance.
     */
    public final void setLooping(boolean looping) {
        Logger.verbose(TAG, "Player looping = " + looping);
        this.looping = looping;
        if (AudioDeviceManager.getInstance() != null) {
            AudioDeviceManager.getInstance().applyDelayedSpeakerChange();
        }
    }

    /**
     * Clears only the ready flag; looping, routing and format settings stay as they were.
     */
    public final void onPlayerReset() {
        Logger.verbose(TAG, "Player reset done");
        ready = false;
    }
}
