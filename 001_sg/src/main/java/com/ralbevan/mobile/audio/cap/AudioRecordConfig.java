/*
 * Holds the capture settings for an Android AudioRecord (device code, source, sample rate, channel
 * mask, PCM encoding) together with looping and reset flags, and supplies static helpers that turn
 * those ints into log text or pick per-device defaults. The constructor seeds 44.1 kHz mono 16-bit
 * with device -1 and fetches the AudioManager from the given context. applySettings copies four
 * values from an AudioConfig under a private lock, and paramsDiffer compares the same four.
 * buildBufferParams turns the openslRecord values in SdkEnvironment.CONFIG into a four-int array.
 * markForReset sets resetPending only while looping is true, and only onResetDone clears it.
 */
package com.ralbevan.mobile.audio.cap;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.AudioConfig;
import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.Logger;

public final class AudioRecordConfig {
    private static String TAG = "AudioRecordConfig";
    public int device;
    public AudioManager audioManager;

    public int audioSource;
    public int sampleRate;
    public int channelConfig;
    /**
     * Set to 16-bit PCM in the constructor; applySettings does not change it.
     */
    int audioFormat;

    /**
     * Guards only applySettings; the other setters and fields are read and written without it.
     */
    private Object lock;
    public volatile boolean looping;
    /**
     * Volatile so a reset requested through markForReset on one thread is seen by a thread that
     * polls the flag.
     */
    volatile boolean resetPending;
    public boolean running;
    public Context context;
    public boolean enabled;
    public boolean usbAudioConnected;
    public boolean useStereoRecord;

    /**
     * These defaults stay in effect until applySettings runs; device -1 prints as "None" through
     * deviceName. The context must be non-null because getSystemService is called on it straight
     * away.
     */
    public AudioRecordConfig(Context context) {
        this.device = -1;
        this.audioSource = MediaRecorder.AudioSource.DEFAULT;
        this.sampleRate = 44100;
        this.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.looping = false;
        this.resetPending = false;
        this.running = false;
        this.enabled = false;

        Logger.error("StartSeq", "AudioRecordConfig constructor");
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.lock = new Object();
    }

    /**
     * Reads the values the AudioRecord actually holds rather than this object's fields. For
     * example a MIC, mono, 16000 Hz, 16-bit record gives "AudioRecord params: Source MIC, Mono,
     * 16KHz 16bit."; any value not listed adds an "Unknown" or "??" placeholder.
     */
    public static String describeRecord(AudioRecord audioRecord) {
        String str = "AudioRecord params: Source";
        switch (audioRecord.getAudioSource()) {
            case MediaRecorder.AudioSource.DEFAULT:
                str = str + " DEFAULT";
                break;
            case MediaRecorder.AudioSource.MIC:
                str = str + " MIC";
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                str = str + " VOICE_CALL";
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                str = str + " VOICE_COMMUNICATION";
                break;
            default:
                str = str + " Unknown";
                break;
        } 
        switch (audioRecord.getChannelConfiguration()) {
            case AudioFormat.CHANNEL_IN_MONO:
                str = str + ", Mono";
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                str = str + ", Stereo";
                break;
            default:
                str = str + ", Unknown Channel";
                break;
        } 
        switch (audioRecord.getSampleRate()) {
            case 8000:
                str = str + ", 8KHz";
                break;
            case 16000:
                str = str + ", 16KHz";
                break;
            case 44100:
                str = str + ", 44.1KHz";
                break;
            case 48000:
                str = str + ", 48KHz";
                break;
            default:
                str = str + ", ??Hz";
                break;
        } 
        switch (audioRecord.getAudioFormat()) {
            case AudioFormat.ENCODING_PCM_16BIT:
                str = str + " 16bit.";
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                str = str + " 8bit.";
                break;
            default:
                str = str + " ?? bit.";
                break;
        } 
        return str;
    }

    /**
     * Only codes -1 through 5 have names; every other value falls to the default branch.
     */
    public static String deviceName(int paramInt) {
        switch (paramInt) {
            default:
                return "Unknown Device";
            case 0:
                return "Speaker Mic";
            case 1:
                return "Earphone Mic";
            case 2:
                return "Wired HeadMic";
            case 3:
                return "Wired Earpiece";
            case 4:
                return "Bluetooth Mic";
            case 5:
                return "Builtin";
            case -1:
                return "None";
        }
    }

    public static String sourceName(int paramInt) {
        switch (paramInt) {
            default:
                return "Unknown Source";
            case MediaRecorder.AudioSource.DEFAULT:
                return "Source Default";
            case MediaRecorder.AudioSource.MIC:
                return "Source Mic";
            case MediaRecorder.AudioSource.VOICE_CALL:
                return "Source Voice Call";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "Source Voice Comm";
        }
    }

    public static String channelName(int paramInt) {
        switch (paramInt) {
            default:
                return "Unknown Channel";
            case AudioFormat.CHANNEL_IN_MONO:
                return "Mono";
            case AudioFormat.CHANNEL_IN_STEREO:
                return "Stereo";
        }
    }

    public static String sampleRateName(int paramInt) {
        switch (paramInt) {
            default:
                return "?? Hz";
            case 8000:
                return "8KHz";
            case 16000:
                return "16KHz";
            case 44100:
                return "44.1KHz";
            case 48000:
                return "48KHz";
        }
    }

    /**
     * The OpenSL part appears only when AudioParams reports OpenSL recording and
     * openslRecordParam0 is nonzero. The literal "0byte" and "0ms" are appended right after the
     * numbers, so param2 = 12 prints "120byte". The last part prints resolveAudioFormat(device),
     * which is an AudioManager mode, hence the "mode" label.
     */
    public final String describeState() {
        String str = "Record Device:";
        AudioParams param = AudioParams.inst();
        if ((param != null) && (param.isUsingOpenslRecord())) {
            str = str + "OpenSL ";
            if (SdkEnvironment.CONFIG.openslRecordParam0 != 0) {
                str = str + "conf: " + SdkEnvironment.CONFIG.openslRecordParam1 + "kHz," + SdkEnvironment.CONFIG.openslRecordParam4 + ","
                        + SdkEnvironment.CONFIG.openslRecordParam2 + "0byte," + SdkEnvironment.CONFIG.openslRecordParam3 + "0ms. ";
            }
        }
        str = str + deviceName(this.device);
        str = str + ", " + sourceName(this.audioSource);
        str = str + ", " + channelName(this.channelConfig);
        str = str + ", " + sampleRateName(this.sampleRate);
        str = str + ", mode " + resolveAudioFormat(this.device);
        return str;
    }

    /**
     * For device 4, with a manager instance, returns the karaoke state's audioSource, or 0 when
     * there is no karaoke state, and never consults communication mode. Every other device gets
     * VOICE_COMMUNICATION while communication mode is in use and DEFAULT otherwise.
     */
    public static int resolveAudioSource(int paramInt) {
        AudioDeviceManager localAudioDeviceManager = AudioDeviceManager.getInstance();
        if ((paramInt == 4) && (localAudioDeviceManager != null)) {
            int i = 0;
            if (AudioDeviceManager.getKaraokeState() != null) {
                i = AudioDeviceManager.getKaraokeState().audioSource;
            }
            return i;
        }
        if ((localAudioDeviceManager != null) && (localAudioDeviceManager.isCommunicationModeUsed())) {
            return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        return MediaRecorder.AudioSource.DEFAULT;
    }

    /**
     * Only device 6 yields stereo; device 4 and every other value yield mono.
     */
    public static int resolveChannelConfig(int paramInt) {
        if (paramInt == 4) {
            return AudioFormat.CHANNEL_IN_MONO;
        }
        if (paramInt == 6) {
            return AudioFormat.CHANNEL_IN_STEREO;
        }
        return AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * Device 4 always gets 8000 Hz. For any other device the rate is 16000 Hz in communication
     * mode and 44100 Hz otherwise.
     */
    public static int resolveSampleRate(int paramInt) {
        switch (paramInt) {
            case 4:
                return 8000;
        }
        if ((AudioDeviceManager.getInstance() != null) && (AudioDeviceManager.getInstance().isCommunicationModeUsed())) {
            return 16000;
        }
        return 44100;
    }

    /**
     * Returns an AudioManager mode, not a PCM encoding. Device 4 uses the karaoke state's
     * defaultMode when that state exists and otherwise falls through. Communication mode gives
     * MODE_IN_COMMUNICATION on API 11 and later and MODE_IN_CALL before that; all remaining cases
     * give MODE_NORMAL.
     */
    @TargetApi(11)
    public static int resolveAudioFormat(int paramInt)
    {
        if (4 == paramInt) {
            AudioDeviceManager.getInstance();
            if (AudioDeviceManager.getKaraokeState() != null) {
                AudioDeviceManager.getInstance();
                return AudioDeviceManager.getKaraokeState().defaultMode;
            }
        }
        if ((AudioDeviceManager.getInstance() != null) && (AudioDeviceManager.getInstance().isCommunicationModeUsed())) {
            if (Build.VERSION.SDK_INT >= 11) {
                return AudioManager.MODE_IN_COMMUNICATION;
            }
            return AudioManager.MODE_IN_CALL;
        }
        return AudioManager.MODE_NORMAL;
    }

    /**
     * Taking the lock makes the four assignments one step for any other code that holds the same
     * lock.
     */
    public final void applySettings(AudioConfig paramAudioParam) {
        synchronized (this.lock) {
            this.device = paramAudioParam.inputDevice;
            this.audioSource = paramAudioParam.channelCount;
            this.sampleRate = paramAudioParam.inputSampleRate;
            this.channelConfig = paramAudioParam.inputChannels;
            return;
        }
    }

    /**
     * Checks exactly the four AudioConfig fields that applySettings copies, so a change in any
     * other AudioConfig field does not count as a difference.
     */
    public static boolean paramsDiffer(AudioConfig paramAudioParam1, AudioConfig paramAudioParam2)
    {
        return (paramAudioParam1.inputDevice != paramAudioParam2.inputDevice) || (paramAudioParam1.channelCount != paramAudioParam2.channelCount) ||
                (paramAudioParam1.inputSampleRate != paramAudioParam2.inputSampleRate) ||
                (paramAudioParam1.inputChannels != paramAudioParam2.inputChannels);
    }

    /**
     * Only a positive openslRecordParam0 counts as enabled; zero and negative values do not.
     */
    public static boolean isOpenSlEnabled()
    {
        return SdkEnvironment.CONFIG.openslRecordParam0 > 0;
    }

    /**
     * Returns four ints in a fixed order: the adjusted rate, CONFIG.openslRecordParam2 unchanged,
     * the derived delay, and the clamped CONFIG.openslRecordParam4.
     */
    public static int[] buildBufferParams() {
        int[] arrayOfInt = new int[4];
        // 获得采样率，11/22/44kHz 系列按 /440 向上修正，其余不支持的置 0
        int i = SdkEnvironment.CONFIG.openslRecordParam1 * 1000;
        // Worked values: param1 = 44 gives 44000 + 100 = 44100, 22 gives 22050 and 11 gives 11025.
        // 8, 16, 32 and 48 pass through unchanged, and something like 24 becomes 0.
        switch (i) {
            case 8000:
            case 16000:
            case 32000:
            case 48000:
                break;
            case 11000:
            case 22000:
            case 44000:
                i += i / 440;
                break;
            default:
                i = 0;
                break;
        }
        arrayOfInt[0] = i;  // 设置采样率

        arrayOfInt[1] = SdkEnvironment.CONFIG.openslRecordParam2;

        // 延时
        int j = (1 + SdkEnvironment.CONFIG.openslRecordParam3) / 2 * 20;
        // A value below CONFIG.openslRecordParam2, or 990 and above, becomes twice
        // CONFIG.openslRecordParam2. A result that is still 0 falls back to 40.
        if ((j < SdkEnvironment.CONFIG.openslRecordParam2) || (j >= 990)) {
            // Example: param3 = 4 gives (5 / 2) * 20 = 40, so odd values round up to the next 20
            // ms step. If param2 is 60, then 40 < 60 and j becomes 120. param3 = 99 gives 1000,
            // which is at least 990 and is also replaced.
            j = 2 * SdkEnvironment.CONFIG.openslRecordParam2;
        }
        // Reached with j = 0 only when the step above left it at 0, for example param3 = 0
        // together with param2 = 0.
        if (j == 0) {
            j = 40;
        }
        arrayOfInt[2] = j; // 延时

        // 只接受 1~4，其余取 1
        switch (SdkEnvironment.CONFIG.openslRecordParam4) {
            default:
                j = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                j = SdkEnvironment.CONFIG.openslRecordParam4;
        }
        arrayOfInt[3] = j;
        return arrayOfInt;
    }

    /**
     * The request is dropped silently when the recorder is not looping, so it has no effect before
     * setLooping(true).
     */
    public final void markForReset() {
        if (this.looping) {
            Logger.verbose(TAG, "Mark recorder for reset");
            this.resetPending = true;
            return;
        }
    }

    /**
     * Turning looping off does not clear a pending reset; only onResetDone does that.
     */
    public final void setLooping(boolean paramBoolean) {
        Logger.verbose(TAG, "Recorder looping = " + String.valueOf(paramBoolean));
        boolean bool = this.looping;
        this.looping = paramBoolean;
    }

    public final void onResetDone() {
        Logger.verbose(TAG, "Recorder reset done");
        this.resetPending = false;
    }
}
