/*
 * Captures microphone audio on a dedicated thread and hands each 20 ms chunk to native code, using
 * either a native OpenSL recorder or an Android AudioRecord, chosen once at the start of run(). On
 * the AudioRecord path the loop rebuilds the recorder whenever the capture controller has a reset
 * pending or its requested parameters differ from those saved by fileCurrentRecordParams. It also
 * watches for long runs of all-zero input and for read errors, and reports numeric status codes to
 * the device manager. stopRecord clears the volatile running flag from another thread, interrupts,
 * and waits up to 2 s for the loop to finish.
 */
package com.ralbevan.mobile.audio.cap;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.SystemClock;

import com.ralbevan.mobile.audio.AudioDeviceManager;
import com.ralbevan.mobile.audio.AudioParams;
import com.ralbevan.mobile.audio.cache.ValueCache;
import com.ralbevan.mobile.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A thread object that runs one capture session. The fields below hold the state of that session
 * and are reset only where the code resets them, not between runs.
 */
public class AudioRecordThread extends Thread {

	public static final int RECORD_CHANNEL_MONO = AudioFormat.CHANNEL_IN_MONO;
	public static final int RECORD_CHANNEL_STEREO = AudioFormat.CHANNEL_IN_STEREO;

	public static final int RECORD_SAMPLE_16BIT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int RECORD_SAMPLE_8BIT = AudioFormat.ENCODING_PCM_8BIT;

	/**
	 * Fixed output format of 16 kHz, 2-byte, mono samples; used only to size a 20 ms output chunk
	 * so the shared buffer is never smaller than one.
	 */
	private static final int outSampleRate = 16000;
	private static final int outByteCount = 2;
	private static final int outChannelCount = 1;

	/**
	 * Parameters read back from the live AudioRecord; isParamsChanged compares the controller's
	 * requested values against these.
	 */
	private int filedMicType = 0;
	private int filedMicChannel = 0;
	private int filedMicSampleRate = 0;
	private int filedMicSampleBit = 0;
	/**
	 * Stays at the mono count and is what the OpenSL path reports to AudioParams as the channel
	 * count.
	 */
	private int filedMicChannelCount = outChannelCount;
	private int filedMicSampleByteCount = 0;

	private static final String TAG = "AudioRecordThread";
	private AudioDeviceManager mADM = null;
	private AudioRecordConfig mAudioRecordCon = null;

	/**
	 * Number of consecutive non-positive reads after which the loop reports failure and exits; any
	 * successful read resets the count.
	 */
	private static final int READ_FAIL_THRESHOLD = 100;

	/**
	 * Volatile because stopRecord writes it from the caller's thread while the capture loop reads
	 * it.
	 */
	private volatile boolean running = true;

    /**
     * Length in milliseconds of one read; every buffer size here is derived from it.
     */
    private int timeInterval = 20;
	private int bufferLength = 0;
	/**
	 * Bytes in one 20 ms mic read, e.g. 48000 Hz stereo 16-bit gives 48000*20*2*2/1000 = 3840.
	 */
	int micBuffReadLength = 0;
	private int outBuff20msLength = 0;

	/**
	 * Written both by reads on this thread and by reads run on the executor thread, but only one
	 * read is in flight at a time.
	 */
	byte[] buffer;
	private int failReadTimes = 0;

	/**
	 * Counted in reads, so detection triggers after 150 * micBuffReadLength zero bytes, i.e. 150
	 * reads of 20 ms or 3 s of silence.
	 */
	private static final int ALL_ZERO_DATA_LEN_THRESHOLD = 150;
	private int allZeroDataLen = 0;
	/**
	 * How many 3 s silent stretches have been seen in a row: 1 triggers a recorder reset, 2
	 * triggers the all-zero notification.
	 */
	private int attemptTimes = 0;
	private boolean needDetectAllZero = true;

	/**
	 * True when native code accepted fewer bytes than were read; it is reported to the jitter
	 * statistics on the next loop pass.
	 */
	private boolean bufferOverflow = false;

	AudioRecord recorder = null;

	private static final boolean sRecordFromFile = false;
	private static final String sRecordFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audioorg.wav";
	private static final int sWavHeader = 44;
	private FileInputStream mRecordFile = null;
	/**
	 * Counts recorder restarts caused by read errors; capped at 20 per run.
	 */
	private int readErrorTimes = 0;

	public AudioRecordThread(){
		super();
		running = true;
	}
	
	private native boolean newOpenslRecord(int[] pParams);
	private native boolean startOpenslRecording();
	private native boolean restartOpenslRecording();
	private native boolean stopOpenslRecording();
	private native boolean destroyOpenslRecord();
	private native boolean loadRecordSourceFile(String filename);
	private native int write8Kto16KNativeData(byte[] buff, int buffLen);
	private native int writeNativeData(byte[] buff, int buffLen);
	private native void clearFarQueue();
	private native boolean setPropertySampleRateAndBufferSize(int inSR, int inBufSizeInFrame);
	private native void updateAudioRecordAllZeroState(int status);

	/**
	 * Always false, so an OpenSL restart depends only on the controller's resetPending flag.
	 */
	private boolean isOpenslParamsChanged() {
		return false;
	}

	/**
	 * Callers reach this only after run() has confirmed the capture controller is non-null.
	 */
	private boolean shouldRestartOpenslRecording() {
		if (mADM == null) {
			return false;
		}

		if (!mAudioRecordCon.resetPending && !isOpenslParamsChanged()) {
			return false;
		}

		return true;
	}

	/**
	 * Fills in zero entries of the parameter array (index 0 sample rate, index 1 buffer frames)
	 * from AudioParams, then creates and starts the native recorder. After that it just polls
	 * every 2 s for reset requests until running is cleared, and finally stops and destroys the
	 * recorder.
	 */
	private void openslRecordRunloop() {
		int[] recordParams = AudioRecordConfig.buildBufferParams();
		AudioParams audioParams = AudioParams.inst();

		if (audioParams != null) {
			boolean supportLowLatencyInput = audioParams.isLowLatencyInputSupported();

			Logger.info(TAG, "OpenSLDevice support low latency:" + supportLowLatencyInput + " input params:" + Arrays.toString(recordParams));

			if (supportLowLatencyInput) {

				int native_rate = audioParams.getNativeSampleRate();

				if (recordParams[0] == 0) {
					recordParams[0] = native_rate;
				}
				int input_sample_rate = recordParams[0];
				int native_buff_frames = audioParams.getNativeMinBufSizeInFrame(input_sample_rate);

				// The buffer is the smaller of the device minimum and 20 ms of frames, e.g. 48000
				// / (1000 / 20) = 960 frames.
				int temp_target_buff_frames = input_sample_rate / (1000 / timeInterval);
				int native_buffer_size = native_buff_frames < temp_target_buff_frames ? native_buff_frames : temp_target_buff_frames;

				setPropertySampleRateAndBufferSize(input_sample_rate, native_buffer_size);

				if (recordParams[1] == 0) {
					recordParams[1] = native_buffer_size;
				}
			} else {
				// Without low-latency input, a zero sample rate falls back to 48000 Hz.
				if (recordParams[0] == 0) {
					recordParams[0] = 48000; // default
				}
				int input_sample_rate = recordParams[0];
				int native_buffer_size = audioParams.getNativeMinBufSizeInFrame(input_sample_rate);

				Logger.info(TAG, "OpenSLDevice getNativeMinBufSizeInFrame:" + native_buffer_size);

				int temp_target_buff_frames = input_sample_rate / (1000 / timeInterval);
				native_buffer_size = native_buffer_size > temp_target_buff_frames ? temp_target_buff_frames : native_buffer_size;

				setPropertySampleRateAndBufferSize(input_sample_rate, native_buffer_size);

				if (recordParams[1] == 0) {
					recordParams[1] = native_buffer_size;
				}
			}

			Logger.info(TAG, "OpenSLDevice param " + Arrays.toString(recordParams));

			audioParams.setRecordSampleRateAndChannelCount(recordParams[0], filedMicChannelCount);
		}

		if (!newOpenslRecord(recordParams)) {
			Logger.error(TAG, "new Opensl record failed");
			mADM.notifyRecorderStatus(912);
			return;
		}
		Logger.info(TAG, "new Opensl Record success");
		if (!startOpenslRecording()) {
			Logger.error(TAG, "start Opensl record failed");
			destroyOpenslRecord();
			mADM.notifyRecorderStatus(912);
			return;
		}
		mADM.notifyRecorderStatus(919);

		// The rate and channel count are reported again once recording has actually started.
		if (audioParams != null) {
			audioParams.setRecordSampleRateAndChannelCount(recordParams[0], filedMicChannelCount);
		}

		Logger.debug(TAG, "Opensl Record started");


		while (running) {
			if (shouldRestartOpenslRecording()) {
				if (!restartOpenslRecording()) {
					Logger.error(TAG, "restart Opensl record failed");
					stopOpenslRecording();
					destroyOpenslRecord();
					mADM.notifyRecorderStatus(912);
					return;
				}
				mAudioRecordCon.onResetDone();
			}


			// The 2 s sleep is the only pacing of this loop; stopRecord's interrupt ends it early,
			// and the loop condition then sees running as false.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e){
				//do nothing
			} catch (Exception e) {
				e.printStackTrace();
				Logger.wtf(TAG, "sleep interrupted by an unknown exception");
			}
		}

		// Reached only when running is cleared; the failure returns above skip this cleanup and
		// report a status code instead.
		mAudioRecordCon.setLooping(false);
		stopOpenslRecording();
		destroyOpenslRecord();
	}

	/**
	 * Sizes the read buffer and the AudioRecord's internal buffer from the controller's requested
	 * format, then creates the recorder and saves its actual parameters. Returns false after
	 * notifying the device manager if creation or initialization fails.
	 */
	private boolean newAudioRecorder() {
		Logger.info(TAG, "About to new AudioRecord:" + mAudioRecordCon.describeState());
		if (mAudioRecordCon == null) {
			mADM.notifyRecorderStatus(931);
			return false;
		}

		int audioSource = mAudioRecordCon.audioSource;
		int sampleRate = mAudioRecordCon.sampleRate;
		int channelConfig = mAudioRecordCon.channelConfig;
		int audioFormat = mAudioRecordCon.audioFormat;

		int sampleByteCount = audioFormat == RECORD_SAMPLE_8BIT ? 1 : 2;
		int channelCount = (channelConfig == RECORD_CHANNEL_STEREO) ? 2 : 1;

		// calculate AudioRecord's internal buffer size
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		if (bufferSize <= 0) {
			Logger.warn(TAG, "AudioRecord.getMinBufferSize() failed: bufferSize=" + bufferSize);
		}

		micBuffReadLength = (sampleRate * timeInterval * channelCount * sampleByteCount / 1000); //for 20ms audio
		outBuff20msLength = (outSampleRate * timeInterval * outChannelCount * outByteCount / 1000);
		// Example: 3840 mic bytes against 16000*20*1*2/1000 = 640 output bytes gives a 3840-byte
		// buffer.
		bufferLength = micBuffReadLength > outBuff20msLength ? micBuffReadLength : outBuff20msLength;
		buffer = new byte[bufferLength];
		AudioParams audioParams = AudioParams.inst();
		// The internal buffer is a multiple of the read buffer, with the factor taken from
		// AudioParams.
		int recordBufferSize = bufferLength * audioParams.getParamsFromIndex(23);
		// a larger system minimum is rounded up to a whole number of mic reads
		if (bufferSize > recordBufferSize) {
			int unit = micBuffReadLength; // bytes/20ms
			// Example: minimum 4000 with a 3840-byte unit leaves remainder 160, giving 4000 + 3840
			// - 160 = 7680.
			int remainder = bufferSize % unit;
			if (remainder != 0) {
				recordBufferSize = bufferSize + unit - remainder;
			} else {
				recordBufferSize = bufferSize;
			}
		}

		// Each pass either ends with an initialized recorder or returns false, so the body runs
		// once; an uninitialized recorder is released and followed by a 200 ms pause before the
		// failure is reported.
		while (recorder == null) {
			try {
				recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, recordBufferSize);
			} catch(IllegalArgumentException e) {
				e.printStackTrace(); // according to android doc, this usually means invalid record params used
				Logger.error(TAG, "new audio record failed due to illegal argument: " + e.getMessage());
				recorder = null;
			} catch(Exception e) {
				e.printStackTrace();
				Logger.wtf(TAG, "New AudioRecord catched an unknown exception!");
				recorder = null;
			}

			if (recorder != null && recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				Logger.error(TAG, "audio record init failed using source:" + audioSource + ", state=" + recorder.getState() + ", retrying 1");
				recorder.release();
				recorder = null;
				System.gc();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e){
					//do nothing
				} catch (Exception e) {
					e.printStackTrace();
					Logger.wtf(TAG, "sleep interrupted by an unknown exception");
				}
			}

			if (recorder == null) {
				mADM.notifyRecorderStatus(931);
				return false;
			}
		}

		if (recorder == null) {
			return false;
		}

		mADM.notifyRecorderStatus(919);

		Logger.info(TAG, "AudioRecord created: bufferSize=" + recordBufferSize + ", minBufferSize=" + bufferSize);
		Logger.debug(TAG, "AudioRecord created, " + AudioRecordConfig.describeRecord(recorder));
		// Saving the recorder's own values means that if they differ from what the controller
		// asked for, isParamsChanged stays true and each loop pass rebuilds the recorder.
		fileCurrentRecordParams(recorder);

		audioParams.setRecordSampleRateAndChannelCount(sampleRate, channelCount);
		return true;
	}

	/**
	 * Stops only an initialized recorder but always releases it; an IllegalStateException from
	 * stop is ignored so that release still runs.
	 */
	private void stopAudioRecorder() {
		if (recorder != null) {
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					// continue release anyway
				} catch (Exception e) {
					Logger.wtf(TAG, "stop recorder encountered an unexpected exception");
					e.printStackTrace();
				}
			}

			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Bytes accepted by native code during this run, clamped at Integer.MAX_VALUE instead of
	 * wrapping.
	 */
	private int totalLength = 0;

	private int bound = 0;
	/**
	 * Static, so one max-priority worker thread is shared by every instance; it runs the timed
	 * reads.
	 */
	private static ExecutorService executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public final Thread newThread(Runnable target) {
			Thread thread = new Thread(target);
			thread.setPriority(Thread.MAX_PRIORITY);
			return thread;
		}
	});

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		mADM = AudioDeviceManager.getInstance();
		mAudioRecordCon = AudioDeviceManager.getCaptureController();

		if (mAudioRecordCon == null) {
			mADM.notifyRecorderStatus(931);
			Logger.error(TAG, "AudioRecordThread mAudioRecordCon null!");
			return;
		}

		if (AudioRecordConfig.isOpenSlEnabled()) {
			Logger.warn(TAG, "AudioRecordThread use OpenSLES record!");
			openslRecordRunloop();
			return ;
		}
		
		if (!newAudioRecorder()) { // init audio record first
			mADM.notifyRecorderStatus(912);
			Logger.error(TAG, "audio recorder create fail");
			return;
		}

		// start recording from hardware
		try {
			// Only IllegalStateException aborts here; any other exception is logged and the loop
			// starts anyway.
			recorder.startRecording();
		} catch (IllegalStateException e) {
			mADM.notifyRecorderStatus(912);
			Logger.error(TAG, "recorder.startRecording(): IllegalStateException: " + e.getMessage());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.wtf(TAG, "start recording encountered an unexpected exception");
		}

		// enable recorder looping

		mAudioRecordCon.setLooping(true);

		// reset audio statistics manager
		AudioParams audioParams = AudioParams.inst();
		audioParams.getAudioStatisticsManager().recordBufferJitter.reset();

		boolean paramsChanged;
		needDetectAllZero = true;
		int bufferLenRead = 0;

		while (running == true) {
			// Sampled before the reset block so the check after it can tell whether the parameters
			// moved while the recorder was being rebuilt.
			paramsChanged = isParamsChanged();
			if (mAudioRecordCon.resetPending || paramsChanged) { // reset request detected
				Logger.warn(TAG, "recorder restart flag detected, preparing to restart");

				// stop and release the original recorder
				stopAudioRecorder();

				// The old recorder is released, then a 100 ms pause comes before a new one is
				// created; an interrupt from stopRecord leaves the loop here.
				System.gc();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
					if (!running) {
						break;
					}
				}
				if (!newAudioRecorder()) { // init audio record first
					mADM.notifyRecorderStatus(912);
					Logger.error(TAG, "audio recorder reset fail");
					break;
				}

				// reset the flag once the new recorder is created
				mAudioRecordCon.onResetDone();

				// start recording from hardware
				try {
					recorder.startRecording();
				} catch (IllegalStateException e) {
					mADM.notifyRecorderStatus(912);
					Logger.error(TAG, "recorder.startRecording() when restarting: IllegalStateException: " + e.getMessage());
					break;
				} catch (Exception e) {
					e.printStackTrace();
					Logger.wtf(TAG, "recorder startRecording encountered an unexpected exception!");
				}

				// Clears native queued data after the restart.
				clearFarQueue();

				Logger.warn(TAG, "recorder restart completed.");
			}

			// The read is skipped whenever the changed-state differs from the value sampled at the
			// top, including the pass right after a parameter-driven rebuild; the next pass
			// samples it again.
			if (isParamsChanged() != paramsChanged) {
				continue;
			}

			// read data from hardware
			if (mAudioRecordCon.running != true) {
				bufferLenRead = recorder.read(buffer, 0, micBuffReadLength);
			} else {
				FutureTask<Integer> futureTask = new FutureTask<Integer>(new java.util.concurrent.Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						return recorder.read(buffer, 0, micBuffReadLength);
					}
				});
				executorService.execute(futureTask);
				try {
					bufferLenRead = futureTask.get(2100, TimeUnit.MILLISECONDS);
				} catch (InterruptedException | ExecutionException | TimeoutException ex) {
					Logger.error(TAG, "recorder read timeout");
					futureTask.cancel(true);
					bufferLenRead = -1;
				}
			}
			audioParams = AudioParams.inst();
			// bufferOverflow still holds the result of the previous write at this point.
			audioParams.getAudioStatisticsManager().recordBufferJitter.onEvent(SystemClock.elapsedRealtime(), bufferOverflow);
			if(bufferLenRead > 0){
				failReadTimes = 0;
				if(bufferLenRead < micBuffReadLength) {
					Logger.info(TAG, "recorder: read " + bufferLenRead + " bytes");
				}

				// detect a recorder that keeps delivering only silence
				if (needDetectAllZero) {
					boolean audioRecordAllZero = true;
					for (int i = 0; i < bufferLenRead; ++i) {
						if (buffer[i] != 0) {
							audioRecordAllZero = false;
							break;
						}
					}
					// Before the second stretch, a non-zero read clears both counters and tells
					// native code the previous count if it was non-zero.
					if (attemptTimes < 2) {
						if (audioRecordAllZero) {
							allZeroDataLen += bufferLenRead;
							if (allZeroDataLen >= ALL_ZERO_DATA_LEN_THRESHOLD * micBuffReadLength) {
								attemptTimes += 1;
								if (attemptTimes == 1) {
									mAudioRecordCon.markForReset();
								} else {
									Logger.debug(TAG, "notify allzero");
									mADM.notifyRecorderStatus(914);
									updateAudioRecordAllZeroState(attemptTimes);
									ValueCache.cache.put(8, 1);
								}
								allZeroDataLen = 0;
							}
						} else {
							if (attemptTimes != 0) {
								updateAudioRecordAllZeroState(attemptTimes);
							}
							attemptTimes = 0;
							allZeroDataLen = 0;
						}
					} else if (audioRecordAllZero == false) {
						Logger.debug(TAG, "notify reset allzero flag");
						mADM.notifyRecorderStatus(921);
						updateAudioRecordAllZeroState(0);
						ValueCache.cache.put(8, 0);
						needDetectAllZero = false;
					}
				}

				// When a record file is open, its bytes replace the captured ones; a short read
				// reopens it past the 44-byte WAV header so playback loops.
				if (mRecordFile != null) {
					int len = 0;
					try {
						len = mRecordFile.read(buffer, 0, bufferLenRead);
					} catch(IOException e) {
					}catch(Exception e) {
						e.printStackTrace();
						Logger.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
					}
					if (len != bufferLenRead) {
						try {
							mRecordFile.close();
							mRecordFile = null;
							mRecordFile = new FileInputStream(sRecordFileName);
							mRecordFile.skip(sWavHeader);
						} catch(IOException e) {
						} catch(Exception e) {
							e.printStackTrace();
							Logger.wtf(TAG, "mRecordFile.read encountered an unexpected exception!");
						}
					}
				}
				int writeLength = writeNativeData(buffer, bufferLenRead);
				// A partial native write marks an overflow, which the jitter statistics receive on
				// the next pass.
				bufferOverflow = writeLength < bufferLenRead;
				totalLength = (int) Math.min((long) totalLength + writeLength, Integer.MAX_VALUE);
			} else {
				if (bufferLenRead == AudioRecord.ERROR_INVALID_OPERATION ||
						bufferLenRead == AudioRecord.ERROR_BAD_VALUE) {
					// the mic may have been taken by another app; if enough audio was
					// recorded already, restart the recorder (up to 20 times) to get it back
					if (totalLength > micBuffReadLength * 10 && readErrorTimes < 20) {
						++readErrorTimes;
						Logger.warn(TAG, "Mic may be rapped by another app, restart recorder to get it back, retrying " + readErrorTimes);
						mAudioRecordCon.markForReset();
					} else {
						mADM.notifyRecorderStatus(912);
						Logger.error(TAG, "audio record read error:" + bufferLenRead);
						break;
					}
				}
				// Also counted on the reset path, so 100 consecutive failures end the loop even
				// while resets are being requested.
				failReadTimes ++;
				if(failReadTimes >= READ_FAIL_THRESHOLD){
					mADM.notifyRecorderStatus(912);
					Logger.error(TAG, "audio record read error, readTimes=" + failReadTimes + ", threshold=" + READ_FAIL_THRESHOLD + ", errorCode=" + bufferLenRead);
					break;
				}
			}
		}

		// Clearing the reset flag as well keeps a request made during the last pass from outliving
		// the loop.
		mAudioRecordCon.setLooping(false);
		mAudioRecordCon.onResetDone();

		// stop and release the audio record object when looping ends
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
			} catch (IllegalStateException e) {
			} catch (Exception e) {
				e.printStackTrace();
				Logger.wtf(TAG, "stop recorder encountered an unexpected exception!");
			}
			recorder = null;
		}

		Logger.info(TAG, "Record ended, totalLength=" + totalLength);
	}

	// User calls this to stop the record operation.
	// If the looping is blocking at audioRecord.read()
	// then the looping needs one more read() operation to
	// terminate.
	public void stopRecord(){
		this.running = false;
		// The interrupt wakes the OpenSL poll sleep or the reset pause; join waits at most 2 s, so
		// the thread may still be running when this returns.
		interrupt();
		try {
			join(2000);
		} catch (InterruptedException e) {
			Logger.error("media-audio-record", "Stop recorder record thread was interrupted.");
		} catch (Exception e) {
			e.printStackTrace();
			Logger.wtf(TAG, "joint thread encountered an unexpected exception!");
		}
	}

	/**
	 * Reads values back from the recorder itself rather than copying the requested ones.
	 */
	private void fileCurrentRecordParams(AudioRecord record) {
		filedMicType = record.getAudioSource();
		filedMicSampleRate = record.getSampleRate();
		filedMicChannel = record.getChannelConfiguration();
		filedMicSampleBit = record.getAudioFormat();
	}

	/**
	 * False when there is no controller; otherwise true when any of source, rate, channel config
	 * or format differs from the live recorder.
	 */
	private boolean isParamsChanged() {
		if (mAudioRecordCon == null) {
			return false;
		}

		if (mAudioRecordCon.channelConfig != filedMicChannel ||
				mAudioRecordCon.audioSource != filedMicType ||
				mAudioRecordCon.sampleRate != filedMicSampleRate ||
				mAudioRecordCon.audioFormat != filedMicSampleBit) {
			return true;
		}

		return false;
	}
}
