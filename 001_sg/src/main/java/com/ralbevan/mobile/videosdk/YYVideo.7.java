package com.ralbevan.mobile.videosdk;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.core.VideoProxyHolder;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.BeautyEngine;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;

public class YYVideo extends YYVideoInterface {

    public enum RenderMode {

        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);


        RenderMode(int val) { this.val = val; }
        private int val = 2;
        /**
         * Any unknown value maps to NONE. This overloads the enum's built-in valueOf(String),
         * which is unaffected.
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 0: return FIT_CENTER;
                case 1: return CENTER_CROP;
                default: return NONE;
            }
        }
    }

    public enum Orientation {

        PORTRAIT,
        LANDSCAPE
    }

    public enum OrientationFlag {

        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }
    boolean mIsHost = false;
    int mMinCaptureWidth = 0;
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    int mCaptureWidth = 320;
    int mCaptureHeight = 240;
    /**
     * The initializer copies mEncodeWidth and mEncodeHeight from the superclass once, at
     * construction.
     */
    int mEncodePictWidth = mEncodeWidth;
    int mEncodePictHeight = mEncodeHeight;
    private boolean portrait = false;
    private boolean upsideDown = false;
    boolean mFrontCamera = false;
    private boolean mFrontCameraMirrorImage = false;
    byte[] cameraBufData = null;
    volatile ICamera mCamera = null;
    final ReentrantLock cameraLock = new ReentrantLock();
    private OnVideoStatusListener mVideoStatusListener = null;
    private IVideoFrameObserver mVideoFrameObserver = null;
    private ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
    private ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;
    GLSurfaceView mShowView = null;
    TextureViewRender mRender;
    private volatile boolean mIsVideoMuted = false;
    private int mFramesChecked;
    private boolean mCameraGranted;
    public boolean mEnableFaceBeauty = false;
    private int mSmoothStrength = 0;
    private final EffectRender mEffectRender;
    private BeautyEngine mARController;
    private boolean mPreviewDrawnNotify;
    long[] mBlendUids = new long[9];
    private RenderData glRenderData;

    ReentrantLock imageDataLock = new ReentrantLock();
    private AtomicInteger mBlackFrameCounter = new AtomicInteger(0);
    private AtomicInteger mOtherFrameCounter = new AtomicInteger(0);
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95F;

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int status);

        void onVideoStatusChange(int status, long extra);

        void onVideoStatusChange(int status, long extra, long extra2);

        void onVideoStatusChange(int status, List<IPInfo> ipInfos, long extra, long extra2, byte[] data, int extra3, int extra4);

        void onVideoStatusChange(int status, long extra, long extra2, short extra3);

        void onVideoStatusChange(int status, long[] extras);
    }

    class Yuv420pFrameProcessor implements ICamera.FrameProcessor
    {
        private boolean firstNormalImageArrived = false;
        private int frameCounter = 1;
        private long mThisPreviewTimeStamp = 0l;
        private byte[] mTransformedData = null;
        private boolean lastFrameIsRender = false;

        /**
         * @param data,is the raw data of a frame that has alraedy converted to byte array
         * */
        @Override
        public void onNonemptyFrame(byte[] data) {
            // Checks the first 10 frames for any non-zero byte. On success mFramesChecked jumps to
            // 10 and the increment makes it 11, so the check stops and nothing is reported. If all
            // 10 frames are zero, status 5007 is reported once.
            if (mFramesChecked < 10)
            {
                for (int i = 0; i < cameraBufData.length && !mCameraGranted; i++) {
                    if (cameraBufData[i] != 0)
                    {
                        mCameraGranted = true;
                        mFramesChecked = 10;
                        break;
                    }
                }
                mFramesChecked ++;
                if (mFramesChecked == 10 && !mCameraGranted)
                {
                    if (null != mVideoStatusListener)
                    {
                        mVideoStatusListener.onVideoStatusChange(5007);
                    }
                }
            }
            // Scales the raw frame to the capture size when they differ. The swap then leaves the
            // scaled frame in cameraBufData and the raw-size buffer in mTransformedData.
            if (mCameraRawWidth != mCaptureWidth || mCameraRawHeight != mCaptureHeight) {
                // Same 4:2:0 size as elsewhere; for example, 320x240 needs 115200 bytes.
                if (null == mTransformedData || mTransformedData.length < mCaptureWidth * mCaptureHeight * 3/2) {
                    mTransformedData = new byte[mCaptureWidth * mCaptureHeight * 3/2];
                }
                VideoTransform.scale(cameraBufData, mCameraRawWidth, mCameraRawHeight, mCameraRawRegionWidth, mCameraRawRegionHeight, mTransformedData, mCaptureWidth, mCaptureHeight);
                byte[] temp =mTransformedData;
                mTransformedData = cameraBufData;
                cameraBufData = temp;
            }
            cameraLock.lock();
            try {
                // With the default control and no camera, the frame is dropped. The finally block
                // still releases cameraLock.
                if (mCameraCtrl == mDefaultCaptureCtrl && mCamera == null) {
                    return;
                }
                VideoProxyHolder.getProxy();
                mThisPreviewTimeStamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
                long nativeFrameTimestampNs = mThisPreviewTimeStamp;
                VideoProxyHolder.getProxy().yyvideo_incCameraFrameCount();

                if (frameCounter <= 10)
                {
                    if (frameCounter == 1)
                    {
                        mPreviewDrawnNotify = true;
                    }
                    frameCounter ++;
                }

                // Runs only until the first normal frame; after that it is never checked again for
                // this processor. Custom capture frames pass even when they look black or green.
                if (!firstNormalImageArrived) {
                    // Skip frames while the camera still delivers all-black (Y=0, UV=0x80)
                    // or all-green (UV=0) images.

                    boolean isBlackScreen = true;
                    for (int i = 0; i < mCaptureHeight * mCaptureWidth; i++) {
                        if (cameraBufData[i] != 0) {
                            isBlackScreen = false;
                            break;
                        }
                    }

                    if (isBlackScreen) {
                        for (int i = mCaptureHeight * mCaptureWidth; i < cameraBufData.length; i++) {
                            // -128 is 0x80 as a signed Java byte, which is neutral chroma.
                            if (cameraBufData[i] != -128) {
                                isBlackScreen = false;
                                break;
                            }
                        }
                    }

                    boolean isGreenScreen = true;
                    for (int i = mCaptureHeight * mCaptureWidth; i < cameraBufData.length; i++) {
                        if (cameraBufData[i] != 0) {
                            isGreenScreen = false;
                            break;
                        }
                    }

                    if (!isCustomCapture() && (isBlackScreen || isGreenScreen)) {
                        return;
                    } else {
                        firstNormalImageArrived = true;
                    }
                }
                if (AutoToucherWrapper.IsBlackFrame(cameraBufData, mCaptureWidth, mCaptureHeight, BLACK_LEVEL, BLACK_RATIO))
                {
                    mBlackFrameCounter.incrementAndGet();
                }
                else
                {
                    mOtherFrameCounter.incrementAndGet();
                }

                int width = mCaptureWidth;
                int height = mCaptureHeight;
                // Landscape frames are rotated by 90 or 270 degrees into mTransformedData and
                // swapped back, so width and height trade places. For example, a 320x240 capture
                // becomes 240x320.
                if (portrait) {
                    if (upsideDown) {
                        VideoTransform.upsideDownYv12(cameraBufData, width, height);
                    }
                } else {
                    if (null == mTransformedData || mTransformedData.length < width * height * 3 / 2) {
                        mTransformedData = new byte[width * height * 3/2];
                    }
                    if (upsideDown) {
                        AutoToucherWrapper.bigo_rotate270(mTransformedData, cameraBufData, mCaptureWidth, mCaptureHeight);
                    } else {
                        AutoToucherWrapper.bigo_rotate90(mTransformedData, cameraBufData, mCaptureWidth, mCaptureHeight);
                    }
                    byte[] temp =mTransformedData;
                    mTransformedData = cameraBufData;
                    cameraBufData = temp;
                    width = mCaptureHeight;
                    height = mCaptureWidth;
                }
                // When mirroring is applied to the pixels here, the encoder and effect render are
                // told the image is not mirrored (mFrontCamera && !needMirrorImage), so it is not
                // flipped twice.
                boolean needMirrorImage = mFrontCameraMirrorImage;
                if (mFrontCamera && needMirrorImage) {
                    VideoTransform.convertMirroredImageYv12(cameraBufData, width, height);
                }
                if (mVideoFrameObserver != null ) {
                    mVideoFrameObserver.onCaptureVideoFrame(cameraBufData, 0, width, height, cameraBufData.length, 0, SystemClock.elapsedRealtime());
                }
                if (mARController != null)  {
                    mARController.getRenderer().process(cameraBufData, width, height);
                }
                boolean externalRender = mEffectRender.isEffectRenderWorking();
                // dirty marks a switch between the effect-render path and the beautify path since
                // the previous frame.
                boolean dirty = (lastFrameIsRender != externalRender);
                lastFrameIsRender = externalRender;
                // This path does not signal beautifyInput, so these frames never reach the
                // beautify threads.
                if (externalRender) {
                    effectRenderLock.lock();
                    try {
                        updateFrameInfo(frameToBeRendered, nativeFrameTimestampNs, width, height, needMirrorImage, false);
                        frameToBeRendered.dirty = dirty;
                    } finally {
                        effectRenderLock.unlock();
                    }
                    mEffectRender.setImageMirrored(mFrontCamera && !needMirrorImage);
                    mEffectRender.requestRender();
                } else {
                    beautifyInputLock.lock();
                    try {
                        boolean needSmooth = mEnableFaceBeauty && mSmoothStrength != 0;
                        updateFrameInfo(frameToBeProcessed, nativeFrameTimestampNs, width, height, needMirrorImage, needSmooth);
                        beautifyInput.signal();
                    } finally {
                        beautifyInputLock.unlock();
                    }
                }
            } finally {
                cameraLock.unlock();
            }
        }

        /**
         * Hands the captured frame to a consumer by swapping buffers, not copying, so it must be
         * called while holding the lock that guards that frame. The FrameBuffer fields carry other
         * values here: format is the frame counter, stride and rotation are the encode picture
         * width and height, hasAlpha is the mirror flag, locked is the smoothing flag, and
         * keyFrame marks a frame as waiting. BeautifyThread reads them back with the same mapping.
         */
        private void updateFrameInfo(FrameBuffer frame, long timestampNs, int width, int height, boolean mirrored, boolean locked) {
            byte[] data = cameraBufData;
            // After the swap, cameraBufData holds whatever frame.data held before. That may be
            // null or a buffer handed back by a beautify thread, and getCameraBufData reallocates
            // it if it is null or too short.
            cameraBufData = frame.data;
            frame.data = data;
            frame.timestampNs = timestampNs;
            frame.format = frameCounter;
            frame.keyFrame = true;
            frame.width = width;
            frame.height = height;
            frame.stride = mEncodePictWidth;
            frame.rotation = mEncodePictHeight;
            frame.hasAlpha = mirrored;
            frame.locked = locked;
        }

        @Override
        public void setCameraBufData(byte[] data) {
            cameraBufData = data;
        }

        @Override
        public byte[] getCameraBufData() {

            // Sized from the raw camera dimensions, not the capture size. For example, 640x480
            // gives 460800 bytes.
            if (null == cameraBufData || cameraBufData.length < mCameraRawHeight * mCameraRawWidth * 3/2) {
                cameraBufData = new byte[mCameraRawHeight * mCameraRawWidth * 3/2];
                Logger.info("BEAUTIFY", "INIT BUFFER");
            }

            return cameraBufData;
        }

        /**
         * callback if nothing come from camera
         * */
        @Override
        public void onEmptyFrame() {
            Logger.info("YYVideo", "empty preview frame data");
            // Reopens the camera on every empty frame with mMinCaptureWidth set to the short side.
            // When mMinCaptureWidth is Integer.MAX_VALUE, it reports 5007 instead.
            if (mMinCaptureWidth != Integer.MAX_VALUE) {
                mMinCaptureWidth = portrait ? mCaptureWidth : mCaptureHeight;
                mCameraCtrl.safeReleaseCamera();
                mCameraCtrl.openCamera();
            } else {
                if (null != mVideoStatusListener)
                {
                    mVideoStatusListener.onVideoStatusChange(5007);
                }
            }
        }
    }

    /**
     * This compares references, so it is true only while the custom control instance is active.
     */
    private boolean isCustomCapture() { return mCustomCaptureCtrl == mCameraCtrl; }

    void setCaptureSize() {
        // In landscape the sizes are swapped to match the frame rotated in onNonemptyFrame.
        VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1,
                portrait ? mCaptureWidth : mCaptureHeight,
                portrait ? mCaptureHeight : mCaptureWidth);
    }

    //--------------------------------------------------------------------------------------------
    //     START multi-thread beautify codes
    //--------------------------------------------------------------------------------------------

    private volatile FrameBuffer frameToBeProcessed = new FrameBuffer();
    private volatile FrameBuffer frameToBeRendered = new FrameBuffer();
    final Lock effectRenderLock = new ReentrantLock();
    final int mThreadNum = 2;
    final Lock beautifyInputLock = new ReentrantLock();
    final Lock beautifyOutputLock = new ReentrantLock();
    final Condition beautifyInput= beautifyInputLock.newCondition();
    final Condition beautifyOutput= beautifyOutputLock.newCondition();
    public volatile int beautifyNextSeqProcess = 0;
    public volatile int beautifyNextSeqOutput = 0;
    public BeautifyThread[] beautifyThreads = new BeautifyThread[mThreadNum];
    int[] roiAndOrientationOutput = new int[7];
    public class BeautifyThread extends Thread {

        public int id = -1;
        byte[] myData = null;
        byte[] swapData = null;
        long myTimestamp = 0l;
        boolean running = true;
        int frameCounter = 0;
        int currentSeq = 0;
        boolean needMirrorImage = false;
        boolean mirrorSwitched = false;
        boolean needSmoothTouched = false;

        @Override
        public void run() {
            while (running) {
                int width;
                int height;
                int encW;
                int encH;
                beautifyInputLock.lock();
                try {
                    // keyFrame set means a frame is waiting. The loop re-checks after each wakeup,
                    // and clearing the flag below makes sure only one thread takes each frame.
                    while (!frameToBeProcessed.keyFrame) {
                        beautifyInput.await();
                    }
                    // the flag ends this thread
                    if (frameToBeProcessed.flipped) {
                        break;
                    }

                    // Takes the producer's buffer and gives back this thread's previous one, which
                    // is null on the first pass. The next updateFrameInfo swaps that buffer into
                    // cameraBufData.
                    swapData = myData;
                    myData = frameToBeProcessed.data;
                    frameToBeProcessed.data = swapData;
                    myTimestamp = frameToBeProcessed.timestampNs;
                    frameCounter = frameToBeProcessed.format;
                    width = frameToBeProcessed.width;
                    height = frameToBeProcessed.height;
                    encW = frameToBeProcessed.stride;
                    encH = frameToBeProcessed.rotation;
                    frameToBeProcessed.keyFrame = false;
                    mirrorSwitched = needMirrorImage != frameToBeProcessed.hasAlpha;
                    needMirrorImage = frameToBeProcessed.hasAlpha;
                    needSmoothTouched = frameToBeProcessed.locked;
                    // The sequence number is taken under the input lock, so numbers follow arrival
                    // order. Encoding below then runs strictly in that order across threads.
                    currentSeq = beautifyNextSeqProcess ++;
                } catch (Exception e) {
                    continue;
                } finally {
                    beautifyInputLock.unlock();
                }

                boolean wait = true;
                byte[] data = myData;

                // The loop repeats while an exception leaves wait true. Only a completed encode
                // advances beautifyNextSeqOutput, so the same frame is retried.
                do {
                    beautifyOutputLock.lock();
                    try {
                        // This frame is skipped without encoding if the output counter has already
                        // moved past its number.
                        if (currentSeq < beautifyNextSeqOutput) break;
                        // signal() wakes only one waiter. With mThreadNum at 2, at most one other
                        // thread can be waiting here.
                        while (currentSeq > beautifyNextSeqOutput) {
                            beautifyOutput.await();
                        }
                        // getAndSet makes sure the start time is recorded once, on the first
                        // encoded frame while video is not muted.
                        if (!mIsVideoMuted && !mVideoStarted.getAndSet(true)) {
                            mLastVideoStartTs = SystemClock.uptimeMillis();
                        }

                        int index = VideoProxyHolder.getProxy().yyvideo_encode(data, width, height, myTimestamp,
                                mFrontCamera && !needMirrorImage,
                                mIsVideoMuted, 0, Orientation.PORTRAIT.ordinal(),
                                VideoProxyHolder.getProxy().fixGameOrientation ?
                                        YYVideo.OrientationFlag.SOURCE_ORIENTATION.ordinal() : YYVideo.OrientationFlag.STREAM_ORIENTATION.ordinal(),
                                RenderMode.CENTER_CROP.ordinal(),
                                roiAndOrientationOutput, needMirrorImage);

                        // Only the host copies the encoded frame into glRenderData for local
                        // preview. Other roles just encode.
                        if (mIsHost) {
                            int videoMixInfo = index;
                            setVideoMixInfo(videoMixInfo, 0, mBlendUids);
                            setCropInfoOrientation(roiAndOrientationOutput[0],
                                    roiAndOrientationOutput[1],
                                    roiAndOrientationOutput[2],
                                    roiAndOrientationOutput[3],
                                    roiAndOrientationOutput[4],
                                    roiAndOrientationOutput[5],
                                    (byte)roiAndOrientationOutput[6],
                                    (byte)(VideoProxyHolder.getProxy().fixGameOrientation ?
                                            YYVideo.OrientationFlag.SOURCE_ORIENTATION.ordinal() : YYVideo.OrientationFlag.STREAM_ORIENTATION.ordinal()),
                                    (byte) (VideoProxyHolder.getProxy().fixGameOrientation ?
                                            RenderMode.CENTER_CROP.ordinal() : RenderMode.NONE.ordinal()));

                            // YUV 4:2:0 is a full-size luma plane plus two quarter-size chroma
                            // planes. For example, 480x640 gives 307200 + 153600 = 460800 bytes.
                            int bufferLen = width * height * 3 / 2;
                            imageDataLock.lock();
                            try {
                                // The direct buffer is reallocated only when it is too small.
                                // Otherwise it is reused, so its position must be reset before the
                                // put.
                                if (glRenderData == null || glRenderData.imageYuvData == null || glRenderData.imageYuvData.capacity() < bufferLen)
                                {
                                    glRenderData = new RenderData();
                                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(bufferLen);
                                }
                                glRenderData.imageYuvData.position(0);
                                glRenderData.imageYuvData.put(data, 0, bufferLen);
                                glRenderData.preview = true;
                                glRenderData.rendered = false;
                                glRenderData.width = width;
                                glRenderData.height = height;
                                glRenderData.encWidthForShow = encW;
                                glRenderData.encHeightForShow = encH;
                                glRenderData.isBt709 = false;
                                glRenderData.isFullRange = true;
                                glRenderData.mNeedMirrored = needMirrorImage;
                                glRenderData.mMirrorSwitched = mirrorSwitched;
                            } finally {
                                imageDataLock.unlock();
                            }
                            if (mShowView != null) {
                                mShowView.requestRender();
                            }
                            if (mRender != null) {
                                mRender.requestRender();
                            }
                        }

                        // Advancing the counter and signalling lets the thread holding the next
                        // sequence number encode.
                        beautifyNextSeqOutput ++;
                        beautifyOutput.signal();
                        wait = false;
                    } catch (Exception e) {
                        Logger.warnWithThrowable("YYVideo", "throws exception",  e);
                    } finally {
                        beautifyOutputLock.unlock();
                    }
                } while (wait);
            }
            Logger.info("BEAUTIFY", "Thread " + id + " end");
        }
    }

    //--------------------------------------------------------------------------------------------
    //     END multi-thread beautify codes
    //--------------------------------------------------------------------------------------------

    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0;

    public void setVideoStatusListener(OnVideoStatusListener listener) {
        this.mVideoStatusListener = listener;
    }

    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();
    private boolean mIsInP2pMode;

    class VideoConfigChangeListener implements SdkEnvironment.ConfigObserver.Listener {
        @Override
        public void onConfigChanged() {
            if (SdkEnvironment.CONFIG.congestionControlSwitch > 0) {
                // The mode is re-read from the native side only when the switch is positive.
                // Otherwise congestion control is left as it was.
                boolean enable = VideoProxyHolder.getProxy().yyvideo_getCongestionControlMode() != 0;
                enableCongestionControl(enable);
            }
        }
    }

}
