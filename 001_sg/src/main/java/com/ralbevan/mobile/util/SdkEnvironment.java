/*
 * Holds process-wide SDK state in public static fields: network types, a compact-header flag,
 * output directory paths and one shared Config of camera, codec, audio and CPU settings. A static
 * initializer calls reset, so the network types start at 5 and the flag at true before any field
 * is read. Config also supplies helpers that pack ints into little-endian bytes and store booleans
 * as one-byte arrays.
 */
package com.ralbevan.mobile.util;

import com.ralbevan.mobile.audio.LorlaTorData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SdkEnvironment {
  private static final String TAG = "SdkEnvironment";

  /**
   * Restores the same defaults that the static block applies. The directory paths and CONFIG are
   * left as they are.
   */
  public static void reset() {
    localNetType = 5;
    remoteNetType = 5;
    fixCompactHeader.set(true);
  }

  public static int localNetType;
  public static int remoteNetType;

  /**
   * An AtomicBoolean, so threads see changes to the flag without further locking.
   */
  public static AtomicBoolean fixCompactHeader = new AtomicBoolean(true);

  public static String appFilesDir = "";
  public static String configOutputDir = "";
  /**
   * FileLogger creates its log file in this directory.
   */
  public static String debugOutputDir = "";
  public static boolean debugFileOutputDirInit = false;

  /**
   * Edits reach LorlaTorData only through saveToSdkData and listeners only through notifyListeners.
   */
  public static Config CONFIG = new Config();

  public static final class Config {
    public boolean useNv21 = false;

    public boolean use10sFocus = false;

    public boolean useYv12 = false;

    public boolean autoFocusMode = false;

    public boolean defaultEnabled = true;

    public byte cameraOrientation = -1;

    public int encoderConfig = 0;

    public int decoderConfig = 0;

    public int hwCodecConfig = 0;

    public int hwCodecConfigLocalPlay = 0;

    public int reservedInt0 = 0;

    public int forceDisableHwDecoder = 0;

    public int reservedInt1 = 0;

    public int h264ColorFormat = 0;

    public int h265ColorFormat = 0;

    public int congestionMode = 1;

    public int reservedInt2 = 0;

    public byte reservedByte0 = (byte) 0xbe;

    public byte admRecordBlockNum = 0;
    public byte admPlayBlockNum = 0;

    public byte openslPlayParam0 = 1;
    public byte openslPlayParam1 = 0;
    public byte openslPlayParam2 = 0;
    public byte openslPlayParam3 = 4;
    public byte reservedByte1 = 0;
    public byte openslPlayParam4 = 0;
    public byte openslPlayParam5 = 0;

    public byte openslRecordParam0 = 0;
    public byte openslRecordParam1 = 0;
    public short openslRecordParam2 = 0;
    public byte openslRecordParam3 = 4;
    public byte openslRecordParam4 = 3;

    public boolean faceBeautify = true;

    public boolean enableAntibanding = false;

    public byte cpuHeatVersion = 0;

    /**
     * Three ints, which intsToBytes turns into 12 bytes under cpu_heat_relic.
     */
    public int[] cpuHeatRelic = {0, 0, 0};

    public int earFeedbackParams = 1;

    /** Values the engine's call config (YYMediaJniProxy.onCallConfig, onMediaParams) sets. */
    public int useRecorderTest = 0;
    public byte recorderTestLowParam = 0;
    public byte recorderTestHighParam = 0;
    public byte audioParam108 = 0;
    public byte audioParam109 = 0;
    public boolean massMarketEnabled = false;
    public boolean slowFastEnabled = false;
    public boolean slowFastTestEnabled = false;
    public boolean recordTestEnabled = false;
    public byte hwCodecMapping = 0;
    public int encodeAngle = 0;
    public int decodeAngle = 0;
    public int hwCodecFrameworkConfig = 0;
    public int hwCodecConfigForEnc = 0;
    public boolean videoTorch = false;
    public boolean useNewEncoder = false;
    public int mediaParamsConfig = 0;

    /**
     * Reads bytes little-endian, four per int: {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513. Fills
     * ints.length values, ignores extra bytes, and returns without changes if bytes is null or
     * holds fewer than four bytes per int.
     */
    public static void bytesToInts(byte[] bytes, int[] ints) {
      final int intCount = ints.length;
      if (bytes == null
          || ints == null
          || bytes.length < intCount * 4
          || ints.length < intCount) {
        return;
      }
      for (int intCounter = 0;
          intCounter < intCount;
          intCounter++) { // four bytes to one int
        int n = 0;
        for (int byteCounter = intCounter * 4;
            byteCounter < (intCounter + 1) * 4;
            byteCounter++) {
          // byteCounter % 4 picks the shift within each group of four, giving 0, 8, 16 and 24
          // bits.
          n |= ((bytes[byteCounter] & 0xff)
              << ((byteCounter % 4) * 8)); // four bytes to one int with least significant byte
        }
        ints[intCounter] = n;
      }
    }

    /**
     * Inverse of bytesToInts: each int becomes four bytes, least significant first, so 513 gives
     * {1, 2, 0, 0}. A null array gives null.
     */
    public static byte[] intsToBytes(int[] ints) {
      if (ints == null) {
        return null;
      }
      byte[] bytes = new byte[ints.length * 4];
      for (int intCounter = 0; intCounter < ints.length; intCounter++) {
        int n = ints[intCounter];
        bytes[intCounter * 4] = (byte) (n & 0xff);
        bytes[intCounter * 4 + 1] = (byte) ((n & 0xff00) >> 8 & 0xff);
        bytes[intCounter * 4 + 2] = (byte) ((n & 0xff0000) >> 16 & 0xff);
        // For negative values the mask leaves the sign bit set and >> spreads it, so the final &
        // 0xff keeps only the top byte.
        bytes[intCounter * 4 + 3] = (byte) ((n & 0xff000000) >> 24 & 0xff);
      }
      return bytes;
    }

    /**
     * Writes each persisted setting into LorlaTorData under a fixed key. Booleans become {1} or
     * {0}, and byte fields become one-byte arrays. Int settings are stored as their decimal text,
     * so congestionMode 1 is stored as the text "1". Fields not named here, such as the
     * call-config values, are not saved.
     */
    public final void saveToSdkData() {
      LorlaTorData.inst().put("video_use_nv21", boolToBytes(useNv21));
      LorlaTorData.inst().put("video_10s_focus", boolToBytes(use10sFocus));
      LorlaTorData.inst().put("video_use_yv12", boolToBytes(useYv12));
      LorlaTorData.inst().put("video_auto_focus_mode", boolToBytes(autoFocusMode));
      LorlaTorData.inst().put("video_camera_orientation", new byte[] {cameraOrientation});
      LorlaTorData.inst().put("adm_record_block_num", new byte[] {admRecordBlockNum});
      LorlaTorData.inst().put("adm_play_block_num", new byte[] {admPlayBlockNum});
      LorlaTorData.inst().put("video_encodec_config", String.valueOf(encoderConfig).getBytes());
      LorlaTorData.inst().put("video_decodec_config", String.valueOf(decoderConfig).getBytes());
      LorlaTorData.inst().put("video_hw_codec_config", String.valueOf(hwCodecConfig).getBytes());
      LorlaTorData.inst()
          .put(
              "video_hw_codec_config_for_local_paly",
              String.valueOf(hwCodecConfigLocalPlay).getBytes());
      LorlaTorData.inst()
          .put("video_force_disable_hw_decoder", String.valueOf(forceDisableHwDecoder).getBytes());
      LorlaTorData.inst()
          .put(
              "video_codec_h264_hardware_colorformat",
              String.valueOf(h264ColorFormat).getBytes());
      LorlaTorData.inst()
          .put(
              "video_codec_h265_hardware_colorformat",
              String.valueOf(h265ColorFormat).getBytes());
      LorlaTorData.inst().put("video_congestion_mode", String.valueOf(congestionMode).getBytes());
      LorlaTorData.inst().put("ear_feedback_params", String.valueOf(earFeedbackParams).getBytes());
      LorlaTorData.inst()
          .put(
              "opensl_play_params",
              new byte[] {
                openslPlayParam0,
                openslPlayParam1,
                openslPlayParam2,
                openslPlayParam3,
                openslPlayParam4,
                openslPlayParam5
              });
      // The short openslRecordParam2 is split into its low byte and then its high byte, so 300
      // gives 44 then 1 and the array holds six bytes.
      LorlaTorData.inst()
          .put(
              "opensl_record_params",
              new byte[] {
                openslRecordParam0,
                openslRecordParam1,
                (byte) (openslRecordParam2 & 0xff),
                (byte) ((openslRecordParam2 & 0xff00) >> 8),
                openslRecordParam3,
                openslRecordParam4
              });
      LorlaTorData.inst().put("video_face_beautify", boolToBytes(faceBeautify));
      LorlaTorData.inst().put("cpu_heat_ver", new byte[] {cpuHeatVersion});
      LorlaTorData.inst().put("cpu_heat_relic", intsToBytes(cpuHeatRelic));
    }

    public static interface ConfigChangeListener {
      public void onConfigChanged();
    }

    /**
     * Listeners are kept in insertion order; duplicates stay and are called once per registration.
     */
    public List<ConfigChangeListener> configChangeListeners = new ArrayList<ConfigChangeListener>();

    public final void addListener(ConfigChangeListener listener) {
      this.configChangeListeners.add(listener);
    }

    /**
     * Each listener runs synchronously on the caller's thread, in the order it was added.
     */
    public final void notifyListeners() {
      for (ConfigChangeListener listener : this.configChangeListeners) {
        listener.onConfigChanged();
      }
    }

    /**
     * True only for an array equal to {1}, the form boolToBytes stores; null, {0} or any longer
     * array gives false.
     */
    public static boolean isTrueFlag(byte[] bytes) {
      if (bytes == null) return false;
      return Arrays.equals(TRUE_BYTES, bytes);
    }

    /**
     * Builds no new array; the same TRUE_BYTES or FALSE_BYTES instance is returned on every call.
     */
    private static byte[] boolToBytes(boolean b) {
      if (b) return TRUE_BYTES;
      else return FALSE_BYTES;
    }

    private static final byte[] TRUE_BYTES = new byte[] {1};
    private static final byte[] FALSE_BYTES = new byte[] {0};
  }

  static {
    // Runs once when the class loads, so localNetType and remoteNetType start at 5 instead of
    // Java's default 0.
    reset();
  }
}
