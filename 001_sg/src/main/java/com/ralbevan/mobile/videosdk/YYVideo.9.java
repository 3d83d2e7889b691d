package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import com.ralbevan.mobile.HostChecker;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import sg.lorlelia.beautysdk.FrameStatusListener;

public class YYVideo extends YYVideoInterface {
    private BackgroundData mBackgroundData = null;

    /**
     * render mode enum - for display
     */
    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);
        private int val = 2;
        RenderMode(int val) {
            this.val = val;
        }
        /**
         * Any unknown value maps to NONE. This int overload sits beside the enum's built-in
         * valueOf(String).
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                case 2:
                default:
                    return NONE;
            }
        }
    }

    /**
     * render mode priority
     */
    public enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;
        /**
         * Unknown values fall back to STREAM_RENDER_MODE_FIRST.
         */
        public static RenderModePriority valueOf(int val) {
            switch (val) {
                case 0:
                    return STREAM_RENDER_MODE_FIRST;
                case 1:
                    return SHOW_VIEW_RENDER_MODE_FIRST;
                default:
                    return STREAM_RENDER_MODE_FIRST;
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

    public interface RenderStatusListener {
        public void informRenderFps(int fps);
    }

    // ------------------------------------camera control-----------------------------------------------

    // camera parameters
    boolean mIsHost = false;
    int     mMinCaptureWidth = 0;
    int     mCaptureWidth = 320;
    int     mCaptureHeight = 240;
    boolean mCameraSupportTorch = false;
    private boolean portrait = false;
    boolean mFrontCamera = false;
    private boolean mFrontCameraMirrorImage = false;

    /**
     * volatile lets the null checks see the latest camera. Calls on it still go through
     * cameraLock.
     */
    volatile ICamera mCamera = null;
    // guards access to mCamera
    final ReentrantLock cameraLock = new ReentrantLock();

    private ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;

    // show view related members
    GLSurfaceView mShowView = null;
    TextureViewRender mRender;
    TextureView mTextureView;
    /**
     * A null view clears the renderer and skips render data setup.
     */
    public void setShowView(TextureView textureView) {
        Logger.info("YYVideo", "setTexturePreviewView showView=" + System.identityHashCode(textureView));
        mTextureView = textureView;
        if (mTextureView == null) {
            mRender = null;
            return;
        }
        Object tag = mTextureView.getTag();
        Logger.info("YYVideo", "setShowView tag=" + System.identityHashCode(tag)
                + " mRender=" + System.identityHashCode(mRender));
        // A renderer stored in the view's tag is reused. A renderer bound to a different view is
        // dropped, and a new one is created only if none is left.
        if (tag instanceof TextureViewRender) {
            if (mRender != tag) {
                mRender = (TextureViewRender)tag;
                mRender.update(genGLES20ImageRender(true));
            }
        } else if (mRender != null && mRender.view() != mTextureView){
            mRender = null;
        }
        initRenderData();
        if (mRender == null) {
            mRender = new TextureViewRender(mTextureView);
            mRender.update(genGLES20ImageRender(true));
        }
        // Only the host draws its own preview.
        mRender.setDrawPreview(mIsHost);

    }

    private GLES20ImageRender genGLES20ImageRender(boolean createAlphaToCoverageSupport) {
        return genGLES20ImageRender(0L, createAlphaToCoverageSupport);
    }

    private GLES20ImageRender genGLES20ImageRender(long id, boolean createAlphaToCoverageSupport) {
        return new GLES20ImageRender(
                id,
                createAlphaToCoverageSupport,
                renderLock,
                imageDataLock,
                mBGDataLock,
                updateRenderUserInfoCallback,
                prepareRenderDataListener,
                notifyDrawEventListener,
                new HostChecker() {
                    // These callbacks read mIsHost and mFrontCamera at each call, so later changes
                    // reach the renderer without rebuilding it.
                    @Override
                    public boolean isHost() {
                        return mIsHost;
                    }
                },
                new GLES20ImageRender.ICameraPropertyGetter() {
                    @Override
                    public boolean isFrontCamera() {
                        return mFrontCamera;
                    }
                }
        );
    }

    RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;
    private GLES20ImageRender mShowViewGles20Render = null;

    public void setShowViewRenderMode(RenderMode showViewRenderMode) {
        Logger.info("YYVideo", "setShowViewRenderMode " + showViewRenderMode);
        // The display is refreshed only when the mode actually changes.
        if (mShowViewRenderMode != showViewRenderMode) {
            mShowViewRenderMode = showViewRenderMode;
            if (mShowViewGles20Render != null) {
                mShowViewGles20Render.updateDisplay();
            }
        }
    }
    public void setmRenderModePriority(RenderModePriority renderModePriority) {
        Logger.info("YYVideo", "setmRenderModePriority" + renderModePriority);
        if (mRenderModePriority != renderModePriority) {
            mRenderModePriority = renderModePriority;
            if (mShowViewGles20Render != null) {
                mShowViewGles20Render.updateDisplay();
            }
        }
    }

    // service status flags
    boolean running = false;

    private boolean mUseAutoExposure = false;
    private Rect mMeteringArea;
    private int evFinal = 0;
    private int evFrameCnt = 0;

    private volatile boolean mIsVideoMuted = false;

    private boolean mShouldClearLutParams = false;

    private boolean mVideoPlaying;

    private List<Runnable> mFirstIFrameNotificationList = new ArrayList<>();
    private boolean mVideoMixInfoNotify;
    private boolean mBlendUidInfoNotify;
    private int mVideoMixInfo;
    long[] mBlendUids = new long[9];
    Orientation mDisplayOrientation = Orientation.PORTRAIT;
    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0L;
    private long mLastVideoDuration = 0L;

    private boolean mIsStreamInPkMode = false;

    ReentrantLock mBGDataLock = new ReentrantLock();
    private RenderData glRenderData;
    private RenderData glRenderDataToShow;

    ReentrantLock imageDataLock = new ReentrantLock();

    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();
    private boolean mIsInP2pMode;

    // re-applies the congestion control mode when the sdk config changes
    class VideoConfigChangeListener implements SdkEnvironment.Config.OnConfigChangeListener {
        @Override
        public void onConfigChanged() {
            if (SdkEnvironment.CONFIG.congestionControlFlag > 0) {
                boolean enable = VideoProxyHolder.getProxy().yyvideo_getCongestionControlMode() != 0;
                YYVideo.this.enableCongestionControl(enable);
            }
        }
    }

    ScreenCaptureController mScreenCaptureController = new ScreenCaptureController(mCallback);

    @Override
    public void startVideo() {
        super.startVideo();
        mIsInP2pMode = false;
        mVideoPlaying = false;
        synchronized (mFirstIFrameNotificationList) {
            mFirstIFrameNotificationList.clear();
        }
        mVideoMixInfo = 0;
        mVideoMixInfoNotify = false;
        // A fresh array is used rather than clearing the old one; any holder of the previous array
        // keeps the old contents.
        mBlendUids = new long[9];
        mBlendUidInfoNotify = false;
        // The ordinals are sent as bytes, so reordering Orientation, OrientationFlag or RenderMode
        // constants changes the values passed.
        setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte)Orientation.PORTRAIT.ordinal(), (byte)OrientationFlag.NONE.ordinal(), (byte)RenderMode.NONE.ordinal());
        mDisplayOrientation = Orientation.PORTRAIT;

        // running is set only after all per-session state has been reset.
        running = true;

        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;

        mIsStreamInPkMode = false;
        Logger.info("YYVideo", "VideoSdk start service");
    }

    public void stopVideo() {
        Logger.info("YYVideo", "VideoSdk stop service");

        mScreenCaptureController.stopCapture();

        // The config listener is removed here but not in stopVideoForResident.
        SdkEnvironment.CONFIG.configChangeListeners.remove(mConfigChangeListenr);
        VideoProxyHolder.getProxy().unInitHardwareCodec();
        VideoProxyHolder.getProxy().yyvideo_releaseVideoSdkIns();
        VideoProxyHolder.getProxy().setDecodeCallback(null);

        Logger.setEnabled(false);
        running = false;
        mFrontCameraMirrorImage = false;

        // The flag is true only while the camera is being released.
        mShouldClearLutParams = true;
        mCameraCtrl.safeReleaseCamera();
        mShouldClearLutParams = false;

        // Each shared frame reference is cleared under the lock that guards it, so a render pass
        // holding that lock never sees it change halfway through.
        imageDataLock.lock();
        glRenderData  = null;
        imageDataLock.unlock();

        renderLock.lock();
        glRenderDataToShow = null;
        renderLock.unlock();

        mBGDataLock.lock();
        mBackgroundData = null;
        mBGDataLock.unlock();

        // getAndSet makes only the first stop after a start add the elapsed time to the duration,
        // so repeated stops do not count it twice.
        if (mVideoStarted.getAndSet(false) && mLastVideoStartTs > 0) {
            mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
            mLastVideoStartTs = 0;
        }
    }

    public void stopVideoForResident() {
        Logger.info("YYVideo", "VideoSdk stop service 2");

        // The default controller is restored before the release, so safeReleaseCamera below runs
        // on it rather than on any replacement controller.
        mCameraCtrl = mDefaultCaptureCtrl;
        mScreenCaptureController.stopCapture();

        VideoProxyHolder.getProxy().yyvideo_releaseAll();

        Logger.setEnabled(false);
        running = false;
        mFrontCameraMirrorImage = false;

        mShouldClearLutParams = true;
        mCameraCtrl.safeReleaseCamera();
        mShouldClearLutParams = false;

        imageDataLock.lock();
        glRenderData  = null;
        imageDataLock.unlock();

        renderLock.lock();
        glRenderDataToShow = null;
        renderLock.unlock();

        mBGDataLock.lock();
        mBackgroundData = null;
        mBGDataLock.unlock();

        if (mVideoStarted.getAndSet(false) && mLastVideoStartTs > 0) {
            mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
            mLastVideoStartTs = 0;
        }

        // Unlike stopVideo, this also resets mute, capture width and auto-exposure state, so the
        // next session starts from defaults.
        mIsVideoMuted = false;

        mMinCaptureWidth = 0;
        evFinal = 0;
        evFrameCnt = 0;
        mUseAutoExposure = false;
    }

    public void resetView() {
        imageDataLock.lock();
        try {
            if (glRenderData != null) {
                if (glRenderData.imageYuvData != null) {
                    // YUV 4:2:0 black: the luma plane is width*height bytes of 0, and the chroma
                    // that follows is half that size at the neutral value 0x80. Example: 320x240
                    // fills 76800 bytes with 0 and 38400 bytes with 0x80.
                    int size = glRenderData.width * glRenderData.height;
                    YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)0, 0, size);
                    YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)0x80, size, size/2);
                }
                glRenderData.rendered = false;
            }
        } finally {
            imageDataLock.unlock();
        }

        if (mShowView != null) {
            mShowView.requestRender();
        }
    }

    private boolean mIsCapturePaused = true;
    boolean mDrawPaused = false;
    static final int PROGRAM_COUNT = 1;

    @Override
    public void pauseCapture() {
        mCameraCtrl.pauseCapture();
    }

    @Override
    public void resumeCapture() {
        mCameraCtrl.resumeCapture();
    }

    public boolean isCapturePaused() {
        return mIsCapturePaused;
    }

    public void setDrawPaused(boolean paused) {
        mDrawPaused = paused;
    }

    public void clearPlayingFlag() {
        mVideoPlaying = false;
        synchronized (mFirstIFrameNotificationList) {
            mFirstIFrameNotificationList.clear();
        }

        mDrawPaused = false;
        mVideoMixInfo = 0;
        mVideoMixInfoNotify = false;
        mBlendUids = new long[9];
        mBlendUidInfoNotify = false;

        mIsStreamInPkMode = false;
        setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte)Orientation.PORTRAIT.ordinal(), (byte)OrientationFlag.NONE.ordinal(), (byte)RenderMode.NONE.ordinal());
    }

    @Override
    public boolean switchCamera(int camera) {
        return mCameraCtrl.switchCamera(camera);
    }

    public int getPlayDelay() {
        return 0;
    }

    @Override
    public int getVideoDuration() {
        if (mLastVideoStartTs > 0) {
            mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
        }

        return (int)mLastVideoDuration;
    }

    ReentrantLock renderLock = new ReentrantLock();

    static class DummyFocusCallback implements Camera.AutoFocusCallback {
        private DummyFocusCallback() {
        }

        @Override
        public void onAutoFocus(boolean success, Camera c) {
            Logger.debug("YYVideo", "auto focus done:" + success);
        }
    }

    @TargetApi(14)
    public class FaceDetectionListener implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (camera == null) {
                return;
            }

            // The rectangle is copied, and the last face in the array wins. An empty array leaves
            // the previous metering area in place.
            for (int i = 0; i < faces.length; i++) {
                Rect rect = new Rect(faces[i].rect.left, faces[i].rect.top,
                        faces[i].rect.right, faces[i].rect.bottom);
                mMeteringArea = rect;
            }
        }
    }

    boolean mCameraSupportsFocusArea = false;
    boolean mCameraSupportsMeteringArea = false;
    boolean mCameraSupportsVideoContinuousFocus = false;
    boolean mCameraSupportsAutoFocus = false;
    Matrix mMatrix;
    Matrix transformMatrix;
    int mLeftMargin;
    int mTopMargin;
    int mViewWidth;
    int mViewHeight;
    int mScaledPreviewWidth;
    int mScaledPreviewHeight;
    int mSensorWidth;
    int mSensorHeight;
    /**
     * Scales the capture size up until it covers the whole preview, keeping its aspect ratio, then
     * builds a camera-area-to-view transform. Capture sizes must be non-zero or the integer
     * divisions throw. mMatrix must already exist because invert writes into it.
     */
    void initPointTransform(Matrix transform, int previewWidth, int previewHeight) {
        // Without portrait the capture width becomes the scaled height. Example: capture 320x240
        // and preview 600x640 gives 240 wide by 320 high, then 600x800, so mLeftMargin is 0 and
        // mTopMargin is (800 - 640) / 2 = 80.
        int scaledHeight = portrait ? mCaptureHeight : mCaptureWidth;
        int scaledWidth = portrait ? mCaptureWidth : mCaptureHeight;
        if (previewWidth > scaledWidth) {
            scaledHeight = previewWidth * scaledHeight / scaledWidth;
            scaledWidth = previewWidth;
        }
        if (previewHeight > scaledHeight) {
            scaledWidth = previewHeight * scaledWidth / scaledHeight;
            scaledHeight = previewHeight;
        }

        mLeftMargin = (scaledWidth - previewWidth) / 2;
        mTopMargin = (scaledHeight - previewHeight) / 2;
        mViewWidth = previewWidth;
        mViewHeight = previewHeight;
        mScaledPreviewWidth = scaledWidth;
        mScaledPreviewHeight = scaledHeight;
        // maps the camera area (-1000,-1000)-(1000,1000) onto the scaled preview; mMatrix keeps the inverse
        transform.postScale(mScaledPreviewWidth / 2000.0f, mScaledPreviewHeight / 2000.0f);
        transform.postTranslate(mScaledPreviewWidth / 2f, mScaledPreviewHeight / 2f);
        transform.invert(mMatrix);
    }

    Camera.AutoFocusCallback mFocusOnTouchCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // After a touch focus finishes, continuous video focus is restored when supported. A
            // failure is only logged.
            if (mCameraSupportsVideoContinuousFocus) {
                try {
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    camera.setParameters(params);
                } catch (final Exception e) {
                    Logger.warn("YYVideo", "reset to continuous video focus failed");
                }
            }
        }
    };

    final int mMinZoom = 1;
    int mMaxZoom = mMinZoom;
    final float mMinScale = 1.0f;
    float mMaxScale = 1.0f;
    float mZoomRatio = mMinScale;
    float mScale = mZoomRatio;

    static final int RESET_METERING_DELAY = 3000;

    public boolean onTouch(View v, MotionEvent event) {
        return mOnTouchListener.onTouch(v, event);
    }

    // resets the camera metering area
    Runnable mResetMeteringAreaTask = new Runnable() {
        @Override
        public void run() {
            // The camera is reached only under cameraLock, since mCamera can be swapped or
            // released on another thread.
            cameraLock.lock();
            try {
                if (mCamera != null && mCameraSupportsMeteringArea) {
                        mCamera.resetMeteringArea();
                }
            } catch (final Exception e) {
                Logger.warnWithThrowable("YYVideo", "reset metering area failed", e);
            } finally {
                cameraLock.unlock();
            }
        }
    };

    public boolean cameraSupportTorch() {
        return mCameraSupportTorch;
    }

    public void enableTorch(boolean enable) {
        // Support is checked before taking the lock. A null camera makes the call a no-op.
        if (!mCameraSupportTorch) {
            Logger.error("YYVideo", "enableTorch camera does not support torch");
            return;
        }

        cameraLock.lock();
        try {
            if (mCamera != null) {
                mCamera.enableTorch(enable);
            }
        } catch (final Exception e) {
            Logger.warn("YYVideo", "enableTorch " + enable + " failed");
        } finally {
            cameraLock.unlock();
        }
    }

    View.OnTouchListener mOnTouchListener = new TouchListener(this);

    /**
     * The frame is copied under imageDataLock and JPEG-compressed after the lock is released, so
     * encoding never holds up writers of glRenderData. Returns false before the first frame is
     * playing.
     */
    public boolean snapshot(int quality, OutputStream stream) {
        byte[] data;
        int width;
        int height;
        imageDataLock.lock();
        try {
            if (!mVideoPlaying || glRenderData == null) {
                return false;
            }
            if (glRenderData.imageYuvData != null) {
                width = glRenderData.width;
                height = glRenderData.height;
                int size = width * height * 3 / 2;
                data = new byte[size];
                glRenderData.imageYuvData.position(0);
                glRenderData.imageYuvData.get(data, 0, size);
            } else {
                // With no YUV buffer, the image is built from the atlas and background data, and
                // only after at least one frame has been rendered.
                if (glRenderData.mRenderFrameNum == 0) {
                    return false;
                }
                AtlasImageBlender blender = new AtlasImageBlender(glRenderData, mBackgroundData);
                if (!blender.blend()) {
                    return false;
                }
                data = blender.getData();
                width = blender.getWidth();
                height = blender.getHeight();
            }
        } catch (Exception e) {
            Logger.warn("YYVideo", "snapshot failed");
            return false;
        } finally {
            imageDataLock.unlock();
        }

        try {
            // A 4:2:0 frame needs even dimensions and exactly width*height*3/2 bytes. Example:
            // 320x240 needs 115200.
            if (data == null || width == 0 || height == 0 || width % 2 != 0 || height % 2 != 0
                    || data.length != width * height * 3 / 2) {
                Logger.warn("YYVideo", "snapshot failed imageData.length=" + (data != null ? data.length : 0)
                        + " width=" + width + " height=" + height);
                return false;
            }
            // YuvImage is given NV21 below, so the planar data goes through convert420ptoNv21
            // first.
            VideoTransform.convert420ptoNv21(data, width, height);
            return new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), quality, stream);
        } catch (Exception e) {
            Logger.warnWithThrowable("YYVideo", "snapshot failed", e);
            return false;
        }
    }

    /**
     * When filled by getCameraPreviewFrame, yuvData holds only the luma plane.
     */
    public static class CameraPreviewFrame {
        public byte[] yuvData;
        public int width;
        public int height;
    }

    // copies the Y plane of the host's current camera frame into the given frame
    public void getCameraPreviewFrame(CameraPreviewFrame frame) {
        imageDataLock.lock();
        try {
            if (!mIsHost || glRenderData == null) {
                frame.height = 0;
                frame.width = 0;
                return;
            }
            int width = glRenderData.width;
            int height = glRenderData.height;
            if (frame.yuvData == null || frame.width * frame.height != width * height) {
                frame.yuvData = new byte[width * height];
            }
            frame.width = width;
            frame.height = height;
            glRenderData.imageYuvData.position(0);
            glRenderData.imageYuvData.get(frame.yuvData, 0, width * height);
        } catch (Exception e) {
            Logger.warn("YYVideo", "getCameraPreviewFrame");
            frame.height = 0;
            frame.width = 0;
        } finally {
            imageDataLock.unlock();
        }
    }

    GLSurfaceView.EGLConfigChooser mEglConfigChooser = new GLSurfaceView.EGLConfigChooser() {
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] mValue = new int[1];
            int[] mConfigSpec = new int[] {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            // First, find out how many configurations there are
            if (egl.eglChooseConfig(display, mConfigSpec, null, 0, mValue) == false) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            int numConfigs = mValue[0];

            // No matching config is treated as a hard failure rather than a null return.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, mValue) == false) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            // Return the first one with 8-bit red, green and blue
            for (int i = 0; i < numConfigs; i++) {
                int r=0;
                int g=0;
                int b=0;
                if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, mValue)) {
                    r = mValue[0];
                }
                if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_GREEN_SIZE, mValue)) {
                    g = mValue[0];
                }
                if (egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_BLUE_SIZE, mValue)) {
                    b = mValue[0];
                }
                if(r==8&&g==8&&b==8){
                    return configs[i];
                }
            }

            // Null is returned when no config is exactly 8-bit per channel.
            return null;
        }
    };
    private AtomicInteger mBlackFrameCounter = new AtomicInteger(0);
    private AtomicInteger mOtherFrameCounter = new AtomicInteger(0);
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95f;

    /**
     * Returns 0 when no frames were counted. Example: 19 black and 1 other gives 0.95. The two
     * counters are read separately, not as one snapshot.
     */
    public float blackFrameRatio() {
        float ratio = 0.0f;
        int blackFrameNum = mBlackFrameCounter.get();
        int otherFrameNum = mOtherFrameCounter.get();
        int totalFrame = blackFrameNum + otherFrameNum;
        if(totalFrame > 0){
            ratio = (float)blackFrameNum / (float)totalFrame;
        }
        return ratio;
    }

    private WeakReference<FrameStatusListener> mSharedContextHelper;
    private RenderStatusListener mRenderStatusListener;
}
