/*
 * Drives an Android MediaCodec hardware video decoder for H.264 or H.265 by polling. open picks a
 * decoder name from the config and starts it; putFrame fills one input buffer from the proxy and
 * queues it; getFrame takes one output buffer and hands it to the proxy for conversion to planar
 * YUV 4:2:0. Each queued frame is tagged with its seq as presentation time and noted in
 * frameInfoList, so getFrame can map a decoded buffer back to the caller's seq, timestamp and
 * size. When the size or the stream-change bits change, putFrame drains the codec with an
 * end-of-stream buffer, waits briefly for getFrame to see it, flushes, and may recreate the codec.
 * decodeLock guards the codec and shared state between the feeding and draining callers, while
 * request and release use a static lock and a process-wide flag.
 */
package com.ralbevan.mobile.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.util.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Uses the buffer-array MediaCodec API (getInputBuffers/getOutputBuffers), so input and output
 * buffers are reached by index into arrays that must be refetched whenever the codec is recreated
 * or reports changed output buffers.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecDecoder2 {

    /**
     * Returned when the codec exists but has no free input buffer or could not take an EOS, so the
     * same frame can be offered again.
     */
    static final int S_DECODE_ERR_SHOULD_TRY_LATER 	= -20;
    /**
     * Returned when there is no codec instance, or when getFrame had to release the codec after an
     * IllegalStateException.
     */
    static final int S_DECODE_ERR_FATAL = -21;

    /**
     * Runs under decodeLock, which Java monitors let close and getFrame re-enter. release still
     * runs if stop throws. decoder is nulled so every other method sees a missing codec through
     * its null check.
     */
    private void safeStopAndRelease() {
        synchronized (decodeLock) {
            try {
            	decoder.stop();
            } catch (IllegalStateException e) {
            	Logger.error("yy-videodecoder", "stop crash");
                e.printStackTrace();
            }
        	decoder.release();
        	decoder = null;
        }
        Logger.info("yy-videodecoder", "safeStopAndRelease");
    }

    /**
     * Swallows IllegalStateException from flush so close, flush and the drain path in putFrame
     * carry on to their next step.
     */
    private void safeFlush() {
        synchronized (decodeLock) {
            try {
            	decoder.flush();
            } catch (IllegalStateException e) {
            	Logger.error("yy-videodecoder", "flush crash");
                e.printStackTrace();
            }
        }
    }
    
	/* decoder */
	MediaCodec decoder = null;
	/**
	 * Indexed by the values dequeueInputBuffer returns; replaced in open and resetDecoder because
	 * a recreated codec has new buffers.
	 */
	ByteBuffer[] decodeInputBuffers = null;
	/**
	 * Refreshed on INFO_OUTPUT_BUFFERS_CHANGED; using the old array after that would read buffers
	 * the codec no longer owns.
	 */
	ByteBuffer[] decodeOutputBuffers = null;
	MediaFormat outputFormat = null;
    /**
     * Guards decoder, the buffer arrays, frameInfoList and the drain flags. It is also the monitor
     * that WaitForLastFrames waits on and getFrame notifies when the EOS comes out.
     */
    Object decodeLock = new Object();
    /**
     * Kept separate from decodeLock so setConfig never blocks behind a decode call.
     */
    Object configLock = new Object();
    /**
     * Static, so request and release on every instance are serialized against the one shared
     * VideoProxyHolder flag.
     */
    static Object decodeGlobalLock = new Object();
    /**
     * Used as a boolean: PutEOS sets 0, and getFrame sets it back to 1 on seeing the EOS output,
     * as does putFrame after its flush.
     */
    int gotAllLastFrames = 1;
    int decodedWidth = -1;
    int decodedHeight = -1;
    /**
     * Seq of the most recent output frame, set from frameInfoList by updateOutputFrameInfo or from
     * anchorSeq on a jump.
     */
    long decodeSeq = 0;
    long decodePts = 0;
    /**
     * Size recorded with the frame that was matched to the latest output; fixDecodeFrameSize uses
     * it to trim the decoder's crop.
     */
    int frameWidthCaclByCaller = 0;
    int frameHeightCaclByCaller = 0;

	/**
	 * Last positive size seen by putFrame; -1 after open so the first sized frame never counts as
	 * a size change.
	 */
	int lastWidth = -1;
	int lastHeight = -1;
	/**
	 * Seq of the frame that triggered the last EOS; getFrame reports it once through jumpNext
	 * after the flush.
	 */
	int anchorSeq = -1;
    /**
     * Makes the next getFrame return 1 with decodeSeq = anchorSeq without touching the codec,
     * because the flush discarded any output still pending.
     */
    boolean jumpNext = false;
    /**
     * When set, updateOutputFrameInfo ignores key-frame matching and picks the entry with the
     * smallest pts, not the one whose seq equals the output.
     */
    boolean isReorderHack = false;

	/**
	 * These flags come from bits of the proxy's HW decoder config in open and choose whether a
	 * size change or a stream-change bit in putFrame's el argument sends an EOS or also recreates
	 * the codec.
	 */
	boolean needResetIfSizeChange = false;
	boolean needSendEofIfRefNumChange = false;
	boolean needResetIfRefNumChange = false;
	boolean needSendEofIfSpsChange = false;
	boolean needResetIfSpsChange = false;
	boolean needSendEofIfPpsChange = false;
	boolean needResetIfPpsChange = false;

    /**
     * Ordered by strength; putFrame compares these values with < and >, so their order matters.
     */
    static final int PRE_PUTFRAME_OPT_NONE = 0;
    static final int PRE_PUTFRAME_OPT_SEND_EOS = 1;
    static final int PRE_PUTFRAME_OPT_RESET = 2;

    /**
     * Strongest pre-put step already done for the frame now being fed. It stays set when a put
     * fails, so a retry of the same frame does not resend the EOS. It returns to NONE once a frame
     * is queued, and starts as RESET after open so a fresh codec is never drained.
     */
    int curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;

    /**
     * Changed only by request and release, under decodeGlobalLock.
     */
    private boolean mIsPreempted = false;//记录是否被抢占
    HwDecoderBase mProxy = null;
    HardwareCodecConfig.CodecEntry[] mConfig = null;
    String mDecoderName = null;
    String mType = null;
	String mDecoderTypeName = null;

    /**
     * Only stores its arguments; open must succeed before putFrame, getFrame or flush, which use
     * the codec and frameInfoList that open creates.
     */
    public MediaCodecDecoder2(HwDecoderBase proxy, HardwareCodecConfig.CodecEntry[] config, String decoderTypeName) {
        mProxy = proxy;
        mConfig = config;
	    mDecoderTypeName = decoderTypeName;
    }

    public void setConfig(HardwareCodecConfig.CodecEntry[] config) {
        synchronized (configLock) {
            mConfig = config;
        }
    }

	/**
	 * Returns 0 on success and -1 for an empty config, a codec id other than 2 or 5, no config
	 * entry for the mime type, or a codec that fails to create, configure or start. The config is
	 * read under configLock first, so a concurrent setConfig only affects the next open.
	 */
	public int open(int codecId) {
		int ret = -1;
        HardwareCodecConfig.CodecEntry[] config = null;
        synchronized (configLock) {
            config = mConfig;
        }
		synchronized (decodeLock) {
            jumpNext = false;
            gotAllLastFrames = 1;
            lastWidth = -1;
            lastHeight = -1;

            if (config == null || config.length == 0) {
                Logger.error("yy-videodecoder", mDecoderTypeName + " mConfig is null!");
                return ret;
            }

            // Each flag is one bit of the proxy config; e.g. a value of 0x2100 turns on
            // needResetIfSizeChange (0x100) and needResetIfRefNumChange (0x2000) and nothing else.
            isReorderHack = 0 != (mProxy.getHWDecoderCfg() & 0x80);

            //1 get hw config fields
            needResetIfSizeChange = 0 != (mProxy.getHWDecoderCfg() & 0x100);

            needSendEofIfRefNumChange = 0 != (mProxy.getHWDecoderCfg() & 0x1000);
            needResetIfRefNumChange = 0 != (mProxy.getHWDecoderCfg() & 0x2000);

            needSendEofIfSpsChange = 0 != (mProxy.getHWDecoderCfg() & 0x4000);
            needResetIfSpsChange = 0 != (mProxy.getHWDecoderCfg() & 0x8000);

            needSendEofIfPpsChange = 0 != (mProxy.getHWDecoderCfg() & 0x10000000);
            needResetIfPpsChange = 0 != (mProxy.getHWDecoderCfg() & 0x20000000);

            // Marks the new codec as already reset, so the first frame's size or stream-change
            // bits do not trigger an EOS.
            curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;

            if (2 == codecId) {            // H.264
                mType = "video/avc";
            } else if (5 == codecId) {    // H.265
                mType = "video/hevc";
            } else {
                return ret;
            }

            // No break, so when several entries share the mime type the last one wins.
            for (int i = 0; i < config.length; ++i) {
                if (config[i].mimeType.equals(mType)) {
                    mDecoderName = config[i].decoderName;
                }
            }

            Logger.info("yy-videodecoder", "hardware decoder name " + mDecoderName);
            if (null == mDecoderName) {
                return ret;
            }

            //2 START HARDWARE DECODER
            try {
                decoder = MediaCodec.createByCodecName(mDecoderName);

                // The codec is configured with a fixed 1280x720, 24 fps format and no surface, so
                // output comes back in ByteBuffers. The real size is taken later from
                // INFO_OUTPUT_FORMAT_CHANGED.
                MediaFormat decoderFmt = MediaFormat.createVideoFormat(mType, 1280, 720);// dummy video size
                decoderFmt.setInteger(MediaFormat.KEY_FRAME_RATE, 24);

                decoder.configure(decoderFmt, null, null, 0);
                decoder.start();
            } catch (Exception e) {
                Logger.errorWithThrowable("yy-videodecoder", "failed to start hardware decoder: " + mDecoderName + " message: " + e.getMessage(), e);
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                return ret;
            }

            //3 get input/output buffers
            decodeInputBuffers = decoder.getInputBuffers();
            decodeOutputBuffers = decoder.getOutputBuffers();

            // Created only on success; flush, putFrame and getFrame use it, so they rely on a
            // prior successful open.
            frameInfoList = new ArrayList<FrameInfo>(13);

            ret = 0;
            Logger.info("yy-videodecoder", mDecoderTypeName + " open hardware decoder succeed! this:" + this);
        }
		return ret;
	}

    public boolean isDecoderValid() {
        synchronized (decodeLock) {
            return (null != decoder);
        }
    }

	/**
	 * Flushes before stop and release, both inside decodeLock. mDecoderName and mType are cleared
	 * outside the lock afterwards.
	 */
	public void close() {
        synchronized (decodeLock) {
            if (null != decoder) {
                safeFlush();
                safeStopAndRelease();
            }
        }
		Logger.info("yy-videodecoder", "close hardware decoder name " + mDecoderName + " by " + mDecoderTypeName + " " + this);
		mDecoderName = null;
		mType = null;
	}

	/**
	 * Returns 0 only when the shared flag is off and this instance does not hold it. It returns -1
	 * when another instance holds it (flag on, this not preempted) and when this instance already
	 * holds it.
	 */
	public int request() {
        int ret = -1;
        synchronized (decodeGlobalLock) {
            if (VideoProxyHolder.isEnabled() && !mIsPreempted) {
                Logger.error("yy-videodecoder", mDecoderTypeName + " request hardware decoder failed! this:" + this);
            } else if (mIsPreempted) {
                Logger.error("yy-videodecoder", mDecoderTypeName + " last time no release!! request failed!");
            } else {
                VideoProxyHolder.setEnabled(true);
                mIsPreempted = true;
                ret = 0;

                Logger.info("yy-videodecoder", mDecoderTypeName + " request hardware decoder succeed! this:" + this);
            }
        }
		return ret;
	}

	/**
	 * Clears the shared flag only when this instance set it, so a release after a failed request
	 * leaves another holder untouched.
	 */
	public void release() {
        synchronized (decodeGlobalLock) {
            if (mIsPreempted) {
                VideoProxyHolder.setEnabled(false);
                mIsPreempted = false;
                Logger.info("yy-videodecoder", mDecoderTypeName + " release hardware decoder preemption this:" + this);
            } else {
                Logger.error("yy-videodecoder", mDecoderTypeName + " release hardware decoder error!!! it requests failed before. this:" + this);
            }
        }
	}
	
	/**
	 * Clears frameInfoList with the codec, because entries for frames dropped by the flush would
	 * otherwise be matched to later outputs.
	 */
	public void flush() {
		synchronized (decodeLock) {
            if (null != decoder) {
                safeFlush();
                frameInfoList.clear();
            }
        }
        Logger.info("yy-videodecoder", "flush hardware decoder name " + mDecoderName + " by " + mDecoderTypeName);
	}

	/**
	 * Queues a zero-length buffer flagged END_OF_STREAM without blocking (timeout 0). On success
	 * it returns the buffer index, clears gotAllLastFrames and records seq as anchorSeq. Otherwise
	 * it returns a negative value: the dequeue result, or -1 with no codec.
	 */
	private int PutEOS(int seq)
	{
		int ret = -1;
		ByteBuffer buffer = null;
		synchronized (decodeLock) {
			if (null != decoder) {
				ret = decoder.dequeueInputBuffer(0);
				if (0 <= ret) {
					buffer = decodeInputBuffers[ret];
					buffer.clear();
                    decoder.queueInputBuffer(ret, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    gotAllLastFrames = 0;
                    anchorSeq = seq;
				} else {
					Logger.debug("yy-videodecoder", "get media decoder input buffer failed!");
				}
			} else {
				Logger.debug("yy-videodecoder", "no media decoder instance!");
			}
		}

		return ret;
	}

	/**
	 * Waits on decodeLock at most once, for up to 100 ms, only while the EOS has not come out.
	 * getFrame's notifyAll ends the wait early. Because wait releases the lock, getFrame can run
	 * meanwhile. The return value is always 0, and a timeout is not reported.
	 */
	private int WaitForLastFrames() {
		int ret = 0;

        synchronized (decodeLock) {
            if (false == (gotAllLastFrames != 0)) {
                try {
                    decodeLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
		return ret;
	}
	
	/**
	 * Returns the queued input buffer index on success, S_DECODE_ERR_SHOULD_TRY_LATER when no
	 * input buffer (or no EOS slot) is free, and S_DECODE_ERR_FATAL with no codec or when queuing
	 * throws. A positive width and height are checked for a size change. Non-positive ones skip
	 * that check, and their magnitude is still recorded for the frame.
	 */
	public int putFrame(int isKeyFrame, long timestamp, int seq, int width, int height, int el) {
		ByteBuffer buffer = null;
        int decodeInputBufferIndex = -1;
		int ret = S_DECODE_ERR_FATAL;
        int t_mOPt = PRE_PUTFRAME_OPT_NONE;
		int t_lastWidth = lastWidth;
        int t_lastHeight = lastHeight;

        if (width > 0 && height > 0) {
            if (Logger.isEnabled())
                Logger.debug("yy-videodecoder", "new size " + width + "x" + height + " seq " + seq);
            // Example: 640x360 followed by 1280x720 gives SEND_EOS, or RESET if
            // needResetIfSizeChange. The very first sized frame only stores its size, because
            // lastWidth is still -1.
            if (width != lastWidth || height != lastHeight) {
                if (lastWidth > 0 && lastHeight > 0) {
                    t_mOPt = 1;
                    if (needResetIfSizeChange) {
                        t_mOPt = PRE_PUTFRAME_OPT_RESET;
                    }
                }
                lastWidth = width;
                lastHeight = height;
            }
        }

        boolean isRefNumChange = false;
        boolean isSpsChange = false;
        boolean isPpsChange = false;

        // el holds three change bits: bit 0 ref-number, bit 1 SPS, bit 2 PPS. e.g. el = 6 marks
        // both SPS and PPS changes.
        if ((el & 0x01) != 0)
            isRefNumChange = true;

        if (((el >> 1) & 0x01) != 0)
            isSpsChange = true;

        if (((el >> 2) & 0x01) != 0)
            isPpsChange = true;

        // The operation only ever grows. An EOS request keeps an earlier RESET, and a reset
        // request lifts anything to RESET.
        if ((needSendEofIfRefNumChange && isRefNumChange) || (needSendEofIfSpsChange && isSpsChange) || (needSendEofIfPpsChange && isPpsChange)) {
            t_mOPt = t_mOPt > 0 ? t_mOPt : PRE_PUTFRAME_OPT_SEND_EOS;
        }
        if ((needResetIfRefNumChange && isRefNumChange) || (needResetIfSpsChange && isSpsChange) || (needResetIfPpsChange && isPpsChange)) {
            t_mOPt = t_mOPt > PRE_PUTFRAME_OPT_RESET ? t_mOPt : PRE_PUTFRAME_OPT_RESET;
        }

        // Acts only when the needed step is stronger than what this frame already got. After a
        // successful queue, NONE leads to a full drain. After a failed queue, SEND_EOS leads only
        // to the reset part. RESET does nothing more.
        if (t_mOPt > 0 && curFrameLastPreOPt < t_mOPt) {
            if (curFrameLastPreOPt == PRE_PUTFRAME_OPT_NONE) {
                Logger.debug("yy-videodecoder", "Putting EOS");
                // If the EOS cannot be queued, the old size is restored so the retried frame sees
                // the same size change and tries the EOS again.
                int eosRet = PutEOS(seq);
                if (eosRet < 0) {
                    lastWidth = t_lastWidth;
                    lastHeight = t_lastHeight;
                    synchronized (decodeLock) {
                        if (null == decoder)
                            return S_DECODE_ERR_FATAL;
                        else
                            return S_DECODE_ERR_SHOULD_TRY_LATER;
                    }
                }
                Logger.debug("yy-videodecoder", "Putting EOS done");
                // Gives getFrame up to 100 ms to drain the frames queued before the EOS. Anything
                // still inside the codec is discarded by the flush that follows.
                WaitForLastFrames();
                Logger.debug("yy-videodecoder", "Waiting EOS done");

                // Recorded before the flush, so if this frame then fails to queue, its retry will
                // not send another EOS.
                curFrameLastPreOPt = PRE_PUTFRAME_OPT_SEND_EOS;
                synchronized (decodeLock) {
                    if (null != decoder) {
                        safeFlush();
                        gotAllLastFrames = 1;
                        frameInfoList.clear();
                        // The flush dropped the EOS output's successors, so getFrame reports
                        // anchorSeq once instead of waiting for a frame that will not come.
                        jumpNext = true;
                        Logger.debug("yy-videodecoder", "flush done");
                        if (t_mOPt == PRE_PUTFRAME_OPT_RESET) {
                            long startTime = SystemClock.uptimeMillis();
                            // resetDecoder's result is only logged. If it fails, decoder is null
                            // and the queue step below returns S_DECODE_ERR_FATAL.
                            int resetRet = resetDecoder();
                            curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;
                            long timeCost = SystemClock.uptimeMillis() - startTime;
                            Logger.debug("yy-videodecoder", "reset decoder return code:" + resetRet + ", timecost:" + timeCost);
                        }
                    }
                }
            } else if (curFrameLastPreOPt == PRE_PUTFRAME_OPT_SEND_EOS) {
                synchronized (decodeLock) {
                    if (t_mOPt == PRE_PUTFRAME_OPT_RESET) {
                        long startTime = SystemClock.uptimeMillis();
                        int resetRet = resetDecoder();
                        curFrameLastPreOPt = PRE_PUTFRAME_OPT_RESET;
                        long timeCost = SystemClock.uptimeMillis() - startTime;
                        Logger.debug("yy-videodecoder", "reset decoder return code:" + resetRet + ", timecost:" + timeCost);
                    }
                }
            } else {
                Logger.debug("yy-videodecoder", "should not go here");
            }
        }

        synchronized (decodeLock) {
            if (null == decoder) {
                Logger.error("yy-videodecoder", "no media decoder instance!");
            } else {
                try {
                    // Non-blocking dequeue. When every input buffer is in use, the caller gets
                    // TRY_LATER and must offer the same frame again.
                    decodeInputBufferIndex = decoder.dequeueInputBuffer(0);
                    if (0 <= decodeInputBufferIndex) {
                        buffer = decodeInputBuffers[decodeInputBufferIndex];
                        buffer.clear();
                        // The proxy writes the compressed frame into the buffer and returns its
                        // byte length, which becomes both the limit and the queued size.
                        int inputSize = mProxy.codec_hardware_decoder_put_frame(buffer);
                        buffer.limit(inputSize);
                        long startTime = SystemClock.uptimeMillis();
                        // The seq is encoded as the presentation time so getFrame can recover it.
                        // e.g. seq 57 is queued as 57000 us and read back as 57000 / 1000 = 57.
                        long presentationTimeUs = seq * 1000L;

                        int kw = width; //record key frame width
                        int kh = height; //record key frame height
                        if (width <= 0) {
                            kw = -width;
                        }

                        if (height <= 0) {
                            kh = -height;
                        }

                        // The entry is added before queueInputBuffer so it is in the list before
                        // the matching output can be dequeued.
                        FrameInfo frameInfo = new FrameInfo(seq, timestamp, (isKeyFrame == 1), kw, kh);
                        frameInfoList.add(frameInfo);
                        if (Logger.isEnabled())
                            Logger.debug("yy-videodecoder", "putFrame to decoder ts:" + startTime + " seq:" + seq + " ts:" + timestamp + " is key?" + (isKeyFrame == 1) + ", decodeInputBufferIndex=" + decodeInputBufferIndex);
                        decoder.queueInputBuffer(decodeInputBufferIndex, 0, inputSize, presentationTimeUs, 0);

                        ret = decodeInputBufferIndex;
                        // Clears the pre-put state only after a successful queue, so the next
                        // frame's changes are checked from scratch.
                        curFrameLastPreOPt = PRE_PUTFRAME_OPT_NONE;
                    } else {
                        if (Logger.isEnabled())
                            Logger.debug("yy-videodecoder", "get media decoder input buffer failed! decodeInputBufferIndex:" + decodeInputBufferIndex);
                        ret = S_DECODE_ERR_SHOULD_TRY_LATER;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
		return ret;
	}

    /**
     * Called only from putFrame while it holds decodeLock. Recreates the codec from the
     * mDecoderName and mType stored by open, with the same dummy format. Returns 0 or -1, and
     * after a failure decoder stays null.
     */
    private int resetDecoder() {
        int ret = -1;
        if (null != decoder) {
            safeStopAndRelease();
        }

        //2 START HARDWARE DECODER
        try {
            decoder = MediaCodec.createByCodecName(mDecoderName);

            MediaFormat decoderFmt = MediaFormat.createVideoFormat(mType, 1280, 720);// dummy video size
            decoderFmt.setInteger(MediaFormat.KEY_FRAME_RATE, 24);

            decoder.configure(decoderFmt, null, null, 0);
            decoder.start();
        } catch (Exception e) {
            Logger.errorWithThrowable("yy-videodecoder", "failed to start hardware decoder: " + mDecoderName + " message: " + e.getMessage(), e);
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            return ret;
        }

        //3 get input/output buffers
        decodeInputBuffers = decoder.getInputBuffers();
        decodeOutputBuffers = decoder.getOutputBuffers();
        ret = 0;
        return ret;
    }

	@SuppressWarnings("deprecation")
    public void stopDecodeThread() {

    }
	
	/**
	 * Reused for every dequeueOutputBuffer; its presentationTimeUs, size and flags describe the
	 * buffer just dequeued.
	 */
	MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
    /**
     * Caches the output format read at INFO_OUTPUT_FORMAT_CHANGED so each output buffer is
     * converted without querying the format again; fixDecodeFrameSize may narrow its crop.
     */
    static final class CropFormat {

        int cropLeft;
        int cropRight;
        int cropTop;
        int cropBottom;
        int stride;
        int sliceHeight;
        int colorFormat;
        int width;
        int height;
    };

    private CropFormat mBufferedFormatValues = new CropFormat();
	/**
	 * Returns 1 for the post-flush jump, -1 when no output is ready or no codec exists, 0 for
	 * buffer- or format-change events and for empty outputs, the proxy's conversion result for a
	 * decoded frame, and S_DECODE_ERR_FATAL after an IllegalStateException, which also releases
	 * the codec.
	 */
	public int getFrame() {
		int outIndex;
		int ret = 0;
		synchronized (decodeLock) {
            if (jumpNext) {
                jumpNext = false;
                decodeSeq = (long) anchorSeq;
                return 1;
            }
            if (null != decoder) {
                try {
                    outIndex = decoder.dequeueOutputBuffer(decodeInfo, 0);
                    switch (outIndex) {
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            ret = -1;
                            break;
                        }

                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            Logger.info("yy-videodecoder", "decoder output buffers changed");
                            decodeOutputBuffers = decoder.getOutputBuffers();
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            outputFormat = decoder.getOutputFormat();
                            Logger.info("yy-videodecoder", "decoder output format changed: " + outputFormat);
                            // The crop bounds are inclusive, hence the +1: e.g. left 0 and right
                            // 1279 give a width of 1280.
                            decodedWidth = outputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) - outputFormat.getInteger(MediaFormat.KEY_CROP_LEFT) + 1;
                            decodedHeight = outputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) - outputFormat.getInteger(MediaFormat.KEY_CROP_TOP) + 1;
                            mBufferedFormatValues.cropLeft = outputFormat.getInteger(MediaFormat.KEY_CROP_LEFT);
                            mBufferedFormatValues.cropRight = outputFormat.getInteger(MediaFormat.KEY_CROP_RIGHT);
                            mBufferedFormatValues.cropTop = outputFormat.getInteger(MediaFormat.KEY_CROP_TOP);
                            mBufferedFormatValues.cropBottom = outputFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM);
                            mBufferedFormatValues.stride = outputFormat.getInteger("stride");
                            mBufferedFormatValues.sliceHeight = outputFormat.getInteger("slice-height");
                            mBufferedFormatValues.colorFormat = outputFormat.getInteger("color-format");
                            mBufferedFormatValues.width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                            mBufferedFormatValues.height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            break;
                        }
                        default: {
                            // Divides by 1000 to undo the seq * 1000 encoding from putFrame. This
                            // must run before fixDecodeFrameSize, which compares against the size
                            // it sets.
                            updateOutputFrameInfo(decodeInfo.presentationTimeUs/1000);
                            decodeOutputBuffers[outIndex].clear();
                            fixDecodeFrameSize();
                            int cropLeft = mBufferedFormatValues.cropLeft;
                            int cropRight = mBufferedFormatValues.cropRight;
                            int cropTop = mBufferedFormatValues.cropTop;
                            int cropBottom = mBufferedFormatValues.cropBottom;
                            int w = cropRight - cropLeft + 1;
                            int h = cropBottom - cropTop + 1;
                            int sliceHeight = mBufferedFormatValues.sliceHeight;
                            int stride = mBufferedFormatValues.stride;

                            int colorFormat = mBufferedFormatValues.colorFormat;

                            // Only for models whose name starts with the checked prefix, the
                            // cached stride and slice height are corrected. Example: a 1080x1920
                            // crop rounds to mw = (1079 & ~0xF) + 16 = 1088 and mh = (1919 &
                            // ~0x1F) + 32 = 1920. The stride is replaced only when it reads
                            // exactly 720, and the slice height only when it reads exactly 1280.
                            if (Build.MODEL.startsWith("MI 3")) {
                                //xiaomi 3 need this fix
                                int mw = (w - 1 & ~0xF) + 16;
                                int mh = (h - 1 & ~0x1F) + 32;
                                if (stride != mw && stride == 720) {
                                    stride = mw;
                                }
                                if (mh != sliceHeight && sliceHeight == 1280) {
                                    sliceHeight = mh;
                                }
                            } else if (Build.MODEL.startsWith("MI NOTE Pro")) {
                                //xiaomi note pro
                                stride = mBufferedFormatValues.width;
                                sliceHeight = mBufferedFormatValues.height;
                            }

                            if (decodeInfo.size == 0) {
                                Logger.debug("yy-videodecoder", "Empty output");
                                ret = 0;
                            } else {
                                // The proxy reads the buffer from its current position with the
                                // cached crop, stride and slice height; the buffer is released
                                // back to the codec only after this returns.
                                ret = mProxy.codec_convert2Yuv420p(colorFormat, decodeOutputBuffers[outIndex],
                                        decodeOutputBuffers[outIndex].position(), cropLeft, cropRight, cropTop, cropBottom,
                                        stride, sliceHeight);
                            }

                            decoder.releaseOutputBuffer(outIndex, false);

                            // The EOS output may carry a final frame or be empty. Either way, the
                            // waiting putFrame is woken.
                            if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                gotAllLastFrames = 1;
                                decodeLock.notifyAll();
                                if (decodeInfo.size == 0)
                                    Logger.debug("yy-videodecoder", "Got pure EOS");
                                else
                                    Logger.debug("yy-videodecoder", "Got loaded EOS");
                            }
                            break;
                        }
                    }
                }catch (IllegalStateException e) {
                	e.printStackTrace();
                	safeStopAndRelease();
                    Logger.info("yy-videodecoder", "got IllegalStateException when getFrame ");
                    return S_DECODE_ERR_FATAL;
                }
            } else {
            	ret = -1;
            }
        }

		return ret;
	}

	/**
	 * Only H.264 streams are handled, since mType otherwise holds a different string than the
	 * literal open assigns for codec 2. The crop is shrunk to the size recorded with the frame
	 * only when both sizes fall in the same 16-pixel macroblock row and column count. Example:
	 * decoded 1920x1088 with recorded 1920x1080 gives (1087 & ~0xF) = (1079 & ~0xF) = 1072, so the
	 * height becomes 1080 and cropBottom becomes cropTop + 1079.
	 */
	private void fixDecodeFrameSize () {
		if (mType != "video/avc") {
            			return;
		}
        		if (frameWidthCaclByCaller != decodedWidth || frameHeightCaclByCaller != decodedHeight) {
            			// A recorded size of 0 or 1 means no usable entry was matched, e.g. after
            			// updateOutputFrameInfo found an empty list.
            			if (frameWidthCaclByCaller <= 1 || frameHeightCaclByCaller <= 1) { // we need valid width and height
                return;
            }

	           	 if (((frameWidthCaclByCaller-1) & ~0xF) != ((decodedWidth-1) & ~0xF) || ((frameHeightCaclByCaller-1) & ~0xF) != ((decodedHeight-1) & ~0xF)) {
                Logger.debug("yy-videodecoder", "mb size mismatch, there must be sth wrong! " + frameWidthCaclByCaller + "x" + frameHeightCaclByCaller + " and " + decodedWidth + "x" + decodedHeight);
                return;
            }

            // Only ever narrows the crop. A recorded size larger than the decoded one is left
            // alone.
            if (frameWidthCaclByCaller < decodedWidth) {
                Logger.debug("yy-videodecoder", "fix width:" + decodedWidth + "->" + frameWidthCaclByCaller);
                decodedWidth = frameWidthCaclByCaller;
                mBufferedFormatValues.cropRight = mBufferedFormatValues.cropLeft + decodedWidth -1;
            }
            if (frameHeightCaclByCaller < decodedHeight) {
                Logger.debug("yy-videodecoder", "fix height:" + decodedHeight + "->" + frameHeightCaclByCaller);
                decodedHeight = frameHeightCaclByCaller;
                mBufferedFormatValues.cropBottom = mBufferedFormatValues.cropTop + decodedHeight -1;
            }
        }
    }

    /**
     * One entry per queued input frame: its seq, the caller's timestamp stored as pts, key-frame
     * flag, and the non-negative size recorded in putFrame.
     */
    static final class FrameInfo {
        public FrameInfo (long seq, long pts, boolean keyFrame, int width, int height) {
            this.seq = seq;
            this.pts = pts;
            this.keyFrame = keyFrame;
            this.width = width;
            this.height = height;
        }

        long seq;
        long pts;
        boolean keyFrame;
        int width;
        int height;
    }

    ArrayList<FrameInfo> frameInfoList;

    /**
     * Maps an output seq back to a queued entry and sets decodeSeq, decodePts and the recorded
     * size from it, or zeros when nothing matches. Exactly one entry is removed, or several in the
     * key-frame case, so the list tracks frames still inside the codec.
     */
    private void updateOutputFrameInfo(long seq) {
        if (frameInfoList.isEmpty()) {
            decodeSeq = 0;
            decodePts = 0;
            frameWidthCaclByCaller = 0;
            frameHeightCaclByCaller = 0;
            Logger.error("yy-videodecoder", "in fun:updateOutputFrameInfo frameInfoList isempty");
            return;
        }

        FrameInfo lastIFrame = null;
        FrameInfo lastFrame = frameInfoList.get(0);
        // The seq match keeps the last equal entry. The smallest-pts search keeps the first of
        // equal pts values, because the comparison is strict.
        for (FrameInfo frameInfo : frameInfoList) {
            if (frameInfo.seq == seq) {
                lastIFrame = frameInfo;
            }

            if (frameInfo.pts < lastFrame.pts) {
                lastFrame = frameInfo;
            }
        }

        // do/while(false) lets each case leave early with break.
        do {
            // A matched key frame also drops every older entry, e.g. with seqs 10, 11 and 12
            // queued and key frame 12 output, all three are removed. Entries for frames the codec
            // never output cannot pile up this way.
            if (lastIFrame != null && lastIFrame.keyFrame && !isReorderHack) {
                decodeSeq = lastIFrame.seq;
                decodePts = lastIFrame.pts;
                frameWidthCaclByCaller = lastIFrame.width;
                frameHeightCaclByCaller = lastIFrame.height;

                Iterator<FrameInfo> it = frameInfoList.iterator();
                while (it.hasNext()) {
                    FrameInfo frameInfo = it.next();
                    if (frameInfo.seq <= lastIFrame.seq) {
                        it.remove();
                    }
                }
                if (Logger.isEnabled()) {
                    Logger.debug("yy-videodecoder", "getFrame from decoder, out seq:" + seq + ", fix seq:" + decodeSeq + ", now fl size:"
                            + frameInfoList.size());
                }
                break;
            }
            // without the reorder hack only the frame matching the output seq is used
            if (!isReorderHack) {
                lastFrame = lastIFrame;
            }
            // Null here means no entry had the output seq, or with the reorder hack the list was
            // empty. The list is then left unchanged.
            if (lastFrame == null) {
                decodeSeq = 0;
                decodePts = 0;
                frameWidthCaclByCaller = 0;
                frameHeightCaclByCaller = 0;
                Logger.error("yy-videodecoder", "in fun:updateOutputFrameInfo outFrameInfo is empty! seq:" + seq + ", isReorderHack:" + isReorderHack);
                break;
            }
            decodeSeq = lastFrame.seq;
            decodePts = lastFrame.pts;
            frameWidthCaclByCaller = lastFrame.width;
            frameHeightCaclByCaller = lastFrame.height;
            // Removes only the chosen entry. e.g. output seq 11 from seqs 10, 11 and 12 leaves 10
            // and 12 for later outputs.
            frameInfoList.remove(lastFrame);
            if (Logger.isEnabled()) {
                Logger.debug("yy-videodecoder", "getFrame from decoder, out seq:" + seq + ", fix seq:" + decodeSeq + ", now fl size:"
                        + frameInfoList.size());
            }
        } while (false);
    }
}
