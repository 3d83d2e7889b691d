/*
 * Drives an Android hardware video encoder through MediaCodec's synchronous buffer API, with a
 * native proxy supplying raw frames and receiving encoded ones. open() picks the codec from the
 * config entries and starts it. After that, putFrame() and getFrame() run under encoderLock:
 * putFrame applies any staged parameters and queues one input frame, and getFrame drains one
 * output buffer. resetParams(), resetEncodeSize() and requseIFrame() only write next* fields or
 * flags; ReSetParamsIfNeeded() compares those with the live values and then either sends runtime
 * parameters or recreates the codec. In the usingQcomNew* modes, bitrate changes are partly
 * absorbed by stretching presentation timestamps, and IFrameModeSwitcher watches key frame sizes
 * to choose a smaller key frame mode.
 */
package com.ralbevan.mobile.codec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;

import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.videosdk.YYVideoJniProxy;

import java.nio.ByteBuffer;

@TargetApi(16) 
public class MediaCodecEncoder2 {
	/**
	 * Bundle key sent with setParameters in a soft reset, where it carries iFramesInterval_f, a
	 * count of frames, whereas KEY_I_FRAME_INTERVAL in the format carries seconds.
	 */
	public final String PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL = "i-frame-interval";
	public static final int MAX_OUTPUT_SIZE = 640*480*3;
	public static final int MAX_INPUT_SIZE = 640*480*3*3/2;
	/**
	 * Returned by putFrame when the codec is missing, was lost during a reset, or threw; it stays
	 * distinct from -1, which putFrame passes on when no input buffer came free in time.
	 */
	static final int K_ENCODE_ERR_FATAL = -2;
	/**
	 * Decides whether smallIFrameModeAim should be set or cleared, from the share of bytes each
	 * key frame takes in its group of frames. getFrame feeds it every encoded frame.
	 * ReSetParamsIfNeeded moves it to REQUEST_PENDING or AFTER_REQUEST when a key frame is
	 * requested, and to SIZE_WAIT after entering small mode, so a forced key frame is never taken
	 * as a sample.
	 */
	final class IFrameModeSwitcher {
		/**
		 * A switch is allowed only after more than 3 samples, so the three-slot ring has wrapped
		 * at least once.
		 */
		int sampleCount = 0;
		int sizeAtIFrame = 0;
		/**
		 * Running byte total for the current group. In FRAME_SAMPLING it leaves out the opening
		 * key frame; in SIZE_MEASURE it starts with it.
		 */
		int bytesSinceIFrame = 0;
		/**
		 * Last three ratios; all three must pass a threshold before the aim flag changes.
		 */
		float[] frameRatios = new float[3];
		int ratioIndex = 0;

		/**
		 * IDLE and FRAME_SAMPLING measure in normal mode, and AFTER_REQUEST skips a requested key
		 * frame there; SIZE_WAIT and SIZE_MEASURE measure in small mode, and REQUEST_PENDING skips
		 * a requested key frame there.
		 */
		final int STATE_IDLE = 0;
		final int STATE_FRAME_SAMPLING = 1;
		final int STATE_AFTER_REQUEST = 2;
		final int STATE_SIZE_WAIT = 3;
		final int STATE_SIZE_MEASURE = 4;
		final int STATE_REQUEST_PENDING = 5;

		int state = STATE_IDLE;
		IFrameModeSwitcher() {
			frameRatios[0] = 0.0F;
			frameRatios[1] = 0.0F;
			frameRatios[2] = 0.0F;
		}

		// frameType 1 is a key frame, 2 any other frame
		void onEncodeResult(int size, int frameType) {
			// The first key frame only opens a group; no ratio can be taken yet.
			if (state == STATE_IDLE) {
				if (frameType == 1) {
					state = STATE_FRAME_SAMPLING;
					bytesSinceIFrame = 0;
				}
			} else if (state == STATE_FRAME_SAMPLING) {
				if (frameType == 1) {
					bytesSinceIFrame += size;
					// The new key frame over itself plus the frames since the last one: with 600
					// bytes of other frames and a 900-byte key frame, 900 / 1500 = 0.6.
					frameRatios[ratioIndex] = size * 1.0F / bytesSinceIFrame;
					Logger.info("yy-video", "[ccc]IFrame Ratio:" + frameRatios[ratioIndex]);
					ratioIndex = (ratioIndex + 1) % frameRatios.length;
					sampleCount++;
					// Needs a fourth sample and all three stored ratios above 0.5; only the aim
					// flag changes here.
					if (sampleCount > 3 && frameRatios[0] > 0.5 && frameRatios[1] > 0.5 && frameRatios[2] > 0.5) {
						smallIFrameModeAim = true;
						Logger.info("yy-video", "[ccc]switch to smallIFrameMode!");
					}
					// Starts the next group at zero, so the key frame just counted is not part of
					// the next total.
					bytesSinceIFrame = 0;
				} else {
					bytesSinceIFrame += size;
				}
			} else if (state == STATE_AFTER_REQUEST) {
				// Waits out the requested key frame, then returns to IDLE, so the next natural key
				// frame opens a sampled group.
				if (frameType == 1) {
					state = STATE_IDLE;
					bytesSinceIFrame = 0;
				}
			} else if (state == STATE_SIZE_WAIT) {
				if (frameType == 1) {
					sizeAtIFrame = size;
					bytesSinceIFrame = size;
					state = STATE_SIZE_MEASURE;
				}
			} else if (state == STATE_SIZE_MEASURE) {
				if (frameType == 1) {
					// The previous key frame's share of its whole group, itself included: a
					// 300-byte key frame followed by 700 bytes of other frames gives 300 / 1000 =
					// 0.3.
					frameRatios[ratioIndex] = sizeAtIFrame * 1.0F / bytesSinceIFrame;
					Logger.info("yy-video", "[ccc]IFrame Ratio:" + frameRatios[ratioIndex]);
					ratioIndex = (ratioIndex + 1) % frameRatios.length;
					sampleCount++;
					// Leaves small mode after a fourth sample with all three ratios under 0.35.
					if (sampleCount > 3 && frameRatios[0] < 0.35 && frameRatios[1] < 0.35 && frameRatios[2] < 0.35) {
						smallIFrameModeAim = false;
						Logger.info("yy-video", "[ccc]switch to normalIFrameMode!");
					} else {
						bytesSinceIFrame = 0;
					}
					// The key frame just seen opens the next measured group.
					sizeAtIFrame = size;
					bytesSinceIFrame = size;
				} else {
					bytesSinceIFrame += size;
				}
			} else if (state == STATE_REQUEST_PENDING && frameType == 1) {
				// Measuring restarts at the key frame after the requested one.
				state = STATE_SIZE_WAIT;
				bytesSinceIFrame = 0;
			}
		}
	}
	/**
	 * Monitor guarding encoder and its buffer arrays across open, close, putFrame and getFrame; it
	 * is also used for the wait in ReSetParamsIfNeeded and the notifyAll in getFrame.
	 */
	Object encoderLock;
	MediaCodec encoder;
	ByteBuffer[] encodeInputBuffers;
	ByteBuffer[] encodeOutputBuffers;
	ReleaserThread releaserThread;
	HardwareCodecConfig.CodecEntry[] mConfigEntry;
	int mColorFormat;
	boolean mUseHighProfile = false;
	String mEncoderName;
	String mType;
	int mEncType;
	int encWidth;  
	int encHeight;    
	int codeRatePass2Encoder; /*BR given for configuring*/
	int aimCodeRate;   /*BR requried by caller*/
	int frameRate;
	int iFramesInterval;
	int iFramesInterval_f;
	MediaFormat format;
	/**
	 * Wall-clock milliseconds of the last failed EOS queueing, written only by PutEOS; volatile,
	 * so a read from another thread sees the latest write.
	 */
	volatile long lastFailTs;
	boolean usingQcomNew265Firware;
	boolean usingQcomNew264Firware;
	static final boolean qcomNewFirwareIsAvailable = true;
	boolean mUseQcomLogicIn1v1Mode = false;
	/**
	 * Created only in open's usingQcomNew265Firware branch; every use checks for null.
	 */
	IFrameModeSwitcher switchLowIFrameSizeModeHelper = null;
	int newRequestCodeRate;
	/**
	 * Multiplier on the per-frame timestamp step, recomputed before each frame; 1.0 outside the
	 * usingQcomNew* modes.
	 */
	float ptsStepFactor;
	final int preAdjustment = 3;
	YYVideoJniProxy mProxy = null;
	int stride = 0;    	
	int gap = 0;               
	/**
	 * Staged values, committed only inside ReSetParamsIfNeeded.
	 */
	int nextEncWidth;
	int nextEncHeight;
	int nextCodeRate;
	int nextFrameRate;
	int nextIFramesInterval;
	int nextIFramesInterval_f;
	/**
	 * Aim is the mode the switcher wants; Now is the mode the codec was last built with.
	 */
	boolean smallIFrameModeAim = false;
	boolean smallIFrameModeNow = false;
	/**
	 * Scales the bitrate written into the format; it stays 1.0 unless a usingQcomNew* branch in
	 * open set 0.2.
	 */
	float mBRFactor = 1.0f;
	/**
	 * Countdown used by updatePtsStepFactor; it is zeroed on every start and soft update, which
	 * makes the next frame reload it.
	 */
	int mFramesUntilNextI = 0;
	/**
	 * Reset only in open, not in resetEncoder, so timestamps keep rising across a recreated codec.
	 */
	long IpresentationTimeUs;
	// set after a soft parameter reset, cleared when the encoder is (re)created
	boolean iItvlRst = false;
	/**
	 * Set by requseIFrame and cleared once ReSetParamsIfNeeded or resetEncoder has acted on it.
	 */
	boolean requestIframe = false;
	/**
	 * Releases a MediaCodec on its own thread; close and resetEncoder use it when stop() threw, so
	 * the caller does not wait on the release.
	 */
	static final class ReleaserThread extends Thread {
		public MediaCodec codec = null;
		@Override
		public final void run() {
			if (codec != null) {
				Logger.error("yy-videoencoder", "start to release");
				codec.release();
				Logger.error("yy-videoencoder", "finished releasing");
				codec = null;
			}
		}
	}

	public native void setJniObject();

	/**
	 * Stores only the proxy and config; until open() succeeds, putFrame returns K_ENCODE_ERR_FATAL
	 * and getFrame returns -1.
	 */
	public MediaCodecEncoder2(YYVideoJniProxy proxy, HardwareCodecConfig.CodecEntry[] configEntry) {
		Logger.debug("yy-audio", "MediaCodecEncoder2 init");
		mProxy = proxy;
		mColorFormat = -1;
		mEncoderName = null;
		mType = null;
		mEncType = 0;
		mConfigEntry = configEntry;
		releaserThread = null;
		encoderLock = new Object();
		lastFailTs = 0;
		usingQcomNew265Firware = false;
		usingQcomNew264Firware = false;
		switchLowIFrameSizeModeHelper = null;
		ptsStepFactor = 1.0f;
	}

	/**
	 * The entries and flag are read by the next open(), and the flag also changes getFixFrameRate
	 * and getFixedIFrameIval.
	 */
	public void setConfig(HardwareCodecConfig.CodecEntry[] configEntry, boolean useQcomLogic) {
		mConfigEntry = configEntry;
		mUseQcomLogicIn1v1Mode = useQcomLogic;
		Logger.debug("yy-videoencoder", "Using qcom logic: " + useQcomLogic);
	}

	/**
	 * Stops any running codec and starts one for the entry whose profileId equals encType. Returns
	 * 0, or -1 when no entry matches or create, configure or start fails; unused1 and unused2 are
	 * ignored.
	 */
	public int open(int encType, int width, int height, int unused1, int unused2, int codeRate, int framerate) {
		IpresentationTimeUs = 0;
		nextEncWidth = encWidth = width;
		nextEncHeight = encHeight = height;
		nextFrameRate = frameRate = framerate;
		// Every rate starts equal, so the first ReSetParamsIfNeeded sees no change.
		nextCodeRate = codeRatePass2Encoder = aimCodeRate = codeRate;
		nextIFramesInterval = iFramesInterval = 2; 
		newRequestCodeRate = 0;
		ptsStepFactor = 1.0f;
		mEncType = encType;
		// getFixFrameRate reads frameRate, iFramesInterval and mEncType, so they must be set
		// first; at 15 fps it returns 15, giving iFramesInterval_f = 29.
		int fixFrameRate = getFixFrameRate();
		nextIFramesInterval_f = iFramesInterval_f = 2 * fixFrameRate - 1; 
		if (mConfigEntry == null || mConfigEntry.length == 0) {
			return -1;
		}
		// With no break, the last matching entry wins. With no match, the fields keep earlier
		// values (null after construction or close()), and the check below returns -1.
		for(int i = 0 ; i < mConfigEntry.length ; i++) {
			if(mConfigEntry[i].profileId == mEncType){
				mType = mConfigEntry[i].mimeType;
				mEncoderName = mConfigEntry[i].encoderName;
				mColorFormat = mConfigEntry[i].colorFormat;
				mUseHighProfile = mConfigEntry[i].lowDelayEnabled;
			}
		}

		Logger.error("yy-videoencoder", "hardware encoder name:" + mEncoderName);
		Logger.error("yy-videoencoder", "open:[" + width + ", " + height + "]");
		Logger.error("yy-videoencoder", "open:[BR:" + codeRate +", Format: "+ mColorFormat + "]");
		Logger.error("yy-videoencoder", "open:[FR:" + framerate +"(" + fixFrameRate + "), IFrameval: "+ iFramesInterval + "]");
		Logger.error("yy-videoencoder", "mUseHighProfile : " + mUseHighProfile);

		if (mEncoderName == null) {
			return -1;
		}

		// Both flags are then forced to false, so the else branch below runs.
		usingQcomNew265Firware = qcomNewFirwareIsAvailable && (mEncType == 5 ) && mUseQcomLogicIn1v1Mode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
		usingQcomNew264Firware = qcomNewFirwareIsAvailable && (mEncType == 2 ) && mUseQcomLogicIn1v1Mode && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
		// Disabled.
		usingQcomNew264Firware = false;
		usingQcomNew265Firware = false;
		if(usingQcomNew265Firware) {
			mBRFactor = 0.20f;
			Logger.warn("yy-video", "[ccc]using new Qcom firware!");
			switchLowIFrameSizeModeHelper = new IFrameModeSwitcher();
			Logger.warn("yy-video", "[ccc]Set BR factor: "+mBRFactor);
		} else if(usingQcomNew264Firware) {
			mBRFactor = 0.2f;
			Logger.warn("yy-video", "[ccc]Set BR factor: " + mBRFactor);
		} else {
			Logger.warn("yy-video", "[ccc]Set BR factor: " + 1);
		}
		synchronized(encoderLock) {	
			try{
				if (encoder != null) {
					encoder.stop();
					encoder.release();
					encoder = null;
				}
				// A 1000000 request stays 1000000 at factor 1.0 and becomes 200000 at 0.2.
				int br = (int)(codeRate * mBRFactor);
				encoder = MediaCodec.createByCodecName(mEncoderName);
				format = MediaFormat.createVideoFormat(mType, width, height);
				format.setInteger(MediaFormat.KEY_BIT_RATE, br);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
				format.setInteger(MediaFormat.KEY_FRAME_RATE, fixFrameRate);
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFramesInterval);
				// High profile at level 3.1 is set only above API 23.
				if(mUseHighProfile && Build.VERSION.SDK_INT > Build.VERSION_CODES.M ){
					format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh); 
					format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
					Logger.error("yy-videoencoder", "use HighProfile");
				}
				// configure must come before start, and the buffer arrays below can only be
				// fetched from a started codec.
				encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				encoder.start();
				iItvlRst = false;
				mFramesUntilNextI = 0;
			} catch (Exception e) {
				Logger.warnWithThrowable("yy-videodecoder", "failed to start hardware encoder: " + mEncoderName +" message: " + e.getMessage(), e);
				if (encoder != null) {
					encoder.release();
					encoder = null;
				}       
				return -1;
			}
			Logger.error("yy-videoencoder", "open:" + encoder + ", format:" + format);
			// Fetched once here; getFrame refreshes the output array on
			// INFO_OUTPUT_BUFFERS_CHANGED.
			encodeInputBuffers = encoder.getInputBuffers();
			encodeOutputBuffers = encoder.getOutputBuffers();
		}
		stride = width;    	        
		gap = 0;
		return 0;
	}

	public boolean isEncoderValid() {
		boolean isValid;
		synchronized (encoderLock) {
			isValid = encoder != null;
		}
		return isValid;
	}

	/**
	 * Stops the codec; on IllegalStateException the release moves to ReleaserThread. The codec
	 * identity is cleared outside the lock, so open() must find its entry again.
	 */
	public void close() {
		synchronized(encoderLock){
			if (encoder != null) {
				boolean exception = false;
				try {
					encoder.flush();
					encoder.stop();
				} catch (IllegalStateException e) {
					exception = true;
					e.printStackTrace();
				}
				if (exception) {
					releaserThread = new ReleaserThread();
					releaserThread.codec = encoder;
					encoder = null;
					releaserThread.start();
				} else {
					encoder.release();
					encoder = null;
				}
			} 
		}
		mEncoderName = null;
		mColorFormat = -1;
		mType = null;  
		mEncType = 0;
	}

	public void requseNewCodeRate(int kbps) {
	}

	/**
	 * Only sets the flag; the next putFrame issues the request through ReSetParamsIfNeeded.
	 */
	public void requseIFrame() {
		requestIframe = true;
	}

	/**
	 * Stages values for the next putFrame; iFInterval is in frames, so 30 at 15 fps gives 2
	 * seconds, and 10 at 15 fps gives 0, which is raised to 1.
	 */
	public void resetParams(int fps, int bitrate, int iFInterval) {
		if(Logger.isEnabled())
			Logger.debug("yy-videodecoder", "ResetParams " + fps + " " + bitrate + " " + iFInterval);
		nextCodeRate = bitrate;
		nextFrameRate = fps;
		if(usingQcomNew265Firware || usingQcomNew264Firware) {   	
			// HW ENCODE MIN IFrameInterval: 1
			nextIFramesInterval_f = (int)iFInterval - 1;
			if(nextIFramesInterval_f <= 0) {
				nextIFramesInterval_f = 1;
			}
		}
		int ival = iFInterval / fps;
		nextIFramesInterval = getFixedIFrameIval(ival <= 0 ? 1 : ival);
	}

	@SuppressLint("NewApi")
    private boolean ReSetParamsIfNeeded() {
		int needReset32 = 0;
		int modeChanged = 0;
		if(!usingQcomNew265Firware && !usingQcomNew264Firware) {
			// Outside the usingQcomNew* modes, any change in rate, fps, interval or size needs a
			// full restart.
			int needReset = (nextCodeRate  == codeRatePass2Encoder &&
					nextFrameRate == frameRate &&
					nextIFramesInterval == iFramesInterval &&
					nextEncWidth == encWidth && 
					nextEncHeight == encHeight) ? 0 : 1;
			// a sync frame can only be requested from API 19 on, older versions restart the encoder
			if (Build.VERSION.SDK_INT >= 19) {
				// With nothing else changed, a key frame request goes through setParameters; if
				// that throws, the code falls back to a full restart.
				if (needReset == 0 && requestIframe && encoder != null) {
					Bundle param = new Bundle();
					param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
					try {
						encoder.setParameters(param);
						requestIframe = false;
					} catch (Exception e) {
						e.printStackTrace();
						needReset = 1;
					}
				}
			}
			else {
				if(needReset == 0 && requestIframe) {
					needReset = 1;
				}
			}
			if(needReset != 0) {
				// Committed before resetEncoder, which builds the format from these fields.
				codeRatePass2Encoder = nextCodeRate;
				frameRate = nextFrameRate;
				iFramesInterval = nextIFramesInterval;
				encWidth = nextEncWidth;
				encHeight = nextEncHeight;
				requestIframe = false;
				// The wait releases the lock for up to 100 ms and ends early when getFrame sees
				// the EOS and calls notifyAll; it is skipped when no input buffer was free.
				int puteosRet = PutEOS();
				// reset must come after eos
				if(puteosRet >= 0){
					try {
						encoderLock.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (encoder != null) {
					try {
						encoder.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				resetEncoder();   	
				return true;
			}
		} else {
			if(usingQcomNew265Firware) {
				smallIFrameModeAim = false;
				smallIFrameModeNow = false;
				if(smallIFrameModeNow != smallIFrameModeAim) {
					modeChanged = 1;
					needReset32 = 1;
				}
				// For type 5, a restart follows a size change, any rate change in small mode, or
				// in normal mode a rate at or below aim/2.5 or above three times the configured
				// rate: aim 1000 and next 400 gives 400*2.5 = 1000, so it restarts.
				if(needReset32 != 0 || (smallIFrameModeNow && nextCodeRate != aimCodeRate)
						|| (!smallIFrameModeNow && ((nextCodeRate*2.5 <= aimCodeRate) || (nextCodeRate > codeRatePass2Encoder*3)))
						|| nextEncWidth != encWidth || nextEncHeight != encHeight) {
					needReset32 = 1;
				}
			} else if(usingQcomNew264Firware) {
				// No restart while the size is unchanged and the rate is above half the aim and at
				// most the configured rate: with 1000 configured and aimed, 600 stays (1200 >
				// 1000) but 400 restarts (800).
				if(!(nextEncWidth == encWidth && nextEncHeight == encHeight  
						&& nextCodeRate * 2 > aimCodeRate && nextCodeRate <= codeRatePass2Encoder)) {
					needReset32 = 1;
				}
				smallIFrameModeAim = false;
				smallIFrameModeNow = false;
			}    

			// Without a restart, the gap between aim and configured rate is absorbed by
			// ptsStepFactor.
			aimCodeRate = nextCodeRate;
			if(needReset32 != 0) { 
				smallIFrameModeNow = smallIFrameModeAim;
				codeRatePass2Encoder = aimCodeRate;
				if(smallIFrameModeNow) {
					// Small mode hands the codec 70% of the aim, 1000 becomes 700, and
					// resetEncoder then applies mBRFactor.
					codeRatePass2Encoder = (int)(aimCodeRate * 0.7f);
				}
				frameRate = nextFrameRate;
				iFramesInterval = nextIFramesInterval;
				iFramesInterval_f = nextIFramesInterval_f;
				encWidth = nextEncWidth;
				encHeight = nextEncHeight;
				requestIframe = false;   	
				resetEncoder();
				// Sampling starts over after a mode change, in SIZE_WAIT when small mode is now
				// active.
				if(modeChanged != 0 && switchLowIFrameSizeModeHelper != null) {
					switchLowIFrameSizeModeHelper.state = switchLowIFrameSizeModeHelper.STATE_IDLE;
					switchLowIFrameSizeModeHelper.sizeAtIFrame = 0;
					switchLowIFrameSizeModeHelper.bytesSinceIFrame = 0;
					switchLowIFrameSizeModeHelper.sampleCount = 0;
					switchLowIFrameSizeModeHelper.ratioIndex = 0;
					if(smallIFrameModeNow) {
						switchLowIFrameSizeModeHelper.state = switchLowIFrameSizeModeHelper.STATE_SIZE_WAIT;
					}
				}
				return true;
			}
			// When only fps or interval changed, or a key frame is wanted, the running codec is
			// updated without a restart.
			if(nextFrameRate == frameRate && nextIFramesInterval_f == iFramesInterval_f
		    		&& requestIframe == false) {
				//Do nothing
			} else {
				frameRate = nextFrameRate;
				iFramesInterval = nextIFramesInterval;
				iFramesInterval_f = nextIFramesInterval_f;
				if(encoder != null) {
					Bundle param = new Bundle();
					param.putInt(PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL, iFramesInterval_f);
					param.putInt(MediaFormat.KEY_FRAME_RATE, getFixFrameRate());
					if(requestIframe) {
						if(mEncType != 5) {
							param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); 
						}else{
							//when using h265hw codec, should not set PARAMETER_KEY_REQUEST_SYNC_FRAME param.
							//but the codec will still produce a sync frame soon, since the param PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL is set.
							Logger.info("yy-video", "when using h265hw codec, should not set PARAMETER_KEY_REQUEST_SYNC_FRAME param"
									+ "(it may cause unexpect frame size due to a bug of h265hw codec), and the codec will still produce a sync frame soon"
									+ " since the param PARAMETER_KEY_VIDEO_I_FRAME_INTERVAL is set");
						}
						// Sends the switcher into a skipping state so the requested key frame is
						// not sampled.
						if(switchLowIFrameSizeModeHelper != null) {
							if(smallIFrameModeNow) {
								switchLowIFrameSizeModeHelper.state = switchLowIFrameSizeModeHelper.STATE_REQUEST_PENDING;
							} else {
								switchLowIFrameSizeModeHelper.state = switchLowIFrameSizeModeHelper.STATE_AFTER_REQUEST;
							}
						}
						Logger.info("yy-video", "[ccc] requestIframe in mediaCodec2");
					}

					encoder.setParameters(param);
					Logger.info("yy-video", "[ccc]  softReset encode seting, frameRate:" + getFixFrameRate() + ", i_frame_interval:" + nextIFramesInterval_f + ", requestIframe:" + requestIframe);
					// reset request flag
					requestIframe = false; 
					mFramesUntilNextI = 0;
				}
				iItvlRst = true;
			}
		}
		return false;
	}
	/**
	 * Only stages the size; the next putFrame applies it through a full restart. unused1 and
	 * unused2 are ignored.
	 */
	public void resetEncodeSize(int width, int height, int unused1, int unused2) {
		nextEncWidth = width;
		nextEncHeight = height;
		stride = width;    	
		gap = 0; 
	}

	/**
	 * Queues an empty END_OF_STREAM buffer without waiting. Returns its index, or a negative value
	 * when no buffer is free, there is no codec, or the codec throws.
	 */
	private int PutEOS() {
		int s = -1;
		try {
			if (encoder != null) {
				s = encoder.dequeueInputBuffer(0);
				if (s >= 0) {
					encodeInputBuffers[s].clear();
					encoder.queueInputBuffer(s, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					if (Logger.isEnabled()) {
						Logger.debug("yy-videoencoder", "EOS put");
					}
				} else if(Logger.isEnabled()){
					Logger.debug("yy-videoencoder", "get media encoder input buffer failed!");
				}
			} else if (Logger.isEnabled()) {
				Logger.debug("yy-videoencoder", "no media encoder instance!");
			}
		} catch (IllegalStateException e) {
			lastFailTs = System.currentTimeMillis();
			Logger.error("yy-videoencoder", "Something wrong happend in HW encoder resetting.");
			s = -1;
		}
		return s;
	}
	/**
	 * Needs encoderLock held and builds the codec from the committed fields. Any failure leaves
	 * encoder null, so putFrame then returns K_ENCODE_ERR_FATAL.
	 */
	private void resetEncoder() {
		boolean exception = false;
		if (encoder != null) {		
			try {
				encoder.stop();
			} catch (Exception e) {
				exception = true;
				e.printStackTrace();
			}
			if (exception) {
				releaserThread = new ReleaserThread();
				releaserThread.codec = encoder;
				encoder = null;
				releaserThread.start();
				return;
			} else {
				encoder.release();
				encoder = null; 
			}
		}
		if (mEncoderName == null) {
			return;
		}
		int framerate = getFixFrameRate();
		Logger.error("yy-videoencoder", "resetEncoder:[" + encWidth + ", " + encHeight + "], [BR:" + codeRatePass2Encoder +", BR SET:"+ (int)(codeRatePass2Encoder * mBRFactor) + ", Format: "+ mColorFormat + "]"
				+ ", [FR:" + frameRate +"(" + framerate + "), IFrameval: "+ iFramesInterval + "]");

		newRequestCodeRate = 0;
		ptsStepFactor = 1.0f;
		try {
			encoder = MediaCodec.createByCodecName(mEncoderName);
			format = MediaFormat.createVideoFormat(mType, encWidth, encHeight);
			format.setInteger(MediaFormat.KEY_BIT_RATE, (int)(codeRatePass2Encoder * mBRFactor));
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFramesInterval);
			if(mUseHighProfile && Build.VERSION.SDK_INT > Build.VERSION_CODES.M ){
				format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
				format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
				Logger.error("yy-videoencoder", "use HighProfile");
			}
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			// The proxy hears of the reset only after start succeeds.
			mProxy.yyvideo_hardware_encoder_reset_done();
			iItvlRst = false;
			requestIframe = false;
			mFramesUntilNextI = 0;
		} catch (Exception e) {
			Logger.error("yy-videoencoder", "ex" + e);
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}       
			return;
		}
		try {
			encodeInputBuffers = encoder.getInputBuffers();
			encodeOutputBuffers = encoder.getOutputBuffers();
		} catch (Exception e) {
			Logger.error("yy-videoencoder", "ex" + e);
			if (encoder != null) {
				encoder.release();
				encoder = null;
			}       
			return;
		}
	}

	/**
	 * At fps 1 with interval 2 (product 2), it returns 1 normally but 3 for type 2 with the option
	 * set; fps 0 yields 2 or 3.
	 */
	private int getFixFrameRate() {
		if(mEncType == 2 && mUseQcomLogicIn1v1Mode) {
			if((iFramesInterval > 0 && iFramesInterval * frameRate <= 2)) {
				Logger.error("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate);
				return 3;
			}
		} else {
			if((iFramesInterval > 0 && iFramesInterval * frameRate <= 1)) {
				Logger.error("yy-videoencoder", "error hardware codec parameter framerate = " + frameRate);
				return 2;
			}
		}
		return frameRate;
	}

    private int getFixedIFrameIval(int i_frame_ival){
		if(i_frame_ival == 0 && mEncType == 2 && mUseQcomLogicIn1v1Mode) {
			Logger.warn("yy-videoencoder", "fix iFrameInterval from 0 to 1 for MI NOTE Pro hardware avc encoder");
			return 1;
		} else {
			return i_frame_ival;
		}
    }
	public void stopEncodeThread() {
		close();    	
	}

    @SuppressLint("NewApi")
    public int putFrame() {
        synchronized(encoderLock) {
            if (encoder == null) {
                return K_ENCODE_ERR_FATAL;
            }
            if (ReSetParamsIfNeeded() && encoder == null) {
                return K_ENCODE_ERR_FATAL;
            }
            updatePtsStepFactor();

            try {
                int index = -1;
                long start = System.currentTimeMillis();
                // Each 10 ms wait releases the lock, letting getFrame drain output and free input;
                // close() may also run meanwhile, hence the null check.
                do {
                    index = encoder.dequeueInputBuffer(0);
                    if (index < 0) {
                        try {
                            encoderLock.wait(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (encoder == null) {
                            return K_ENCODE_ERR_FATAL;
                        }
                    }
                } while (index < 0 && (System.currentTimeMillis() - start) < 20);
                
                if(index < 0) {
                    Logger.debug("yy-videoencoder", "Got negative index");
                }
                if (index >= 0) {
                    encodeInputBuffers[index].clear();
                    // The proxy fills the buffer and returns its byte count, used as both limit
                    // and size; this local shadows the stride field.
                    int stride = mProxy.yyvideo_hardware_encoder_put_frame(encodeInputBuffers[index]);
                    encodeInputBuffers[index].limit(stride);
                    // 15 fps gives a step of 66666 µs; with ptsStepFactor 3, about 199998 is
                    // added.
                    int ptsStep = frameRate == 0 ? 1 : 1000000 / frameRate;
                    IpresentationTimeUs += ptsStep * ptsStepFactor;
                    encoder.queueInputBuffer(index, 0, stride, IpresentationTimeUs, 0);
                    mProxy.yyvideo_hardware_encoder_putframe_succeed();
                    
                }
                return index;
            } catch (IllegalStateException e) {
                Logger.error("yy-videoencoder", "Something wrong happend in HW encoder.");
                return K_ENCODE_ERR_FATAL;
            }
        }
    }
	/**
	 * Otherwise the factor is aim over the rate the codec really got: aim 600, configured 1000,
	 * factor 0.2 gives 600 / 200 = 3, so frames appear three times further apart.
	 */
	private void updatePtsStepFactor() {
		float baseRate = aimCodeRate;
		if( !(usingQcomNew265Firware || usingQcomNew264Firware) || baseRate <= 0.0f ) {
			ptsStepFactor = 1.0f;
		} else {
			ptsStepFactor = 1.0f * aimCodeRate / (codeRatePass2Encoder * mBRFactor);
			if(usingQcomNew265Firware) {
				// Checked before the decrement: the frames at counts 3 and 2 get ×0.2, and the
				// count wraps from -1 to iFramesInterval_f, so 29 makes a 30-frame cycle.
				if(mFramesUntilNextI <= preAdjustment && mFramesUntilNextI > 1) {
					ptsStepFactor = (float)(ptsStepFactor * 0.20);
				}
				mFramesUntilNextI--;
				if(mFramesUntilNextI < 0) {
					mFramesUntilNextI = iFramesInterval_f;
				}
			}
		}
	}

	/**
	 * Reused by every getFrame call under the lock.
	 */
	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	/**
	 * Drains at most one output buffer without blocking. Returns the proxy's result for a coded
	 * frame, and -1 for no codec, no output, EOS, codec config data or an exception.
	 */
	public int getFrame() {
		int type = -1;
		synchronized(encoderLock) {
			if (encoder == null) {
				return -1;
			}   
			try {
				int index = encoder.dequeueOutputBuffer(info, 0);
				if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
					return -1;
				} else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
					Logger.debug("yy-videoencoder", "EOS got");
					// Wakes the EOS wait in ReSetParamsIfNeeded.
					encoderLock.notifyAll();
					return -1;
				} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					Logger.debug("yy-videoencoder", "encode output buffer changed");
					encodeOutputBuffers = encoder.getOutputBuffers();
				} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					Logger.error("yy-videoencoder", "encode output format changed:" + encoder.getOutputFormat());
				} else {  
					// codec config data (SPS/PPS) is handed over separately
					if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
						mProxy.yyvideo_hardware_encoder_setconfig(encodeOutputBuffers[index], info.offset, info.size);
					}else{
						// 1 for a key frame and 2 otherwise, the convention onEncodeResult
						// expects.
						byte key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME ? (byte)1 : (byte)2;
						type = mProxy.yyvideo_hardware_encoder_frame_ready(encodeOutputBuffers[index], info.offset, info.size, key);
						if(switchLowIFrameSizeModeHelper != null) {
							switchLowIFrameSizeModeHelper.onEncodeResult(info.size, key);
						}
					}
					// The buffer is released only after the proxy returns, so the proxy must
					// finish with the data first.
					encoder.releaseOutputBuffer(index, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				type = -1;
			}

		}
		return type;
	}
}
