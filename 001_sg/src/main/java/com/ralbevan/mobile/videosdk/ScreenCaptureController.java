/*
 * Turns RGBA screen images into YUV 4:2:0 frames, rotates them for landscape output when needed,
 * hands them to the native proxy encoder and to a callback, and re-sends the last frame every
 * FRAME_INTERVAL ms until a newer image arrives. The call order is setCaptureFormat while paused,
 * then startCapture to allocate buffers, then onCaptureData per image, then stopCapture to release
 * them. The object lock guards the shared buffers, sizes and timestamp, while the mute flag is
 * volatile and written without the lock.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;
import android.os.Handler;

import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.util.Logger;

import java.nio.ByteBuffer;
import sg.lorlelia.beautysdk.jni.VideoTools;

class ScreenCaptureController {

    private static final String TAG = "ScreenCaptureController";
    final ScreenCaptureCallback mCallback;
    /**
     * Volatile because muteVideo writes it without the lock while encodeData reads it under the
     * lock.
     */
    private volatile boolean mIsVideoMuted = false;
    /**
     * Starts true, so setCaptureFormat is accepted before the first start.
     */
    private boolean mIsCapturePaused = true;

    /**
     * roiIn holds width base, height base, then left, top, right and bottom of the crop region;
     * roiIn and roiOut are passed to yyvideo_encode_withROI, and the seven-entry array to
     * yyvideo_encode.
     */
    private int[] roiOut = new int[6];
    private int[] roiIn = new int[6];
    private int[] roiAndOrientationOutput = new int[7];

    /**
     * data holds the newest YUV frame that repeats re-send; rotateBuffer is the spare array
     * swapped with it after each rotation.
     */
    private byte[] data;
    private byte[] rotateBuffer;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private int mCaptureSize;
    private int mPixelFormat;
    private long mLastTimestamp;
    private YYVideo.Orientation mOrientation = YYVideo.Orientation.PORTRAIT;
    Handler mHandler;

    /**
     * 1000 / 41 gives roughly 24 repeated frames per second.
     */
    private final static int FRAME_INTERVAL = 41;

    ScreenCaptureController(ScreenCaptureCallback callback) {
        mCallback = callback;
    }

    synchronized void setCaptureFormat(int width, int height, int pixelFormat, YYVideo.Orientation orientation, YYVideo.CropInfo cropInfo) {
        Logger.info(TAG, "setCaptureFormat width=" + width + ",height=" + height +
                ",pixelFormat=" + pixelFormat + ",orientation=" + orientation + ",cropInfo=" + cropInfo);
        // Format can change only while paused; otherwise the call is logged and ignored.
        if (!mIsCapturePaused) {
            Logger.error(TAG, "capture running in setCaptureFormat");
            return;
        }
        mCaptureWidth = width;
        mCaptureHeight = height;
        mPixelFormat = pixelFormat;
        mOrientation = orientation;
        if (cropInfo != null) {
            roiIn[0] = cropInfo.widthBase;
            roiIn[1] = cropInfo.heightBase;
            roiIn[2] = cropInfo.cropLeft;
            roiIn[3] = cropInfo.cropTop;
            roiIn[4] = cropInfo.cropRight;
            roiIn[5] = cropInfo.cropBottom;
        } else {
            // Without a crop, the region covers the whole frame in the coordinates that will be
            // encoded: a 1280x720 landscape capture gives {720, 1280, 0, 0, 719, 1279}, matching
            // the rotated frame, with inclusive right and bottom edges.
            roiIn[0] = mOrientation == YYVideo.Orientation.PORTRAIT ? mCaptureWidth : mCaptureHeight;
            roiIn[1] = mOrientation == YYVideo.Orientation.PORTRAIT ? mCaptureHeight : mCaptureWidth;
            roiIn[2] = 0;
            roiIn[3] = 0;
            roiIn[4] = roiIn[0] - 1;
            roiIn[5] = roiIn[1] - 1;
        }
    }

    synchronized void startCapture() {
        Logger.info(TAG, "startCapture");
        if (!mIsCapturePaused) {
            Logger.error(TAG, "capture running in start");
            return;
        }
        mIsCapturePaused = false;
        VideoProxyHolder.getProxy().yyvideo_setCapturePaused(mIsCapturePaused);
        if (VideoProxyHolder.getProxy().fixGameOrientation) {
            // With fixGameOrientation frames are encoded unrotated, so capture sizes are passed
            // as-is; otherwise landscape swaps width and height to match the rotated output.
            VideoProxyHolder.getProxy().yyvideo_setSize(mCaptureWidth, mCaptureHeight, mCaptureWidth, mCaptureHeight);
        } else {
            int width = (mOrientation == YYVideo.Orientation.PORTRAIT ? mCaptureWidth : mCaptureHeight);
            int height = (mOrientation == YYVideo.Orientation.PORTRAIT ? mCaptureHeight : mCaptureWidth);
            VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1, width, height);
        }

        // 1280x720 needs 1280*720*3/2 = 1382400 bytes.
        mCaptureSize = mCaptureWidth * mCaptureHeight * 3 / 2;
        data = new byte[mCaptureSize];
        // The spare buffer is allocated only when onCaptureData will rotate.
        if(!VideoProxyHolder.getProxy().fixGameOrientation && mOrientation == YYVideo.Orientation.LANDSCAPE) {
            rotateBuffer = new byte[mCaptureSize];
        }

        // Cleared so the next onCaptureData creates a Handler on its own thread and the repeat
        // timestamps restart from the first real frame.
        mHandler = null;
        mLastTimestamp = 0L;

    }

    synchronized void stopCapture() {
        Logger.info(TAG, "stopCapture");
        if (mIsCapturePaused) {
            Logger.warn(TAG, "capture stopped in stop");
            return;
        }
        mIsCapturePaused = true;
        VideoProxyHolder.getProxy().yyvideo_setCapturePaused(mIsCapturePaused);
        if(VideoProxyHolder.getProxy().fixGameOrientation) {
            VideoProxyHolder.getProxy().yyvideo_setDisableResolutionChange(0);
        }

        // Zero sizes and null buffers make any later encodeData call return at its guard.
        mCaptureWidth = mCaptureHeight = mCaptureSize = 0;
        data = rotateBuffer = null;
        if (mHandler != null) {
            // Cancels a queued repeat; one already running returns once it sees the paused flag.
            mHandler.removeCallbacks(mPushDataTask);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    synchronized void onCaptureData(Image image) {
        if (mIsCapturePaused) {
            Logger.error(TAG, "onCaptureData in paused state");
            return;
        }
        // new Handler() binds to the calling thread's Looper, so repeats run on the thread that
        // delivers images.
        if (mHandler == null)
            mHandler = new Handler();
        VideoProxyHolder.getProxy().yyvideo_incCameraFrameCount();
        mLastTimestamp = VideoProxyHolder.getProxy().yyvideo_get_millisecond_timestamp();
        try {
            int iw = image.getWidth();
            int ih = image.getHeight();
            // Images whose size differs from the configured format are dropped, because the
            // buffers were sized from that format.
            if (iw != mCaptureWidth || ih != mCaptureHeight) {
                Logger.error(TAG, "image size mismatch width " + iw + " height " + ih +
                        " capture width " + mCaptureWidth + " height " + mCaptureHeight);
                return;
            }
            Image.Plane Y = image.getPlanes()[0];
            ByteBuffer buffer = Y.getBuffer();

            int rowStride = Y.getRowStride();
            int pixelStride = Y.getPixelStride();
            // Converts the stride from bytes to pixels: a 5376-byte row with 4-byte pixels gives
            // 1344 pixels for a 1280-wide image with padding.
            rowStride = rowStride / pixelStride;

            VideoTools.rgbaToYuv420(data, buffer, iw, ih, rowStride, 601);

            if(!VideoProxyHolder.getProxy().fixGameOrientation && mOrientation == YYVideo.Orientation.LANDSCAPE) {
                // Rotates into the spare buffer, then swaps references so data holds the newest
                // frame and the old array is reused without allocating.
                VideoTools.rotate90(rotateBuffer, data, iw, ih);
                byte[] b = data;
                data = rotateBuffer;
                rotateBuffer = b;
            }

            encodeData(mLastTimestamp);

            // Removing before posting keeps at most one repeat queued, firing FRAME_INTERVAL after
            // the latest real frame.
            mHandler.removeCallbacks(mPushDataTask);
            mHandler.postDelayed(mPushDataTask, FRAME_INTERVAL);
        } catch (Exception ex) {
            Logger.warnWithThrowable(TAG, "handle image failed", ex);
        }
    }

    /**
     * Not synchronized itself; both callers hold the object lock. A null or short buffer or
     * non-positive size means capture is not set up, so the frame is skipped.
     */
    void encodeData(long timestamp) {
        if (data == null || data.length < (mCaptureWidth * mCaptureHeight * 3 / 2)
                || mCaptureWidth <= 0 || mCaptureHeight <= 0) {
            Logger.warn(TAG, "encodeData mismatch data.length=" + (data != null ? data.length : 0)
                    + " width=" + mCaptureWidth + " height=" + mCaptureHeight);
            return;
        }

        if (VideoProxyHolder.getProxy().fixGameOrientation) {
            if (!mIsVideoMuted) {
                VideoProxyHolder.getProxy().yyvideo_encode(data, mCaptureWidth, mCaptureHeight, timestamp, false,
                        mIsVideoMuted, 1, mOrientation.ordinal(), YYVideo.OrientationFlag.SOURCE_ORIENTATION.ordinal(),
                        YYVideo.RenderMode.FIT_CENTER.ordinal(), roiAndOrientationOutput, false);
            }
            mCallback.onCaptureFrame(data, mCaptureWidth, mCaptureHeight);
        } else {
            // When muted, encoding is skipped but the callback still receives the frame;
            // dimensions are swapped for landscape because data holds the rotated frame.
            if (!mIsVideoMuted) {
                VideoProxyHolder.getProxy().yyvideo_encode_withROI(data, (mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureHeight : mCaptureWidth),
                        (mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureWidth : mCaptureHeight), timestamp, false,
                        mIsVideoMuted, 1, roiIn, (byte)mOrientation.ordinal(), roiOut);
            }
            mCallback.onCaptureFrame(data, (mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureHeight : mCaptureWidth),
                    (mOrientation == YYVideo.Orientation.LANDSCAPE ? mCaptureWidth : mCaptureHeight));
        }

    }

    /**
     * Re-encodes the same buffer, advancing the timestamp by FRAME_INTERVAL so repeats stay
     * increasing, and reposts itself, so the chain runs until a new image resets it or stopCapture
     * cancels it.
     */
    Runnable mPushDataTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ScreenCaptureController.this) {
                if (mIsCapturePaused)
                    return;
                Handler handler = mHandler;
                if (handler == null)
                    return;
                mLastTimestamp += FRAME_INTERVAL;

                encodeData(mLastTimestamp);

                handler.postDelayed(mPushDataTask, FRAME_INTERVAL);
            }
        }
    };

    void muteVideo(boolean mute) {
        Logger.info(TAG, "muteVideo " + mute);
        // Takes effect on the next encodeData, whether from a real image or a repeat.
        mIsVideoMuted = mute;
    }

    /**
     * Called for every encoded frame, repeats included, with the dimensions of the buffer as
     * handed over.
     */
    interface ScreenCaptureCallback {
        void onCaptureFrame(byte[] data, int width, int height);
    }

}
