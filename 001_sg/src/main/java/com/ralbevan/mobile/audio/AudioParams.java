/*
 * Holds the audio engine's integer parameter table and keeps it in step with a native engine and
 * with values persisted through LorlaTorData. init builds the singleton and picks
 * echo-cancellation modes. loadParams then fills the table from storage, SdkEnvironment.CONFIG and
 * device properties, marks every index and pushes the whole table with setAudioParams.
 * storeAudioParams pulls values back with getAudioParams and persists averaged delays, gains and
 * heat counters. Setters reset the change list, mark the indices they alter and call
 * notifyAudioParamsChanged, while the static getIntParamFromJava and setIntParamToJava answer
 * numeric codes from statistics, heat counters or playback settings.
 */
package com.ralbevan.mobile.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;

import com.ralbevan.mobile.audio.render.AudioPlayConfig;
import com.ralbevan.mobile.audio.monitor.AudioStatistics;
import com.ralbevan.mobile.sdk.core.DeviceUtils;
import com.ralbevan.mobile.sdk.core.SdkConfig;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.HashSet;

public class AudioParams {
    private static final String TAG = "yy-audio";
    private Context mContext = null;

    /**
     * Values stored in aecModeConfig and params[AEC_MODE]; changeSpeakerType fills nsMode, vadMode
     * and nlpMode only when the chosen mode is AECTYPE_WEBRTC_AEC.
     */
    public static final int AECTYPE_WEBRTC_AECM = 0;
    public static final int AECTYPE_WEBRTC_AEC = 1;

    // speaker type
    public static final int EARPHONE = 0;
    public static final int LOUDSPEAKER = 1;

    // outroute define
    public static final int OUTROUTE_INNERSPEAKER = 0;
    public static final int OUTROUTE_OUTERSPEAKER = 1;
    public static final int OUTROUTE_BLUETOOTHSCO = 2;
    public static final int OUTROUTE_WIREDHEADSET = 3;
    public static final int OUTROUTE_BLUETOOTHA2DP = 4;

    // headset status
    public static final int HEADSETSTATUS_UNPREPARED = -1;  // headset is not prepared, maybe there is not a headset
    public static final int HEADSETSTATUS_NO_HEADSET = 0;
    public static final int HEADSETSTATUS_WITHOUT_MIC = 1;
    public static final int HEADSETSTATUS_WITH_MIC = 2;

    // volume adjust
    public static final int  EXTRA_VOL_MAX_VALUE = 4;
    /**
     * Floor for params[EXTRA_VOL]; the ceiling that adjustVolume actually enforces is
     * params[EXTRA_VOL_MAX], not EXTRA_VOL_MAX_VALUE.
     */
    public static final int  EXTRA_VOL_MIN_VALUE = 0;

    /**
     * Compared in saveDelay: a stored sdk_data_version below 110 makes saveDelay rescale the old
     * delay history before updating it, and every save writes 110 back.
     */
    private static final int SDK_DATA_VERSION_20140226 = 100;
    private static final int SDK_DATA_VERSION_20141026 = 110;

    // audiotrack low latency related
    public static final int MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS = 100;

    // opensl es related
    private boolean useOpenslPlay = false;
    private boolean useOpenslRecord = false;

    // volumn related
    private int[] mVolumnInfoArray = null;

    // NS, VAD, NLP related
    private int nsMode;
    private int vadMode;
    private int nlpMode;

    //
    // values to setAudioParams()
    //
    private final int AEC_MODE = 0;
    /**
     * The int constants from AEC_MODE through EAR_FEEDBACK_PARAMS are indices into params;
     * markParamsChanged records them and setParamsFromIndex accepts them, so each one needs a slot
     * in the default table.
     */
    public static final int SYS_DELAY = 1;            // JNI-side, write back to SdkData
    private final int OPENSL_SYS_DELAY = 2;
    private final int ERR_CODE = 3;            // JNI-side, write back to SdkData
    private final int VOLUMN_INFO_ARRAY_LEN = 4;
    private final int AGC_MIC_LEVEL_EARPIECE = 5;    // JNI-side, write back to SdkData
    public static final int FAR_VOLUME_GAIN = 6;
    private final int SPEECH_AMP_EARPIECE = 7;       // JNI-side, write back to SdkData
    private final int SPEECH_AMP_LOUDER = 8;         // JNI-side, write back to SdkData
    public static final int COMFORT_NOISE_DB = 9;
    private final int NEAR_MIC_IN_BOOST = 10;
    private final int SPEAKER_TYPE = 11;
    private final int AUDIO_OUT_ROUTE = 12;
    private final int SYSTEM_VOL = 13;
    private final int EXTRA_VOL = 14;
    private final int EXTRA_VOL_MAX = 15;
    private final int AGC_MODEL_STRESS = 16;           // user default
    private final int NS_MODEL_STRESS = 17;           // user default
    private final int FAR_SPEAKER_OUT_BOOST = 18;
    private final int COMBINED_VOL = 19;
    public static final int AUDIOTRACK_LOWDELAY_IN_MS = 20;
    private final int DELAY_FAR_DATA_FOR_AEC = 21;
    public static final int ADM_PLAY_BLOCK_NUM = 22;
    public static final int ADM_RECORD_BLOCK_NUM = 23;
    public static final int AEC_SUPPRESS_FURTHER = 24;
    private final int HEADSET_NEAR_MIC_IN_BOOST = 25;
    private final int HEADSET_FAR_SPEAKER_OUT_BOOST = 26;
    private final int HEADSET_STATUS = 27;
    /**
     * Packed by setPlaySampleRateAndChannelCount: sample rate in the low 16 bits, channel count in
     * bits 16 to 19.
     */
    private final int PLAY_PARAMS = 29;
    /**
     * Bit set built up by writeAudioDeviceCommand from the AUDIO_DEVICE_COMMAND_* flags below.
     */
    private final int AUDIO_DEVICE_COMMAND = 30;
    private final int FAR_FILTER_COMPENSATE = 31;
    private final int SET_OPENSL_ENABLE = 32;
    private final int SET_OPENSL_SAMPLE_RATE = 33;
    private final int SET_OPENSL_MIN_BUFFER_SIZE = 34;
    private final int SET_OPENSL_RING_BUFFER_SIZE = 35;
    private final int SET_OPENSL_AEC_DELAY = 36;
    private final int NEAR_FILTER_COMPENSATE = 37;
    private final int EARPHONE_VOLUME_SOFT_ADJUST = 38;
    private final int SPEAKER_VOLUME_SOFT_ADJUST = 39;
    /**
     * Packed by setRecordSampleRateAndChannelCount: rate in bits 0 to 15, channels in bits 16 to
     * 19, plus device flags in bits 20 and 24.
     */
    private final int RECORD_PARAMS = 40;
    private final int NLP_STRESS_CONFIG = 41;
    private final int VAD_STRESS_CONFIG = 42;
    private final int SYSTEM_VOL_MAX = 43;
    private final int AUDIO_FUNC_SWITCH = 44;
    private final int PAUSE_AUDIO_PROCEDURE = 45;
    private final int EQUALIZER_PRESET = 46;
    private final int NS_EXTRA_SETTING = 47;
    private final int USE_AUDIO_HARDWARE_CODEC = 48;
    private final int AUDIO_CPU_HEAT_INC_CONFIG = 49;
    private final int AUDIO_CPU_HEAT_DEC_CONFIG = 50;
    private final int AUDIO_MIX_FAR_QUEUE_THRES = 55;  // Audio Mix
    private final int OPENSL_STREAM_TYPE = 56;
    private final int SET_OPENSL_READ_BLOCK = 57;
    private final int SET_OPENSL_SLEEP_TIME = 58;
    private final int OPUS_MODE_PARAMS = 59;
    private final int AUDIO_NORM_HISTORY_AMPL = 60;
    private final int SET_PLAYING_STATE = 61;
    private final int EAR_FEEDBACK_PARAMS = 62;

    /**
     * Sizes changedParamIndices, so it caps how many marks fit between two resets, and is the
     * upper bound getParamsFromIndex checks.
     */
    public static final int NUM_OF_PARAMS = 64;        // < should change while add a new param

    /**
     * Hardware-specific keys above the params range; setParamsFromIndex handles each in its own
     * case and routes it into AUDIOTRACK_LOWDELAY_IN_MS or ADM_PLAY_BLOCK_NUM only when
     * Build.HARDWARE matches, so they never index params directly.
     */
    private static final int AUDIOTRACK_LOWDELAY_IN_MS_QCOM = 153;
    private static final int AUDIOTRACK_LOWDELAY_IN_MS_MTK = 154;
    private static final int ADM_PLAY_BLOCK_NUM_QCOM = 155;
    private static final int ADM_PLAY_BLOCK_NUM_MTK = 156;

    //
    // values from JNI audio engine(call getIntParamFromJava)
    //
    private static final int CGET_PLAY_BUFFER_JITTER = 1001;
    /**
     * Codes answered by getIntParamFromJava; a code with no case there, such as
     * CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER, returns the caller's default.
     */
    private static final int CGET_RECORD_BUFFER_JITTER = 1002;
    private static final int CGET_AUDIOTRACK_LOWDELAY_IN_MS = 1004;
    private static final int CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER = 1005;
    private static final int CGET_AUDIO_TRACK_STATIC = 1008;

    //
    // calls to JNI audio engine(call setIntParamToJava)
    //
    private static final int CSET_OPENSL_PLAY_STREAM_TYPE = 2001;
    /**
     * Codes answered by setIntParamToJava; getIntParamFromJava also accepts the three heat codes
     * to read the same table slots back.
     */
    private static final int CSET_OPENSL_PLAYING = 2002;
    private static final int CSET_PREPARE_FOR_PLAY = 2003;
    private static final int CSET_HEAT_STAT_RELIC_HEAT_0 = 2005;
    private static final int CSET_HEAT_STAT_RELIC_HEAT_1 = 2006;
    private static final int CSET_HEAT_STAT_RELIC_HEAT_2 = 2007;

    // adm play buffer num default value
    public static final int DEFAULT_ADM_PLAY_BLOCK_NUM = 8;
    // adm record buffer num default value
    public static final int DEFAULT_ADM_RECORD_BLOCK_NUM = 8;

    /* audio dev manager commands for JNI to write it's bits */
    public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOPLAYUNIT = 0x0f;
    /**
     * Low nibble holds playback-unit commands, high nibble capture-unit commands;
     * writeAudioDeviceCommand ORs them, so FLUSH_PLAYERS followed by RESET_AEC_FAR_QUEUE leaves
     * 0x11 in params[AUDIO_DEVICE_COMMAND].
     */
    public static final int AUDIO_DEVICE_COMMAND_FLUSH_PLAYERS = 0x01;
    public static final int AUDIO_DEVICE_COMMAND_RESET_OPENSL_PLAY = 0x02;
    public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOCAPUTREUNIT = 0xf0;
    public static final int AUDIO_DEVICE_COMMAND_RESET_AEC_FAR_QUEUE = 0x10;

    /**
     * Precedence flags for updateAudioTrackLowDelay and updatePlayBlockNum: once the general index
     * has set a value (flag true), later hardware-specific values are ignored, while a general
     * value always applies.
     */
    private boolean mLowDelayIsModelRelated = false;
    private boolean mPlayBlockIsModelRelated = false;

    public static final int localOpusVersion = 0;

    // Define PARAMS: default values, indexed by the constants above
    private int[] params = new int[]{
        1, 0xffffffff, 0xffffffff, 0x0, 0x0, 0x7F, 0x40, 0x0, 0, -66,  0x100, 0xffffffff, 0xffffffff, 0xffffffff, 0, 4, 0xffffffff, 0x2222, 0x100, 0xffffffff,
        0x0, 0x0, 0x8, 0x8, 0x0, 0x0, 0x0, 0xffffffff, 16000, 0x1AC44,
        0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x00, 0x0,
        0x1AC44, 0x1121, 0x2222, 0xffffffff, 0x1, 0x0, 0x0, 0x190003, 0x0, 0x0,
        0xa, 0x0, 0x0, 0x0, 0x0, 0x0, 0x3, 0x0, 0x0, 0x0,
        0xffffffff, 0x0, 0x1
    };

    /**
     * Stored keys paired by position with params indices AGC_MODEL_STRESS, NS_MODEL_STRESS and
     * FAR_SPEAKER_OUT_BOOST (16, 17, 18); loadDefault and saveDefault rely on this order.
     */
    private String[] defaultParamKeys = {"stored_agc_model_stress", "stored_ns_model_stress", "stored_far_speaker_out_boost" };
    /**
     * Indices marked since the last reset, filled from slot 0 by markParamsChanged;
     * changedParamNum counts how many are valid.
     */
    private int[] changedParamIndices = new int[NUM_OF_PARAMS];
    private int changedParamNum = 0;

    /**
     * Average delay held between loadDelay and saveDelay; it is -1 when nothing usable was stored,
     * and saveDelay compares each new sample against it.
     */
    private int i_stored_sys_delay;
    private String str_stored_sys_delay;
    /**
     * Same role for the OpenSL path, filled by loadOpenslDelay and updated by saveOpenslDelay.
     */
    private int i_stored_opensl_sys_delay;
    private String str_stored_opensl_sys_delay;
    /**
     * Loads into and saves from mVolumnInfoArray, whose length loadRatio sets before the first
     * load.
     */
    private LorlaTorDataVolInfo mVolumnInfo = new LorlaTorDataVolInfo();

    // index: EARPIECE, LOUDSPEAKER, value: NS, VAD, NLP
    private static final int NS = 0;
    /**
     * Column indices into the rows of modeConfig.
     */
    private static final int VAD = 1;
    private static final int NLP = 2;
    /**
     * Row 0 is used for speaker type EARPHONE and row 1 for LOUDSPEAKER, each giving NS, VAD and
     * NLP modes in that column order; changeSpeakerType indexes it by the type it is given.
     */
    private int[][] modeConfig = { {2, 0, 1}, {3, 3, 2} };    // phone, speaker

    // speakerType ：EARPHONE, LOUDSPEAKER  value:AEC, AECM
    private int[] aecModeConfig = {AECTYPE_WEBRTC_AECM, AECTYPE_WEBRTC_AECM};

    /**
     * Three heat counters exchanged through the CSET_HEAT_STAT_RELIC codes and persisted by
     * saveCpuHeatRelic; setIntParamToJava logs each one as its high 16-bit half over its low
     * 16-bit half.
     */
    private int[] cpuHeatStatTable = new int[] {0, 0, 0};

    /**
     * Compared with DeviceUtils.readMaxCpuFreq in calculateAecMode; a single-core device below
     * this limit gets AECM for both speaker types.
     */
    private static final int MAX_CPU_FREQ_LIMIT = 900000;   // 900M
    /**
     * Models whose loudspeaker AEC mode calculateAecMode forces to AECM, matched exactly against
     * Build.MODEL.
     */
    private static final HashSet<String> MODELS_AECM_LOUDSPEAKER;

    static
    {
        MODELS_AECM_LOUDSPEAKER = new HashSet<String>();
        MODELS_AECM_LOUDSPEAKER.add("Nexus 4");
    }

    public static final String mBuildModel = Build.MODEL;

    /**
     * Maps outside numeric keys to the indices setParamsFromIndex accepts; it is static and
     * initParamsMap fills it again on each construction, overwriting the same keys.
     */
    public static final HashMap<Integer, Integer> mMap = new HashMap<Integer, Integer>();

    private native void setAudioParams(); // 同步stored params到native端
    private native void getAudioParams(); // 刷新native端的params到java端
    private native void enableLowVoiceSuppression();
    private native void disableLowVoiceSuppression();
    private native int fetchAecInitDelay();

    /**
     * Delay before the AudioTrack low-delay offset is subtracted; -1 means no known base, and then
     * clearLowDelaySetting sets SYS_DELAY to -1 instead of restoring a value.
     */
    private int normalizedInitAecDelay = -1;

    /**
     * Pushes the table through setAudioParams and only afterwards clears the marks, so the marks
     * are still in place during the native call and each set of marks belongs to one push.
     */
    private void notifyAudioParamsChanged()
    {
        setAudioParams();
        resetParamsFlag();
    }

    private void resetParamsFlag()
    {
        changedParamNum = 0;
    }

    /**
     * Appends one index with no bounds or duplicate check, so callers reset first and must not
     * mark more than NUM_OF_PARAMS indices between resets; a repeated index simply appears twice.
     */
    private void markParamsChanged(int indices)
    {
        changedParamIndices[changedParamNum++] = indices;
    }

    /**
     * Per-model OpenSL playback settings that setOpenslParams copies into params.
     */
    final class OpenslPresetParams
    {
        int sampleRate;
        int minBufferSize;
        int ringBufferSize;
        int aecDelay;
    }

    /**
     * Keyed by Build.MODEL; initPresetOpenslParamsMap adds no entries, so setOpenslParams finds
     * nothing and leaves the defaults.
     */
    private static final HashMap<String, OpenslPresetParams> mPresetOpenslParamsMap =
        new HashMap<String, OpenslPresetParams>();

    private void initPresetOpenslParamsMap()
    {
        // no models are preset
    }

    /**
     * With a preset, enables OpenSL playback and overwrites the four OpenSL slots;
     * loadOpenslParams later rewrites the enable flag, rate and buffer sizes from
     * SdkEnvironment.CONFIG, or turns OpenSL off.
     */
    private void setOpenslParams()
    {
        OpenslPresetParams p = mPresetOpenslParamsMap.get(Build.MODEL);
        if (null != p)
        {
            Logger.error(TAG, "OpenslParams Preset");
            params[SET_OPENSL_ENABLE] = 1;
            params[SET_OPENSL_SAMPLE_RATE] = p.sampleRate;
            params[SET_OPENSL_MIN_BUFFER_SIZE] = p.minBufferSize;
            params[SET_OPENSL_RING_BUFFER_SIZE] = p.ringBufferSize;
            params[SET_OPENSL_AEC_DELAY] = p.aecDelay;
            useOpenslPlay = true;
        }
    }

    /**
     * Starts with an empty change list, fills mMap and applies any model preset; nothing reaches
     * the native side until loadParams or a setter pushes.
     */
    private AudioParams(Context context)
    {
        mContext = context;
        resetParamsFlag();

        initParamsMap();
        initPresetOpenslParamsMap();
        setOpenslParams();
    }

    // global
    private static AudioParams instance = null;
    private static AudioStatistics mAudioStatisticsInstance = null;

    /**
     * Creates the statistics holder, then the params object, then chooses AEC modes from CPU and
     * model; a second call replaces both singletons, and loadParams must still run to load and
     * push the table.
     */
    public static void init(Context context)
    {
        mAudioStatisticsInstance = new AudioStatistics(context);
        instance = new AudioParams(context);
        instance.calculateAecMode();

        Logger.info(TAG, "[AudioParams]## init & load ##");
    }

    public static AudioStatistics getAudioStatisticsManager()
    {
        return mAudioStatisticsInstance;
    }

    /**
     * Returns null, after logging an error, when init has not run; setIntParamToJava checks for
     * that case.
     */
    public static AudioParams inst()
    {
        if (instance == null)
        {
            Logger.error(TAG, "[AudioParams]inst():audio params is not inited!");
        }
        return instance;
    }

    /**
     * Reads the first stored byte as a signed byte and accepts only 1 to 49 blocks; any other
     * value keeps the default of 8.
     */
    private void loadAdmPlayBuffer()
    {
        byte[] dataArrayStoredAdmPlayBlockNum = LorlaTorData.inst().get("adm_play_block_num");
        if (dataArrayStoredAdmPlayBlockNum != null)
        {
            if (0 < dataArrayStoredAdmPlayBlockNum[0] && 50 > dataArrayStoredAdmPlayBlockNum[0])
            {
                params[ADM_PLAY_BLOCK_NUM] = dataArrayStoredAdmPlayBlockNum[0];
            }
        }
    }

    /**
     * Same rule as loadAdmPlayBuffer for the record side: a stored first byte of 1 to 49 replaces
     * the default 8.
     */
    private void loadAdmRecordBuffer()
    {
        byte[] dataArrayStoredAdmRecordBlockNum = LorlaTorData.inst().get("adm_record_block_num");
        if (dataArrayStoredAdmRecordBlockNum != null)
        {
            if (0 < dataArrayStoredAdmRecordBlockNum[0] && 50 > dataArrayStoredAdmRecordBlockNum[0])
            {
                params[ADM_RECORD_BLOCK_NUM] = dataArrayStoredAdmRecordBlockNum[0];
            }
        }
    }

    /**
     * The stored delay is the normalized value, including any AudioTrack low delay; for example a
     * stored 200 with params[AUDIOTRACK_LOWDELAY_IN_MS] of 40 gives SYS_DELAY 160. If the result
     * drops below 50, say stored 80 with 40, clearLowDelaySetting puts 80 back and sets the low
     * delay to 0.
     */
    private void loadDelay()
    {
        byte[] dataArray = LorlaTorData.inst().get("stored_sys_delay");
        if (dataArray != null)
        {
            this.str_stored_sys_delay = new String(dataArray);
            Logger.info(TAG, "[AEC]Get stored delay param:" + this.str_stored_sys_delay);
            try
            {
                this.i_stored_sys_delay = Integer.parseInt(this.str_stored_sys_delay);
            }
            catch (NumberFormatException ex)
            {
                this.i_stored_sys_delay = -1;
            }
        }
        else
        {
            this.i_stored_sys_delay = -1;
        }

        params[SYS_DELAY] = i_stored_sys_delay;
        Logger.debug(TAG, "[AEC]java: normailized delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
        // Remembered even when -1, so updateAudioTrackLowDelay and clearLowDelaySetting can
        // recompute SYS_DELAY from it later.
        normalizedInitAecDelay = i_stored_sys_delay;

        if (normalizedInitAecDelay > 0)
        {
            if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS)
            {
                params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
                if (params[SYS_DELAY] < 50)
                {
                    clearLowDelaySetting();
                    Logger.error(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                }
                Logger.debug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
            }
        }
    }

    /**
     * Missing or non-numeric stored text leaves params[AUDIO_NORM_HISTORY_AMPL] at -1;
     * saveAudioNormHistoryAmpl writes back whatever the slot holds at store time.
     */
    private void loadAudioNormHistoryAmpl()
    {
        byte[] dataArray = LorlaTorData.inst().get("audio_norm_history_ampl");
        int historyAmpl;
        if (dataArray != null)
        {
            String str = new String(dataArray);
            Logger.info(TAG, "[AudioNorm]Get stored audionorm ampl param:" + str);
            try
            {
                historyAmpl = Integer.parseInt(str);
            }
            catch (NumberFormatException ex)
            {
                historyAmpl = -1;
            }
        }
        else
        {
            historyAmpl = -1;
        }
        params[AUDIO_NORM_HISTORY_AMPL] = historyAmpl;
        Logger.debug(TAG, "[AudioNorm]java: stored audionorm ampl is " + params[AUDIO_NORM_HISTORY_AMPL]);
    }

    private void saveAudioNormHistoryAmpl()
    {
        Logger.debug(TAG, "[AudioNorm]java: save audionorm ampl is " + params[AUDIO_NORM_HISTORY_AMPL]);
        LorlaTorData.inst().put("audio_norm_history_ampl", Integer.toString(params[AUDIO_NORM_HISTORY_AMPL]).getBytes());
    }

    /**
     * Folds the delay the engine reported into a running average kept under four keys. The value
     * is first turned back into the normalized form by adding the low delay, undoing the
     * subtraction loadDelay made. Nothing is averaged when SYS_DELAY is not positive, but the AEC
     * error code is always written.
     */
    private void saveDelay()
    {
        int storedDelay = params[SYS_DELAY];
        int aecErrorCode = params[ERR_CODE];

        Logger.info(TAG, "[AEC]java: delay is " + String.valueOf(storedDelay));

        if (storedDelay > 0)
        {
            if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS)
            {
                // Example: engine delay 160 with low delay 40 stores 200, the same base loadDelay
                // started from.
                storedDelay = params[SYS_DELAY] + params[AUDIOTRACK_LOWDELAY_IN_MS];
                Logger.debug(TAG, "[AEC]java: normalized delay is " + storedDelay + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
            }

            byte[] dataArray;
            String strStoredNormalSysDelaySum = "0";
            String strStoredNormalCount = "0";
            String strStoredAbnormalCount = "0";
            String strAecVersion = "0";
            int i_stored_normal_sys_delay_sum = 0;
            int i_stored_normal_count = 0;
            int i_stored_abnormal_count = 0;
            int i_sdk_data_version = 0;

            // get stored sum
            if ((dataArray = LorlaTorData.inst().get("stored_normal_sys_delay_sum")) != null)
            {
                strStoredNormalSysDelaySum = new String(dataArray);
            }
            // get stored normal count
            if ((dataArray = LorlaTorData.inst().get("stored_normal_count")) != null)
            {
                strStoredNormalCount = new String(dataArray);
            }
            // get stored abnormal count
            if ((dataArray = LorlaTorData.inst().get("stored_abnormal_count")) != null)
            {
                strStoredAbnormalCount = new String(dataArray);
            }
            // get stored aec data version
            if ((dataArray = LorlaTorData.inst().get("sdk_data_version")) != null)
            {
                strAecVersion = new String(dataArray);
            }

            Logger.info(TAG, "[AEC]previous stored data is: " + this.str_stored_sys_delay + "," + strStoredNormalSysDelaySum + "," + strStoredNormalCount + "," + strStoredAbnormalCount);
            // Any unparsable field resets all counters together, including the in-memory average
            // used for the outlier test below.
            try
            {
                i_stored_normal_sys_delay_sum = Integer.parseInt(strStoredNormalSysDelaySum);
                i_stored_normal_count = Integer.parseInt(strStoredNormalCount);
                i_stored_abnormal_count = Integer.parseInt(strStoredAbnormalCount);
                i_sdk_data_version = Integer.parseInt(strAecVersion);
            }
            catch (NumberFormatException ex)
            {
                i_stored_normal_sys_delay_sum = 0;
                i_stored_normal_count = 0;
                i_stored_abnormal_count = 0;
                this.i_stored_sys_delay = 0;
                i_sdk_data_version = 0;
            }

            // A history with no normal samples is treated as empty, clearing the average so the
            // next branch starts a fresh mean.
            if (i_stored_normal_count <= 0)
            {
                i_stored_normal_sys_delay_sum = 0;
                i_stored_normal_count = 0;
                i_stored_abnormal_count = 0;
                this.i_stored_sys_delay = 0;
            }
            // 兼容老版本
            if (i_sdk_data_version < SDK_DATA_VERSION_20140226
                    || i_sdk_data_version < SDK_DATA_VERSION_20141026)
            {
                // Histories from before data version 110 are rescaled: an average above 500 drops
                // them, otherwise more than two samples are squeezed into two with the same mean,
                // e.g. sum 900 over 6 becomes sum 300 over 2, so the next sample weighs one third.
                if (i_stored_normal_sys_delay_sum > 500 * i_stored_normal_count)
                {
                    i_stored_normal_sys_delay_sum = 0;
                    i_stored_normal_count = 0;
                }
                else if (i_stored_normal_count > 2)
                {
                    i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum * 2 / i_stored_normal_count;
                    i_stored_normal_count = 2;
                }
            }

            // Under three samples every value is accepted: sum 240 over 2 plus 130 gives sum 370
            // over 3, average 123 by integer division.
            if (i_stored_normal_count < 3)
            {
                i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum + storedDelay;
                i_stored_normal_count++;
                i_stored_abnormal_count = 0;
                this.i_stored_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
            }
            else
            {
                // From three samples on, a value more than 50 away from the average counts as
                // abnormal and is not added; the fourth such value in a row wipes the history, and
                // any accepted value resets the abnormal run.
                if (this.i_stored_sys_delay - storedDelay < -50 || this.i_stored_sys_delay - storedDelay > 50)
                {
                    i_stored_abnormal_count++;
                    if (i_stored_abnormal_count > 3)
                    {
                        i_stored_normal_sys_delay_sum = 0;
                        i_stored_normal_count = 0;
                        i_stored_abnormal_count = 0;
                        this.i_stored_sys_delay = 0;
                    }
                }
                else
                {
                    i_stored_abnormal_count = 0;
                    i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum + storedDelay;
                    i_stored_normal_count++;
                    this.i_stored_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
                }
            }
            // Average, sum and counts are rewritten together with the current data version, so the
            // next load and save see one consistent set.
            LorlaTorData.inst().put("stored_sys_delay", Integer.toString(this.i_stored_sys_delay).getBytes());
            LorlaTorData.inst().put("stored_normal_sys_delay_sum", Integer.toString(i_stored_normal_sys_delay_sum).getBytes());
            LorlaTorData.inst().put("stored_normal_count", Integer.toString(i_stored_normal_count).getBytes());
            LorlaTorData.inst().put("stored_abnormal_count", Integer.toString(i_stored_abnormal_count).getBytes());
            LorlaTorData.inst().put("sdk_data_version", Integer.toString(SDK_DATA_VERSION_20141026).getBytes());
            Logger.info(TAG, "[AEC]after update, stored data is: " + this.i_stored_sys_delay + "," +
                    i_stored_normal_sys_delay_sum + "," + i_stored_normal_count + "," + i_stored_abnormal_count);
        }
        LorlaTorData.inst().put("stored_aec_error_code", Integer.toString(aecErrorCode).getBytes());
    }

    /**
     * Reads the system low-latency audio feature flag through the application context's
     * PackageManager.
     */
    private boolean isLowLatencyOutputSupported()
    {
        PackageManager packageManager = mContext.getApplicationContext().getPackageManager();
        boolean hasLowLatencyFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);

        return hasLowLatencyFeature;
    }

    /**
     * True only on API 21 or later with the low-latency feature and a model string that does not
     * contain one listed model; setRecordSampleRateAndChannelCount sets bit 24 when this is false.
     */
    public boolean isLowLatencyInputSupported()
    {
        String strModel = Build.MODEL.toLowerCase();
        String strBrand = Build.BRAND.toLowerCase();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            isLowLatencyOutputSupported() && strModel.indexOf("sm-a217f") == -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the output sample rate the device reports on API 17 and later; unparsable text, a rate
     * outside 8000, 16000, 44100 and 48000, or an earlier API level all give 44100.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeSampleRate()
    {
        int sr = 44100;     // 默认44100

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            try
            {
                sr = Integer.valueOf(sampleRateStr);
            }
            catch (Exception e)
            {
                Logger.warnWithThrowable("yy-audio", "opensl parse native sample rate failed", e);
            }

            switch (sr)
            {
                case 8000:
                case 16000:
                case 44100:
                case 48000:
                    break;

                default:
                    sr = 44100;
                    break;
            }
        }

        Logger.warn("yy-audio", "getNativeSampleRate: " + String.valueOf(sr));
        return sr;
    }

    /**
     * Frames per output buffer as the device reports them on API 17 and later; the default and the
     * fallback for a non-positive value is sr / 50, 20 ms of frames, e.g. 882 at 44100 Hz.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeMinBufSizeInFrame(int sr)
    {
        int min_buf_in_frame = sr / 50;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            String buffSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            try
            {
                min_buf_in_frame = Integer.valueOf(buffSizeStr);
            }
            catch (Exception e)
            {
                Logger.warnWithThrowable("yy-audio", "opensl parse native buffer failed", e);
            }

            if (min_buf_in_frame <= 0)
            {
                min_buf_in_frame = sr / 50;
            }
        }

        return min_buf_in_frame;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public int getNativeMinBufSizeIn10ms(int sr)
    {
        // At 48000 Hz a 20 ms block is 960 frames: 240 frames rounds up to one block and returns
        // 2, while 1920 frames is exactly two blocks and returns 4.
        int min_buf_in_frame = getNativeMinBufSizeInFrame(sr);
        // rounded up to whole 20ms blocks, counted in 10ms units
        int min_buf_in_10ms = 2 * (min_buf_in_frame / (sr / 50) + (min_buf_in_frame % (sr / 50) == 0 ? 0 : 1));

        Logger.warn("yy-audio", "getNativeMinBufferSize: " + String.valueOf(min_buf_in_frame) +
                "(frames), align to 20ms: " + String.valueOf(min_buf_in_10ms * 10) + "(ms)");

        return min_buf_in_10ms;
    }

    /**
     * Runs only when openslPlayParam0 is positive, otherwise OpenSL playback is switched off in
     * both params and useOpenslPlay. It derives the sample rate, then the minimum and ring buffer
     * sizes in bytes, and copies the ear feedback value, all from SdkEnvironment.CONFIG.
     */
    public void loadOpenslParams()
    {
        if (SdkEnvironment.CONFIG.openslPlayParam0 > 0)
        {
            params[SET_OPENSL_ENABLE] = 1;
            params[SET_OPENSL_READ_BLOCK] = SdkEnvironment.CONFIG.openslPlayParam4;
            params[SET_OPENSL_SLEEP_TIME] = SdkEnvironment.CONFIG.openslPlayParam5;

            // 1.采样率计算
            int srInHz = sdkSampleRate2HalSampleRate(SdkEnvironment.CONFIG.openslPlayParam1);
            // The configured rate is in kHz, so 44 becomes 44000; 8, 16, 48 and 96 kHz pass
            // unchanged.
            if (srInHz != 8000 && srInHz != 16000 && srInHz != 48000 && srInHz != 96000)
            {
                // 要求输入要么是这几个值，要么是11025_x_i结尾的
                boolean shouldFallbackToNative = true;
                switch (srInHz)
                {
                    // The 11, 22, 44 and 88 kHz values are moved onto the 11025 Hz family by
                    // adding 1/440: 44000 + 100 = 44100 and 11000 + 25 = 11025. Any other value
                    // takes getNativeSampleRate.
                    case 11000:
                    case 22000:
                    case 44000:
                    case 88000:
                        // 但采样率是11025及其整数倍时，放行并作特殊处理
                        srInHz = srInHz + srInHz / 440;
                        shouldFallbackToNative = false;
                        break;
                    default:
                        break;
                }
                if (shouldFallbackToNative)
                {
                    srInHz = getNativeSampleRate();
                }
            }
            params[SET_OPENSL_SAMPLE_RATE] = srInHz;

            // 2. min_buffer_size计算，动态计算
            int min_buf_size_from_app = SdkEnvironment.CONFIG.openslPlayParam2 * srInHz / 100;
            // openslPlayParam2 is in 10 ms units, so 2 at 48000 Hz gives 960 frames; the larger of
            // that and the device buffer size wins.
            int min_buf_size_from_java = getNativeMinBufSizeInFrame(srInHz);
            int min_buf_size_in_frame = min_buf_size_from_app >= min_buf_size_from_java ?
                    min_buf_size_from_app : min_buf_size_from_java;
            int numChnls = 1;
            // Channel count comes from the playback controller when the device manager exists;
            // otherwise mono is assumed.
            if(AudioDeviceManager.getInstance() != null){
                numChnls = AudioDeviceManager.getPlaybackController().getChannelCount();
            }

            // Two bytes per sample per channel: 960 frames in stereo give 3840 bytes.
            int min_buf_size_in_byte = 2 * min_buf_size_in_frame * numChnls; // 16bit PCM primary
            params[SET_OPENSL_MIN_BUFFER_SIZE] = min_buf_size_in_byte;

            // 3. ring_buffer_size
            int ring_buf_size = SdkEnvironment.CONFIG.openslPlayParam3 * srInHz / 100;
            // The ring buffer, also in 10 ms units, is raised to at least two minimum buffers; a
            // 960-frame minimum forces at least 1920 frames, 7680 bytes in stereo.
            int ring_buf_size_min = 2 * min_buf_size_in_frame;
            if (ring_buf_size < ring_buf_size_min)
            {
                ring_buf_size = ring_buf_size_min;
            }
            int ring_buf_in_byte = 2 * ring_buf_size  * numChnls;
            params[SET_OPENSL_RING_BUFFER_SIZE] = ring_buf_in_byte;

            params[EAR_FEEDBACK_PARAMS] = SdkEnvironment.CONFIG.earFeedbackParams;

            useOpenslPlay = true;
            Logger.error(TAG, "OpenslParams init from SdkEnvironment.CONFIG: " +
                    Integer.toString(srInHz) + "," + params[SET_OPENSL_MIN_BUFFER_SIZE] + "," +
                    params[SET_OPENSL_RING_BUFFER_SIZE] + ", " +
                    "EAR_FEEDBACK_PARAMS:" +
                    params[EAR_FEEDBACK_PARAMS]);
        }
        else
        {
            params[SET_OPENSL_ENABLE] = 0;
            useOpenslPlay = false;
        }
    }

    /**
     * Converts the kHz figure from SdkEnvironment.CONFIG to Hz with no range check;
     * loadOpenslParams validates the result.
     */
    private int sdkSampleRate2HalSampleRate(int srInKHz)
    {
        return srInKHz * 1000;
    }

    /**
     * Only a positive stored value replaces params[SET_OPENSL_AEC_DELAY]; missing or unparsable
     * data leaves the slot as it was and records -1 in the field that saveOpenslDelay compares
     * against.
     */
    private void loadOpenslDelay()
    {
        byte[] dataArray = LorlaTorData.inst().get("stored_opensl_sys_delay");
        if (dataArray != null)
        {
            this.str_stored_opensl_sys_delay = new String(dataArray);
            Logger.info(TAG, "[OPENSL-AEC]Get stored opensl delay:" + this.str_stored_opensl_sys_delay);
            try
            {
                this.i_stored_opensl_sys_delay = Integer.parseInt(this.str_stored_opensl_sys_delay);
            }
            catch (NumberFormatException ex)
            {
                this.i_stored_opensl_sys_delay = -1;
            }
        }
        else
        {
            this.i_stored_opensl_sys_delay = -1;
        }
        Logger.info(TAG, "[AEC]load Opensl aec-delay" + this.i_stored_opensl_sys_delay);
        if (this.i_stored_opensl_sys_delay > 0)
        {
            params[SET_OPENSL_AEC_DELAY] = this.i_stored_opensl_sys_delay;   // fixed delay
        }
    }

    /**
     * Copies the three counters into SdkEnvironment.CONFIG and persists them with version byte 0,
     * the only version loadCpuHeatRelic accepts.
     */
    private void saveCpuHeatRelic()
    {
        String s = "HeatRelic: Save {";

        for (int i = 0; i < cpuHeatStatTable.length; i++)
        {
            SdkEnvironment.CONFIG.cpuHeatRelic[i] = cpuHeatStatTable[i];
            s += "0x" + Integer.toHexString(cpuHeatStatTable[i]) + ", ";
        }
        s += "} to SdkConfig!";
        SdkEnvironment.CONFIG.cpuHeatVersion = (byte) 0;
        Logger.error(TAG, s);
        LorlaTorData.inst().put("cpu_heat_ver", new byte[] {SdkEnvironment.CONFIG.cpuHeatVersion});
        LorlaTorData.inst().put("cpu_heat_relic", SdkEnvironment.Config.intsToBytes(SdkEnvironment.CONFIG.cpuHeatRelic));
    }

    /**
     * Stored counters are taken only when the version byte is 0 and at least 12 bytes, three
     * 4-byte ints, are present; in every case the table is then refreshed from
     * SdkEnvironment.CONFIG, so the config's values stand when nothing valid is stored.
     */
    private void loadCpuHeatRelic()
    {
        String s = "HeatRelic: Load {";
        byte[] dataArray;

        if ((dataArray = LorlaTorData.inst().get("cpu_heat_ver")) != null)
        {
            SdkEnvironment.CONFIG.cpuHeatVersion = dataArray[0];
            if (SdkEnvironment.CONFIG.cpuHeatVersion == 0 &&
                    (dataArray = LorlaTorData.inst().get("cpu_heat_relic")) != null && dataArray.length >= 12)
            {
                SdkEnvironment.Config.bytesToInts(dataArray, SdkEnvironment.CONFIG.cpuHeatRelic);
            }
        }

        for (int i = 0; i < cpuHeatStatTable.length; i++)
        {
            cpuHeatStatTable[i] = SdkEnvironment.CONFIG.cpuHeatRelic[i];
            s += "0x" + Integer.toHexString(cpuHeatStatTable[i]) + ", ";
        }
        s += "} from SdkConfig!";
        Logger.error(TAG, s);
    }

    /**
     * Running average like saveDelay but under the OpenSL keys, with no low-delay adjustment and
     * no data-version rescaling.
     */
    private void saveOpenslDelay()
    {
        int storedDelay = params[SYS_DELAY];
        int aecErrorCode = params[ERR_CODE];
        Logger.info(TAG, "[OPENSL-AEC]save opensl delay is " + String.valueOf(storedDelay));
        if (storedDelay > 0)
        {
            byte[] dataArray;
            String strStoredNormalSysDelaySum = "0";
            String strStoredNormalCount = "0";
            String strStoredAbnormalCount = "0";
            int i_stored_normal_sys_delay_sum = 0;
            int i_stored_normal_count = 0;
            int i_stored_abnormal_count = 0;

            // get stored sum
            if ((dataArray = LorlaTorData.inst().get("stored_opensl_normal_sys_delay_sum")) != null)
            {
                strStoredNormalSysDelaySum = new String(dataArray);
            }
            // get stored normal count
            if ((dataArray = LorlaTorData.inst().get("stored_opensl_normal_count")) != null)
            {
                strStoredNormalCount = new String(dataArray);
            }
            // get stored abnormal count
            if ((dataArray = LorlaTorData.inst().get("stored_opensl_abnormal_count")) != null)
            {
                strStoredAbnormalCount = new String(dataArray);
            }
            Logger.info(TAG, "[OPENSL-AEC]previous stored data is: " + this.str_stored_opensl_sys_delay + "," + strStoredNormalSysDelaySum + "," + strStoredNormalCount + "," + strStoredAbnormalCount);
            try
            {
                i_stored_normal_sys_delay_sum = Integer.parseInt(strStoredNormalSysDelaySum);
                i_stored_normal_count = Integer.parseInt(strStoredNormalCount);
                i_stored_abnormal_count = Integer.parseInt(strStoredAbnormalCount);
            }
            catch (NumberFormatException ex)
            {
                i_stored_normal_sys_delay_sum = 0;
                i_stored_normal_count = 0;
                i_stored_abnormal_count = 0;
                this.i_stored_opensl_sys_delay = 0;
            }

            if (i_stored_normal_count <= 0)
            {
                i_stored_normal_sys_delay_sum = 0;
                i_stored_normal_count = 0;
                i_stored_abnormal_count = 0;
                this.i_stored_opensl_sys_delay = 0;
            }

            // Under three samples each value is added, with the same averaging arithmetic as
            // saveDelay.
            if (i_stored_normal_count < 3)
            {
                i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum + storedDelay;
                i_stored_normal_count++;
                i_stored_abnormal_count = 0;
                this.i_stored_opensl_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
            }
            else
            {
                // An outlier here resets the history only when abnormal samples outnumber normal
                // ones, e.g. with 5 normal samples the sixth outlier clears it; an accepted value
                // leaves the abnormal count as it is.
                if (this.i_stored_opensl_sys_delay - storedDelay < -50 || this.i_stored_opensl_sys_delay - storedDelay > 50)
                {
                    i_stored_abnormal_count++;
                    if (i_stored_abnormal_count > i_stored_normal_count)
                    {
                        i_stored_normal_sys_delay_sum = 0;
                        i_stored_normal_count = 0;
                        i_stored_abnormal_count = 0;
                        this.i_stored_opensl_sys_delay = 0;
                    }
                }
                else
                {
                    i_stored_normal_sys_delay_sum = i_stored_normal_sys_delay_sum + storedDelay;
                    i_stored_normal_count++;
                    this.i_stored_opensl_sys_delay = i_stored_normal_sys_delay_sum / i_stored_normal_count;
                }
            }
            LorlaTorData.inst().put("stored_opensl_sys_delay", Integer.toString(this.i_stored_opensl_sys_delay).getBytes());
            LorlaTorData.inst().put("stored_opensl_normal_sys_delay_sum", Integer.toString(i_stored_normal_sys_delay_sum).getBytes());
            LorlaTorData.inst().put("stored_opensl_normal_count", Integer.toString(i_stored_normal_count).getBytes());
            LorlaTorData.inst().put("stored_opensl_abnormal_count", Integer.toString(i_stored_abnormal_count).getBytes());
            Logger.info(TAG, "[OPENSL-AEC]after update, stored opensl data is: " + this.i_stored_opensl_sys_delay + "," +
                    i_stored_normal_sys_delay_sum + "," + i_stored_normal_count + "," + i_stored_abnormal_count);
        }
        LorlaTorData.inst().put("stored_opensl_aec_error_code", Integer.toString(aecErrorCode).getBytes());
    }

    /**
     * Loads volume info and three AGC values, falling back to fixed values when stored text is
     * missing or non-numeric.
     */
    private void loadRatio()
    {
        // volume(main_master_volumn_db)
        int logLevel = SdkConfig.getInstance().logLevel;

        // The volume array length is twice SdkConfig's logLevel, and a fresh array is allocated
        // before mVolumnInfo fills it.
        params[VOLUMN_INFO_ARRAY_LEN] = logLevel * 2;
        mVolumnInfoArray = new int[params[VOLUMN_INFO_ARRAY_LEN]];
        mVolumnInfo.loadObject(mVolumnInfoArray);

        // agcMicLevel(Earpiece)
        byte[] dataArray = LorlaTorData.inst().get("stored_agc_mic_level_earpiece");
        if (dataArray != null)
        {
            // byte[] to string
            String str = new String(dataArray);
            Logger.info(TAG, "[AGC]Get stored earpiece mic level param:" + str);
            try
            {
                params[AGC_MIC_LEVEL_EARPIECE] = Integer.parseInt(str);    // maximum input level(0~255)
            }
            catch (NumberFormatException ex)
            {
                params[AGC_MIC_LEVEL_EARPIECE] = 0x7f;
            }
        }
        else
        {
            params[AGC_MIC_LEVEL_EARPIECE] = 0x7f;
        }

        // A stored or default level below 105 is raised to 105; the default 0x7f is 127, so it
        // passes unchanged.
        if (params[AGC_MIC_LEVEL_EARPIECE] < 105)
        {
            params[AGC_MIC_LEVEL_EARPIECE] = 105;
            Logger.info(TAG, "[AGC]set earpiece mic level param as lowest: 105 (peek -9DB)");
        }

        // speakerAmp(Earpiece)
        dataArray = LorlaTorData.inst().get("stored_speech_amp_earpiece");
        if (dataArray != null)
        {
            String str = new String(dataArray);
            Logger.info(TAG, "[AGC]Get stored speechAmpEarpiece:" + str);
            try {
                params[SPEECH_AMP_EARPIECE] = Integer.parseInt(str);
            }
            catch (NumberFormatException ex)
            {
                params[SPEECH_AMP_EARPIECE] = 0;
            }
        }
        else
        {
            params[SPEECH_AMP_EARPIECE] = 0;
        }

        // speakerAmp(Louder)
        dataArray = LorlaTorData.inst().get("stored_speech_amp_louder");
        if (dataArray != null)
        {
            String str = new String(dataArray);
            Logger.info(TAG, "[AGC]Get stored speechAmpLouder:" + str);
            try {
                params[SPEECH_AMP_LOUDER] = Integer.parseInt(str);
            }
            catch (NumberFormatException ex)
            {
                params[SPEECH_AMP_LOUDER] = 0;
            }
        }
        else
        {
            params[SPEECH_AMP_LOUDER] = 0;
        }
    }

    /**
     * Persists the AGC values as averages with what was already stored, so one session moves each
     * stored value only halfway.
     */
    private void saveRatio()
    {
        // volume(main_master_volumn_db)
        if(mVolumnInfoArray!=null)
        {
            mVolumnInfo.saveObject(mVolumnInfoArray);
        }

        // agcMicLevel(Earpiece)
        byte[] dataArray;
        String agcMicLevelEarPiece = "0";   // old stored value
        int newAgcMicLevelEarPiece;
        if ((dataArray = LorlaTorData.inst().get("stored_agc_mic_level_earpiece")) != null)
        {
            agcMicLevelEarPiece = new String(dataArray);      // byte[] transform to String
        }
        Logger.info(TAG, "[AGC]previous stored earpiece agc mic level is: " + agcMicLevelEarPiece);

        try
        {
            // String to int value
            newAgcMicLevelEarPiece = Integer.parseInt(agcMicLevelEarPiece);
        }
        catch (NumberFormatException ex)
        {
            newAgcMicLevelEarPiece = 0;
        }

        // Stored levels outside 127 to 255, including the "0" used when nothing is stored, are
        // replaced by the current value; otherwise the two are averaged, e.g. stored 200 and
        // current 150 store 175.
        if (newAgcMicLevelEarPiece < 127 || newAgcMicLevelEarPiece > 255)
        {
            newAgcMicLevelEarPiece = params[AGC_MIC_LEVEL_EARPIECE]; // 没有这个值或超出限值，使用当前值
        }
        else
        {
            // 与历史值取平均
            newAgcMicLevelEarPiece = (newAgcMicLevelEarPiece + params[AGC_MIC_LEVEL_EARPIECE]) / 2;
        }
        LorlaTorData.inst().put("stored_agc_mic_level_earpiece", Integer.toString(newAgcMicLevelEarPiece).getBytes());  // int to String transform to byte[]
        Logger.info(TAG, "[AGC]now stored earpiece agc mic level is: " + newAgcMicLevelEarPiece);

        // speakerAmp(Earpiece)
        String speechAmpEarpiece = "0";   // old stored value
        int newSpeechAmpEarpiece;
        if ((dataArray = LorlaTorData.inst().get("stored_speech_amp_earpiece")) != null)
        {
            speechAmpEarpiece = new String(dataArray);      // byte[] transform to String
        }
        Logger.info(TAG, "[AGC]previous stored_speech_amp_earpiece is: " + speechAmpEarpiece);

        try
        {
            // String to int value
            newSpeechAmpEarpiece = Integer.parseInt(speechAmpEarpiece);
        }
        catch (NumberFormatException ex)
        {
            newSpeechAmpEarpiece = params[SPEECH_AMP_EARPIECE];
        }
        // With nothing stored, the "0" default still takes part and halves the current value, e.g.
        // 10 stores 5; unparsable text uses the current value instead, so the average equals it.
        newSpeechAmpEarpiece = (newSpeechAmpEarpiece + params[SPEECH_AMP_EARPIECE]) / 2;
        LorlaTorData.inst().put("stored_speech_amp_earpiece", Integer.toString(newSpeechAmpEarpiece).getBytes());  // int to String transform to byte[]
        Logger.info(TAG, "[AGC]now stored_speech_amp_earpiece is: " + newSpeechAmpEarpiece);

        // speakerAmp(Louder)
        String speechAmpLouder = "0";   // old stored value
        int newSpeechAmpLouder;
        if ((dataArray = LorlaTorData.inst().get("stored_speech_amp_louder")) != null)
        {
            speechAmpLouder = new String(dataArray);      // byte[] transform to String
        }
        Logger.info(TAG, "[AGC]previous stored_speech_amp_louder is: " + speechAmpLouder);
        try
        {
            // String to int value
            newSpeechAmpLouder = Integer.parseInt(speechAmpLouder);
        }
        catch (NumberFormatException ex)
        {
            newSpeechAmpLouder = params[SPEECH_AMP_LOUDER];
        }
        // Same averaging rule as the earpiece amplitude above, including the halving when nothing
        // is stored.
        newSpeechAmpLouder = (newSpeechAmpLouder + params[SPEECH_AMP_LOUDER]) / 2;
        LorlaTorData.inst().put("stored_speech_amp_louder", Integer.toString(newSpeechAmpLouder).getBytes());  // int to String transform to byte[]
        Logger.info(TAG, "[AGC]now stored_speech_amp_louder is: " + newSpeechAmpLouder);
    }

    /**
     * Non-numeric stored text throws NumberFormatException out of this method. When a speaker type
     * is already set, not the default -1, it is reapplied so the loaded modes take effect.
     */
    private void loadAecMode()
    {
        byte[] dataArray;
        if ((dataArray = LorlaTorData.inst().get("aecModeEarphone")) != null)
        {
            aecModeConfig[0] = Integer.parseInt(new String(dataArray));
        }
        if ((dataArray = LorlaTorData.inst().get("aecModeLoudspeaker")) != null)
        {
            aecModeConfig[1] = Integer.parseInt(new String(dataArray));
        }

        if (params[SPEAKER_TYPE] != -1)
        {
            changeSpeakerType(params[SPEAKER_TYPE]);
        }
    }

    /**
     * Writes both AEC mode choices as decimal text, the form loadAecMode parses.
     */
    private void saveAecMode()
    {
        LorlaTorData.inst().put("aecModeEarphone", Integer.toString(aecModeConfig[0]).getBytes());
        LorlaTorData.inst().put("aecModeLoudspeaker", Integer.toString(aecModeConfig[1]).getBytes());
    }

    /**
     * Picks AECM on single-core devices whose maximum CPU frequency is below MAX_CPU_FREQ_LIMIT
     * and AEC elsewhere, then forces AECM on the loudspeaker for listed models; only aecModeConfig
     * changes, and params follows once changeSpeakerType runs.
     */
    private void calculateAecMode()
    {
        /* AECM for single-core devices with a low max CPU frequency */
        if (DeviceUtils.isSingleCore() && DeviceUtils.readMaxCpuFreq() < MAX_CPU_FREQ_LIMIT)
        {
            aecModeConfig[0] = AECTYPE_WEBRTC_AECM;
            aecModeConfig[1] = AECTYPE_WEBRTC_AECM;
        }
        else
        {
            aecModeConfig[0] = AECTYPE_WEBRTC_AEC;
            aecModeConfig[1] = AECTYPE_WEBRTC_AEC;
        }

        /* models that use AECM on loudspeaker */
        if (MODELS_AECM_LOUDSPEAKER.contains(Build.MODEL) == true)
        {
            aecModeConfig[1] = AECTYPE_WEBRTC_AECM;
        }
    }

    /**
     * Walks indices 16 to 18 with the key at the same offset; only keys present in storage replace
     * the defaults, and non-numeric text throws NumberFormatException.
     */
    private void loadDefault()
    {
        byte[] dataArray;
        for (int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; i++)
        {
            if ((dataArray = LorlaTorData.inst().get(defaultParamKeys[i - AGC_MODEL_STRESS])) != null)
            {
                params[i] = Integer.parseInt(new String(dataArray));
                Logger.info(TAG, "[LOAD DEFAULT PARAMS]" + defaultParamKeys[i - AGC_MODEL_STRESS]
                        + " is: " + params[i]);
            }
        }
    }

    /**
     * Writes all three values every time, whether or not they were loaded.
     */
    private void saveDefault()
    {
        for (int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; i++)
        {
            LorlaTorData.inst().put(defaultParamKeys[i - AGC_MODEL_STRESS],
                    Integer.toString(params[i]).getBytes());
            Logger.info(TAG, "[SAVE DEFAULT PARAMS]" + defaultParamKeys[i - AGC_MODEL_STRESS]
                    + " is: " + params[i]);
        }
    }

    /**
     * Marks every index first so the single push at the end sends the whole table, not just the
     * slots the loaders touch. loadDelay uses whatever params[AUDIOTRACK_LOWDELAY_IN_MS] holds at
     * that moment, so a low delay set earlier through setParamsFromIndex shapes SYS_DELAY.
     */
    public synchronized void loadParams()
    {
        if(LorlaTorData.inst() == null) {
            Logger.error(TAG, "LorlaTorData not initialized.");
        }

        resetParamsFlag();

        // NOTE: 目前所有参数都要set到audio engine
        for (int i = 0; i < params.length; i++)
        {
            markParamsChanged(i);
        }

        loadRatio();
        loadDelay();

        loadAdmPlayBuffer();
        loadAdmRecordBuffer();

        loadOpenslParams();
        loadOpenslDelay();

        loadCpuHeatRelic();
        loadAudioNormHistoryAmpl();
        loadComfortNoiseDB();
        // Low-voice suppression follows SdkConfig's debug flag and is switched before the table is
        // pushed.
        if (SdkConfig.getInstance().debugMode){
            Logger.info(TAG, "[AGC] java enable LowVoiceSuppression");
            this.enableLowVoiceSuppression();
        }else {
            Logger.info(TAG, "[AGC] java disable LowVoiceSuppression");
            this.disableLowVoiceSuppression();
        }

        Logger.info(TAG, "[AEC]Set preset system delay value:" + params[SYS_DELAY] +
                "dataChanged:" + changedParamIndices);

        notifyAudioParamsChanged();
    }

    /**
     * Pulls current native values with getAudioParams before saving, so the delay, AGC, heat and
     * norm values written are those the engine last held. The five marked indices stay in the
     * change list, since no push follows here.
     */
    public synchronized void storeAudioParams()
    {
        resetParamsFlag();

        markParamsChanged(VOLUMN_INFO_ARRAY_LEN);
        markParamsChanged(AGC_MIC_LEVEL_EARPIECE);
        markParamsChanged(SPEECH_AMP_EARPIECE);
        markParamsChanged(SPEECH_AMP_LOUDER);
        markParamsChanged(OPENSL_STREAM_TYPE);

        getAudioParams();

        // The OpenSL flag chooses which delay history is updated; one store touches only one of
        // them.
        if (useOpenslPlay)
        {
            Logger.debug(TAG, "useOpenslPlay,save delay");
            saveOpenslDelay();
        }
        else
        {
            saveDelay();
        }
        saveRatio();
        saveAecMode();
        saveCpuHeatRelic();
        saveAudioNormHistoryAmpl();
    }

    /**
     * True while volume-up presses step the extra volume above the system maximum instead of the
     * system volume; cleared by changeSystemVol, a changed maximum, or stepping down past the
     * minimum.
     */
    private boolean mIsAdjustingExtraVol = false;

    /**
     * Takes a new system volume, drops any extra volume and sets COMBINED_VOL to the system value
     * alone, e.g. 7 gives 7; COMBINED_VOL is marked and pushed even when nothing changed.
     */
    public synchronized void changeSystemVol(int streamVol, int streamVolMax)
    {
        mIsAdjustingExtraVol = false;
        resetParamsFlag();
        if (params[SYSTEM_VOL] != streamVol)
        {
            params[SYSTEM_VOL] = streamVol;
            markParamsChanged(SYSTEM_VOL);
        }
        if (params[EXTRA_VOL] != EXTRA_VOL_MIN_VALUE)
        {
            params[EXTRA_VOL] = EXTRA_VOL_MIN_VALUE;
            markParamsChanged(EXTRA_VOL);
        }

        if (params[SYSTEM_VOL_MAX] != streamVolMax)
        {
            params[SYSTEM_VOL_MAX] = streamVolMax;
            markParamsChanged(SYSTEM_VOL_MAX);
        }

        params[COMBINED_VOL] = params[SYSTEM_VOL] + params[EXTRA_VOL];
        markParamsChanged(COMBINED_VOL);

        notifyAudioParamsChanged();
    }

    /**
     * Pushes only when the extra volume was non-zero, so repeated calls leave the engine
     * untouched.
     */
    public synchronized void resetExtraVol()
    {
        resetParamsFlag();
        if (params[EXTRA_VOL] != EXTRA_VOL_MIN_VALUE)
        {
            params[EXTRA_VOL] = EXTRA_VOL_MIN_VALUE;
            markParamsChanged(EXTRA_VOL);
            notifyAudioParamsChanged();
        }
    }

    /**
     * Returns the resulting extra volume. Without cross regulation the system volume is clamped to
     * 0..streamVolMax and the extra volume is kept. With it, an up press at the maximum arms
     * extra-volume mode; later up presses raise the extra volume by one up to
     * params[EXTRA_VOL_MAX] (default 4), and down presses lower it, leaving the mode once it would
     * drop below 0.
     */
    public synchronized int adjustVolume(int streamVol, int streamVolMax, boolean adjustUp, boolean isCrossVolumeRegulationEnabled)
    {
        resetParamsFlag();

        int oldSystemVol = params[SYSTEM_VOL];
        int oldExtraVol = params[EXTRA_VOL];
        int systemVol = streamVol;
        int extraVol = oldExtraVol;

        // A new maximum is pushed at once and forgets any extra volume.
        if (params[SYSTEM_VOL_MAX] != streamVolMax)
        {
            params[SYSTEM_VOL_MAX] = streamVolMax;
            markParamsChanged(SYSTEM_VOL_MAX);
            extraVol = EXTRA_VOL_MIN_VALUE;
            mIsAdjustingExtraVol = false;
            notifyAudioParamsChanged();
        }

        if (!isCrossVolumeRegulationEnabled)
        {
            if (streamVol > streamVolMax)
            {
                systemVol = streamVolMax;
            }
            else if (streamVol < 0)
            {
                systemVol = 0;
            }
            else
            {
                systemVol = streamVol;
            }
        }
        else if (adjustUp)
        {
            if (mIsAdjustingExtraVol)
            {
                extraVol++;
                if (extraVol > params[EXTRA_VOL_MAX])
                {
                    extraVol = params[EXTRA_VOL_MAX];
                }
            }
            else
            {
                // Example with maximum 15: an up press at 15 arms the mode with extra 0, and the
                // next three presses give 1, 2 and 3.
                if (streamVol >= streamVolMax)
                {
                    mIsAdjustingExtraVol = true;
                }
                extraVol = EXTRA_VOL_MIN_VALUE;
            }
        }
        else
        {
            if (mIsAdjustingExtraVol)
            {
                extraVol--;
                if (extraVol < EXTRA_VOL_MIN_VALUE)
                {
                    extraVol = EXTRA_VOL_MIN_VALUE;
                    mIsAdjustingExtraVol = false;
                }
            }
            else
            {
                if (streamVol <= 0)
                {
                    systemVol = 0;
                }
                extraVol = EXTRA_VOL_MIN_VALUE;
            }
        }

        // Two pushes in order: first COMBINED_VOL alone, then SYSTEM_VOL and EXTRA_VOL; the first
        // push clears the marks, so each push carries only its own indices.
        if (!(oldSystemVol == systemVol && oldExtraVol == extraVol))
        {
            params[COMBINED_VOL] = systemVol + extraVol;
            markParamsChanged(COMBINED_VOL);
            notifyAudioParamsChanged();

            params[SYSTEM_VOL] = systemVol;
            params[EXTRA_VOL] = extraVol;
            markParamsChanged(SYSTEM_VOL);
            markParamsChanged(EXTRA_VOL);
            notifyAudioParamsChanged();
        }

        return params[EXTRA_VOL];
    }

    public int getExtraVol()
    {
        return params[EXTRA_VOL];
    }

    public int getExtraVolMax()
    {
        return params[EXTRA_VOL_MAX];
    }

    public int getSystemVol()
    {
        return params[SYSTEM_VOL];
    }

    public void setUseOpenslPlay(boolean useOpenslPlay)
    {
        this.useOpenslPlay = useOpenslPlay;
    }

    public boolean isUsingOpenslPlay()
    {
        return this.useOpenslPlay;
    }

    public void setUseOpenslRecord(boolean useOpenslRecord) {
        this.useOpenslRecord = useOpenslRecord;
    }

    public boolean isUsingOpenslRecord() {
        return this.useOpenslRecord;
    }

    /**
     * Returns the rate loadOpenslParams or a preset stored; setIntParamToJava copies it into the
     * playback config when it is a supported rate.
     */
    public int getOpenslPlaySampleRate() {
        return params[SET_OPENSL_SAMPLE_RATE];
    }

    /**
     * Pushes only on a real change, and does not reset the marks first, so any indices still
     * marked, such as those left by storeAudioParams, go out with this push.
     */
    public void setOpenslStreamType(int type) {
        if (params[OPENSL_STREAM_TYPE] != type) {
            params[OPENSL_STREAM_TYPE] = type;
            markParamsChanged(OPENSL_STREAM_TYPE);
            notifyAudioParamsChanged();
        }
    }

    /**
     * type indexes aecModeConfig and modeConfig, so it must be EARPHONE or LOUDSPEAKER. Returns
     * the AEC mode now held in params.
     */
    public synchronized int changeSpeakerType(int type)
    {
        resetParamsFlag();
        boolean isDirty = false;

        // AECM set
        int aecType = aecModeConfig[type];
        // NS, VAD and NLP modes are refreshed only when the AEC mode changes and becomes AEC;
        // switching speaker type while the mode stays the same leaves them alone.
        if (aecType != params[AEC_MODE])       // 优先作aec模块相关设定
        {
            params[AEC_MODE] = aecType;
            markParamsChanged(AEC_MODE);
            isDirty = true;
            if (params[AEC_MODE] == AECTYPE_WEBRTC_AEC) // 非AECM才设置NS, VAD, NLP
            {
                nsMode = modeConfig[type][NS];
                vadMode = modeConfig[type][VAD];
                nlpMode = modeConfig[type][NLP];
            }
        }

        // 其他speaker type相关设定
        if (type != params[SPEAKER_TYPE])
        {
            // Since params[SPEAKER_TYPE] starts at -1, the first call always marks and pushes the
            // speaker type.
            params[SPEAKER_TYPE] = type;
            markParamsChanged(SPEAKER_TYPE);
            isDirty = true;
        }
        Logger.info(TAG, "speaker type change: aecMode=" + params[AEC_MODE] + ",speakerType=" + params[SPEAKER_TYPE]);
        if (isDirty)
        {
            notifyAudioParamsChanged();
        }

        return params[AEC_MODE];
    }

    /**
     * Pushes only on an actual change of route; the value is stored as given, with no check
     * against the OUTROUTE constants.
     */
    public synchronized void changeAudioOutRoute(int type)
    {
        resetParamsFlag();
        if (type != params[AUDIO_OUT_ROUTE])
        {
            params[AUDIO_OUT_ROUTE] = type;
            markParamsChanged(AUDIO_OUT_ROUTE);
            notifyAudioParamsChanged();
        }
    }

    public int getAudioOutRoute()
    {
        return this.params[AUDIO_OUT_ROUTE];
    }

    // aecMode - AECM(0), AEC(1)
    public synchronized void setAecModeConfig(int speakerType, int aecMode)
    {
        // An invalid mode falls back to AEC for the earphone and AECM for any other type; the new
        // mode is applied at once only when that speaker type is the active one.
        if (aecMode != AECTYPE_WEBRTC_AEC && aecMode != AECTYPE_WEBRTC_AECM)
        {
            Logger.info(TAG, "invalid aecMode value, now set to default: earphone = AEC, loudspeaker = AECM");
            aecMode = (speakerType == EARPHONE ? AECTYPE_WEBRTC_AEC : AECTYPE_WEBRTC_AECM);
        }
        Logger.info(TAG, "setAecModeConfig speakerType=" + speakerType + ",aecMode=" + aecMode);
        aecModeConfig[speakerType] = aecMode;
        if (speakerType == params[SPEAKER_TYPE])
        {
            changeSpeakerType(params[SPEAKER_TYPE]);
        }
    }

    /**
     * Keys 153 to 156 map to themselves so they reach the hardware-specific cases in
     * setParamsFromIndex; every other key maps to a params index.
     */
    private void initParamsMap() {
        mMap.put(5, SYS_DELAY);
        mMap.put(7, FAR_VOLUME_GAIN);
        mMap.put(102, COMFORT_NOISE_DB);
        mMap.put(103, NEAR_MIC_IN_BOOST);
        mMap.put(104, FAR_SPEAKER_OUT_BOOST);
        mMap.put(107, DELAY_FAR_DATA_FOR_AEC);
        mMap.put(108, ADM_PLAY_BLOCK_NUM);
        mMap.put(109, ADM_RECORD_BLOCK_NUM);
        mMap.put(110, AEC_SUPPRESS_FURTHER);
        mMap.put(105, HEADSET_NEAR_MIC_IN_BOOST);
        mMap.put(106, HEADSET_FAR_SPEAKER_OUT_BOOST);
        mMap.put(111, FAR_FILTER_COMPENSATE);
        mMap.put(113, AUDIOTRACK_LOWDELAY_IN_MS);
        mMap.put(117, NEAR_FILTER_COMPENSATE);
        mMap.put(118, EARPHONE_VOLUME_SOFT_ADJUST);
        mMap.put(119, SPEAKER_VOLUME_SOFT_ADJUST);
        mMap.put(13, OPENSL_SYS_DELAY);

        mMap.put(126, NLP_STRESS_CONFIG);
        mMap.put(128, AUDIO_FUNC_SWITCH);
        mMap.put(129, NS_EXTRA_SETTING);
        mMap.put(130, NS_MODEL_STRESS);

        mMap.put(136, AUDIO_MIX_FAR_QUEUE_THRES);
        mMap.put(153, 153);
        mMap.put(154, 154);
        mMap.put(155, 155);
        mMap.put(156, 156);

        mMap.put(162, OPUS_MODE_PARAMS);
    }

    /**
     * Clears any current low delay first, restoring SYS_DELAY to its base, then applies a value of
     * 1 to 100 ms by subtracting it from normalizedInitAecDelay: base 200 and value 40 give 160.
     * An out-of-range value leaves the low delay at 0. Only SYS_DELAY is marked and nothing is
     * pushed here; setParamsFromIndex pushes afterwards.
     */
    private synchronized void updateAudioTrackLowDelay(int iValue, boolean isModelRelated)
    {
        // A hardware-specific value is dropped once the general index has set one.
        if (false == isModelRelated && true == mLowDelayIsModelRelated)
        {
            return;
        }
        Logger.debug(TAG, "[AEC]Get AUDIOTRACK_LOWDELAY_IN_MS parameter from server:" +
                iValue + " while previous value is " +
                params[AUDIOTRACK_LOWDELAY_IN_MS]);
        if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0)
        {
            clearLowDelaySetting();
        }

        if (iValue > 0 && iValue <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS)
        {
            params[AUDIOTRACK_LOWDELAY_IN_MS] = iValue;
            if (normalizedInitAecDelay > 0)
            {
                params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
                if (params[SYS_DELAY] < 50)
                {
                    clearLowDelaySetting();
                    Logger.error(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                }
                Logger.debug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] +
                        " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " +
                        params[AUDIOTRACK_LOWDELAY_IN_MS]);
            }
        }
        else
        {
            Logger.error(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
        }
        markParamsChanged(SYS_DELAY);
        mLowDelayIsModelRelated = isModelRelated;
    }

    /**
     * Same precedence rule as updateAudioTrackLowDelay; the block count is stored unchecked.
     */
    private synchronized void updatePlayBlockNum(int iValue, boolean isModelRelated)
    {
        if (false == isModelRelated && true == mPlayBlockIsModelRelated)
        {
            return;
        }
        params[ADM_PLAY_BLOCK_NUM] = iValue;
        markParamsChanged(ADM_PLAY_BLOCK_NUM);
        mPlayBlockIsModelRelated = isModelRelated;
    }

    // 根据参数index获取对应数值
    public synchronized int getParamsFromIndex(int index)
    {
        // An index outside 0..NUM_OF_PARAMS-1 reads as -1.
        if (index >= 0 && index < NUM_OF_PARAMS)
        {
            return params[index];
        }
        return -1;
    }

    /**
     * Applies one value from outside and always pushes at the end, even when the value was
     * rejected and nothing is marked. The default branch writes params[index] directly, so any
     * index without its own case must be a valid params slot.
     */
    public synchronized void setParamsFromIndex(int index, int value)
    {
        resetParamsFlag();
        switch(index)
        {
            case SYS_DELAY:
                Logger.info(TAG, "[AEC]Get delay parameter from server:" + Integer.toString(value));
                // In OpenSL mode a delay from outside is ignored.
                if (params[SET_OPENSL_ENABLE] > 0)  // OPENSL模式下跳过server配置
                {
                    Logger.info(TAG, "[AEC]Skip server congif since now is OPENSL mode");
                }
                else
                {
                    // Local data wins: the value is used only when SYS_DELAY is not positive, and
                    // it becomes the new base for low-delay math, e.g. 180 with low delay 40 gives
                    // 140.
                    if (params[SYS_DELAY] <= 0)    // server的优先级低，只有当本地数据没有时才用它的
                    {
                        params[SYS_DELAY] = value;
                        Logger.debug(TAG, "[AEC]Use delay value from server since no local stored info:" + params[SYS_DELAY] +
                                " i_stored_sys_delay= " + this.i_stored_sys_delay);

                        this.normalizedInitAecDelay = value;
                        if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS)
                        {
                            params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
                            if (params[SYS_DELAY] < 50)
                            {
                                clearLowDelaySetting();
                                Logger.error(TAG, "[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
                            }
                            Logger.debug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
                        }

                        markParamsChanged(index);
                    }
                }
                break;
            case FAR_VOLUME_GAIN:
                Logger.info(TAG, "[AGC]Get farVolumeGain parameter from server:" + Integer.toString(value));
                // Values outside 16 to 192 are dropped without changing the slot.
                if (value >= 16 && value <= 192)    // 16到192区间
                {
                    params[FAR_VOLUME_GAIN] = value;
                    markParamsChanged(FAR_VOLUME_GAIN);
                    Logger.info(TAG, "[AGC]Use farVolumeGain value from server:" + params[FAR_VOLUME_GAIN]);
                }
                break;
            case AUDIOTRACK_LOWDELAY_IN_MS:
                Logger.debug(TAG, "[AEC]Get AUDIOTRACK_LOWDELAY_IN_MS parameter from server:" +
                        Integer.toString(value) + " while previous value is " +
                        params[AUDIOTRACK_LOWDELAY_IN_MS]);
                updateAudioTrackLowDelay(value, true);
                break;
            case AUDIOTRACK_LOWDELAY_IN_MS_QCOM:
                if (Build.HARDWARE.toLowerCase().contains("qcom")) {
                    updateAudioTrackLowDelay(value, false);
                }
                break;
            case AUDIOTRACK_LOWDELAY_IN_MS_MTK:
                if (Build.HARDWARE.toLowerCase().contains("mt")) {
                    updateAudioTrackLowDelay(value, false);
                }
                break;
            case ADM_PLAY_BLOCK_NUM:
                updatePlayBlockNum(value, true);
                break;
            case ADM_PLAY_BLOCK_NUM_QCOM:
                if (Build.HARDWARE.toLowerCase().contains("qcom")) {
                    updatePlayBlockNum(value, false);
                }
                break;
            case ADM_PLAY_BLOCK_NUM_MTK:
                if (Build.HARDWARE.toLowerCase().contains("mt")) {
                    updatePlayBlockNum(value, false);
                }
                break;
            default:
                params[index] = value;
                markParamsChanged(index);
                Logger.info(TAG, "[Params]Use index: " + index +  " value from server:" + params[index]);
                break;
        }

        notifyAudioParamsChanged();
    }

    /**
     * Compares the delay the native engine reports at AEC init against params[SYS_DELAY]; returns
     * 1 when they match and -1 otherwise.
     */
    public int checkAudioParamsAecDelay()
    {
        int aec_init_delay = fetchAecInitDelay();
        Logger.debug(TAG, "fetchAecInitDelay = " + aec_init_delay +
                " and params[SYS_DELAY] = " + params[SYS_DELAY]);

        if (aec_init_delay == params[SYS_DELAY])
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Undoes the low-delay offset: with a known base SYS_DELAY returns to it (160 back to 200),
     * without one it becomes -1. A low delay of 0 or above 100 is simply zeroed and SYS_DELAY is
     * left as it is.
     */
    public void clearLowDelaySetting()
    {
        if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 &&
                params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS)
        {
            if (normalizedInitAecDelay > 0)
            {
                params[SYS_DELAY] = normalizedInitAecDelay;
                Logger.debug(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);

                params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
            }
            else
            {
                params[SYS_DELAY] = -1; // Set to default.
                Logger.debug(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);

                params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
            }
        }
        else
        {
            Logger.error(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
            params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
        }
    }

    /**
     * Returns the constant 0 without consulting any state.
     */
    public int getAudioEnableTrafficShaperFromJava()
    {
        return 0;
    }

    /**
     * Static entry keyed by code; the statistics and heat cases need init to have run so
     * mAudioStatisticsInstance and instance exist. Jitter and track-buffer cases reset their
     * counters after reading, so each value covers the span since the previous read.
     */
    public static int getIntParamFromJava(int iParamVar, int iDefaultVoid)
    {
        int iRet = iDefaultVoid;
        AudioStatistics audtrack = null;

        switch (iParamVar)
        {
            case CGET_PLAY_BUFFER_JITTER:
                audtrack = AudioParams.mAudioStatisticsInstance;
                iRet = audtrack.playBufferJitter.getValue();
                audtrack.playBufferJitter.reset();
                break;

            case CGET_RECORD_BUFFER_JITTER:
                audtrack = AudioParams.mAudioStatisticsInstance;
                iRet = audtrack.recordBufferJitter.getValue();
                audtrack.recordBufferJitter.reset();
                break;

            case CGET_AUDIOTRACK_LOWDELAY_IN_MS:
                iRet = AudioParams.instance.params[AUDIOTRACK_LOWDELAY_IN_MS];
                break;

            case CGET_AUDIO_TRACK_STATIC:
                audtrack = AudioParams.mAudioStatisticsInstance;
                AudioStatistics.AudioTrackBufferStat statics = audtrack.trackBufferStat;
                // 防止编码错误，上下界按照U16的范畴限定
                if (statics.left0 > 0xFFFF) {
                    statics.left0 = 0xFFFF;
                }
                if (statics.left20 > 0xFFFF) {
                    statics.left20 = 0xFFFF;
                }
                // Packs left0 in the low 16 bits and left20 in the high 16 after clamping each to
                // 0xFFFF: left0 300 and left20 5 give 300 + 5 * 65536 = 327980.
                iRet = statics.left0 + (statics.left20 << 16);
                Logger.debug("AudioStatistics", "AudioTrackBufferStatic left0:" + statics.left0 + ",left20:" + statics.left20);
                audtrack.trackBufferStat.reset();
                break;

            case CSET_HEAT_STAT_RELIC_HEAT_0:
                // These codes, named for setting, here read back the heat values setIntParamToJava
                // stored.
                iRet = instance.cpuHeatStatTable[0];
                break;
            case CSET_HEAT_STAT_RELIC_HEAT_1:
                iRet = instance.cpuHeatStatTable[1];
                break;
            case CSET_HEAT_STAT_RELIC_HEAT_2:
                iRet = instance.cpuHeatStatTable[2];
                break;
        }

        return iRet;
    }

    /**
     * Static entry keyed by code; returns -1 for unknown codes and for CSET_PREPARE_FOR_PLAY,
     * which only logs.
     */
    public static int setIntParamToJava(int iParamVar, int iParamVal)
    {
        int iRet = -1;
        Logger.debug(TAG, "setIntParamToJava(" + iParamVar + ", " + iParamVal + ")");
        AudioDeviceManager adm = AudioDeviceManager.getInstance();

        AudioPlayConfig audPlayConfig = AudioDeviceManager.getPlaybackController();

        switch (iParamVar)
        {
            case CSET_HEAT_STAT_RELIC_HEAT_0:
                // Before init the heat value is dropped and 0 returned; otherwise it is stored and
                // echoed back.
                if (null != instance)
                {
                    instance.cpuHeatStatTable[0] = iParamVal;
                    iRet = instance.cpuHeatStatTable[0];
                }
                else
                {
                    iRet = 0;
                }
                Logger.debug(TAG, "CSET_HEAT_STAT_RELIC: Heat 0: " + (iParamVal >>> 16) + "/" + (iParamVal & 0x0FFFF));
                break;

            case CSET_HEAT_STAT_RELIC_HEAT_1:
                if (null != instance)
                {
                    instance.cpuHeatStatTable[1] = iParamVal;
                    iRet = instance.cpuHeatStatTable[1];
                }
                else
                {
                    iRet = 0;
                }
                Logger.debug(TAG, "CSET_HEAT_STAT_RELIC: Heat 1: " + (iParamVal >>> 16) + "/" + (iParamVal & 0x0FFFF));
                break;

            case CSET_HEAT_STAT_RELIC_HEAT_2:
                if (null != instance)
                {
                    instance.cpuHeatStatTable[2] = iParamVal;
                    iRet = instance.cpuHeatStatTable[2];
                }
                else
                {
                    iRet = 0;
                }
                Logger.debug(TAG, "CSET_HEAT_STAT_RELIC: Heat 2: " + (iParamVal >>> 16) + "/" + (iParamVal & 0x0FFFF));
                break;

            case CSET_OPENSL_PLAY_STREAM_TYPE:
                // Records the buffer mode; with OpenSL play on it also forces stereo output,
                // copies the mode as stream type when it is 0, 2, 3 or 6, and copies the OpenSL
                // rate when it is 8000, 16000, 44100 or 48000, keeping old values otherwise.
                // Returns the buffer mode.
                if (adm != null)
                {
                    audPlayConfig.bufferMode = iParamVal;
                    Logger.debug(AudioPlayConfig.TAG, "Using OpenSL play, change speaker type");
                    AudioParams param = AudioParams.inst();
                    if ( param != null && param.isUsingOpenslPlay())
                    {
                        synchronized (audPlayConfig.lock)
                        {
                            audPlayConfig.channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                        }

                        int streamType = audPlayConfig.bufferMode;
                        synchronized (audPlayConfig.lock)
                        {
                            switch (streamType)
                            {
                                case 0:
                                case 2:
                                case 3:
                                case 6:
                                    audPlayConfig.streamType = streamType;
                                    break;
                                default:
                                    Logger.error(AudioPlayConfig.TAG, "setPlayStream(" + audPlayConfig.streamType +
                                            ") not supported, setting back to " + audPlayConfig.streamType);
                                    break;
                            }
                        }

                        int sampleRate = param.getOpenslPlaySampleRate();
                        synchronized (audPlayConfig.lock)
                        {
                            switch (sampleRate)
                            {
                                case 8000:
                                case 16000:
                                case 44100:
                                case 48000:
                                    audPlayConfig.sampleRate = sampleRate;
                                    break;
                                default:
                                    Logger.error(AudioPlayConfig.TAG, "setPlaySampleRate parameter " + sampleRate +
                                            " not supported, setting back to : " + audPlayConfig.sampleRate);
                                    break;
                            }
                        }
                    }
                    iRet = audPlayConfig.bufferMode;
                }
                break;

            case CSET_OPENSL_PLAYING:
                Logger.debug(TAG, "CSET Opensl Playing :" + iParamVal);
                // A positive value turns looping on and zero or negative turns it off; the value
                // is echoed back either way.
                if (adm != null && AudioDeviceManager.getPlaybackController() != null) {
                    AudioDeviceManager.getPlaybackController().setLooping(iParamVal > 0);
                }
                iRet = iParamVal;
                break;

            case CSET_PREPARE_FOR_PLAY:
                Logger.debug(TAG, "CSET_PREPARE_FOR_PLAY");
                break;
        }
        return iRet;
    }

    public void setHeadsetStatus(int iStatus)
    {
        // Accepts only -1 to 2, HEADSETSTATUS_UNPREPARED to HEADSETSTATUS_WITH_MIC; other values
        // are dropped without a push.
        if (iStatus >= HEADSETSTATUS_UNPREPARED && iStatus <= HEADSETSTATUS_WITH_MIC)
        {
            setParamsFromIndex(HEADSET_STATUS, iStatus);
        }
    }

    // low 16 bits: sample rate, bits 16-19: channel count
    public void setPlaySampleRateAndChannelCount(int sampleRate, int channelCount) {
        // Example: 48000 Hz stereo gives 48000 | 2 << 16 = 179072. Rates of 65536 Hz or more lose
        // their high bits in the mask, e.g. 96000 becomes 30464.
        int value = 0x00000000;
        value |= (sampleRate & 0x0000FFFF);
        value |= ((channelCount & 0x0000000F) << 16);
        setParamsFromIndex(PLAY_PARAMS, value);
    }

    private void loadComfortNoiseDB()
    {
        // The comfort noise level is taken straight from SdkEnvironment.CONFIG.reservedByte0,
        // replacing the default of -66.
        this.params[COMFORT_NOISE_DB] = SdkEnvironment.CONFIG.reservedByte0;
    }

    public void writeAudioDeviceCommand(int command){
        // ORs the new bits onto the current value, so commands accumulate; this method never
        // clears a bit.
        int org_command = params[AUDIO_DEVICE_COMMAND];
        org_command = org_command | command;
        setParamsFromIndex(AUDIO_DEVICE_COMMAND, org_command);
    }

    public void setRecordSampleRateAndChannelCount(int sampleRate, int channelCount) {
        int value = 0x00000000;
        value |= (sampleRate & 0x0000FFFF);
        value |= ((channelCount & 0x0000000F) << 16);
        // Bit 20 is set for one listed model; bit 24 is set when low-latency input is unsupported
        // or the model or brand string contains one of the listed names.
        if (Build.MODEL.equals("Lenovo A3860"))
        {
            value |= (0x1 << 20);
        }
        String brand_information = Build.MODEL.toLowerCase();
        String brand_information_b = Build.BRAND.toLowerCase();
        if (!isLowLatencyInputSupported()
                || brand_information.indexOf("redmi") != -1
                || brand_information_b.indexOf("meizu") != -1
                || brand_information.indexOf("lenovo") != -1)
        {
            value |= (0x1 << 24);
        }
        setParamsFromIndex(RECORD_PARAMS, value);
    }

    public void setAudioTrackPlayingState(int playingState){
        setParamsFromIndex(SET_PLAYING_STATE, playingState);
    }

    public void setKaraokeEqualizerPreset(int presetIndex){
        setParamsFromIndex(EQUALIZER_PRESET, presetIndex);
    }

    public void setNativeSampleRate() {
        // Pushes the device output rate with a fixed channel count of 2.
        int sr = getNativeSampleRate();
        setPlaySampleRateAndChannelCount(sr, 2);
    }

    public int getKaraokeEqualizerPreset(){
        return getParamsFromIndex(EQUALIZER_PRESET);
    }

    /**
     * Stores the value unchecked and pushes at once; the marks are not reset first, so leftovers
     * such as those from storeAudioParams go out too.
     */
    public synchronized void setAudioCpuHeatIncConfig(int iValue)
    {
        params[AUDIO_CPU_HEAT_INC_CONFIG] = iValue;
        markParamsChanged(AUDIO_CPU_HEAT_INC_CONFIG);
        Logger.info(TAG, "[Params]Use index: " + AUDIO_CPU_HEAT_INC_CONFIG +  " value :" + params[AUDIO_CPU_HEAT_INC_CONFIG]);

        notifyAudioParamsChanged();
    }

    /**
     * Counterpart of setAudioCpuHeatIncConfig for the decrease setting, with the same unchecked
     * store and immediate push.
     */
    public synchronized void setAudioCpuHeatDecConfig(int iValue)
    {
        params[AUDIO_CPU_HEAT_DEC_CONFIG] = iValue;
        markParamsChanged(AUDIO_CPU_HEAT_DEC_CONFIG);
        Logger.info(TAG, "[Params]Use index: " + AUDIO_CPU_HEAT_DEC_CONFIG +  " value :" + params[AUDIO_CPU_HEAT_DEC_CONFIG]);

        notifyAudioParamsChanged();
    }
}
