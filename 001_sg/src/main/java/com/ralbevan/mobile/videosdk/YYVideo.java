package com.ralbevan.mobile.videosdk;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.view.TextureView;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.core.VideoProxyHolder;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.BeautyEngine;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.EffectRenderer;
import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;

public class YYVideo extends YYVideoInterface {
    /**
     * Used only as a monitor; any object would do.
     */
    private final Object mCustomVideoCaptureLock = new byte[0];
    private OnVideoStatusListener mVideoStatusListener = null;
    private IVideoFrameObserver mVideoFrameObserver = null;

    interface ICameraCtrl {
        public boolean openCamera();

        public boolean openCamera(int cameraIndex, int width, int height)
                throws InvalidCameraIndexException;

        public void safeReleaseCamera();

        public boolean switchCamera(int cameraIndex);

        public void resumeCapture();

        public void pauseCapture();
    }

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int op);

        void onVideoStatusChange(int op, long arg1);

        void onVideoStatusChange(int op, long arg1, long arg2);

        void onVideoStatusChange(int op, List<IPInfo> ipInfos, long arg1, long arg2, byte[] data, int arg3, int arg4);

        void onVideoStatusChange(int op, long arg1, long arg2, short arg3);

        void onVideoStatusChange(int op, long[] args);
    }

    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6);
    }

    /**
     * Selects which ICameraCtrl the camera calls go through from now on.
     */
    public void enableCustomVideoCapture(boolean enable) {
        if (enable) {
            mCameraCtrl = mCustomCaptureCtrl;
        } else {
            mCameraCtrl = mDefaultCaptureCtrl;
        }
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
    }

    /**
     * One shared array is passed to every encode call instead of allocating one per frame.
     */
    int[] roiAndOrientationOutput = new int[7];

    /**
     * In custom mode there is no camera: both open calls report failure, switchCamera reports
     * success, and the rest are no-ops.
     */
    class CustomCaptureCtrl implements ICameraCtrl {
        private CustomCaptureCtrl() {
        }

        @Override
        public boolean openCamera() {
            return false;
        }

        @Override
        public boolean openCamera(int cameraIndex, int width, int height)
                throws InvalidCameraIndexException {
            return false;
        }

        @Override
        public void safeReleaseCamera() {
        }

        @Override
        public void resumeCapture() {
        }

        @Override
        public void pauseCapture() {
        }

        @Override
        public boolean switchCamera(int cameraIndex) {
            return true;
        }
    }

    public void setJoinPKChannelTs(long ts) {
        VideoCrossPlatformApi.instance().setPKChannelTs(ts);
    }

    // event notify
    public static final int OP_FIRST_IFRAME_ARRIVE = 5002;
    public static final int OP_NETWORK_CONNECTED = 5003;
    public static final int OP_NETWORK_DISCONNECTED = 5004;
    public static final int OP_REMOTE_VIDEO_RESOLUTION_CHANGED = 5005;
    public static final int OP_CAMERA_RESOLUTION_SET = 5006;
    public static final int OP_CAMERA_OPEN_ERROR = 5007;
    public static final int OP_REFRESH_STATISTICS = 5008;
    public static final int OP_REFRESH_LOSS_RATE = 5009;
    public static final int OP_NETWORK_RECONNECTING = 5010;
    public static final int OP_NETWORK_REQUEST_REGET = 5011;

    public static final int OP_ENCODE_SIZE_CHANGED = 5012;

    public static final int OP_ENCODE_ASM_DISABLED = 5013;
    public static final int OP_ENCODE_OUTPUT_DELAYED = 5014;
    public static final int OP_DECODE_OUTPUT_DELAYED = 5015;
    public static final int OP_SWENCODER_OVERSIZED = 5016;
    public static final int OP_ENCODE_INVALID_CODEC = 5017;
    public static final int OP_AUDIOLIB_NOT_LOADED = 5018;
    public static final int OP_UNSUPPORTED_CODEC_TYPE = 5019;
    public static final int OP_CAMERA_PREVIEW_DRAWN = 5020;
    public static final int OP_FIRST_FRAME_ASSEMBLED = 5021;
    public static final int OP_FIRST_IFRAME_ASSEMBLED = 5022;
    public static final int OP_VIDEO_MIX_INFO_CHANGED = 5023;
    public static final int OP_VIDEO_CROP_INFO_CHANGED = 5024;
    public static final int OP_VIDEO_ORIENTATION_CHANGED = 5025;
    public static final int OP_VIDEO_BLEND_UID_CHANGED = 5026;
    public static final int OP_UPSTREAM_BANDWIDTH_LOW = 5027;
    public static final int OP_UPSTREAM_BANDWIDTH_NORMAL = 5028;
    public static final int OP_PLAY_RECORD_PROCESS_DONE = 5029;
    public static final int OP_PLAY_RECORD_PROCESS_PERCENT = 5030;
    public static final int OP_VIDEO_RENDER_MODE_CHANGED = 5031;
    public static final int OP_INVALID_CAMERA_INDEX = 6002;
    public static final int OP_FIRST_PACKET_RECEIVED = 6003;
    public static final int OP_NETWORK_CONNECTED_TCP = 6004;
    public static final int OP_STATE_P2P_CONNECTED = 9000;
    public static final int OP_STATE_P2P_DISCONNECTED = 9001;
    public static final int OP_LOW_VIDEO_QUALITY = 10000;
    public static final int OP_NORMAL_VIDEO_QUALITY = 10001;
    public static final int OP_REMOTE_OPEN_AUTO_FLESH = 11000;
    public static final int OP_LOCAL_OPEN_AUTO_FLESH = 11001;

    public static final int OP_CAMERA_ORIENTATION_SET = 12000;
    public static final int OP_CONNECT_ERROR = 12001;
    public static final int OP_PK_STREAM_STATE_CHANGED = 12002;

    public static final int OP_REDIRECT_DIRECTORIP = 13000;
    public static final int OP_LOGIN_DIRECTOR_RES = 13001;

    public static final int OP_PLAY_SMOOTH_STATUS = 14000;

    public static final int OP_SUCCESS_VS_IP_REPORT = 16001;
    public static final int OP_FAIL_VS_IP_REPORT = 16002;
    public static final int OP_MEDIA_VIDEO_FLAG_REPORT = 16003;

    public static final int OP_RENDER_ENV_INIT_FAILED = 17000;

    public static final int OP_VIDEO_MIC_INFO_UPDATE = 18001;
    public static final int OP_VIDEO_ROOM_USER_LIST = 18002;
    public static final int OP_VIDEO_ENABLE_MIC_RES = 18003;
    public static final int OP_VIDEO_ENABLE_MIC_FAILED = 18004;
    public static final int OP_VIDEO_GET_USER_ROOM_LIST_FAILED = 18005;

    public static final int OP_KICKED = 19001;
    public static final int OP_VIDEO_ON_SOMEBODY_JOINEDCHANNEL = 19002;

    public enum VideoDisconnectErrorType {
        TOKEN_ERROR(401);

        private final int value;

        private VideoDisconnectErrorType(int value) {
            this.value = value;
        }

        public final int VideoDisconnectErrorType() {
            return value;
        }
    }

    static final String TAG = "YYVideo";

    static final int ANR_LIMIT_SECS = 5;

    /**
     * The ordinal is passed to yyvideo_encode. CENTER_CROP has ordinal 1, which equals its val, so
     * reordering the constants changes what the encoder receives.
     */
    public enum RenderMode {
        FIT_CENTER(0),     // 视频会被缩放到能在当前显示窗口中显示的最⼤⼤小，但是视频的尺⼨寸⽐例例会保持不不变，可能会有"⿊⻩黄框"。
        CENTER_CROP(1),    // 视频会被缩放到充满当前窗⼝口，两边会被裁剪，对于超出的视频图像像，不不会再被显示
        NONE(2);            //保持原始尺⼨寸⽐例例，画⾯面尺⼨寸会⼩小于等于窗⼝口尺⼨寸
        private int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Any value other than 0 or 1 maps to NONE.
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }
    }



    /**
     * The ordinal is passed to yyvideo_encode, so the order of these constants matters.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * The ordinal is passed to yyvideo_encode, so the order of these constants matters.
     */
    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    public static class CropInfo {
        public int widthBase;
        public int heightBase;
        public int cropLeft;
        public int cropTop;
        public int cropRight;
        public int cropBottom;

        @Override
        public String toString() {
            return "[" + widthBase + "x" + heightBase + "]" + cropLeft + "," + cropTop + "," + cropRight + "," + cropBottom;
        }
    }

    public enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

        /**
         * Unknown values fall back to STREAM_RENDER_MODE_FIRST, the same as 0.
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

    private boolean mIsSdkCreated = false;
    boolean mIsHost = false;
    /**
     * 1280 * 720 = 921,600 pixels.
     */
    private static final int DEFAULT_IMAGE_SIZE = 1280 * 720;
    private static final int MAX_CAPTURE_WIDTH = Integer.MAX_VALUE;
    int mMinCaptureWidth = 0;
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    private static final int CAMERA_SIZE_ALIGN = 16;
    int mMaxCaptureFrameRate = 0;
    int mCaptureWidth = 320;
    int mCaptureHeight = 240;
    int mPreferEncodeWidth = 320;
    int mPreferEncodeHeight = 180;
    int mEncodeWidth = 320;
    int mEncodeHeight = 180;
    int mEncodePictWidth = mEncodeWidth;
    int mEncodePictHeight = mEncodeHeight;
    boolean mCameraSupportTorch = false;
    int mDecodeWidth = 320;
    int mDecodeHeight = 240;
    private boolean portrait = false;
    private boolean upsideDown = false;
    boolean mFrontCamera = false;
    private boolean mFrontCameraMirrorImage = false;
    byte[] cameraBufData = null;
    Context mContext = null;
    private Messenger mMessenger = null;
    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;
    boolean isCamera2Supported = detectCamera2Support();
    volatile ICamera mCamera = null;
    final ReentrantLock cameraLock = new ReentrantLock();
    private int mCameraIndex = 0;
    private ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
    private ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;
    SurfaceTexture mSurfaceTexture;
    GLSurfaceView mShowView = null;
    RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;
    private GLES20ImageRender mShowViewGles20Render = null;
    TextureView mTextureView;
    TextureViewRender mRender;
    boolean running = false;
    private boolean mUseAutoExposure = false;
    private Rect mMeteringArea;
    private int evFinal = 0;
    private int evFrameCnt = 0;
    private volatile boolean mIsVideoMuted = false;
    private static final int FRAMES_NEED_CHECKED = 10;
    private int mFramesChecked;
    private boolean mCameraGranted;
    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;
    public long mGPUPreProcessWaitTime = 0L;
    public boolean mCanEnableFaceBeauty = true;
    public boolean mEnableFaceBeauty = false;
    private int mLutBeautifyStrength = 0;
    private int mSmoothStrength = 0;

    private final EffectRender mEffectRender;

    private boolean mShouldClearLutParams = false;

    private Yuv420pFrameProcessor
            mYuv420pFrameProcessor = new Yuv420pFrameProcessor();


    private byte[] mCacheYuv = null;

    private byte[] mCustomTransformedData = null;
    private byte[] mCustomRgbaData = null;
    private RgbaRenderFilter mCustomRenderFilter = null;
    private FrameBuffer2 mCustomFramebuffer = null;

    private BeautyEngine mARController;
    private LorleliaARController tobARcontroller;
    private boolean mARControllerInited = false;
    private int mBeautyMode = 1;
    /**
     * Repeated calls do nothing once initialised. The flag is set only when BeautyEngine returns a
     * controller, so a null result leaves a later call free to try again.
     */
    public void initArController(Context mContext){

            if (mARControllerInited) {
                return;
            }

            tobARcontroller=LorleliaARController.getARController();

            mARController = BeautyEngine.getInstance(mContext, mBeautyMode);
            Logger.info(TAG, "ARController create,mBeautyMode: " + mBeautyMode);
            if (mARController != null) {
            tobARcontroller.setController(mARController);
            // The helper is held through a WeakReference, so this object does not keep the
            // listener reachable.
            this.setSharedContextHelper(new WeakReference<SharedContextHelper>(mARController.getStatusListener()));
                EffectRenderer real;
                if ((real = mARController.getRenderer()) != null) {
                    mEffectRender.setARHandler(real);
                }
                mARControllerInited = true;

                }


    }

    /**
     * Destroys only after a successful init, and clears the flag so initArController can run
     * again.
     */
    public void unInitArController(){
        if (mARControllerInited) {
            if (tobARcontroller!=null){ tobARcontroller.destroy();
            }

            mARControllerInited = false;
        }
    }

    /**
     * Clears the bound target to opaque black, then draws the single texture between begin and end
     * of the filter.
     */
    private void drawWithTexture(int mTexture){
        int textures[] = new int[] { mTexture };
        mCustomRenderFilter.begin();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mCustomRenderFilter.draw(textures, null, null);
        mCustomRenderFilter.end();
    }

    public void sendCustomVideoCaptureTextureData(int textureID,final int width, final int height,final int rotation, boolean flip, final double referenceTimeMillisecond) {
        Logger.info(TAG, "sendCustomVideoCaptureTextureData  textureID = [" + textureID + "] width = [" + width + "] height = [" + height + "] "  + "referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
        // Frames are ignored unless the custom capture path is active.
        if (!isCustomCapture()) {
            Logger.warn(TAG, "sendCustomVideoCaptureTextureData is not on custom capture mode textureID = [" + textureID + "] width = [" + width + "] height = [" + height +  "] referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
            return;
        }
        boolean mirrored = flip;
        // Muted frames are dropped before any GL work is done.
        if (mIsVideoMuted) {
            Logger.warn(TAG, "sendCustomVideoCaptureTextureData: video is muted");
            return;
        }
        // Zero-sized frames are dropped before any GL resource is created or resized.
        if (width == 0 || height == 0) {
            Logger.warn(TAG, "sendCustomVideoCaptureTextureData: size error " + "w " + width + " h " + height);
            return;
        }
        // The filter, framebuffer and conversion buffers are only touched under
        // mCustomVideoCaptureLock.
        synchronized (mCustomVideoCaptureLock) {
            // The filter is created on the first frame. Because this method issues GLES20 calls,
            // it must run on a thread with a current GL context.
            if (mCustomRenderFilter == null) {
                mCustomRenderFilter = new RgbaRenderFilter((byte) 0);
                mCustomRenderFilter.init();
            }
            // A filter whose init failed stays non-null, so every later frame logs this error and
            // returns without retrying init.
            if (!mCustomRenderFilter.isInitialized()) {
                Logger.error(TAG, "sendCustomVideoCaptureTextureData failed to initialize RgbaRenderFilter");
                return;
            }
            // The framebuffer and RGBA buffer are rebuilt only when the frame size changes or no
            // framebuffer exists. If init fails, mCustomFramebuffer stays null and the raw size is
            // left unchanged, so the next frame tries again.
            if (width != mCameraRawWidth || height != mCameraRawHeight || mCustomFramebuffer == null) {
                if (mCustomFramebuffer != null) {
                    Logger.warn(TAG, "sendCustomVideoCaptureTextureData: mCustomFramebuffer first");
                    mCustomFramebuffer.release();
                }
                Logger.info(TAG, "sendCustomVideoCaptureTextureData: width and height changed");
                mCustomFramebuffer = new FrameBuffer2();
                mCustomFramebuffer.init(width, height);
                if (!mCustomFramebuffer.isInitialized()) {
                    mCustomFramebuffer = null;
                }
                if (mCustomFramebuffer == null) {
                    Logger.error(TAG, "sendCustomVideoCaptureTextureData init frameBuffer failed");
                    return;
                }
                mCameraRawWidth = width;
                mCameraRawHeight = height;
                // RGBA needs 4 bytes per pixel, so a 1280x720 frame needs 1280 * 720 * 4 =
                // 3,686,400 bytes. readPixels fills this buffer at that size.
                mCustomRgbaData = new byte[mCameraRawWidth * mCameraRawHeight * 4];
            }
            mCaptureWidth = width;
            mCaptureHeight = height;
            byte[] cameraBufData = mYuv420pFrameProcessor.getCameraBufData();
            GLES20.glViewport(0, 0, mCameraRawWidth, mCameraRawHeight);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mCustomFramebuffer.bind();
            int err;
            err = GLES20.glGetError();
            drawWithTexture(textureID);
            err = GLES20.glGetError();
            // Pixels must be read while the offscreen framebuffer is still bound, so this call has
            // to come before unbind.
            mCustomFramebuffer.readPixels(mCustomRgbaData);
            err = GLES20.glGetError();
            mCustomFramebuffer.unbind();
            err = GLES20.glGetError();
            AutoToucherWrapper.bigo_rgbaToYuv420(cameraBufData, ByteBuffer.wrap(mCustomRgbaData), mCameraRawWidth, mCameraRawHeight, mCameraRawWidth, 601);
            mCaptureWidth = width;
            mCaptureHeight = height;
            // Only 0, 90, 180 and 270 are recognised. Any other value is logged and treated as
            // upright portrait (0).
            if (rotation == 0) {
                portrait = true;
                upsideDown = false;
            } else if (rotation == 90) {
                portrait = false;
                upsideDown = false;
            } else if (rotation == 180) {
                portrait = true;
                upsideDown = true;
            } else if (rotation == 270) {
                portrait = false;
                upsideDown = true;
            } else {
                portrait = true;
                upsideDown = false;
                Logger.error(TAG, "sendCustomVideoCaptureTextureData: rotation only support 0,90,180,270");
            }
            if (portrait == true) {
                if (upsideDown == true) {
                    VideoTransform.upsideDownYv12(this.cameraBufData, mCameraRawWidth, mCameraRawHeight);
                }
            }
            else {
                // A YUV 4:2:0 frame takes width * height * 3 / 2 bytes, so 1280x720 needs
                // 1,382,400. The buffer is reused while its length matches and reallocated
                // otherwise.
                if (mCustomTransformedData == null || mCustomTransformedData.length != mCameraRawWidth * mCameraRawHeight * 3 / 2){
                    mCustomTransformedData = new byte[mCameraRawWidth * mCameraRawHeight * 3 / 2];
                }
                if (upsideDown == true){
                    AutoToucherWrapper.bigo_rotate270(mCustomTransformedData, this.cameraBufData, mCameraRawWidth, mCameraRawHeight);
                } else {
                    AutoToucherWrapper.bigo_rotate90(mCustomTransformedData, this.cameraBufData, mCameraRawWidth, mCameraRawHeight);
                }
                // swap buffers so the rotated frame becomes the frame to encode
                byte[] temp = mCustomTransformedData;
                mCustomTransformedData = this.cameraBufData;
                this.cameraBufData = temp;
                // A 90 or 270 rotation swaps the capture dimensions, so a 1280x720 input is
                // reported onward as 720x1280.
                int tempWidth = mCaptureWidth;
                mCaptureWidth = mCaptureHeight;
                mCaptureHeight = tempWidth;
            }
            // The size is sent after any swap, so it always matches the orientation the frame is
            // finally in.
            VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1, mCaptureWidth, mCaptureHeight);
            if (mirrored == true) {
                VideoTransform.convertMirroredImageYv12(this.cameraBufData, mCaptureWidth, mCaptureHeight);
            }
        }
        // referenceTimeMillisecond is only logged. The encode timestamp always comes from the
        // proxy clock.
        long millisecond = VideoProxyHolder.getProxy().yyvideo_get_millisecond_timestamp();
        // This runs after the lock is released. The rotation, mirroring and raw-size state set
        // inside the lock are not held while encoding.
        VideoProxyHolder.getProxy().yyvideo_encode(cameraBufData, mCaptureWidth, mCaptureHeight, millisecond, mirrored, mIsVideoMuted,
                0, Orientation.PORTRAIT.ordinal(),
                VideoProxyHolder.getProxy().fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, mirrored);
    }

}
