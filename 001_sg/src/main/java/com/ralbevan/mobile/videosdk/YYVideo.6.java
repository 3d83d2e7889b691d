package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

public class YYVideo extends YYVideoInterface {
    
    int mMinCaptureWidth = 0;
    
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    int mMaxCaptureFrameRate = 0;
    int mCaptureWidth = 320;
    int mCaptureHeight = 240;
    int mPreferEncodeWidth = 320;
    int mPreferEncodeHeight = 180;
    int mEncodePictWidth = mEncodeWidth;
    int mEncodePictHeight = mEncodeHeight;
    private boolean portrait = false;

    static class DummyFocusCallback implements Camera.AutoFocusCallback {
        private DummyFocusCallback() {}

        public void onAutoFocus(boolean success, Camera camera) {
            Logger.debug("YYVideo", "auto focus done:" + success);
        }
    }

    boolean mCameraSupportsFocusArea = false;
    boolean mCameraSupportsMeteringArea = false;
    boolean mCameraSupportsVideoContinuousFocus = false;
    boolean mCameraSupportsAutoFocus = false;

    Handler mHandler = null;

    boolean isCamera2Supported = detectCamera2Support();

    interface ICameraCtrl {
        public boolean openCamera();
        public boolean openCamera(int cameraId, int width, int height) throws InvalidCameraIndexException;
        public boolean switchCamera(int cameraId);
        public void pauseCapture();
        public void resumeCapture();
        public void safeReleaseCamera();
    }

    @SuppressLint("NewApi")
    class CameraCtrl implements ICameraCtrl {

        private void doWithPreviewSize(
                int preferWidth, int preferHeight) {
            // The selector sets the raw size and region as a side effect, so this call must come
            // before configPreviewSize below.
            final ICamera.ViewSize actuallySize = mCamera.getOptimalPreviewSize(
                    new MyOptimalViewSizeSelector());

            if (actuallySize == null) throw new RuntimeException("getOptimalPreviewSize failed");

            Logger.info("YYVideo", "actuallySize,w:\t" + actuallySize.width + "\th:\t" + actuallySize.height);
            Logger.info("YYVideo", "preferSize,w:\t" + preferWidth + "\th:\t" + preferHeight);

            if (mCaptureWidth != actuallySize.width || mCaptureHeight != actuallySize.height) {
                // Sizes and buffers change together under imageDataLock, so a reader never sees
                // new dimensions with old buffers.
                YYVideo.this.imageDataLock.lock();
                try {
                    mCaptureWidth = actuallySize.width;
                    mCaptureHeight = actuallySize.height;
                    // Above 1280x720 pixels, new direct buffers are allocated at 4:2:0 size, e.g.
                    // 1280x1080 gives 2073600 bytes.
                    if (mCaptureWidth * mCaptureHeight > 921600) {
                        glRenderData = new RenderData();
                        glRenderData.imageYuvData =
                                ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2);
                        // The arguments are the byte 128, the luma plane size w*h and half of it,
                        // the size of the two chroma planes.
                        YYVideoJniProxy.fillByteBuffer(
                                glRenderData.imageYuvData, (byte)128,
                                mCaptureHeight * mCaptureWidth, mCaptureHeight * mCaptureWidth / 2);
                        YYVideo.this.glRenderDataToShow.imageYuvData =
                                ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2);
                    }
                    if (YYVideo.this.mShowViewGles20Render != null) {
                        YYVideo.this.mShowViewGles20Render.updateDisplay();
                    }
                    if (YYVideo.this.mRender!= null) {
                        YYVideo.this.mRender.updateDisplay();
                    }


                } finally {
                    YYVideo.this.imageDataLock.unlock();
                }
            }

            setCaptureSize();
            // Checked again for every new capture size.
            mCanEnableFaceBeauty = isFaceBeautifyUsableInternal(mCaptureWidth, mCaptureHeight);
            mCamera.configPreviewSize(mCameraRawWidth, mCameraRawHeight, mMaxCaptureFrameRate);
            Log.e("sdkfps", String.format("camera %d %d", mCaptureWidth, mCaptureHeight));
        }

        private void doWithPreviewFormat() {
            // The legacy camera API is given NV21; the Camera2 path is given YUV_420_888.
            if (!isCamera2Supported) {
                mCamera.configPreviewFormat(ImageFormat.NV21);
                Logger.info("YYVideo", "preview format: nv21");
            }
            else {
                mCamera.configPreviewFormat(ImageFormat.YUV_420_888);
                Logger.info("YYVideo", "preview format: YUV_420_888");
            }
        }

        /**
         * Continuous video focus is used unless the config turns it off. Returns true only when
         * the auto focus mode was set.
         */
        private boolean doWithFocusAndMetering() {
            boolean isFocusDone = false;

            if (mCamera.isFocusSupported()) {
                mCameraSupportsAutoFocus = mCamera.isAutoFocusSupported();
                mCameraSupportsVideoContinuousFocus = mCamera.isVideoContinuousFocusSupported();
                if (!SdkEnvironment.CONFIG.disableContinuousFocus && mCameraSupportsVideoContinuousFocus) {
                    mCamera.configFocusModeVideoContinuous();
                } else if (mCameraSupportsAutoFocus) {
                    mCamera.configFocusModeAuto();
                    isFocusDone = true;
                }
            }
            else {
                mCameraSupportsAutoFocus = false;
                mCameraSupportsVideoContinuousFocus = false;
            }

            if(Build.VERSION.SDK_INT >= 14) {
                mCameraSupportsFocusArea = mCamera.isFocusAreaSupported();
                mCameraSupportsMeteringArea = mCamera.isMeteringAreaSupported();
            }
            else {
                mCameraSupportsFocusArea = false;
            }

            return isFocusDone;
        }

        /**
         * Only reports whether torch mode is available; no flash mode is set here.
         */
        private boolean doWithTorch() {
            boolean isTorchOn = false;

            if (mCamera.isFlashSupported() && mCamera.isFlashModeTorchSupported()) {
                isTorchOn = true;
            }

            return isTorchOn;
        }

        private void doWithAntibanding() {
            // Does nothing unless the config enables it and the camera offers automatic
            // antibanding.
            if (!SdkEnvironment.CONFIG.enableAntibanding) return;

            if (mCamera.isAntibandingsSupported()) {
                if (mCamera.isAntibandingAutoSupported()) {
                    mCamera.configAntibandingAuto();
                }
            }
        }

        private void doWithPreviewFrameRate() {
        }

        /**
         * Held under cameraLock; with no open camera the callback is never registered.
         */
        public void autoFocus(Camera.AutoFocusCallback callback) {
            cameraLock.lock();
            try {
                if(mCamera != null) {
                    ICamera.AutoFocusCallback callback1 = new ICamera.AutoFocusCallback<>();
                    callback1.setAutoFocusCallback(callback);
                    mCamera.setAutoFocusCallback(callback1);
                }
            } finally {
                cameraLock.unlock();
            }
        }

        /**
         * Reposts itself every 10 s while enabled; with a null mHandler nothing is scheduled.
         */
        class AutoFocusTask implements Runnable {
            private static final int AUTO_FOCUS_INTERV = 10000;
            private boolean mEnabled = false;
            private DummyFocusCallback mDummyCallback = new DummyFocusCallback();

            private AutoFocusTask() {}

            @Override
            public void run() {
                // A post that fires after stop() finds mEnabled false and does not repost.
                if (mEnabled) {
                    autoFocus(mDummyCallback);
                    postNext();
                }
            }

            private void postNext() {
                if (mHandler != null) {
                    mHandler.postDelayed(this, AUTO_FOCUS_INTERV);
                }
            }

            public void start() {
                mEnabled = true;
                postNext();
            }

            public void stop() {
                mEnabled = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(this);
                }
            }
        }

        class MyOptimalViewSizeSelector implements ICamera.OptimalViewSizeSelector {

            @Override
            public ICamera.ViewSize selectOptimalViewSize(
                    ICamera.ViewSize[] supportSizes) {

                // swap width and height when not in portrait mode
                if (!portrait) {
                    for (ICamera.ViewSize s : supportSizes) {
                        int tmp = s.width;
                        s.width = s.height;
                        s.height = tmp;
                    }
                }
                // Ascending by width, then height, so the scans below find the smallest fitting
                // size first.
                Arrays.sort(supportSizes, new Comparator<ICamera.ViewSize>() {

                    @Override
                    public int compare(ICamera.ViewSize lhs, ICamera.ViewSize rhs) {
                        if(lhs.width != rhs.width)
                            return lhs.width-rhs.width;
                        return lhs.height-rhs.height;
                    }
                });
                // Holds the index of an exact 480x640 match, or 720x1280 on one device model; -1
                // if there is none.
                int bestSize4032x3024 = -1;
                int bestSize720x1280 = -1;
                int width = 480;
                int height = 640;
                if (Build.MODEL.contains("ONEPLUS A3000")) {
                    width = 720;
                    height = 1280;
                }

                if ((mMinCaptureWidth <= width) &&
                        (mPreferEncodeWidth <= width) &&
                        (mPreferEncodeHeight <= height)) {
                    for(int j = 0; j < supportSizes.length; j++) {
                        if (supportSizes[j].width == width && supportSizes[j].height == height) {
                            bestSize4032x3024 = j;
                            break;
                        }
                    }
                }
                // Looks for 720x1280 only when no first-choice size was found and that exact
                // encode size is preferred.
                if (bestSize4032x3024 == -1 && mMinCaptureWidth <= 720) {
                    if (mPreferEncodeWidth == 720 && mPreferEncodeHeight == 1280) {
                        for (int j = 0; j < supportSizes.length; j++) {
                            if (supportSizes[j].width == 720 && supportSizes[j].height == 1280) {
                                bestSize720x1280 = j;
                                break;
                            }
                        }
                    }
                }
                int best = -1;
                if (bestSize4032x3024 != -1) {
                    best = bestSize4032x3024;
                }else if(bestSize720x1280 != -1) {
                    best = bestSize720x1280;
                }else{
                    int i;
                    // Takes the first size, multiple of 4 in both dimensions, wider than
                    // mMinCaptureWidth and at least the preferred encode size.
                    for(i = 0; i < supportSizes.length; i++) {
                        // skip sizes whose width or height is not a multiple of 4
                        if (supportSizes[i].width % 4 != 0 || supportSizes[i].height % 4 != 0) {
                            Logger.info("YYVideo", "ignore "+ supportSizes[i].width+"x"+supportSizes[i].height);
                            continue;
                        }
                        if(supportSizes[i].width > mMinCaptureWidth &&
                                supportSizes[i].width >= mPreferEncodeWidth &&
                                supportSizes[i].height >= mPreferEncodeHeight) {
                            break;
                        }
                    }
                    // equals supportSizes.length when no size matched
                    best = i;
                }

                // If nothing fitted, walks down from the largest size to the first one within
                // 720x1280, or stops at index 0. mMinCaptureWidth is then set so that no later
                // width can exceed it.
                if(best == supportSizes.length){
                    int tmp = supportSizes.length - 1;
                    while(tmp > 0 &&
                            (supportSizes[tmp].width > 720 ||
                                    supportSizes[tmp].height > 1280)) {
                        --tmp;
                    }
                    best = tmp;
                    mMinCaptureWidth = Integer.MAX_VALUE;
                }

                mCameraRawWidth = supportSizes[best].width;
                mCameraRawHeight = supportSizes[best].height;

                // For large encode sizes that differ from the raw size, the returned size becomes
                // the encode size rounded up to 16, e.g. 540x960 gives 544x960. The raw crop
                // region keeps the target's aspect ratio. Raw 720x1280 against 544x960: 1280*544 >
                // 720*960, so the width stays 720 and the height is 720*960/544 = 1270, kept even.
                // Otherwise the region fields keep their earlier values.
                if ((mPreferEncodeHeight > 640 ||
                        mPreferEncodeWidth > 360) &&
                        ((mCameraRawWidth != mPreferEncodeWidth)
                                || (mCameraRawHeight != mPreferEncodeHeight))) {
                    supportSizes[best].width = (mPreferEncodeWidth + 16 - 1) & ~(16 - 1);
                    supportSizes[best].height = (mPreferEncodeHeight + 16 - 1) & ~(16 - 1);
                    // Compares aspect ratios by cross-multiplying, so no division is needed.
                    if (mCameraRawHeight * supportSizes[best].width > mCameraRawWidth * supportSizes[best].height) {
                        mCameraRawRegionWidth = mCameraRawWidth;
                        mCameraRawRegionHeight = mCameraRawRegionWidth * supportSizes[best].height / supportSizes[best].width;
                        mCameraRawRegionHeight = mCameraRawRegionHeight / 2 * 2;
                    } else {
                        mCameraRawRegionHeight = mCameraRawHeight;
                        mCameraRawRegionWidth = mCameraRawRegionHeight * supportSizes[best].width / supportSizes[best].height;
                        mCameraRawRegionWidth = mCameraRawRegionWidth / 2 * 2;
                    }
                }

                // Fits the preferred aspect ratio inside the returned size. For 544x960 with
                // prefer 540x960, the height 544*960/540 = 967 exceeds 960, so the result is
                // 540x960.
                mEncodePictWidth = supportSizes[best].width;
                mEncodePictHeight = mEncodePictWidth * mPreferEncodeHeight/ mPreferEncodeWidth;
                if (mEncodePictHeight > supportSizes[best].height) {
                    mEncodePictHeight = supportSizes[best].height;
                    mEncodePictWidth = mEncodePictHeight * mPreferEncodeWidth/ mPreferEncodeHeight;
                }

                // Turns the returned size, the raw size and the region back into the caller's
                // orientation.
                if (!portrait) {
                    int tmp = supportSizes[best].width;
                    supportSizes[best].width = supportSizes[best].height;
                    supportSizes[best].height = tmp;
                    int camera_raw = mCameraRawWidth;
                    mCameraRawWidth = mCameraRawHeight;
                    mCameraRawHeight = camera_raw;
                    int camera_raw_region = mCameraRawRegionWidth;
                    mCameraRawRegionWidth = mCameraRawRegionHeight;
                    mCameraRawRegionHeight = camera_raw_region;
                }
                Logger.info("YYVideo", "preview size:" + supportSizes[best].width + "x" + supportSizes[best].height);
                return supportSizes[best];
            }
        }
    }

    volatile ICamera mCamera = null;
    final ReentrantLock cameraLock = new ReentrantLock();

    //render
    private GLES20ImageRender mShowViewGles20Render = null;
    TextureViewRender mRender;

    ReentrantLock imageDataLock = new ReentrantLock();

    public boolean mCanEnableFaceBeauty = true;

    private RenderData glRenderData;
    private RenderData glRenderDataToShow;

}
