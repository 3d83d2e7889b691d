/*
 * Connects a native media library to the Java side of the SDK, in both directions. The public on*
 * methods take server config pairs and media events. Config pairs are decoded into the shared
 * SdkEnvironment.CONFIG and AudioParams singletons. Events become numbered sendMediaMessage calls
 * on the YYMediaInterface, or status codes for the connection listener. Each interface forward is
 * skipped while no interface is set, so events that arrive earlier are dropped. The long run of
 * native declarations at the end is the outbound path into the library; setLogHandler and
 * initGlobalRecvUdpPortMap pair a Java-side value with a native call.
 */
package com.ralbevan.mobile.mediasdk;

import android.content.Context;
import android.os.Process;

import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.LorlaTorData;
import com.ralbevan.mobile.audio.monitor.MemoryPoller;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class YYMediaJniProxy {

	final static private String TAG = "yy-media";

	private long native_mediaHandler = 0;
	private long native_mediaSdkHelper = 0;

	/**
	 * Target of every sendMediaMessage forward in this class. It stays null until
	 * setYYMediaInterface runs, and getMemoryUsage also needs it and its statistics to be
	 * non-null.
	 */
	private YYMediaInterface mMediaInterface = null;

	private YYMedia.StatEventListener mStatEventListener;

	public void setYYMediaInterface(YYMediaInterface mediaInterface) {
		this.mMediaInterface = mediaInterface;
	}

	/**
	 * Walks ids and values as parallel arrays, so values[i] belongs to ids[i], and values must be
	 * at least as long as ids. Pairs are applied in array order, so a later duplicate key
	 * overwrites an earlier one. Key 206 also zeroes encodeAngle and decodeAngle, which erases any
	 * 207 or 208 that came earlier in the same call. CONFIG is saved and listeners are notified
	 * once, after the whole batch, not per key.
	 */
	public void onCallConfig(int[] ids, int[] values) {
		int length = ids.length;
		for (int i = 0; i < length; i++) {
			int key = ids[i];
			int value = values[i];
			Logger.error(TAG, "[net-adapter]key:" + key + " -> value:" + value);
			switch (key) {
			case 1:
				AudioParams.inst().setAecModeConfig(0, value);// aecmode
				break;
			case 2:
				AudioParams.inst().setAecModeConfig(1, value);// sendparams
				break;

			case 121:
				// Key 121 packs several fields into the decimal digits of one number, read from
				// its absolute value.
				final int CONFIG_RECORDER_USE_OBOE_TEST_VALUE = Math.abs(value);
				// Takes the digit in the 10^8 place; the % 10.0 makes the step double arithmetic
				// before the byte cast. Example: 123456789 / 100000000 = 1, and 1 % 10.0 = 1.0, so
				// isEnabled is 1.
				byte isEnabled = (byte) ((CONFIG_RECORDER_USE_OBOE_TEST_VALUE / 100000000) % 10.0);
				// Math.abs(0) is 0, and Math.abs(Integer.MIN_VALUE) stays negative, so the <= 0
				// test catches both. A leading digit above 3 also turns the test off.
				if ((CONFIG_RECORDER_USE_OBOE_TEST_VALUE <= 0) || (3 < isEnabled)) {
					SdkEnvironment.CONFIG.useRecorderTest = 0;
				} else {
					SdkEnvironment.CONFIG.useRecorderTest = 1;
					// The lowest two decimal digits; for 123456789 that is 89. The next line takes
					// the two digits above them: 1234567 % 100 = 67.
					SdkEnvironment.CONFIG.recorderTestLowParam = (byte)(CONFIG_RECORDER_USE_OBOE_TEST_VALUE % 100);
					SdkEnvironment.CONFIG.recorderTestHighParam = (byte)((CONFIG_RECORDER_USE_OBOE_TEST_VALUE / 100) % 100);
				}
				break;

			case 134:
				AudioParams.inst().setAudioCpuHeatIncConfig(value);
				break;
			case 135:
				AudioParams.inst().setAudioCpuHeatDecConfig(value);
				break;

			case 108:
				// Only values 1 through 49 are accepted. Any other value leaves both the stored
				// byte and AudioParams as they were.
				if (value > 0 && 50 > value) {
					SdkEnvironment.CONFIG.audioParam108 = (byte) value;
					// The index comes from AudioParams.mMap keyed by the config key, the same
					// lookup the default branch uses.
					AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(key), value);
				}
				break;

			case 109:
				if (value > 0 && 50 > value) {
					// Unlike 108, key 109 is only stored in CONFIG and is not pushed into
					// AudioParams.
					SdkEnvironment.CONFIG.audioParam109 = (byte) value;
				}
				break;

			case 200:
				// Only exactly 1 enables the flag; 0, 2 or -1 all disable it. Keys 201, 203 and
				// 204 follow the same rule.
				SdkEnvironment.CONFIG.massMarketEnabled = (value == 1) ? true : false;
				break;
			case 201:
				SdkEnvironment.CONFIG.slowFastEnabled = (value == 1) ? true : false;
				break;
			// Key 202 is accepted and ignored here, so it never reaches the default branch and its
			// mMap lookup.
			case 202:
				break;
			case 203:
				SdkEnvironment.CONFIG.slowFastTestEnabled = (value == 1) ? true : false;
				break;
			case 204:
				SdkEnvironment.CONFIG.recordTestEnabled = (value == 1) ? true : false;
				break;
			case 122:// to use opensl record, 0: don't use, 1: use
				// Key 122 is digit-packed like 121, but with different positions. Example:
				// 12048044 gives a 10^7 digit of 1 (enabled), a low three digits of 44 (param1), a
				// middle three of 12048 % 1000 = 48 (param2), and a 10^6 digit of 12 % 10 = 2
				// (param4).
				final int config_usesr_openslrecord_test_value = Math.abs(value);
				byte use_opensl_record = (byte) ((config_usesr_openslrecord_test_value / 10000000) % 10);
				// The same guards as key 121: zero, the negative result of
				// Math.abs(Integer.MIN_VALUE), or a control digit above 3 all disable the feature.
				if ((config_usesr_openslrecord_test_value <= 0) || (3 < use_opensl_record)) {
					SdkEnvironment.CONFIG.openslRecordParam0 = 0; // don't use opensl test
				} else {
					Logger.error(TAG, "OpenSLDevice server requires to use opensl record value:" + config_usesr_openslrecord_test_value);
					SdkEnvironment.CONFIG.openslRecordParam0 = 1;
					// The (byte) cast keeps the low 8 bits of the three-digit field, and the
					// (short) cast on the next line keeps the low 16.
					SdkEnvironment.CONFIG.openslRecordParam1 = (byte)(config_usesr_openslrecord_test_value % 1000);
					SdkEnvironment.CONFIG.openslRecordParam2 = (short)((config_usesr_openslrecord_test_value / 1000) % 1000);
					byte audioSource = (byte) ((config_usesr_openslrecord_test_value / 1000000) % 10);
					// A zero digit in the 10^6 place falls back to 3, so openslRecordParam4 is
					// never 0 while the feature is enabled.
					SdkEnvironment.CONFIG.openslRecordParam4 = (audioSource > 0) ? audioSource : 3;
					Logger.error(TAG, "OpenSLDevice server requires to use opensl record audiosource:" + SdkEnvironment.CONFIG.openslRecordParam4 +
									", sampleRate:" + SdkEnvironment.CONFIG.openslRecordParam1 + ", minBufSize:" + SdkEnvironment.CONFIG.openslRecordParam2);
				}
				break;

			case 205: // maping hw codec config
				// The cast keeps the low 8 bits of the server value.
				SdkEnvironment.CONFIG.hwCodecMapping = (byte)value;
				break;
			case 206: // video sdk libs
			{
				// init
				SdkEnvironment.CONFIG.encoderConfig = 0;
				SdkEnvironment.CONFIG.decoderConfig = 0;
				// Because the angles are reset here, keys 207 and 208 must come after 206 in ids
				// for their values to survive the same call.
				SdkEnvironment.CONFIG.encodeAngle = 0;
				SdkEnvironment.CONFIG.decodeAngle = 0;
				// encoder setting
				if ((value & 0x1) != 0) {
					// Bit 0 wins over every other encoder bit: encoderConfig becomes just the int
					// sign bit, and bits 1 to 3 and the display-mode field are not read.
					SdkEnvironment.CONFIG.encoderConfig = (0x1 << 31);
				} else {
					// Server bits 1, 2 and 3 map to encoderConfig bits 0, 1 and 2.
					if ((value & 0x2) != 0) {
						SdkEnvironment.CONFIG.encoderConfig |= 0x1;
					}
					if ((value & 0x4) != 0) {
						SdkEnvironment.CONFIG.encoderConfig |= 0x2;
					}
					if ((value & 0x8) != 0) {
						SdkEnvironment.CONFIG.encoderConfig |= 0x4;
					}
					// Bits 21 to 23 form a three-bit field. Only the value 0 sets encoderConfig
					// bit 28. Example: value 0x0A has bits 1 and 3 set and a zero field, so
					// encoderConfig is 0x1 | 0x4 | 0x10000000 = 0x10000005.
					int displayMode = (value & (0x7 << 21)) >> 21;
					if (displayMode == 0) {
						SdkEnvironment.CONFIG.encoderConfig |= (0x1 << 28);
						Logger.info("yy-videoencoder", "Qcom logic: available");
					} else {
						Logger.error("yy-videoencoder", "There's something wrong in ServerConfig!");
					}
				}

				// decoder setting
				if ((value & 0x10000) != 0) {
					// Decoder bits mirror the encoder layout, 16 bits higher. Bit 16 alone sets
					// the sign bit and skips the rest; otherwise bits 17, 18 and 19 map to bits 0,
					// 1 and 2.
					SdkEnvironment.CONFIG.decoderConfig = (0x1 << 31);
				} else {
					if ((value & 0x20000) != 0) {
						SdkEnvironment.CONFIG.decoderConfig |= 0x1;
					}
					if ((value & 0x40000) != 0) {
						SdkEnvironment.CONFIG.decoderConfig |= 0x2;
					}
					if ((value & 0x80000) != 0) {
						SdkEnvironment.CONFIG.decoderConfig |= 0x4;
					}
					if ((value & 0x100000) != 0) {
						// Server bit 20 maps to decoderConfig bit 29. The decoder has no
						// display-mode field, so it never sets bit 28 the way the encoder does.
						SdkEnvironment.CONFIG.decoderConfig |= (0x1 << 29);
					}
				}

				// notify video sdk logs
				Logger.info("yy-audio", "VIDEO_CONFIG: ENC:" + SdkEnvironment.CONFIG.encoderConfig + ", DEC:" + SdkEnvironment.CONFIG.decoderConfig);
				break;
			}
			case 232: // hw codec framework config
			{
				// Keys 232, 210 and 216 store the raw value without decoding. After the loop, 210
				// and 216 are also written to LorlaTorData.
				SdkEnvironment.CONFIG.hwCodecFrameworkConfig = value;
				break;
			}
			case 210: // use hw_codec open api
			{
				SdkEnvironment.CONFIG.hwCodecConfig = value;
				break;
			}
			case 216: // use hw_codec open api for encoder
			{
				SdkEnvironment.CONFIG.hwCodecConfigForEnc = value;
				break;
			}

			case 215:
			{
				// The mapping is inverted here: 0 turns videoTorch on and any nonzero value turns
				// it off.
				SdkEnvironment.CONFIG.videoTorch = (value == 0) ? true : false;
				break;
			}
			case 162:
				// For positive input, the value is split into value / 16 and value % 16, and only
				// the remainder is applied. Example: 35 gives 2 and 3, so index gets 3. A zero or
				// negative value, or a quotient that turns negative after the byte cast (2048 / 16
				// = 128 becomes -128), applies 0 instead.
				byte aec_test_param_value = (byte) (value / 16);
				if (value > 0 && aec_test_param_value >= 0) {
					AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(key), value % 16);
				} else {
					AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(key), 0);
				}
				break;
			case 207:
				// Keys 207 and 208 are stored as received. Key 206, if it comes later in ids,
				// resets them to 0.
				SdkEnvironment.CONFIG.encodeAngle = value;
				break;
			case 208:
				SdkEnvironment.CONFIG.decodeAngle = value;
				break;
			case 209:// new encoder
				// Unlike keys 200 to 204, any nonzero value, including negatives, turns this flag
				// on.
				if (value == 0) {
					SdkEnvironment.CONFIG.useNewEncoder = false;
				} else {
					SdkEnvironment.CONFIG.useNewEncoder = true;
				}
				break;
			case 167:
				{
					// ear_feedback
					SdkEnvironment.CONFIG.earFeedbackParams = value;
					Logger.error(TAG,"OpenSLDevice earFeedbackParams value:" + value);
					break;
				}
			default:
				// Only keys with an entry in AudioParams.mMap are applied. Any other key has only
				// been logged above and is dropped.
				if (AudioParams.mMap.get(key) != null)
					AudioParams.inst().setParamsFromIndex(AudioParams.mMap.get(key), value);// 对应具体参数
				break;
			}
		}
		// Runs once per call, after every pair has been applied, and runs even when ids is empty.
		SdkEnvironment.CONFIG.saveToSdkData();
		SdkEnvironment.CONFIG.notifyListeners();
		SdkEnvironment.Config cfg = SdkEnvironment.CONFIG;
		// Written on every call, even when neither 210 nor 216 appeared, so LorlaTorData always
		// holds the current CONFIG values as decimal text bytes.
		LorlaTorData.inst().put("video_hw_codec_config", String.valueOf(cfg.hwCodecConfig).getBytes());
		LorlaTorData.inst().put("video_hw_codec_config_for_enc", String.valueOf(cfg.hwCodecConfigForEnc).getBytes());

		// Gets the full raw arrays, so it sees every key, including those the switch ignored or
		// rejected as out of range.
		AudioDeviceManager.getInstance().updateKaraokeState(ids, values);
	}


	/**
	 * Passes a native log line to the sink installed by setLogHandler; the line is dropped when no
	 * sink is set.
	 */
	public void onLogHandlerCallback(String str) {
		if (mLogHandler != null) {
			mLogHandler.write(TAG, str);
		}
	}

	/**
	 * Uses the same parallel-array walk as onCallConfig, but only key 0x1022 is recognised; every
	 * other key is logged and ignored.
	 */
	public void onMediaParams(int[] keys, int[] values) {
		SdkEnvironment.Config cfg = SdkEnvironment.CONFIG;

		int length = keys.length;
		for (int i = 0; i < length; i++) {
			int key = keys[i];
			int value = values[i];
			Logger.error(TAG, "[mediaparams]key:" + key + " -> value:" + value);
			switch (key) {
			case 0x1022:
				cfg.mediaParamsConfig = value;
				break;
			default:
				break;
			}
		}

		// Saves and notifies even when no key matched, or when keys is empty.
		cfg.saveToSdkData();
		cfg.notifyListeners();
	}

	/**
	 * The first sendMediaMessage argument identifies the event. Codes 2 through 25, except 12, are
	 * each used by exactly one method in this class.
	 */
	public void onLocalSpeakChange(int value) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(3, value);
		}
	}

	/**
	 * Speaker ids arrive as long[] with a separate count; nums is passed on without being checked
	 * against the array length.
	 */
	public void onSpeakerChange(long[] ssrcs, int nums) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(2, ssrcs, nums);
		}
	}

	/**
	 * This passes int[] ids under code 9, while onSpeakerChange uses long[] under code 2, so the
	 * receiver has to pick the array type by code.
	 */
	public void onVoiceDetectCallBack(int[] ssrcs, int nums) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(9, ssrcs, nums);
		}
	}

	public void onCallerFeeUseoutCallBack(long callerFeeUsedSeconds, long remainingSeconds) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(10, callerFeeUsedSeconds, remainingSeconds);
		}
	}

	public void onRecvTransmissionData(byte[] data, int uid, int fromUid) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(11, data, uid, fromUid);
		}
	}

	public void onRecvGameData(byte[] data, int nLen) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(13, data, nLen);
		}
	}

	/**
	 * Entry point for callers; it logs and then runs the same decoding path that onCallConfig
	 * applies to server pairs.
	 */
	public void setCallConfig(int[] keys, int[] values) {
		Logger.error("AudioMicTest", "setCallConfig");
		this.onCallConfig(keys, values);
	}
	public void onKaraokePlayerStart(int duration) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(6, duration);
		}
	}
	public void onKaraokePlayerPause(int duration) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(14, duration);
		}
	}
	public void onKaraokePlayerStop(int duration) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(7, duration);
		}
	}
	public void onKaraokePlayerProgress(int position) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(15, position);
		}
	}

	/**
	 * Codes 20, 21 and 22 share one argument shape: a PCM buffer, its sample rate, channel count,
	 * frame count and frame type. The byte array is handed on as received.
	 */
	public void onRecordFrame(byte[] data, int sample_rate, int number_of_channels, int number_of_frames,
							   int audioFrameType) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(20, data, sample_rate,number_of_channels,number_of_frames, audioFrameType);
		}
	}

	public void onPlaybackFrame(byte[] data, int sample_rate, int number_of_channels, int number_of_frames,
								int audioFrameType) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(21, data, sample_rate,number_of_channels,number_of_frames, audioFrameType);
		}
	}

	public void onEffectFileFrame(byte[] data, int sample_rate, int number_of_channels, int number_of_frames,
								   int audioFrameType) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(22, data, sample_rate,number_of_channels,number_of_frames, audioFrameType);
		}
	}

	/**
	 * Codes 16 to 19 each carry a sound id and one integer: an error code for start, pause and
	 * stop, and a duration for progress.
	 */
	public void onAudioEffectFileStarted(int soundID, int errCode) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(16, soundID, errCode);
		}
	}
	public void onAudioEffectFilePaused(int soundID, int errCode) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(17, soundID, errCode);
		}
	}
	public void onAudioEffectFileProgress(int soundID, int duration) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(18, soundID, duration);
		}
	}
	public void onAudioEffectFilePlayerStop(int soundID, int errCode) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(19, soundID, errCode);
		}
	}

	/**
	 * speakers, volumes, vad and type are passed as parallel arrays together with speakerNumber
	 * and the total volume.
	 */
	public void onAudioVolumeIndication(long[] speakers, int[] volumes, int[] vad, String[] type,
										 int speakerNumber, int totalVolume) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(23, speakers, volumes, vad,type,
					speakerNumber, totalVolume);
		}
	}

	public void onActiveSpeaker(long speaker) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(24, speaker);
		}
	}

	public void onMediaSideCallback(long subType, byte[] data, int length) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(25, subType, data,length);
		}
	}

	public void onRingtoneCompletion() {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(5);
		}
	}

	public void onLocalSpeakVol(int volume) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(4, volume);
		}
	}

	/**
	 * Reports status 929 with every redirect argument. There is no null check here, unlike
	 * onMsgCallBack, so setMediaReadyListener must run before this can be reached.
	 */
	public void onRedirectDirectorCallback(int reason, int[] linkdTcpUdpPort, short[][] linkdAddrs, short[][] ms_ports,
										   long audio_Id, long channel_Id, byte[] ms_extra, int bindOnlyMode, int port) {
		mMediaConnStatusListener.onMediaConnectionStatusChange(929, reason, linkdTcpUdpPort, linkdAddrs, ms_ports,
				audio_Id, channel_Id, ms_extra, bindOnlyMode, port);
	}

	/**
	 * Reports status 930 with the login result, again with no listener null check.
	 */
	public void onLoginDirectorResCallback(long resUid, long resChannelId, short resCode) {
		mMediaConnStatusListener.onMediaConnectionStatusChange(930, resUid, resChannelId, resCode);
	}

	/**
	 * Message numbers that onMsgCallBack and onMsgLongArrCallBack switch on and translate into
	 * listener status codes. Values 0 to 35 are contiguous; 60 and 61 stand apart.
	 */
	public static class MediaMsgCode {
		public final static int kMediaServerConnected =  0;
		public final static int kMediaServerConnectedTCP =  1;
		public final static int kMediaServerConnecting =  2;
		public final static int kMediaServerConnectFail =  3;
		public final static int kMediaPeerConnected =  4;
		public final static int kMediaPeerNotAlive =  5;
		public final static int kMediaPeerBecomeAlive =  6;
		public final static int kMediaRegetMSList =  7;
		public final static int kMediaAudioInterrupted = 8;
		public final static int kMediaAudioRecordDeviceError =  9;
		public final static int kMediaSdkAudioInitializeFailed = 10;
		public final static int kMediaAudioP2pConnected = 11;
		public final static int kMediaAudioP2pDisconnected =  12;
		public final static int kMediaAudioInterruptResumeSuccess =  13;
		public final static int kMediaAudioInterruptResumeFail =  14;
		public final static int kMediaFirstVoiceReceived =  15;
		public final static int kMediaNoVoicePlayed =  16;
		public final static int kMediaVoicePlayed =  17;
		public final static int kMediaVoiceQualityLow =  18;
		public final static int kMediaVoiceQualityNormal =  19;
		public final static int kMediaFirstFramePlayed =  20;
		public final static int kMediaFirstFrameArrived =  21;
		public final static int kMediaFirstPacketSended =  22;
		public final static int kMediaSdkUserInactive =  23;
		public final static int kMediaSdkUserReactive =  24;
		public final static int kMediaSdkPlayRecordProcessDone = 25;
		public final static int kMediaSdkServerConnectError = 26;
		public final static int kMediaSdkRedirectDirectorIP = 27;
		public final static int kMediaSdkSuccessMsIpReport = 28;
		public final static int kMediaSdkFailMsIpReport = 29;
		public final static int kMediaSdkMediaAudioFlagReport = 30;
		public final static int kMediaMicInfoUpdate = 31;
		public final static int kMediaRoomUserList = 32;
		public final static int kMediaEnableMicRes = 33;
		public final static int kMediaEnableMicFailed = 34;
		public final static int kMediaGetRoomUserListFailed = 35;

		public final static int kMediaKicked = 60;
		public final static int kMediaOnRecvExtraData = 61;
	}

	/**
	 * Receives every translated status code. setMediaReadyListener also shares it with
	 * AudioDeviceManager.
	 */
	private YYMedia.OnMediaConnectionStatusListener mMediaConnStatusListener;

	/**
	 * Sets the same listener in two places, so status changes from this proxy and from
	 * AudioDeviceManager reach one receiver. Passing null clears both.
	 */
	public void setMediaReadyListener(YYMedia.OnMediaConnectionStatusListener cb) {
		this.mMediaConnStatusListener = cb;
		AudioDeviceManager.getInstance().connectionStatusListener = cb;
	}

	/**
	 * Native methods bind by name and signature. Renaming one, changing its parameters, or moving
	 * this class to another package changes the symbol the VM looks up, unless the native side
	 * registers its methods explicitly.
	 */
	public native void yymedia_sendMediaSideInfo(byte[] sendData);

	public native void yymedia_setMediaSideCallback();

    public native void pollyMedia_enableAudioVolumeIndication(int intervalMs, int smoothMs, boolean cpu);
    public native double pollyMedia_getEffectsVolume();
    public native int pollyMedia_setEffectsVolume(double volume);
    public native int pollyMedia_setVolumeOfEffect(int soundId, double volume);
    public native int pollyMedia_playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publishLocally, boolean startOffset);
    public native int pollyMedia_stopEffect(int soundId);
    public native int pollyMedia_stopAllEffects();
    public native int pollyMedia_preloadEffect(int soundId, String filePath);
    public native int pollyMedia_unloadEffect(int soundId);
    public native int pollyMedia_pauseEffect(int soundId);
    public native int pollyMedia_pauseAllEffects();
    public native int pollyMedia_resumeEffect(int soundId);
    public native int pollyMedia_resumeAllEffects();
    public native int pollyMedia_getEffectFileDuration(int soundId);
    public native int pollyMedia_getCurrentEffectFilePlayPosition(int soundId);
    public native int pollyMedia_setCurrentEffectFilePlayPosition(int soundId, int positionMs);

	public native int pollyMedia_setNativeAudioFrameListener(long listener);
	//打开音效文件播放音频帧回调
    public native void pollyMedia_setAudioFrameListenerState(boolean bEnable);

	public native int pollyMedia_setLocalVoicePitch(double pitch);
	public native int pollyMedia_setLocalVoiceChanger(int voice_changer);
	public native int pollyMedia_setLocalVoiceReverbPreset(int preset);
	public native int pollyMedia_setLocalVoiceEqualizerPreset(int preset);
	public native int pollyMedia_setLocalVoiceReverb(int reverb_key,int reverb_value);
	public native int pollyMedia_setLocalVoiceEqualization(int index,int value);

	public void setStatEventListener(YYMedia.StatEventListener listener) {
		this.mStatEventListener = listener;
	}

	/**
	 * Forwards stat events through the media interface as code 8, with the float value passed on
	 * unchanged.
	 */
	public void onStatEvent(int eventId, float eventValue) {
		if (mMediaInterface != null) {
			mMediaInterface.sendMediaMessage(8, eventId, eventValue);
		}
	}

	/**
	 * Returns MemoryPoller.getTotalPss() only when both the interface and its statistics exist;
	 * otherwise it returns 0.
	 */
	public int getMemoryUsage() {
		if (mMediaInterface != null && mMediaInterface.getStatistics() != null) {
			return MemoryPoller.getTotalPss();
		}
		return 0;
	}

	public int getCPUUsage() {
		if (mMediaInterface != null && mMediaInterface.getStatistics() != null) {
			return 0;
		}
		return  0;
	}

	/**
	 * Process.setThreadPriority(int) changes the priority of the calling thread, so this must run
	 * on the thread being adjusted. A SecurityException is logged and turned into false instead of
	 * being thrown.
	 */
	public boolean setThreadPriority(int pri) {
		boolean bSetSucess = true;
		try {
			Process.setThreadPriority(pri);
		} catch (SecurityException e) {
			Logger.error(TAG, "permission denied.");
			bSetSucess = false;
		}
		return bSetSucess;
	}

	/**
	 * Translates a native message number into a listener status code. For example,
	 * kMediaFirstVoiceReceived (15) becomes 913. Nothing is forwarded when no listener is set.
	 */
	public void onMsgCallBack(int msg, long msg_expand) {
		if (null == mMediaConnStatusListener) {
			Logger.error(TAG, "mMediaConnStatusListener empty");
			return;
		}
		// Numbers without a case (8, 10, 13, 14, 27, 31 to 35 and 61) only reach the default log.
		// msg_expand is passed on only for 7, 20, 21, 23, 24, 26, 28, 29, 30 and 60.
		switch (msg) {
			case MediaMsgCode.kMediaServerConnected:
				mMediaConnStatusListener.onMediaConnectionStatusChange(901);
				break;
			case MediaMsgCode.kMediaServerConnectedTCP:
				mMediaConnStatusListener.onMediaConnectionStatusChange(902);
				break;
			case MediaMsgCode.kMediaServerConnecting:
				mMediaConnStatusListener.onMediaConnectionStatusChange(903);
				break;
			case MediaMsgCode.kMediaServerConnectFail:
				mMediaConnStatusListener.onMediaConnectionStatusChange(904);
				break;
			case MediaMsgCode.kMediaPeerConnected:
				mMediaConnStatusListener.onMediaConnectionStatusChange(909);
				break;
			case MediaMsgCode.kMediaPeerNotAlive:
				mMediaConnStatusListener.onMediaConnectionStatusChange(910);
				break;
			case MediaMsgCode.kMediaPeerBecomeAlive:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(911);
				break;
			case MediaMsgCode.kMediaRegetMSList:
				// Status 920 is the only one in the 901 to 920 group that also carries msg_expand.
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(920, msg_expand);
				break;
			case MediaMsgCode.kMediaAudioRecordDeviceError:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(912);
				break;
			case MediaMsgCode.kMediaAudioP2pConnected:
				mMediaConnStatusListener.onMediaConnectionStatusChange(905);
				break;
			case MediaMsgCode.kMediaAudioP2pDisconnected:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(906);
				break;
			case MediaMsgCode.kMediaFirstVoiceReceived:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(913);
				break;
			case MediaMsgCode.kMediaNoVoicePlayed:
				mMediaConnStatusListener.onMediaConnectionStatusChange(915);
				break;
			case MediaMsgCode.kMediaVoicePlayed:
				mMediaConnStatusListener.onMediaConnectionStatusChange(916);
				break;
			case MediaMsgCode.kMediaVoiceQualityLow:
				mMediaConnStatusListener.onMediaConnectionStatusChange(917);
				break;
			case MediaMsgCode.kMediaVoiceQualityNormal:
				mMediaConnStatusListener.onMediaConnectionStatusChange(918);
				break;
			case MediaMsgCode.kMediaFirstFramePlayed:
				Logger.debug(TAG, "kMediaFirstFramePlayed "+msg_expand);
				mMediaConnStatusListener.onMediaConnectionStatusChange(922, msg_expand);
				break;
			case MediaMsgCode.kMediaFirstFrameArrived:
				Logger.debug(TAG, "kMediaFirstFrameArrived "+msg_expand);
				mMediaConnStatusListener.onMediaConnectionStatusChange(923, msg_expand);
				break;
			case MediaMsgCode.kMediaFirstPacketSended:
				mMediaConnStatusListener.onMediaConnectionStatusChange(924);
				break;
			case MediaMsgCode.kMediaSdkUserInactive:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(925, msg_expand);
				break;
			case MediaMsgCode.kMediaSdkUserReactive:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(926, msg_expand);
				break;
			case MediaMsgCode.kMediaSdkPlayRecordProcessDone:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(927);
				break;
			case MediaMsgCode.kMediaSdkServerConnectError:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(928, msg_expand);
				break;
			case MediaMsgCode.kMediaSdkSuccessMsIpReport:
				// Codes 28, 29 and 30 are logged at debug level before they become statuses 1001,
				// 1002 and 1003 with their expand value.
				Logger.debug(TAG, "kMediaSdkSuccessMsIpReport " + msg_expand);
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1001, msg_expand);
				break;
			case MediaMsgCode.kMediaSdkFailMsIpReport:
				Logger.debug(TAG, "kMediaSdkFailMsIpReport " + msg_expand);
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1002, msg_expand);
				break;
			case MediaMsgCode.kMediaSdkMediaAudioFlagReport:
				Logger.debug(TAG, "kMediaSdkMediaAudioFlagReport " + msg_expand);
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1003, msg_expand);
				break;
			case MediaMsgCode.kMediaKicked:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1009, msg_expand);
				// continues into the log below
			default:
				Logger.error(TAG, "unrecognized error rawMsg=" + msg);
				break;
		}
	}

	/**
	 * Message numbers 31 to 35 and 61 are forwarded with the whole long array as statuses 1004 to
	 * 1008 and 1010.
	 */
	public void onMsgLongArrCallBack(int msg, long[] values) {
		if (null == mMediaConnStatusListener) {
			Logger.error(TAG, "mMediaConnStatusListener empty");
			return;
		}

		switch (msg) {
			case MediaMsgCode.kMediaMicInfoUpdate:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1004, values);
				break;
			case MediaMsgCode.kMediaRoomUserList:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1005, values);
				break;
			case MediaMsgCode.kMediaEnableMicRes:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1006, values);
				break;
			case MediaMsgCode.kMediaEnableMicFailed:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1007, values);
				break;
			case MediaMsgCode.kMediaGetRoomUserListFailed:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1008, values);
				break;
			case MediaMsgCode.kMediaOnRecvExtraData:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1010, values);
				break;
			default:
				// Any other number falls back to the single-value path, using the first element or
				// 0 for an empty array. Example: msg 15 with {7} calls onMsgCallBack(15, 7), which
				// becomes status 913.
				onMsgCallBack(msg, values.length > 0 ? values[0] : 0);
				break;
		}
	}

	/**
	 * Logs every call before the listener check, so entries show up even when nothing is
	 * forwarded. Only message 61 is forwarded, as status 1010 with the string and both maps; other
	 * numbers are ignored without a log line.
	 */
	public void onMapCallback(int msg, String expand, HashMap<String, String> expandStrDataMap, HashMap<String, Long> expandUlongDataMap) {
		Logger.info(TAG, "onMapCallback  code = [" + msg + "] msg = [" + expand + "] strMap = [" + expandStrDataMap + "] intMap = [" + expandUlongDataMap + "] ");

		if (null == mMediaConnStatusListener) {
			Logger.error(TAG, "mMediaConnStatusListener empty");
			return;
		}
		switch (msg) {
			case MediaMsgCode.kMediaOnRecvExtraData:
				mMediaConnStatusListener
						.onMediaConnectionStatusChange(1010, expand, expandStrDataMap, expandUlongDataMap);
				break;
		}
	}

	/**
	 * Sink for onLogHandlerCallback. setLogHandler keeps this field in step with the native log
	 * flag.
	 */
	private Logger.LogSink mLogHandler = null;

	/**
	 * The order is deliberate. A new sink is stored before native logging is enabled, so the first
	 * forwarded line finds it. Logging is disabled before the sink is cleared, so forwarding stops
	 * before the field becomes null.
	 */
	public void setLogHandler(final Logger.LogSink sink) {
		if (sink != null) {
			mLogHandler = sink;
			yymedia_enable_log_handler(true);
		} else {
			yymedia_enable_log_handler(false);
			mLogHandler = null;
		}
	}

	/**
	 * Holds the UDP port map for this proxy. The insert, erase and clear callbacks write to it,
	 * and initGlobalRecvUdpPortMap reads it back and pushes it to native code.
	 */
	private YYMedia.SdkDataListener sdkDataListener = null;

	public void setSdkDataListener(final YYMedia.SdkDataListener listener) {
		sdkDataListener = listener;
	}

	/**
	 * Copies the listener's port map into two parallel arrays and hands them to native code.
	 * Nothing is sent when there is no listener or the map is null; an empty map sends size 0 with
	 * empty arrays.
	 */
	public void initGlobalRecvUdpPortMap() {
		if (sdkDataListener != null) {
			Map<Integer, Long> datamap = sdkDataListener.getGlobalRecvUdpPortMap();
			if (datamap != null) {
				int size = datamap.size();
				int ports[] = new int[size];
				long timeStamps[] = new long[size];
				// Entries are copied in the map's iteration order, and ports[i] always pairs with
				// timeStamps[i]. Example: {5000=10, 5002=20} becomes ports {5000, 5002} and
				// timeStamps {10, 20}, or both arrays reversed, depending on the map.
				Iterator<Map.Entry<Integer, Long>> entries = datamap.entrySet().iterator();
				int idx = 0;
				while (entries.hasNext()) {
					Map.Entry<Integer, Long> entry = entries.next();
					ports[idx] = entry.getKey().intValue();
					timeStamps[idx] = entry.getValue().longValue();
					idx++;
				}
				yymedia_init_globalRecvUdpPortMap(size, ports, timeStamps);
			}
		}
	}

	/**
	 * Records a port and its last timestamp in the listener's map, which a later
	 * initGlobalRecvUdpPortMap reads back. It is logged even when no listener is set, in which
	 * case the call does nothing else.
	 */
	public void insertGlobalRecvUdpPort(int port, long lastTimeStamp) {
		Logger.debug(TAG, "insertGlobalRecvUdpPort " + "port " + port + " lastTimeStamp " + lastTimeStamp);
		if (sdkDataListener != null) {
			sdkDataListener.insertGlobalRecvUdpPort(port, lastTimeStamp);
		}
	}

	public void eraseGlobalRecvUdpPort(int port) {
		Logger.debug(TAG, "eraseGlobalRecvUdpPort " + port);
		if (sdkDataListener != null) {
			sdkDataListener.eraseGlobalRecvUdpPort(port);
		}
	}

	public void clearGlobalRecvUdpPortMap() {
		Logger.debug(TAG, "clearGlobalRecvUdpPortMap");
		if (sdkDataListener != null) {
			sdkDataListener.clearGlobalRecvUdpPortMap();
		}
	}

	/**
	 * Paired with yymedia_releaseSdkIns. The context and the two version integers are the only
	 * arguments.
	 */
	public native boolean yymedia_createSdkIns(Context mediaContext, int sdkVersion, int sdkExtra);

	public native void yymedia_releaseSdkIns();

	/**
	 * Private, so it is reached only through setLogHandler, which updates mLogHandler alongside
	 * it.
	 */
	private native void yymedia_enable_log_handler(boolean enabled);

	/**
	 * Called by initGlobalRecvUdpPortMap with size equal to both array lengths.
	 */
	public native void yymedia_init_globalRecvUdpPortMap(int size, int[] ports, long[] timeStamps);

	  public native void yymedia_set_machine_info(byte[] model,byte[] os);
	  public native void yymedia_set_cpu_features(int cpu_cores,int max_freq);
	//会前准备
	  public native void yymedia_prepare(long nCid, long subCid, int caps, long thisUid, byte[] appInfoMap, long sourceIp, long sourcePort, int netType, byte ispType, int isJoin, byte isFreeClient, int[] keys, short[][] ips, short[][] ports, byte[] cookie, int pcuid);
	//会中更新会议信息
	  public native void yymedia_update_ms(int[] reasons, short[][] linkdAddrs, short[][] linkdPorts, long processid, int pcuid);
	  public native void yymedia_set_session_type(int flags);
	  public native void yymedia_set_app_id(int name);
	  public native void yymedia_set_app_type(int appType,int clientType, int productId, int version);
	//音频场景参数选择
	  public native void yymedia_set_audio_profile(int profile, int type);
	  public native void pollyMedia_setUseCommunicationMode(boolean bEnable);
	//耳返
	  public native void pollyMedia_enableInEarMonitoring(boolean bEnable);
	  public native void pollyMedia_setInEarMonitoringVolume(int volume);
	  public native void pollyMedia_setInEarMonitoringVolumeRange(int minVol, int maxVol);
	//设置用户角色
	  public native void yymedia_set_player_role(int role);
	//设置支持连麦主播
	  public native void yymedia_set_seat_uids(long[] seatUids);
	  public native void yymedia_set_is_live_host(boolean isLiveHost);
	  /**
	   * keys and values are parallel int arrays, the same shape onCallConfig receives.
	   */
	  public native void yymedia_set_configs(int[] keys, int[] values);
	  public native void yymedia_set_channel_extradata(String key,String value);
	//发送透传数据
	  public native void yymedia_send_transmission_data(byte[] strTranspData,long dwFromUid, int dwReqLinkdType, boolean bFastMode);
	// 传递connector和sdk之间的信息
	  public native void yymedia_set_exchange_info_with_pc(byte[] payload, boolean bMixPayload, boolean bHasMicConnectUser, boolean bVip);
	  public native byte[] yymedia_get_exchange_info_with_pc(boolean bMixPayload, boolean bHasMicConnectUser, boolean bResident, long eMixInfoType);
	//预热
	  public native void yymedia_precaution_micconnect(int delay);
	//是否有可参与连麦媒通道用户
	  public native void yymedia_set_has_micconnect_user(boolean bHasMicConnectUser);
	//连麦音频模式
	  public native void yymedia_set_micconnect_mode(int roomType);
	//连接
	  public native void yymedia_connect();
	//断开连接
	  public native void yymedia_disconnect();
	//资源优化断链接
	  public native void yymedia_disconnectForResident();
	//加入频道
	  public native void yymedia_join_channel(long subCid, int reserverTopSid, long nCid, int srcCaps, int[] keys, short[][] ips, short[][] ports, byte[] cookie, int pcuid);
	//离开频道
	  public native void yymedia_leave_channel();
	  /**
	   * Takes the same keys, ips, ports, cookie and pcuid group as yymedia_join_channel, plus
	   * PK-specific arguments before them.
	   */
	  public native void yymedia_join_pk_channel(long pkSubCid, long pkUid, int pkType, byte[] cookie, int peerUdpPort, int[] keys, short[][] ips, short[][] ports, byte[] cookie_v, int pcuid);
	  public native void yymedia_leave_pk_channel(long pkUid);
	  public native void yymedia_set_conn_number(int count);
	//开始采集
	  public native void yymedia_start_capture();
	//停止采集
	  public native void yymedia_stop_capture();
	//开始卡拉OK播放
	  public native void yymedia_start_karaoke(String sUrl, int nSoundId, boolean bMixSend);
	//停止卡拉OK播放
	  public native void yymedia_stop_karaoke();
	//暂停卡拉OK
	  public native void yymedia_pause_karaoke();
	//恢复卡拉OK
	  public native void yymedia_resume_karaoke();
	//卡拉OK文件总时长
	  public native int yymedia_get_karaoke_file_duration();
	//卡拉OK当前播放位置
	  public native int yymedia_get_karaoke_current_play_position();
	//设置卡拉OK当前播放位置
	  public native int yymedia_set_karaoke_current_play_position(int nPosition);
	//设置卡拉OK 音量
	  public native void yymedia_set_karaoke_volume(int nVolume);
	//获取卡拉OK 音量
	  public native int yymedia_get_karaoke_volume();
	//设置卡拉OK 音调
	  public native void yymedia_set_karaoke_tone(int nTone);
	//获取卡拉OK 音调
	  public native int yymedia_get_karaoke_tone();
	//设置麦克风采集音量
	  public native void yymedia_set_mic_volume(int nVolume);
	//获取麦克风采集音量
	  public native int yymedia_get_mic_volume();
	//获取麦克风采集最小音量
	  public native int yymedia_get_mic_min_volume();
	//获取麦克风采集最大音量
	  public native int yymedia_get_mic_max_volume();
	//获取卡拉OK播放最小音量
	  public native int yymedia_get_karaoke_min_volume();
	//获取卡拉OK播放最大音量
	  public native int yymedia_get_karaoke_max_volume();
	//增加音效文件
	  public native void yymedia_add_karaoke_sound_effect(int nEffectId, String strEffectFilePath);
	//停止音效文件播放
	  public native void yymedia_stop_karaoke_sound_effect(int nEffectId);
	//播放音效文件
	  public native void yymedia_play_sound_effect_file(String strEffectFilePath);
    //设置卡拉后播放音量
	  public native void yymedia_set_karaoke_playout_volume(int nPlayerId);
    //获取卡拉后播放音量
	  public native int yymedia_get_karaoke_playout_volume();
    //设置卡拉后混音音量
	  public native void yymedia_set_karaoke_mixsend_volume(int nPlayerId);
    //获取卡拉后混音音量
	  public native int yymedia_get_karaoke_mixsend_volume();
    //设置卡拉后循环次数
	  public native void yymedia_set_karaoke_loopcount(int nPlayerId);
	//停止音效文件播放
	  public native void yymedia_stop_play_sound_effect_file();
	//录音本地回放
	  public native int yymedia_enable_audio_loop(boolean bEnabled);
    //Test Microphone
	  public native void yymedia_enable_mic_test(boolean bEnabled);
	//后台
	  public native void yymedia_set_background(boolean bEnabled);
  //后台
	  public native void yymedia_set_remote_background(long uid,boolean bEnabled);
	  public native void yymedia_set_new_encoder_type(int newEncoderType);
	  public native void yymedia_set_audio_quality(int iLevel);
	  public native void yymedia_setFixCompactHeader(boolean enable);
	//获取So编译时间
	  public static native String yymedia_get_build_time();
	//yyaudio set jitter mode
	  public native void yymedia_set_jitter_mode(int delay);
	//切换听筒、扬声器
	  public native void yymedia_switch_to_speaker(boolean bUseSpeaker);
	  public native void yymedia_mute_me(boolean bEnable, boolean bHasVoicePlayerConfig);
	//开启当前用户关闭采集
	  public native void yymedia_mute_capture(boolean bEnable);
	//开启所有远程用户关闭播放
	  public native void yymedia_mute_player(boolean bEnable);
	//开启指定uid关闭播放
    public native void yymedia_mute_remote_audio_stream(long uid, boolean bEnable);
    //开启所有uid关闭播放
	  public native void yymedia_mute_all_remote_audio_streams(boolean bEnable);
	//开启所有后收到新uid关闭播放
	  public native void yymedia_set_default_mute_all_remote_audio_streams(boolean bEnable);
	  public native void yymedia_enable_mic(long uid, boolean bEnable, int type, String strSign);
	  public native void yymedia_get_room_user_list(long subCid, int topSid);
	  public native void yymedia_set_call_accepted(boolean bAccepted);
	  public native void yymedia_set_uid_hq(long uid);
	//获得高精度采集时间戳
	  public native int yymedia_get_capture_timestamp_hq();
	//获得高精度播放时间戳
	  public native int yymedia_get_cur_play_timestamp_hq();
	  public native void yymedia_pause_media_from_server(long subCid, int topSid, long[] uids, int[] types);
	  public native void yymedia_resume_media_from_server(long subCid, int topSid, long[] uids, int[] types);
	  public native void yymedia_pause_media();
	  public native void yymedia_resume_media();
	  public native void yymedia_enable_peer_alive_check(boolean enable, int lifetime);
	//是否启用混响
	  public native void yymedia_enable_reverb(boolean isEnable);
	  public native void yymedia_set_volume_level(int maxVolLevel);
	//是否是主动发起方
	  public native void yymedia_set_is_caller(boolean bCaller);
	//最多接收个数
	  public native void yymedia_set_max_player_count(int maxCount);
	  public native void yymedia_enable_send_double_voice(boolean enable);
	//是否启用精简头
	  public native void yymedia_enable_compact_voice_header(boolean enable);
	//是否启用p2p
	  public native void yymedia_enable_p2p(boolean enable, boolean bRelayFlag);
	  public native void yymedia_enable_app_rs(boolean enable);
	//是否允许切换极速模式
	  public native void yymedia_enable_support_fast_mode(boolean enable);
	//是否启用极速模式
	  public native boolean yymedia_is_fast_mode_enable();
	  public native void yymedia_get_fast_stat(int[] fastStat);
	//是否启用rs
	  public native void yymedia_enable_new_rs(boolean enable);
	  public native void yymedia_enable_voip_call(boolean enable);
	  public native boolean yymedia_is_rs_enable();
	  public native void yymedia_enable_multiframe_switch(boolean enabled);
	//是否启用应用层拥塞控制
	  public native void yymedia_enable_app_cong_avoid(boolean enable);
	//是否通过p2p传变
	  public native boolean yymedia_is_in_p2p_mode();
	  public native int yymedia_get_rtt();
	  public native int yymedia_get_rttMs();
	  public native int yymedia_get_rttRs();
	  public native void yymedia_get_audio_play_stat(int[] playVec);
	  public native void yymedia_get_audio_send_stat(int[] sendVec);
	  public native int yymedia_get_bytes_read();
	  public native int yymedia_get_bytes_write();
	  public native int yymedia_get_bytes_read_per_second();
	  public native int yymedia_get_bytes_write_per_second();
	  public native int yymedia_get_total_bytes_read();
	  public native int yymedia_get_total_bytes_write();
	  public native int yymedia_get_first_connection_type();
	  public native int yymedia_get_socket_type();
	  public native int yymedia_get_encryption_status();
	  public native int yymedia_get_play_loss_rate();
	  public native int yymedia_get_key_audiopacket_paddingsize();
	  public native void yymedia_enable_multiconference_live_policy(boolean bEnabled);
	  public native void yymedia_get_avsync_status(int[] inSyncInfo);
	  public native void yymedia_stop_statistics();
	  public native int yymedia_get_voice_broken_time();
	  public native int yymedia_get_voice_broken_count();
	  public native void yymedia_update_peers_network_type(int netType, int uid);
	  public native void yymedia_update_localIp(int netType);
	  public native void yymedia_set_is_group_call(boolean bGroupCall);
	  public native void yymedia_set_use_stereo_player(boolean bUseStereo);
	  public native void yymedia_set_vad_config(int fbVadEnabled, int logLvl);
	  public native void yymedia_play_ringtone(byte[] path, boolean bloop);
	  public native void yymedia_stop_play_ringtone();
	  public native boolean yymedia_preload_ringtone(String path);
	  public native void yymedia_play_preloaded_ringtone(boolean bloop);

	  public native void  yymedia_set_debug_mode(boolean enable ,int logLvl);
	  public native void  yymedia_initLog();
	  public native void  yymedia_enableResident();

	public native void yymedia_setStatId(int cid);
	public native void yymedia_start();
	public native void yymedia_stop();
	/**
	 * Static natives such as this one, yymedia_get_build_time, yymedia_set_build_info, the proxy
	 * setters and yymedia_log_write can be called without a YYMediaJniProxy instance.
	 */
	public static native void yymedia_set_jitter_debug_mode(boolean debug);
	  public native void yymedia_send_callee_answered();
	  public native void yymedia_set_operator(String operator, int deloperm);
	  public native void yymedia_set_country(String country);
	  public native void yymedia_set_join_channel_protocol_version(int version);
	  public native void yymedia_enable_any_frame(boolean enable);
	  public native byte[] yymedia_get_connector_trace_data();
	  public static native void yymedia_set_build_info(int amwid, String version, String label, boolean isDebug, String pollySdkVersion, int pollySdkExt);
	  /**
	   * The port is a Java short, so values above 32767 arrive as negative numbers.
	   */
	  public static native void yymedia_set_proxy_info(boolean enableProxy, int connFlag, short port);
	  public static native void yymedia_set_proxy_auth_name(boolean needAuthName, String userName, String password);

	  public native void yymedia_add_dtmf_event(byte tone);
	  public native int yymedia_get_statistics_data_by_type(int voiceLossType);
	  public native byte[] yymedia_on_report_timer(int reportInterval, long uid);
	  public native void flushPlayJitterBuffers();
	  public static native void yymedia_log_write(String logContent);
	  public native void yymedia_enable_play_record(boolean isOn, int accompanyStartPosition);
	  public native void yymedia_play_recorder_start(String cachePath, long[] uids);
	  public native void yymedia_play_recorder_start_process();
	  public native void yymedia_play_recorder_cancel_process();

	  /**
	   * Uses the same data-plus-length shape that onRecvGameData forwards as code 13.
	   */
	  public native void yymedia_put_game_data(byte[] data, int nLen);
	  public native void yymedia_set_game_data_trans_model(int model);
	  public native void yymedia_reset_game_status();
}
