/*
 * Drives local camera capture, custom capture input and remote decoded frames for a video session,
 * passing them to the native media layer and to GLES renderers. Camera frames enter
 * Yuv420pFrameProcessor, which scales, rotates and mirrors them by swapping buffers, then hands
 * each to the effect renderer or, through the frameToBeProcessed mailbox, to two BeautifyThread
 * workers that encode in arrival order and, for the host, publish a preview into glRenderData.
 * Decoded remote frames arrive through mDecodeCallback into glRenderData or per-uid renderDataMap
 * entries, and renderers swap these with their read-side copies in prepareRenderDataListener under
 * imageDataLock. Native events reach EventHandler as Messages on a handler thread and are
 * forwarded to OnVideoStatusListener. bind() must come before camera or view work, since it
 * creates that thread, registers the decode callback and makes the preview SurfaceTexture;
 * unbind() and unbindForResident() tear that state down.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import com.ralbevan.mobile.HostChecker;
import com.ralbevan.mobile.audio.BuildInfo;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import sg.lorlelia.beautysdk.BeautyEngine;
import sg.lorlelia.beautysdk.EffectRenderer;
import sg.lorlelia.beautysdk.EnvInitListener;
import sg.lorlelia.beautysdk.FrameStatusListener;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;
import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;
import sg.lorlelia.beautysdk.jni.VideoTools;

/**
 * Integer values passed to the native layer come from the ordinal() of the nested enums, so
 * reordering or inserting constants in RenderMode, Orientation or OrientationFlag changes what is
 * sent.
 *
 * 音视频功能提供类
 */
public class YYVideo extends YYVideoInterface {
    /**
     * Monitor for the custom-capture GL filter, framebuffer and readback arrays.
     * sendCustomVideoCaptureTextureData holds it while drawing and converting a frame, and
     * unbindForResident holds it while releasing them, so a release cannot interleave with a frame
     * in progress. The zero-length byte array serves only as the lock object.
     */
    private final Object mCustomVideoCaptureLock = new byte[0];
    /**
     * Single receiver for every status code, assigned by setVideoStatusListener. Several callers
     * copy it into a local before the null check, so a concurrent reset to null between the check
     * and the call cannot throw there.
     */
    private OnVideoStatusListener mVideoStatusListener = null;
    /**
     * Called from onNonemptyFrame with the final rotated and mirrored camera frame, before effect
     * rendering or encoding; it runs while cameraLock is held.
     */
    private IVideoFrameObserver mVideoFrameObserver = null;

    /**
     * Capture strategy. CameraCtrl drives the device camera, and CustomCaptureCtrl does nothing
     * because frames are pushed in by the sendCustomVideoCapture methods. Public camera calls on
     * YYVideo go through mCameraCtrl, so switching the strategy changes what pauseCapture,
     * resumeCapture and switchCamera do.
     */
    interface ICameraCtrl {
        public boolean openCamera();

        /**
         * Opens cameraIndex and configures its preview for the preferred width and height. Returns
         * false when the camera cannot be opened or configured. Throws when opening succeeded but
         * the preview could not start, which callers treat as a reason to retry with index 0.
         */
        public boolean openCamera(int cameraIndex, int width, int height)
                throws InvalidCameraIndexException;

        public void safeReleaseCamera();

        public boolean switchCamera(int cameraIndex);

        public void resumeCapture();

        public void pauseCapture();
    }

    /*
     * Users who need to be notified when the video status changes should implement this interface.
     */
    public interface OnVideoStatusListener {
        /**
         * 
         * @param statusCode 状态码
         */
        void onVideoStatusChange(int op);
        
        /**
         * 
         * @param statusCode 状态码
         * @param msg 参数值
         */
        void onVideoStatusChange(int op, long arg1);
        
        /**
         * 
         * @param statusCode 状态码
         */
        void onVideoStatusChange(int op, long arg1, long arg2);
        
        /**
         * 
         * @param statusCode 状态码
         */
        void onVideoStatusChange(int op, List<IPInfo> ipInfos, long arg1, long arg2, byte[] data, int arg3, int arg4);
        
        /**
         * 
         * @param statusCode 状态码
         */
        void onVideoStatusChange(int op, long arg1, long arg2, short arg3);
        
        /** 
         * 
         * @param statusCode 状态码
         * @param uids 用户ID
         */
        void onVideoStatusChange(int op, long[] args);
    }

    /**
     * Argument order as passed by onNonemptyFrame: frame array, 0, width, height, array length, 0,
     * and SystemClock.elapsedRealtime() in milliseconds. Width and height are the values after
     * rotation.
     */
    public interface IVideoFrameObserver {
        void onCaptureVideoFrame(byte[] data, int arg1, int arg2, int arg3, int arg4, int arg5, long arg6);
    }

    /**
     * Only swaps the control object and does not touch a camera that is already open.
     * isCustomCapture compares against the chosen object. That comparison gates both
     * sendCustomVideoCapture methods and stops the frame processor from skipping black or green
     * startup frames.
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
     * Output array filled by yyvideo_encode. BeautifyThread reads entries 0 to 5 as crop base
     * width, base height, left, top, right and bottom, and entry 6 as orientation, then feeds them
     * to setCropInfoOrientation when acting as host.
     */
    int[] roiAndOrientationOutput = new int[7];

    /**
     * Control for custom capture. There is no device to open, pause or release, so openCamera
     * reports false and switchCamera reports true, letting a switch request succeed without
     * effect.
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
    /**
     * Event codes that arrive as Message.what from the native side and are handed to
     * OnVideoStatusListener. EventHandler and the render callbacks compare literal numbers (5020,
     * 5023, 5026 and others) instead of these names, so the values must not change.
     */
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

    /**
     * On 12000, EventHandler reopens the camera if one is open. 12001 is forwarded with its info
     * truncated to int. 12002 is raised by the decode callback when the stream enters or leaves PK
     * mode, with argument 1 or 0.
     */
    public static final int OP_CAMERA_ORIENTATION_SET = 12000;
    public static final int OP_CONNECT_ERROR = 12001;
    public static final int OP_PK_STREAM_STATE_CHANGED = 12002;

    /**
     * 13000 carries a server list that EventHandler rebuilds into IPInfo objects; 13001 carries
     * uid, sid and a short result code.
     */
    public static final int OP_REDIRECT_DIRECTORIP = 13000;
    public static final int OP_LOGIN_DIRECTOR_RES = 13001;

    public static final int OP_PLAY_SMOOTH_STATUS = 14000;

    public static final int OP_SUCCESS_VS_IP_REPORT = 16001;
    public static final int OP_FAIL_VS_IP_REPORT = 16002;
    public static final int OP_MEDIA_VIDEO_FLAG_REPORT = 16003;

    /**
     * Raised by the effect renderer's EnvInitListener when its rendering environment fails to
     * initialise.
     */
    public static final int OP_RENDER_ENV_INIT_FAILED = 17000;

    /**
     * These five codes are forwarded unchanged with the long array found under the key "infos".
     */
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

        /**
         * Returns the code given in the constructor, 401 for TOKEN_ERROR; the accessor carries the
         * enum's own name.
         */
        public final int VideoDisconnectErrorType() {
            return value;
        }
    }

    static final String TAG = "YYVideo";

    static final int ANR_LIMIT_SECS = 5;

    public enum RenderMode {
        /**Scale the video uniformly (maintain the video’s aspect ratio) so that both dimensions
           (width and height) of the video will be equal to or less than the corresponding
           dimension of the view.
          */
        FIT_CENTER(0),     // 视频会被缩放到能在当前显示窗口中显示的最⼤⼤小，但是视频的尺⼨寸⽐例例会保持不不变，可能会有"⿊⻩黄框"。
        CENTER_CROP(1),    // 视频会被缩放到充满当前窗⼝口，两边会被裁剪，对于超出的视频图像像，不不会再被显示
        NONE(2);            //保持原始尺⼨寸⽐例例，画⾯面尺⼨寸会⼩小于等于窗⼝口尺⼨寸
        /**
         * Holds the constructor code, but values sent to native use ordinal(). For all three
         * constants the ordinal equals this code (0, 1, 2).
         */
        private int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Maps 0 to FIT_CENTER, 1 to CENTER_CROP, and every other value, negatives included, to
         * NONE. Because it takes an int, it overloads the generated valueOf(String) rather than
         * replacing it.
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
     * Only ordinal() crosses to native: PORTRAIT is 0 and LANDSCAPE 1. setCropInfoOrientation
     * accepts an incoming byte only within that range.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * Ordinals 0, 1 and 2 are sent to native. setCropInfoOrientation does not count a change to
     * NONE as an orientation event, so 5025 is raised only for a change to one of the other two
     * flags or for an Orientation change.
     */
    public enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    /**
     * Crop rectangle inside a frame of widthBase by heightBase. setCropInfoOrientation builds it
     * only after checking 0 <= cropLeft < cropRight < widthBase and 0 <= cropTop < cropBottom <
     * heightBase. Example toString output: [720x1280]0,100,719,1180.
     */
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

    /**
     * render mode priority
     */
    public enum RenderModePriority {
        STREAM_RENDER_MODE_FIRST,
        SHOW_VIEW_RENDER_MODE_FIRST;

        /**
         * Maps 1 to SHOW_VIEW_RENDER_MODE_FIRST and every other value, including out-of-range
         * ones, to STREAM_RENDER_MODE_FIRST.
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

    /**
     * Set at the end of bind() and cleared by unbind(). bind() returns early while it is set, and
     * the mute, mic and room-list calls reach native only while it is set. unbindForResident
     * leaves it true.
     */
    private boolean mIsSdkCreated = false;

    // ------------------------------------camera control-----------------------------------------------

    // camera parameters
    boolean mIsHost = false;
    private static final int DEFAULT_IMAGE_SIZE = 1280 * 720;
    private static final int MAX_CAPTURE_WIDTH = Integer.MAX_VALUE;
    /**
     * Lower bound on preview width used by MyOptimalViewSizeSelector, which picks only sizes
     * strictly wider than it. onEmptyFrame raises it to the current width and reopens the camera.
     * Integer.MAX_VALUE marks that no size is left, after which an empty frame reports 5007
     * instead. stopVideoForResident puts it back to 0.
     */
    int mMinCaptureWidth = 0;
    /**
     * Size of the buffer delivered by the camera or the custom texture path, in the camera's own
     * orientation once the selector swaps landscape sizes back. getCameraBufData sizes the I420
     * frame buffer as width*height*3/2 from these.
     */
    private int mCameraRawWidth = 0;
    private int mCameraRawHeight = 0;
    /**
     * Part of the raw frame that has the preferred encode aspect ratio. The selector computes it
     * for large preferred sizes, and it is passed to VideoTools.scale whenever the raw size
     * differs from the capture size.
     */
    private int mCameraRawRegionWidth;
    private int mCameraRawRegionHeight;
    private static final int CAMERA_SIZE_ALIGN = 16;
    /**
     * Clamped by setConfigEncParam: non-positive input becomes -1 and values above 30 become 30.
     * It is passed to configPreviewSize at the next camera open.
     */
    int mMaxCaptureFrameRate = 0;
    /**
     * Frame size after scaling but before rotation. For landscape frames onNonemptyFrame rotates
     * by 90 or 270 degrees, so the encoded width is mCaptureHeight. setCaptureSize and
     * getCameraOpenWidth swap the pair for the same reason.
     */
    int mCaptureWidth = 320;
    int mCaptureHeight = 240;	
    
    /** 首选编码宽高，打开摄像头时使用 */
    int mPreferEncodeWidth = 320;
    int mPreferEncodeHeight = 180;
    /**
     * Updated from native on event 5012, and only when native reports a positive size.
     */
    int mEncodeWidth = 320;
    int mEncodeHeight = 180;
    /**
     * Encode picture size. The selector sets it to the preferred aspect ratio fitted inside the
     * chosen preview size, and event 5012 refreshes it. It travels to BeautifyThread inside each
     * FrameBuffer, and the host preview stores it as encWidthForShow and encHeightForShow.
     */
    int mEncodePictWidth = mEncodeWidth;
    int mEncodePictHeight = mEncodeHeight;
    /**
     * Set by doWithTorch at every open; enableTorch does nothing while it is false.
     */
    boolean mCameraSupportTorch = false;
    /**
     * Size of the latest decoded remote frame, or of the first atlas tile (0 when there is none).
     * A change in onDecodeCallback makes renderers update their display and raises 5005.
     * getRemoteWidth and getRemoteHeight return it.
     */
    int mDecodeWidth = 320;
    int mDecodeHeight = 240;
    /**
     * Rotation state, set by doWithOrientation or by the rotation argument of
     * sendCustomVideoCaptureTextureData. 0 degrees is portrait, 90 landscape, 180 portrait and
     * upside down, 270 landscape and upside down. Upside-down portrait frames are flipped in
     * place; landscape frames are rotated by 270 if upside down, otherwise by 90.
     */
    private boolean portrait = false;
    private boolean upsideDown = false;
    /**
     * Facing of the open camera, set by doWithOrientation and cleared on release. It decides
     * mirroring for encoding, and renderers read it through ICameraPropertyGetter.
     */
    boolean mFrontCamera = false;
    /**
     * When true with a front camera, each camera frame is mirrored in place before it is handed
     * off. The mirror argument of yyvideo_encode then becomes false, because the mirroring is
     * already done.
     */
    private boolean mFrontCameraMirrorImage = false;
    /**
     * Current frame buffer. It is swapped, not copied: scaling, rotation and updateFrameInfo
     * exchange it with other arrays, so after a frame is handed off the field holds a different
     * array. getCameraBufData allocates or grows it.
     */
    byte[] cameraBufData = null;
    Context mContext = null;
    /**
     * Wraps mHandler and is registered with the native proxy in bind(), so native events arrive as
     * Messages handled by EventHandler.
     */
    private Messenger mMessenger = null;
    /**
     * Thread whose looper runs EventHandler. Camera open and release are marshalled onto it, and
     * CameraCtrl compares Looper.myLooper() with it to decide whether to run inline or post and
     * wait.
     */
    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;
    /**
     * true selects CameraImpl2 with YUV_420_888 frames; false selects CameraImpl with NV21.
     * enableCamera2API can turn it off, but cannot turn it on where detection fails. It is read at
     * each open.
     */
    boolean isCamera2Supported = detectCamera2Support();

    /**
     * Written by camera open on the handler thread and read by capture, control and callback
     * threads. Code that checks it and then uses the camera holds cameraLock.
     */
    volatile ICamera mCamera = null;
    // guards access to mCamera
    final ReentrantLock cameraLock = new ReentrantLock();
    /**
     * Index used by the no-argument openCamera. It changes only after a successful open, through
     * setCameraIndex, or to 0 when a failed open falls back to the first camera.
     */
    private int mCameraIndex = 0;
    private ICameraCtrl mCustomCaptureCtrl = new CustomCaptureCtrl();
    private ICameraCtrl mDefaultCaptureCtrl = new CameraCtrl();
    /**
     * Current strategy, compared by identity in isCustomCapture and in onNonemptyFrame;
     * stopVideoForResident forces it back to the default.
     */
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;
    /**
     * Created in bind() and given to every opened camera with setSurfaceTexture as its preview
     * target; unbind() releases it and sets it to null.
     */
    SurfaceTexture mSurfaceTexture;

    // show view related members
    GLSurfaceView mShowView = null;
    /**
     * Passed to the renderer before each draw in onPreparingRenderData; setShowViewRenderMode
     * changes it and refreshes the main renderer.
     */
    RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    /**
     * Passed to the renderer before each draw, together with mStreamRenderMode, to settle which
     * render mode applies.
     */
    RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;

    //render
    private GLES20ImageRender mShowViewGles20Render = null;
    /**
     * TextureView used instead of a GLSurfaceView; onDecodeCallback accepts frames when either
     * view is set.
     */
    TextureView mTextureView;
    /**
     * Renderer for the TextureView path; setShowView(TextureView) reuses one found in the view's
     * tag.
     */
    TextureViewRender mRender;

    // service status flags
    boolean running = false;
    /**
     * When set, releasing the camera stops face detection first. It is cleared at open if the
     * camera lacks face detection, and also by bind and stopVideoForResident.
     */
    private boolean mUseAutoExposure = false;
    /**
     * Last face rectangle reported by FaceDetectionListener.
     */
    private Rect mMeteringArea;
    private int evFinal = 0;
    private int evFrameCnt = 0;
    /**
     * volatile because camera, worker and custom-capture threads all read it. Custom-capture
     * frames are dropped while muted; camera frames still go to yyvideo_encode, carrying the muted
     * flag.
     */
    private volatile boolean mIsVideoMuted = false;
    private static final int FRAMES_NEED_CHECKED = 10;
    /**
     * Camera permission check: the first 10 frames after each open are scanned for any non-zero
     * byte. Finding one sets mCameraGranted and jumps the count to 10; ten all-zero frames raise
     * 5007 once.
     */
    private int mFramesChecked;
    private boolean mCameraGranted;
    /**
     * Latched to true by EventHandler on events 5013 to 5018; no method here resets them.
     */
    public boolean mEncodeASMDisabled = false;
    public boolean mEncodeOutputDelayed = false;
    public boolean mDecodeOutputDelayed = false;
    public boolean mSWEncoderOversized = false;
    public boolean mEncodeInvalidCodec = false;
    public boolean mAudioLibNotLoaded = false;
    public long mGPUPreProcessWaitTime = 0L;


    // 美颜特效是否可用,能力和cpu负载
    public boolean mCanEnableFaceBeauty = true;
    // 视频流是否启用了美颜
    public boolean mEnableFaceBeauty = false;
    private int mLutBeautifyStrength = 0;
    /**
     * smooth strength from -100 to 0
     * 0 means no effect
     */
    private int mSmoothStrength = 0;

    /**
     * GLES20 img render
     */
    private final EffectRender mEffectRender;

    /**
     * True only during the safeReleaseCamera calls inside stopVideo and stopVideoForResident.
     * releaseEffectRender therefore clears LUT parameters and tears down the beauty engine only on
     * a full stop, not on camera switches or pauses.
     */
    private boolean mShouldClearLutParams = false;

    /**
     * Frame callback given to each opened camera through setFrameProcessor; the custom texture
     * path also borrows its buffer through getCameraBufData.
     */
    private Yuv420pFrameProcessor
            mYuv420pFrameProcessor = new Yuv420pFrameProcessor();


    /**
     * I420 conversion target for RGBA32 custom frames, reallocated only when width*height*3/2
     * changes.
     */
    private byte[] mCacheYuv = null;

    //custom render
    private byte[] mCustomTransformedData = null;
    /**
     * readPixels target of width*height*4 bytes, reallocated together with the framebuffer when
     * the custom texture size changes.
     */
    private byte[] mCustomRgbaData = null;
    /**
     * Created on the first custom texture frame and used on that caller's GL context; released
     * under mCustomVideoCaptureLock in unbindForResident.
     */
    private RgbaRenderFilter mCustomRenderFilter = null;
    /**
     * Offscreen target that the custom texture is drawn into and read back from; recreated when
     * the size changes.
     */
    private FrameBuffer2 mCustomFramebuffer = null;

    /**
     * Beauty engine created in initArController. When non-null it processes custom raw frames and
     * receives each camera frame through its renderer.
     */
    private BeautyEngine mARController;
    /**
     * Controller wrapper obtained from the static getARController(); it holds mARController and is
     * destroyed by unInitArController.
     */
    private LorleliaARController tobARcontroller;
    /**
     * Set once the engine has been created and wired up, so later initArController calls return at
     * once.
     */
    private boolean mARControllerInited = false;
    /**
     * Mode passed to BeautyEngine.getInstance; the constructor assigns it before calling
     * initArController.
     */
    private int mBeautyMode = 1;
    /**
     * Idempotent once it succeeds. It creates the engine and hands it to the controller wrapper.
     * It registers the engine's status listener as the shared-context helper that is later given
     * to mEffectRender.init, and attaches the engine's renderer to mEffectRender. If getInstance
     * returns null, the flag stays false and the next call tries again. It runs from the
     * constructor and from initEffectRender at every camera open.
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
            this.setSharedContextHelper(new WeakReference<FrameStatusListener>(mARController.getStatusListener()));
                EffectRenderer real;
                if ((real = mARController.getRenderer()) != null) {
                    mEffectRender.setARHandler(real);
                }
                mARControllerInited = true;

                }


    }

    /**
     * Called from releaseEffectRender on a full stop. It destroys the wrapper and clears the flag
     * so the next initArController builds the engine afresh.
     */
    public void unInitArController(){
        if (mARControllerInited) {
            if (tobARcontroller!=null){ tobARcontroller.destroy();
            }

            mARControllerInited = false;
        }
    }

    /**
     * Clears whichever framebuffer is bound to opaque black, then draws textureID with the RGBA
     * filter. sendCustomVideoCaptureTextureData binds mCustomFramebuffer before calling it so the
     * pixels can be read back.
     */
    private void drawWithTexture(int mTexture){
        int textures[] = new int[] { mTexture };
        mCustomRenderFilter.begin();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mCustomRenderFilter.draw(textures, null, null);
        mCustomRenderFilter.end();
    }

    /**
     * Turns a GL texture into an encoded frame. It must run on a thread whose current GL context
     * can use textureID: the texture is drawn into an offscreen framebuffer, read back as RGBA and
     * converted to I420 with the BT.601 matrix. Frames are dropped when custom capture is off,
     * video is muted, or a side is 0. rotation maps to portrait and upsideDown as in
     * doWithOrientation; other values act as 0 and are logged. flip mirrors the frame and is
     * passed as the mirror flags.
     */
    public void sendCustomVideoCaptureTextureData(int textureID,final int width, final int height,final int rotation, boolean flip, final double referenceTimeMillisecond) {
        Logger.info(TAG, "sendCustomVideoCaptureTextureData  textureID = [" + textureID + "] width = [" + width + "] height = [" + height + "] "  + "referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
        if (!isCustomCapture()) {
            Logger.warn(TAG, "sendCustomVideoCaptureTextureData is not on custom capture mode textureID = [" + textureID + "] width = [" + width + "] height = [" + height +  "] referenceTimeMillisecond = [" + referenceTimeMillisecond + "] ");
            return;
        }
        boolean mirrored = flip;
        if (mIsVideoMuted) {
            Logger.warn(TAG, "sendCustomVideoCaptureTextureData: video is muted");
            return;
        }
        if (width == 0 || height == 0) {
            Logger.warn(TAG, "sendCustomVideoCaptureTextureData: size error " + "w " + width + " h " + height);
            return;
        }
        // The filter, framebuffer and frame buffers are used under this monitor; encoding happens
        // after it is released.
        synchronized (mCustomVideoCaptureLock) {
            if (mCustomRenderFilter == null) {
                mCustomRenderFilter = new RgbaRenderFilter((byte) 0);
                mCustomRenderFilter.init();
            }
            if (!mCustomRenderFilter.isInitialized()) {
                Logger.error(TAG, "sendCustomVideoCaptureTextureData failed to initialize RgbaRenderFilter");
                return;
            }
            // The framebuffer and readback array are rebuilt when the size changes or none exists
            // yet. The new size is kept in mCameraRawWidth and mCameraRawHeight, which
            // getCameraBufData also uses to size its buffer.
            if (width != mCameraRawWidth || height != mCameraRawHeight || mCustomFramebuffer == null) {
                if (mCustomFramebuffer != null) {
                    Logger.warn(TAG, "sendCustomVideoCaptureTextureData: mCustomFramebuffer first");
                    mCustomFramebuffer.release();
                }
                Logger.info(TAG, "sendCustomVideoCaptureTextureData: width and height changed");
                mCustomFramebuffer = new FrameBuffer2();
                mCustomFramebuffer.init(width, height);
                // A framebuffer that failed to initialise is discarded, so the next frame tries
                // again.
                if (!mCustomFramebuffer.isInitialized()) {
                    mCustomFramebuffer = null;
                }
                if (mCustomFramebuffer == null) {
                    Logger.error(TAG, "sendCustomVideoCaptureTextureData init frameBuffer failed");
                    return;
                }
                mCameraRawWidth = width;
                mCameraRawHeight = height;
                mCustomRgbaData = new byte[mCameraRawWidth * mCameraRawHeight * 4];
            }
            mCaptureWidth = width;
            mCaptureHeight = height;
            // Fetched after the size update above, so getCameraBufData grows the buffer to at
            // least width*height*3/2 bytes. At this point the local and this.cameraBufData are the
            // same array.
            byte[] cameraBufData = mYuv420pFrameProcessor.getCameraBufData();
            // The viewport matches the frame, so the draw fills the framebuffer pixel for pixel.
            GLES20.glViewport(0, 0, mCameraRawWidth, mCameraRawHeight);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mCustomFramebuffer.bind();
            int err;
            err = GLES20.glGetError();
            drawWithTexture(textureID);
            err = GLES20.glGetError();
            mCustomFramebuffer.readPixels(mCustomRgbaData);
            err = GLES20.glGetError();
            mCustomFramebuffer.unbind();
            err = GLES20.glGetError();
            // Stride equals the width in pixels; the I420 result goes into the frame processor's
            // buffer.
            VideoTools.rgbaToYuv420(cameraBufData, ByteBuffer.wrap(mCustomRgbaData), mCameraRawWidth, mCameraRawHeight, mCameraRawWidth, 601);
            mCaptureWidth = width;
            mCaptureHeight = height;
            // Example: rotation 90 on a 640x480 texture means landscape. The frame is rotated 90
            // degrees into a second buffer and the encoded size becomes 480x640.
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
                    VideoTools.upsideDownYv12(this.cameraBufData, mCameraRawWidth, mCameraRawHeight);
                }
            }
            else {
                // Rotation needs a second buffer of the same I420 size. It is kept between calls
                // and reallocated only when the size changes.
                if (mCustomTransformedData == null || mCustomTransformedData.length != mCameraRawWidth * mCameraRawHeight * 3 / 2){
                    mCustomTransformedData = new byte[mCameraRawWidth * mCameraRawHeight * 3 / 2];
                }
                if (upsideDown == true){
                    VideoTools.rotate270(mCustomTransformedData, this.cameraBufData, mCameraRawWidth, mCameraRawHeight);
                } else {
                    VideoTools.rotate90(mCustomTransformedData, this.cameraBufData, mCameraRawWidth, mCameraRawHeight);
                }
                // swap buffers so the rotated frame becomes the frame to encode
                byte[] temp = mCustomTransformedData;
                mCustomTransformedData = this.cameraBufData;
                this.cameraBufData = temp;
                int tempWidth = mCaptureWidth;
                mCaptureWidth = mCaptureHeight;
                mCaptureHeight = tempWidth;
            }
            // Tells native the size actually being encoded, after any swap.
            VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1, mCaptureWidth, mCaptureHeight);
            // Mirroring runs on the rotated frame, using the swapped dimensions.
            if (mirrored == true) {
                VideoTools.convertMirroredImageYv12(this.cameraBufData, mCaptureWidth, mCaptureHeight);
            }
        }
        // Encoding runs outside the monitor and reads the field cameraBufData, which after a swap
        // holds the rotated frame. The frame is stamped with the native millisecond clock;
        // referenceTimeMillisecond appears only in the log.
        long millisecond = VideoProxyHolder.getProxy().yyvideo_get_millisecond_timestamp();
        VideoProxyHolder.getProxy().yyvideo_encode(cameraBufData, mCaptureWidth, mCaptureHeight, millisecond, mirrored, mIsVideoMuted,
                0, Orientation.PORTRAIT.ordinal(),
                VideoProxyHolder.getProxy().fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal() : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, mirrored);
    }

    /**
     * Background image for renderers, guarded by mBGDataLock; onPreparingRenderData hands the
     * reference to the renderer before each draw.
     */
    private BackgroundData mBackgroundData = null;
    ReentrantLock mBGDataLock = new ReentrantLock();
    /**
     * Write side of the shared frame: decode callbacks, the host's BeautifyThread and screen
     * capture fill it under imageDataLock. onPreparingRenderData swaps it with glRenderDataToShow
     * when it holds an unrendered frame, so the two objects alternate roles as a double buffer.
     */
    private RenderData glRenderData;
    /**
     * Read side of the shared frame, drawn by the main renderer; see the swap in
     * onPreparingRenderData.
     */
    private RenderData glRenderDataToShow;

    /**
     * Guards glRenderData, the per-uid maps and glSurfaceViewMap, including the swap in
     * onPreparingRenderData. Every renderer receives this lock, and unbindForResident replaces the
     * maps while holding it.
     */
    ReentrantLock imageDataLock = new ReentrantLock();

    /**
     * Per-uid write side for views registered with setupRemoteView, filled by atlas frames.
     * renderDataToShowMap is the matching read side, and its entries swap with these like
     * glRenderData does. initRenderMapData creates an entry for the same uid in both maps
     * together.
     */
    private Map<Long, RenderData> renderDataMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<Long, RenderData>();

    /**
     * Screen capture frames only feed the black-frame counters here, classified by
     * VideoTools.IsBlackFrame using BLACK_LEVEL and BLACK_RATIO.
     */
    ScreenCaptureController.ScreenCaptureCallback mCallback = new ScreenCaptureController.ScreenCaptureCallback() {
        @Override
        public void onCaptureFrame(byte[] yuv, int width, int height) {
            if (VideoTools.IsBlackFrame(yuv, width, height, BLACK_LEVEL, BLACK_RATIO))
                mBlackFrameCounter.incrementAndGet();
            else
                mOtherFrameCounter.incrementAndGet();
        }
    };

    /**
     * Screen capture source; its callback feeds the black-frame statistics, and muteVideo passes
     * the mute state to it.
     */
    ScreenCaptureController mScreenCaptureController = new ScreenCaptureController(mCallback);

    /**
     * Guards mInteractiveUserInfos together with mWidthBase and mHeightBase, which
     * setInteractiveUids replaces and updateRenderUserInfo reads.
     */
    ReentrantLock mUserInfoLock = new ReentrantLock();
    /**
     * Base layout size shared by native layout calls and rendering. invalidLayoutParams only
     * raises each side to the largest view seen; setInteractiveUids sets it outright.
     */
    protected short mWidthBase = 720;
    protected short mHeightBase = 1280;
    /**
     * Seat list from the last setInteractiveUids call, matched by uid in updateRenderUserInfo.
     */
    List<YYVideoInterface.InteractiveUserInfo> mInteractiveUserInfos = new ArrayList<>();

    /**
     * Validates and encodes one caller frame in I420 or RGBA32, returning 0 on success or a
     * negative code: -1 custom capture off, -2 null buffer, zero length or null param, -3 zero
     * width or height, -4 length beyond capacity, -5 muted, -6 wrong length for the format. Other
     * formats skip the length check. RGBA is converted to I420. The frame is then copied out of
     * the buffer, passed through the beauty engine if one is present, and encoded with the mirror
     * arguments set to true.
     */
    public int sendCustomVideoCaptureRawData(ByteBuffer rawData, int rawDataLength, LorleliaVideoFrameParam param,
            double timeStamp) {
        if (!isCustomCapture()) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: you not enable custom capture");
            return -1;
        }

        if (rawData == null || rawDataLength == 0 || param == null) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: rawData " + rawData + " rawDataLength "
                    + rawDataLength + " param " + param);
            return -2;
        }

        if (param.mWidth == 0 || param.mHeight == 0) {
            Logger.warn("YYVideo",
                    "sendCustomVideoCaptureDrawData: size error w " + param.mWidth + " h " + param.mHeight);
            return -3;
        }

        if (rawDataLength > rawData.capacity()) {
            return -4;
        }
        if (mIsVideoMuted) {
            Logger.warn("YYVideo", "sendCustomVideoCaptureDrawData: video is muted");
            return -5;
        }

        // Required lengths: I420 needs width*height*3/2, so 640x360 needs 345600 bytes; RGBA32
        // needs width*height*4, so 921600 bytes for the same size.
        switch (param.mFormat) {
        case I420:
            if (rawDataLength != param.mWidth * param.mHeight * 3 / 2) {
                return -6;
            }
            break;
        case RGBA32:
            if (rawDataLength != param.mWidth * param.mHeight * 4) {
                return -6;
            }
            break;
        default:
            break;
        }

        VideoProxyHolder.getProxy();
        // Frames are stamped with the native millisecond clock, not with timeStamp.
        long captureTimestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1, param.mWidth, param.mHeight);

        ByteBuffer shouldEncodeData;
        byte[] byteData;

        switch (param.mFormat) {
        case RGBA32:
            // The conversion buffer is reused while the frame size stays the same.
            if (mCacheYuv == null || mCacheYuv.length != param.mWidth * param.mHeight * 3 / 2) {
                mCacheYuv = new byte[param.mWidth * param.mHeight * 3 / 2];
            }
            VideoTools.rgbaToYuv420(mCacheYuv, rawData, param.mWidth, param.mHeight, param.mWidth, 601);
            shouldEncodeData = ByteBuffer.wrap(mCacheYuv);
            // From here on the I420 length is reported; for example, a 640x360 RGBA frame is
            // encoded as 345600 bytes rather than 921600.
            rawDataLength = mCacheYuv.length;
            break;

        default:
            shouldEncodeData = rawData;
            break;
        }

        // processFrame works on a byte array, so the frame that is encoded is copied out first.
        // This get() advances that buffer's position.
        byteData = new byte[shouldEncodeData.remaining()];
        shouldEncodeData.get(byteData, 0, byteData.length);

        // processFrame receives byteData, and the same array is rewrapped for encoding, so
        // whatever the engine writes into it is what gets encoded.
        if (mARController != null) {
            mARController.processFrame(byteData, 0, param.getWidth(), param.getHeight(), 0);
            shouldEncodeData = ByteBuffer.wrap(byteData);
        }

        VideoProxyHolder.getProxy().yyvideo_encode_via_bytebuffer(shouldEncodeData, rawDataLength, param.mWidth, param.mHeight,
                captureTimestamp, true, mIsVideoMuted, 0,
                Orientation.PORTRAIT.ordinal(),
                VideoProxyHolder.getProxy().fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal()
                        : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, true);

        return 0;
    }

    /**
     * Called by renderers to bring glRenderDataToShow in line with the seat list set by
     * setInteractiveUids. Under mUserInfoLock it adopts the current base size, then gives each
     * drawn tile the rectangle of the user with the same uid. Unmatched uids are logged and keep
     * their old rectangle. An empty seat list sets the frame count to 0. Exceptions are logged
     * rather than thrown, so a bad entry does not reach the render thread.
     */
    private GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback =
            new GLES20ImageRender.UpdateRenderUserInfoCallback() {
                @Override
                public void updateRenderUserInfo() {
                    mUserInfoLock.lock();
                    try {
                        if (glRenderDataToShow == null) {
                            return;
                        }
                        if (glRenderDataToShow.mRenderWidthBase != mWidthBase
                                || glRenderDataToShow.mRenderHeightBase != mHeightBase) {
                            Logger.info("YYVideo", "widthBase(" + glRenderDataToShow.mRenderWidthBase + " -> " + mWidthBase + ")");
                            Logger.info("YYVideo", "heightBase(" + glRenderDataToShow.mRenderHeightBase + " -> " + mHeightBase + ")");
                            glRenderDataToShow.mRenderWidthBase = mWidthBase;
                            glRenderDataToShow.mRenderHeightBase = mHeightBase;
                        }
                        for (int i = 0; i < glRenderDataToShow.mRenderFrameNum; i++) {
                            boolean found = false;
                            for (YYVideoInterface.InteractiveUserInfo info : mInteractiveUserInfos) {
                                if (info.uid == glRenderDataToShow.mBlendUids[i]) {
                                    glRenderDataToShow.mRenderLeftArray[i] = info.left;
                                    glRenderDataToShow.mRenderRightArray[i] = info.right;
                                    glRenderDataToShow.mRenderBottomArray[i] = info.bottom;
                                    glRenderDataToShow.mRenderTopArray[i] = info.top;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Logger.error("YYVideo",
                                        "can not adjust the rect of uid: " + glRenderDataToShow.mBlendUids[i]);
                            }
                        }
                        if (mInteractiveUserInfos.isEmpty()) {
                            glRenderDataToShow.mRenderFrameNum = 0;
                        }
                    } catch (Exception e) {
                        Logger.warnWithThrowable("YYVideo", "update Render UserInfo failed", e);
                    } finally {
                        mUserInfoLock.unlock();
                    }
                }
            };

    /**
     * Called by a renderer before each draw for the view identified by uid. It hands over the
     * background, decides whether this view has anything to draw, and swaps the write and read
     * sides when the write side holds a new frame. It then marks the shown data rendered and
     * pushes the display settings into the renderer. Returns false when nothing suitable is
     * available, so the renderer skips the frame.
     */
    private GLES20ImageRender.PrepareRenderDataListener prepareRenderDataListener =
            new GLES20ImageRender.PrepareRenderDataListener() {

                @Override
                public boolean onPreparingRenderData(long uid, GLES20ImageRender render, boolean drawPreview) {

                    mBGDataLock.lock();
                    try {
                        render.setmBackgroundData(mBackgroundData);
                    } finally {
                        mBGDataLock.unlock();
                    }

                    // Continues when glRenderData exists and its preview flag matches what this
                    // view draws, or when the uid has its own renderDataMap entry. Example: a view
                    // drawing the preview (drawPreview true), while glRenderData holds a decoded
                    // remote frame (preview false) and the view has no entry of its own, returns
                    // false.
                    boolean result = glRenderData != null && glRenderData.preview == drawPreview ? false : true;

                    if (result) {
                        result = !renderDataMap.containsKey(uid) ? true : false;
                    }

                    if (result) {
                        Logger.debug("YYVideo", "onPreparingRenderData() is bad condition: uid = [" + uid + "], drawPreview = ["
                                + drawPreview + "], contain uids = [" + renderDataMap.get(uid) + "]");
                        return false;
                    }

                    RenderData nowToRenderingData;
                    try {
                        imageDataLock.lock();
                        // Swaps only when the write side holds a frame not yet shown. If that
                        // frame was already rendered, the read side keeps the last frame and draws
                        // it again.
                        if (renderDataMap.containsKey(uid)) {
                            final RenderData realTempRenderData = renderDataToShowMap.get(uid);
                            if (!renderDataMap.get(uid).rendered) {
                                renderDataToShowMap.put(uid, renderDataMap.get(uid));
                                renderDataMap.put(uid, realTempRenderData);
                            } else {
                                Logger.info("YYVideo", "redraw last frame");
                            }
                        } else {
                            final RenderData realTempRenderData = glRenderDataToShow;
                            if (!glRenderData.rendered) {
                                glRenderDataToShow = glRenderData;
                                glRenderData = realTempRenderData;
                            } else {
                                Logger.info("YYVideo", "redraw last frame");
                            }
                        }

                        // The read side after the swap: the per-uid entry for mapped views,
                        // otherwise the shared glRenderDataToShow.
                        nowToRenderingData =
                                renderDataMap.containsKey(uid) ? renderDataToShowMap.get(uid) : glRenderDataToShow;
                    } finally {
                        imageDataLock.unlock();
                    }

                    if (nowToRenderingData == null) {
                        Logger.info("YYVideo", "onPreparingRenderData nowToRenderingData is null");
                        return false;
                    }
                    // After the next swap this object becomes the write side. Until a producer
                    // refills it and clears the flag, the check above redraws the current frame
                    // instead of swapping stale data back in.
                    nowToRenderingData.rendered = true;
                    render.setRenderDataToShow(nowToRenderingData);
                    render.setmFrontCamera(nowToRenderingData.isFrontCamera);
                    render.setmDisplayOrientation(mDisplayOrientation);
                    render.setmCropInfo(mCropInfo);
                    render.setmStreamRenderMode(mStreamRenderMode);
                    render.setmShowViewRenderMode(mShowViewRenderMode);
                    render.setmRenderModePriority(mRenderModePriority);
                    render.setmFrontCameraMirrorImage(nowToRenderingData.mNeedMirrored);
                    // Vertex data is rebuilt only when BeautifyThread has flagged a change in the
                    // preview mirror setting.
                    if (nowToRenderingData.mMirrorSwitched) {
                        render.updateVertexBuffer();
                    }
                    return true;
                }
            };

    /**
     * Called after a draw. It first flushes queued first-I-frame notifications (5002), so they
     * fire once a frame is on screen. It then raises 5020, 5023 and 5026, once for each flag set
     * since the last draw. The runnables run while the list's monitor is held, so EventHandler
     * adding a new one waits until they finish.
     */
    private GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener =
            new GLES20ImageRender.NotifyDrawEventListener() {

                @Override
                public void notifyDrawEvent() {
                    synchronized (mFirstIFrameNotificationList) {
                        Iterator<Runnable> iterator = mFirstIFrameNotificationList.iterator();
                        while (iterator.hasNext()) {
                            Runnable runnable = iterator.next();
                            runnable.run();
                        }
                        mFirstIFrameNotificationList.clear();
                    }

                    if (mPreviewDrawnNotify) {
                        OnVideoStatusListener l = mVideoStatusListener;
                        if (l != null) {
                            l.onVideoStatusChange(5020);
                        }
                        mPreviewDrawnNotify = false;
                    }

                    if (mVideoMixInfoNotify) {
                        OnVideoStatusListener l = mVideoStatusListener;
                        if (l != null) {
                            l.onVideoStatusChange(5023, mVideoMixInfo);
                        }
                        mVideoMixInfoNotify = false;
                    }

                    if (mBlendUidInfoNotify) {
                        OnVideoStatusListener l = mVideoStatusListener;
                        if (l != null) {
                            l.onVideoStatusChange(5026);
                        }
                        mBlendUidInfoNotify = false;
                    }

                }
            };
    
    /** 视频流是否播放中 */
    private boolean mVideoPlaying;

    /**
     * Puts the main renderer into PK mode and rebuilds its vertices before the base class joins
     * the channel.
     */
    @Override
    public void joinPKChannel(long channelId, long uid, int channelType, byte[] token, List<IPInfo> serverList,
            byte[] cookie, int firstOption, int secondOption) {
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(true);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.joinPKChannel(channelId, uid, channelType, token, serverList, cookie, firstOption, secondOption);
    }

    /**
     * Takes the main renderer out of PK mode before the base class leaves the channel.
     */
    @Override
    public void leavePKChannel(long channelId) {
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(false);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.leavePKChannel(channelId);
    }

    /**
     * Takes effect at the next camera open. Returns whether Camera2 will be used, which is false
     * whenever detection fails, whatever enable is.
     */
    public boolean enableCamera2API(boolean enable) {
        isCamera2Supported = detectCamera2Support() && enable;
        return isCamera2Supported;
    }

    // Compares Build.VERSION.RELEASE with 5.1.0; falls back to the SDK level if it cannot be parsed.
    private boolean detectCamera2Support() {
        // Parts are compared left to right against 5.1.0: "6.0" returns true at the first part,
        // and "4.4.2" returns false.
        int[] minVersion = {5, 1, 0};
        String[] versionParts = Build.VERSION.RELEASE.split("\\.");
        boolean supported = false;
        // A part that is not a number makes parseInt throw; the SDK level then decides, with
        // anything above 22 counting as supported.
        try {
            for (int i = 0; i < versionParts.length; i++) {
                int part = Integer.parseInt(versionParts[i]);
                if (part > minVersion[i]) {
                    return true;
                }
                if (part < minVersion[i]) {
                    return supported;
                }
            }
        } catch (RuntimeException e) {
            Logger.warnWithThrowable("YYVideo", "failed to parse Build.VERSION.RELEASE:\t" + Build.VERSION.RELEASE, e);
            supported = Build.VERSION.SDK_INT > 22;
        }
        return supported;
    }

    /**
     * Muting stops the native low-quality monitor. Unmuting restarts it only if a camera is open,
     * checked under cameraLock. The flag also goes to screen capture and is read by every later
     * encode.
     */
    public void muteVideo(boolean mIsVideoMuted) {
        Logger.info("YYVideo", "muteVideo(" + mIsVideoMuted);
        this.mIsVideoMuted = mIsVideoMuted;
        mScreenCaptureController.muteVideo(mIsVideoMuted);
        if (this.mIsVideoMuted) {
            VideoProxyHolder.getProxy().yyvideo_stopLowQualityMonitor();
            return;
        }
        cameraLock.lock();
        try {
            if (mCamera != null) {
                VideoProxyHolder.getProxy().yyvideo_startLowQualityMonitor();
            }
        } finally {
            cameraLock.unlock();
        }
    }

    /**
     * These mute and mic calls reach native only between bind() and unbind(); calls made outside
     * that window are dropped, not queued.
     */
    @Override
    public void muteLocalVideoStream(boolean muted) {
        Logger.debug("YYVideo", "muteLocalVideoStream:muted=" + muted);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_mute_local_video_stream(muted);
        }
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean muted) {
        Logger.debug("YYVideo", "muteRemoteVideoStream:uid=" + uid + " muted=" + muted);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_mute_remote_video_stream(uid, muted);
        }
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean muted) {
        Logger.debug("YYVideo", "muteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean muted) {
        Logger.debug("YYVideo", "setDefaultMuteAllRemoteVideoStreams:muted=" + muted);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_set_default_mute_all_remote_video_streams(muted);
        }
    }

    @Override
    public void enableMic(long sid, boolean enable, int micNum, String extraInfo) {
        Logger.debug("YYVideo", "enableMic:sid=" + sid + " enable=" + enable + " micNum=" + micNum);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_enable_mic(sid, enable, micNum, extraInfo);
        }
    }

    public void getRoomUserList(long sid, int batchSeq) {
        Logger.debug("YYVideo", "getRoomUserList:sid=" + sid + " batchSeq=" + batchSeq);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_get_room_user_list(sid, batchSeq);
        }
    }

    public void setRoomPrioUserList(long sid, long[] uids) {
        Logger.debug("YYVideo", "setRoomPrioUserList:sid=" + sid);
        if (mIsSdkCreated) {
            VideoProxyHolder.getProxy().yyvideo_set_room_prio_user_list(sid, uids);
        }
    }

    /**
     * Only stores the preference. The preview size selector uses it at the next camera open, and
     * setConfigResolutionType can overwrite it.
     */
    @Override
    public void setEncodeResolution(int mPreferEncodeWidth, int mPreferEncodeHeight) {
        Logger.info("YYVideo", "setEncodeResolution:" + mPreferEncodeWidth + "x" + mPreferEncodeHeight);
        this.mPreferEncodeWidth = mPreferEncodeWidth;
        this.mPreferEncodeHeight = mPreferEncodeHeight;
    }

    /**
     * Clamps the frame rate: 0 or negative becomes -1 and anything above 30 becomes 30, so 60
     * gives 30. The clamped value is kept for the next preview configuration and sent to native
     * with the encoder setting and the force flag.
     */
    private void setConfigEncParam(int maxVideoEncoderConfiguration, int mMaxCaptureFrameRate, boolean force) {
        Logger.info("YYVideo", "set maxVideoEncoderConfiguration:" + maxVideoEncoderConfiguration + " ,maxFrameRate:"
                + mMaxCaptureFrameRate);
        if (mMaxCaptureFrameRate <= 0) {
            mMaxCaptureFrameRate = -1;
        } else if (mMaxCaptureFrameRate > 30) {
            mMaxCaptureFrameRate = 30;
        }
        this.mMaxCaptureFrameRate = mMaxCaptureFrameRate;
        VideoProxyHolder.getProxy().yyvideo_setConfigEncParam(maxVideoEncoderConfiguration, mMaxCaptureFrameRate, force);
    }

    private void selectResolutionType(int resolutionType, boolean force) {
        // width in the high 16 bits, height in the low 16 bits
        int resolutionSize = VideoProxyHolder.getProxy().yyvideo_getConfigResolutionSize(resolutionType);
        // Example: 0x02D00500 unpacks to width 0x2D0 = 720 and height 0x500 = 1280. If either half
        // is non-positive, the preferred size stays as it was, but the type still goes to native.
        int width = resolutionSize >> 16;
        int height = resolutionSize & 0xffff;
        Logger.info("YYVideo", "setConfigResolutionType " + resolutionType + " width " + width + " height " + height);
        if (width > 0 && height > 0) {
            mPreferEncodeWidth = width;
            mPreferEncodeHeight = height;
        }
        VideoProxyHolder.getProxy().yyvideo_setConfigResolutionType(resolutionType, force);
    }

    public void setConfigResolutionType(int resolutionType) {
        setConfigResolutionType(resolutionType, false);
    }

    public void setConfigResolutionType(int resolutionType, boolean force) {
        selectResolutionType(resolutionType, force);
    }

    /**
     * Same as setConfigEncParam with force set to true.
     */
    public void setVideoMaxEncodeParams(int maxVideoEncoderConfiguration, int maxFrameRate) {
        setConfigEncParam(maxVideoEncoderConfiguration, maxFrameRate, true);
    }

    /**
     * Notifications queued by EventHandler for event 5002 and run by notifyDrawEvent after the
     * next draw. The list's own monitor guards it; startVideo and clearPlayingFlag discard pending
     * entries.
     */
    private List<Runnable> mFirstIFrameNotificationList = new ArrayList<>();
    /**
     * Set by the frame processor for its first frame; notifyDrawEvent turns it into 5020 after the
     * next draw.
     */
    private boolean mPreviewDrawnNotify;
    private boolean mVideoMixInfoNotify;
    private boolean mBlendUidInfoNotify;
    /**
     * Last mix info. For atlas frames it is the bitmask of tile positions; for the host it is the
     * value returned by yyvideo_encode. A change sets mVideoMixInfoNotify.
     */
    private int mVideoMixInfo;
    /**
     * Replaced, never edited in place, by setVideoMixInfo, so callers of getBlendUids keep a
     * stable array. It starts as nine zeros, so the first update with any count other than nine
     * counts as a change and notifies.
     */
    long[] mBlendUids = new long[9];
    /**
     * null means no crop; only setCropInfoOrientation replaces it.
     */
    CropInfo mCropInfo;
    Orientation mOrientation = Orientation.PORTRAIT;
    /**
     * Flag last applied by setCropInfoOrientation; it starts at NONE and unbindForResident resets
     * it.
     */
    OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    RenderMode mStreamRenderMode = RenderMode.NONE;
    /**
     * Display orientation given to renderers before each draw; set by setDisplayOrientation.
     */
    Orientation mDisplayOrientation = Orientation.PORTRAIT;

    /**
     * Tracks an open sending interval for getVideoDuration. The first unmuted encode opens it;
     * pauseCapture and the stop methods close it, adding the elapsed uptime to mLastVideoDuration.
     */
    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0L;
    private long mLastVideoDuration = 0L;
    /**
     * Set by event 9000 and cleared by 9001 or by startVideo.
     */
    private boolean mIsInP2pMode;
    
    // 是否在PK模式
    private boolean mIsStreamInPkMode = false;

    /**
     * The observer runs inside onNonemptyFrame while cameraLock is held, so any work it does
     * delays every other camera operation.
     */
    public void setVideoFrameObserver(IVideoFrameObserver videoFrameObserver) {
        mVideoFrameObserver = videoFrameObserver;
    }

    /**
     * Passed to every renderer. It guards creation of the read-side buffers and the display
     * updates made by EventHandler.
     */
    ReentrantLock renderLock = new ReentrantLock();
    //--------------------cover old interfance-------------------------


        // ----------音视频基础数据----------
    private YYVideoInterface.OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener = null;
    /**
     * Cached from event 14000 for getVideoPlaySmoothStatus.
     */
    private boolean mVideoPlaySmoothStatus = false;

    // Dispatches events coming from the media core to the registered listeners.
    class EventHandler extends Handler {
        /**
         * The looper belongs to the handler thread created in bind(), so listener callbacks from
         * this class run on that thread, not on the main thread.
         */
        public EventHandler(Looper mainLooper) {
            super(mainLooper);
        }

        /**
         * Payloads come in the Message bundle under keys such as "info" and "infos". Codes without
         * a case of their own fall to default and are forwarded with no arguments.
         */
        @Override
        public void handleMessage(Message msg){
            int what = msg.what;
            final Bundle data = msg.getData();
            OnVideoStatusListener listener;
            switch(what){
                case 5002:{
                    final long[] infos = data.getLongArray("infos");
                    // Delivered later, once the first I-frame notifications are flushed.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            OnVideoStatusListener firstFrameListener = mVideoStatusListener;
                            if (firstFrameListener != null) {
                                firstFrameListener.onVideoStatusChange(5002, infos);
                            }
                        }
                    };
                    synchronized (mFirstIFrameNotificationList) {
                        mFirstIFrameNotificationList.add(r);
                    }
                }
                break;
                case 5011: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(5011, info);
                    }
                }
                break;
                // Refreshes the encode sizes from native. A zero answer keeps the old encode size,
                // and a missing picture size falls back to the encode size. Renderers recompute
                // their display only while running is true.
                case 5012:{
                    int[] widthHeight = new int[2];
                    VideoProxyHolder.getProxy().yyvideo_getEncodeSizes(widthHeight);
                    if (widthHeight[0] > 0 && widthHeight[1] > 0) {
                        mEncodeWidth = widthHeight[0];
                        mEncodeHeight = widthHeight[1];
                    }

                    widthHeight[0] = 0;
                    widthHeight[1] = 0;
                    VideoProxyHolder.getProxy().yyvideo_getEncodePictSizes(widthHeight);
                    if (widthHeight[0] > 0 && widthHeight[1] > 0) {
                        mEncodePictWidth = widthHeight[0];
                        mEncodePictHeight = widthHeight[1];
                    } else {
                        mEncodePictWidth = mEncodeWidth;
                        mEncodePictHeight = mEncodeHeight;
                    }

                    if(running == true){
                        renderLock.lock();
                        try {
                            if(mShowViewGles20Render != null){
                                mShowViewGles20Render.updateDisplay();
                            }

                            if(mRender != null){
                                mRender.updateDisplay();
                            }
                        }finally {
                            renderLock.unlock();
                        }
                    }
                }
                break;

                case 5013:
                    mEncodeASMDisabled = true;
                    break;
                case 5014:
                    mEncodeOutputDelayed = true;
                    break;
                case 5015:
                    mDecodeOutputDelayed = true;
                    break;
                case 5016:
                    mSWEncoderOversized = true;
                    break;
                case 5017:
                    mEncodeInvalidCodec = true;
                    break;
                case 5018:
                    mAudioLibNotLoaded = true;
                    break;
                case 5022: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, info);
                    }
                }
                break;
                case 5030: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(5030, (int) info);
                    }
                }
                break;
                case 12000: {
                    // Reopen the camera if one is currently in use.
                    cameraLock.lock();
                    // Only the check is made under the lock. Release and reopen then run inline,
                    // because this is the handler thread that CameraCtrl posts to.
                    boolean hasCamera = mCamera != null;
                    cameraLock.unlock();
                    if (hasCamera) {
                        mCameraCtrl.safeReleaseCamera();
                        mCameraCtrl.openCamera();
                    }
                }
                break;
                // The value is truncated to int when read and again when passed on.
                case 12001: {
                    final long cameraccessResult = (int) data.getLong("info");
                    listener = mVideoStatusListener;
                    if(listener != null) {
                        listener.onVideoStatusChange(12001,(int)cameraccessResult);
                    }
                }
                break;
                // ips, tcpPorts and udpPorts are parallel arrays with size entries, and each port
                // array holds one server's ports. For size 2, two IPInfo objects are built, each
                // with its own lists. The list goes to the listener together with timestamp, sid,
                // cookie, media type and redirect count.
                case 13000: {
                    int size = data.getInt("size");
                    int[] ips = data.getIntArray("ips");
                    short[][] tcpPorts = (short[][]) data.getSerializable("tcpPorts");
                    short[][] udpPorts = (short[][]) data.getSerializable("udpPorts");
                    long timestamp = data.getLong("timestamp");
                    long sid = data.getLong("sid");
                    int mediaType = data.getInt("mediaType");
                    byte[] cookie = data.getByteArray("cookie");
                    int redirectCount = data.getInt("redirectCount");
                    List<IPInfo> ipInfos = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        IPInfo info = new IPInfo();
                        List<Short> tcpPortList = new ArrayList<>();
                        for (int j = 0; j < tcpPorts[i].length; j++) {
                            tcpPortList.add(Short.valueOf(tcpPorts[i][j]));
                        }
                        List<Short> udpPortList = new ArrayList<>();
                        for (int j = 0; j < udpPorts[i].length; j++) {
                            udpPortList.add(Short.valueOf(udpPorts[i][j]));
                        }
                        info.ip = ips[i];
                        info.tcpPorts = tcpPortList;
                        info.udpPorts = udpPortList;
                        ipInfos.add(info);
                    }
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(13000, ipInfos, timestamp, sid, cookie, mediaType, redirectCount);
                    }
                }
                break;
                case 13001: {
                    long uid = data.getLong("uid");
                    long sid = data.getLong("sid");
                    short resCode = data.getShort("resCode");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(13001, uid, sid, resCode);
                    }
                }
                break;
                // Any non-zero info means smooth. The value is cached for getVideoPlaySmoothStatus
                // before the listener is told.
                case 14000: {
                    final long isSmooth = data.getLong("info");
                    mVideoPlaySmoothStatus = isSmooth!=0;

                    Logger.debug("YYVideo","update smooth status "+isSmooth);
                    YYVideoInterface.OnVideoPlaySmoothStatusListener smoothListener = mOnVideoPlaySmoothStatusListener;
                    if (smoothListener != null)
                        smoothListener.onVideoPlaySmoothStatusUpdate(mVideoPlaySmoothStatus);
                }
                break;
                case 16001: {
                    final long successVsIp = data.getLong("info");
                    Logger.debug("YYVideo","OP_SUCCESS_VS_IP_REPORT successVsIp "+ successVsIp);
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, (int)successVsIp);}
                }
                break;
                case 16002: {
                    final long failVsIp = data.getLong("info");
                    Logger.debug("YYVideo","OP_FAIL_VS_IP_REPORT failVsIp "+ failVsIp);
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, (int)failVsIp);}
                }
                break;
                case 16003: {
                    final long videoConnectStatus = data.getLong("info");
                    Logger.debug("YYVideo","OP_MEDIA_VIDEO_FLAG_REPORT videoConnectStatus "+ videoConnectStatus);
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, (int)videoConnectStatus);}
                }
                break;
                // The five room events share one path: the long array under "infos" is passed on
                // as it is.
                case 18001:
                case 18002:
                case 18003:
                case 18004:
                case 18005: {
                    final long[] infos = data.getLongArray("infos");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, infos);}
                }
                break;
                case 19001: {
                    final long info = data.getLong("info");
                    listener = mVideoStatusListener;
                    if (listener != null) {
                        listener.onVideoStatusChange(what, info);}
                }
                break;
                default:
                    // 9000 enters P2P mode, 9001 leaves it.
                    if(what == 9000){
                        mIsInP2pMode = true;
                    }
                    if(what == 9001){
                        mIsInP2pMode = false;
                    }
                    listener = mVideoStatusListener;
                    if(listener != null){
                        listener.onVideoStatusChange(what);}
                    break;
            }
        }

     }

    /**
     * Copies the buffer's remaining bytes, which moves its position to the limit, then sends the
     * copy to native.
     */
    public void sendMediaSideInfo(ByteBuffer data) {
        byte[] additionalData = new byte[data.remaining()];
        data.get(additionalData, 0, additionalData.length);
        VideoProxyHolder.getProxy().yyvideo_sendMediaSideInfo(additionalData);
    }

    public interface IMediaSideCallback {
        void onRecvMediaSideInfo(long uid, ByteBuffer data, int timestamp);
    }

    /**
     * The native proxy holds the callback, not this object.
     */
    public void setMediaSideCallback(IMediaSideCallback mediaSideCallback) {
        VideoProxyHolder.getProxy().setMediaSideCallback(mediaSideCallback);
    }
    
    /**图集Map集合*/
    private Map<Long, GLSurfaceView> glSurfaceViewMap = new LinkedHashMap<Long, GLSurfaceView>();
    
    /** 暂停绘制 */
    boolean mDrawPaused = false;
    
    /**
     * 解码器回调接口
     */
    YYVideoJniProxy.IDecodeCallback mDecodeCallback = new YYVideoJniProxy.IDecodeCallback() {

        // Receives one decoded remote frame, dropped while no view is set or drawing is paused.
        // Under imageDataLock, glRenderData is grown to width*height*3/2 bytes if needed (640x360
        // needs 345600). A size change updates the renderers and raises 5005. The frame is copied
        // with its range, BT.709 and mirror flags, and preview and rendered are cleared so the
        // next draw swaps it in. Mix, crop and orientation info are applied after the lock is
        // released, then both views are asked to redraw.
        @Override
        public void onDecodeCallback(YYVideoJniProxy.OutputBuffer buffer, long codeMode, int width, int height, byte mixInfo, int mixCount, long[] blendUids, int widthBase, int heightBase, int mRenderLeft, int mRenderTop, int mRenderRight, int mRenderBottom, int isBt709, int isFull, byte colorMatrix, byte setFull, byte renderMode, boolean isStreamInPkMode, boolean mFrontCamera) {

            if ((YYVideo.this.mShowView == null) && (YYVideo.this.mTextureView == null)) {
                Logger.warn("YYVideo", "setSurfaceView is not called yet");
                return;
            }

            if (mDrawPaused) {

                Logger.warn("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }
            /**
             * PK 状态变化时通知监听者
             */
            if (mIsStreamInPkMode != isStreamInPkMode) {
                Logger.info("YYVideo", "stream state changed to " + isStreamInPkMode);
                if (YYVideo.this.mVideoStatusListener != null) {
                    YYVideo.this.mVideoStatusListener.onVideoStatusChange(12002, isStreamInPkMode ? 1 : 0);
                }
                mIsStreamInPkMode = isStreamInPkMode;
            }

            imageDataLock.lock();
            try {
                int iOuSize = width * height * 3 / 2;
                // A larger existing buffer is reused as it is; only a smaller one is replaced.
                if (glRenderData == null || null == glRenderData.imageYuvData || glRenderData.imageYuvData.capacity() < iOuSize) {
                    glRenderData = new RenderData();
                    glRenderData.imageYuvData = ByteBuffer.allocateDirect(iOuSize);
                }

                if ((mDecodeWidth != width) || (mDecodeHeight != height)) {
                    mDecodeWidth = width;
                    mDecodeHeight = height;

                    if (mShowViewGles20Render != null) {
                        mShowViewGles20Render.updateDisplay();
                    }
                    if (mRender != null) {
                        mRender.updateDisplay();
                    }
                    if (null != mVideoStatusListener) {
                        mVideoStatusListener.onVideoStatusChange(5005);
                    }
                }

                if (glRenderData != null) {
                    buffer.copy(glRenderData.imageYuvData);
                    glRenderData.preview = false;
                    glRenderData.rendered = false;
                    glRenderData.width = width;
                    glRenderData.height = height;
                    glRenderData.encWidthForShow = 0;
                    glRenderData.encHeightForShow = 0;
                    glRenderData.isBt709 = isBt709 == 1;
                    glRenderData.isFullRange = isFull != 0;
                    glRenderData.mNeedMirrored = mFrontCamera;
                } else {
                    Logger.warn("YYVideo", "renderData=null");
                    return;
                }

            } finally {
                imageDataLock.unlock();
            }
            setVideoMixInfo(mixInfo, mixCount, blendUids);
            // 把各种裁剪信息送到setCropInfoOrientation()函数中
            setCropInfoOrientation(widthBase, heightBase, mRenderLeft, mRenderTop, mRenderRight, mRenderBottom, colorMatrix, setFull, renderMode);
            // yyvideo_setVideoPlaying(true) is sent once per playing session, that is, after
            // startVideo or clearPlayingFlag has cleared mVideoPlaying.
            if (!mVideoPlaying) {
                mVideoPlaying = true;
                VideoProxyHolder.getProxy().yyvideo_setVideoPlaying(true);
            }

            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
        }
        
        // Receives several decoded streams packed back to back in one buffer, tile i being
        // iRenderWidthArray[i] by iRenderHeightArray[i] in I420. The whole atlas goes into
        // glRenderData.imageAtlasData with its per-tile geometry, for the main view. Each uid with
        // a view of its own also gets its tile copied into its renderDataMap entry as a one-tile
        // frame. Crop info is reset, and the main view plus every per-uid view is asked to redraw.
        @Override
        public void onDecodeCallbackAtlas(YYVideoJniProxy.OutputBuffer buffer, int iRenderFrameNum, long mUidToMirror,
                int iRenderWidthBase, int iRenderHeightBase, int[] iRenderWidthArray,
                int[] iRenderHeightArray, int[] iRenderPositionArray,
                long[] usersUID, int[] iRenderLeftArray, int[] iRenderRightArray,
                int[] iRenderTopArray, int[] iRenderBottomArray, int[] iColorMatrixArray,
                int[] isFullRangeArray, int[] RenderModeArray, boolean isFrontCamera) {
            
            if ((YYVideo.this.mShowView == null) && (YYVideo.this.mTextureView == null) && glSurfaceViewMap.isEmpty()) {
                Logger.warn("YYVideo", "setSurfaceView is not called yet");
                return;
            }

            if (mDrawPaused) {
                Logger.warn("YYVideo", "mDrawPaused=" + mDrawPaused);
                return;
            }
            // total sums the tile sizes, and blendUids sets bit p for each tile position p.
            // Example: two 320x240 tiles at positions 0 and 2 give total 230400 and mask 0b101 =
            // 5.
            int total = 0;
            // 各帧位置序号组成的混合掩码
            int blendUids = 0;
            for (int i = 0; i < iRenderFrameNum; i++) {
                int iOuSize = iRenderWidthArray[i] * iRenderHeightArray[i] * 3 / 2;
                total += iOuSize;
                blendUids |= 1 << iRenderPositionArray[i];
            }
            
            imageDataLock.lock();
            try {
                // Grows the shared atlas buffer when it is missing or smaller than all the tiles
                // together.
                if (	glRenderData == null ||
                        null == glRenderData.imageAtlasData || 
                        glRenderData.imageAtlasData.capacity() < total) {
                    glRenderData = new RenderData();
                    glRenderData.imageAtlasData = ByteBuffer.allocateDirect(total);
                }
                
                // The remote size reports the first tile, or 0x0 when no tile arrived.
                if (iRenderFrameNum > 0) {
                    mDecodeWidth = iRenderWidthArray[0];
                    mDecodeHeight = iRenderHeightArray[0];
                } else {
                    mDecodeWidth = 0;
                    mDecodeHeight = 0;
                }
                
                // clear() resets the position, so the copy starts at offset 0.
                glRenderData.imageAtlasData.clear();
                buffer.copy(glRenderData.imageAtlasData);
                total = 0;
                
                // Slicing walks the atlas with a running offset. A uid without an entry still
                // advances the offset by that tile's size, so later tiles stay aligned.
                if (!renderDataMap.isEmpty()) {
                    for (int i = 0; i < iRenderFrameNum; i++) {
                        RenderData thiRenderData = renderDataMap.get(usersUID[i]);
                        if (thiRenderData == null) {
                            Logger.error("YYVideo", "onDecodeCallbackAtlas: uid " + usersUID[i] + " is already not exist, skip");
                            total += iRenderWidthArray[i] * iRenderHeightArray[i] * 3 / 2;
                            continue;
                        }
                        // Each per-uid frame holds one tile whose base size is the tile's own
                        // rectangle: right minus left, and bottom minus top.
                        thiRenderData.mRenderFrameNum = 1;
                        thiRenderData.mUidToMirror = mUidToMirror;
                        thiRenderData.mRenderWidthBase = iRenderRightArray[i] - iRenderLeftArray[i];
                        thiRenderData.mRenderHeightBase = iRenderBottomArray[i] - iRenderTopArray[i];
                        thiRenderData.mRenderWidthArray[0] = iRenderWidthArray[i];
                        thiRenderData.mRenderHeightArray[0] = iRenderHeightArray[i];
                        thiRenderData.mRenderLeftArray[0] = iRenderLeftArray[i];
                        thiRenderData.mRenderRightArray[0] = iRenderRightArray[i];
                        thiRenderData.mRenderTopArray[0] = iRenderTopArray[i];
                        thiRenderData.mRenderBottomArray[0] = iRenderBottomArray[i];
                        thiRenderData.mColorMatrixArray[0] = iColorMatrixArray[i];
                        thiRenderData.mIsFullRangeArray[0] = isFullRangeArray[i];
                        thiRenderData.mRenderModeArrayAtlas[0] = RenderModeArray[i];
                        thiRenderData.mBlendUids[0] = usersUID[i];
                        thiRenderData.preview = false;
                        thiRenderData.rendered = false;
                        thiRenderData.width = 0;
                        thiRenderData.height = 0;
                        thiRenderData.encWidthForShow = 0;
                        thiRenderData.encHeightForShow = 0;
                        thiRenderData.isFrontCamera = isFrontCamera;
                        
                        if (thiRenderData.imageAtlasData == null || thiRenderData.imageAtlasData.capacity() < thiRenderData.yuvBufferSize()) {
                            thiRenderData.imageAtlasData  = ByteBuffer.allocateDirect(thiRenderData.yuvBufferSize());
                        }
                    
                        thiRenderData.imageAtlasData.clear();
                        /**
                         * 这里的copy是java层的数据拷贝
                         */
                        System.arraycopy(glRenderData.imageAtlasData.array(), total, thiRenderData.imageAtlasData.array(), 0, thiRenderData.yuvBufferSize());
                        
                        total += thiRenderData.yuvBufferSize();
                        thiRenderData.imageAtlasData.clear();
                    }
                }
            
                // The shared data keeps all tiles for the main view: the count, the base size, and
                // the first iRenderFrameNum entries of each per-tile array.
                glRenderData.mRenderFrameNum = iRenderFrameNum;
                glRenderData.mUidToMirror = mUidToMirror;
                glRenderData.mRenderWidthBase = iRenderWidthBase;
                glRenderData.mRenderHeightBase = iRenderHeightBase;
                glRenderData.isFrontCamera = isFrontCamera;
                
                System.arraycopy(iRenderWidthArray, 0, glRenderData.mRenderWidthArray, 0, iRenderFrameNum);
                System.arraycopy(iRenderHeightArray, 0, glRenderData.mRenderHeightArray,0, iRenderFrameNum);
                System.arraycopy(iRenderLeftArray, 0, glRenderData.mRenderLeftArray, 0, iRenderFrameNum);
                System.arraycopy(iRenderRightArray, 0, glRenderData.mRenderRightArray, 0, iRenderFrameNum);
                System.arraycopy(iRenderTopArray, 0, glRenderData.mRenderTopArray, 0, iRenderFrameNum);
                System.arraycopy(iRenderBottomArray, 0, glRenderData.mRenderBottomArray, 0, iRenderFrameNum);
                System.arraycopy(iColorMatrixArray, 0, glRenderData.mColorMatrixArray, 0, iRenderFrameNum);
                System.arraycopy(isFullRangeArray, 0, glRenderData.mIsFullRangeArray, 0, iRenderFrameNum);
                System.arraycopy(RenderModeArray, 0, glRenderData.mRenderModeArrayAtlas, 0, iRenderFrameNum);
                System.arraycopy(usersUID, 0, glRenderData.mBlendUids, 0, iRenderFrameNum);

                if (glRenderData != null) {
                    glRenderData.preview = false;
                    glRenderData.rendered = false;
                    glRenderData.width = 0;
                    glRenderData.height = 0;
                    glRenderData.encWidthForShow = 0;
                    glRenderData.encHeightForShow = 0;
                } else {
                    Logger.warn("YYVideo", "renderData=null");
                    return;
                }
            } finally {
                imageDataLock.unlock();
            }
            // For atlas frames the mix info is the position bitmask computed above, with the tile
            // uids as the blend list.
            setVideoMixInfo(blendUids, iRenderFrameNum, usersUID);
            setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte) 0, (byte) OrientationFlag.NONE.ordinal(), (byte) RenderMode.NONE.ordinal());
            
            if (!mVideoPlaying) {
                mVideoPlaying = true;
                VideoProxyHolder.getProxy().yyvideo_setVideoPlaying(true);
            }
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }
            requstAllSubRender();
        }
    };
    
    // 发起渲染
    private void requstAllSubRender() {
        // Iterated under imageDataLock because setupRemoteView, setupLocalView and
        // unbindForResident change the map under the same lock. The lock is reentrant, so callers
        // that already hold it can call this.
        try {
            imageDataLock.lock();
            for (Map.Entry<Long, GLSurfaceView> beSelf : glSurfaceViewMap.entrySet()) {
                GLSurfaceView uid = beSelf.getValue();
                uid.requestRender();
            }
        } finally {
            imageDataLock.unlock();
        }
    }

    
    /**
     * Even-sized RGBA copy made by setBackgroundDisplay; updated is set with each new image.
     */
    class BackgroundData {
        byte[] rgbaBuf;
        int width;
        int height;
        boolean updated = false;
    }
    
     /**
     * 设置背景图
     */
    public void setBackgroundDisplay(byte[] rgba, int w, int h) {
        Logger.info("YYVideo", "setBackgroundDisplay");
        // Sizes are rounded down to even, so 721x481 becomes 720x480. For an odd size, each of the
        // first bh rows is copied without its last pixel, stepping the source by w*4 bytes and the
        // target by bw*4. A side of 1 rounds to 0, and the call is then ignored.
        int bw = w / 2 * 2;
        int bh = h / 2 * 2;

        if (rgba == null || w <= 0 || h <= 0 || bw <= 0 || bh <= 0) {
            return;
        }

        int bytesSize = bw * bh * 4;
        mBGDataLock.lock();
        try {
            // The existing buffer is reused when it is large enough, so repeated calls with images
            // of the same or smaller size do not allocate.
            if (mBackgroundData == null || mBackgroundData.rgbaBuf == null || 
                mBackgroundData.rgbaBuf.length < bytesSize) {
                
                mBackgroundData = new BackgroundData();
                mBackgroundData.rgbaBuf = new byte[bytesSize];
            }
            
            int i = 0;
            int j = 0;
            if (bw != w || bh != h) {
                for (int k = 0; k < bh; k++) {
                    System.arraycopy(rgba, i, mBackgroundData.rgbaBuf, j, bw * 4);
                    i += w * 4;
                    j += bw * 4;
                }
            } else {
                System.arraycopy(rgba, 0, mBackgroundData.rgbaBuf, 0, rgba.length);
            }

            mBackgroundData.width = bw;
            mBackgroundData.height = bh;
            mBackgroundData.updated = true;
        } finally {
            mBGDataLock.unlock();
        }
        
        // Only the GLSurfaceView main view is asked to redraw.
        if (mShowView != null) {
            mShowView.requestRender();
        }
    }

    /**
     * 清除渲染背景图
     */
    public void clearBackgroundDisplay() {
        Logger.info("YYVideo", "clearBackgroundDisplay");
        mBGDataLock.lock();
        mBackgroundData = null;
        mBGDataLock.unlock();
    }
    
    /**
     * Empties the write side: frame count and size go to 0 and the atlas buffer is dropped, while
     * the YUV buffer stays. rendered=false lets the next draw swap it in.
     */
    public void clearRenderData() {
        Logger.info("YYVideo", "clearRenderData");
        imageDataLock.lock();
        try {
            if (glRenderData != null) {
                glRenderData.rendered = false;
                glRenderData.width = glRenderData.height = 0;
                glRenderData.imageAtlasData = null;
                glRenderData.mRenderFrameNum = 0;
            }
        } finally {
            imageDataLock.unlock();
        }
    }
    
    /**
     * Created for each open that must be posted to the handler thread; the posted task counts it
     * down.
     */
    private CountDownLatch mCameraOpenLatch = null;
    
    /**
     * Thrown by openCamera when the camera opened but its preview could not start; callers then
     * retry with index 0.
     */
    static class InvalidCameraIndexException extends Exception
    {
        private static final long serialVersionUID = 1L;

    }
    
    /**
     * Camera-backed control. Opening and releasing run on the handler thread, and callers on other
     * threads post and wait up to 4 seconds. Camera state changes are made under cameraLock. A
     * successful open also starts the two beautify threads and the effect renderer, and release
     * stops them again.
     */
    @SuppressLint("NewApi")
    class CameraCtrl implements ICameraCtrl
    {
        private CameraCtrl() {
        }

        // 先尝试当前摄像头，失败后改用 0 号摄像头再试一次
        @Override
        public boolean openCamera() {
            // Only InvalidCameraIndexException triggers the retry with index 0; a plain false from
            // the three-argument open is returned as it is.
            try {
                return openCamera(mCameraIndex, mPreferEncodeWidth,
                        mPreferEncodeHeight);
            } catch (InvalidCameraIndexException e) {
                Logger.info("YYVideo", "failed to open camera:\t" + mCameraIndex, e);
                if (mCameraIndex != 0)
                {
                    mCameraIndex = 0;
                    try {
                        return openCamera(mCameraIndex, mPreferEncodeWidth,
                                 mPreferEncodeHeight);
                    } catch (InvalidCameraIndexException e1) {
                        Logger.info("YYVideo", "failed to open camera:\t"
                                + mCameraIndex, e);
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        }

        /**
         * Repeats autoFocus every 10 seconds on mHandler while enabled. start posts the first run
         * one interval later. stop disables it and removes any pending post, so a run that has
         * already started returns without refocusing.
         */
        class AutoFocusTask implements Runnable {
            private static final int AUTO_FOCUS_INTERV = 10000;
            private boolean mEnabled = false;

            private AutoFocusTask() {
            }

            @Override
            public void run() {
                if (!mEnabled) {
                    return;
                }

                autoFocus(mDummyCallback);
                postNext();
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

            private DummyFocusCallback mDummyCallback = new DummyFocusCallback();
        }

        private AutoFocusTask mAutoFocusTask = new AutoFocusTask();
        /**
         * Opens and configures the camera while holding cameraLock. Steps run in a fixed order:
         * open on the handler thread, read the sensor size (Camera2 only), compute orientation,
         * set zoom, preview size, surface, format, focus, torch and antibanding, then
         * applyConfigs. Afterwards renderers rebuild vertices, the preview starts, and the workers
         * and effect renderer start. Earlier failures return false after raising 5007; a failure
         * while starting throws, so callers can fall back to index 0. mCameraIndex changes only on
         * success.
         */
        @Override
        public boolean openCamera(int camIndex, int width, int height) throws InvalidCameraIndexException {
            // Resets the permission check in onNonemptyFrame for this open.
            mFramesChecked = 0;
            mCameraGranted = false;
            cameraLock.lock();
            try {
                openCamera(camIndex);
                if (mCamera == null) {
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(5007);
                    }
                    return false;
                }

                if (isCamera2Supported) {
                    mSensorWidth = mCamera.getSensorWidth();
                    mSensorHeight = mCamera.getSensorHeight();
                }
                // doWithOrientation releases the camera and raises 5007 itself before returning
                // false.
                if (!doWithOrientation()) return false;

                boolean isContinuousFocusSupported;
                try {
                    // The error callback also takes cameraLock, so if it fires during this method
                    // it waits until the open finishes before dropping the camera.
                    mCamera.setErrorCallback(new ICamera.ErrorCallback() {
                        @Override
                        public void onError() {
                            cameraLock.lock();
                            try {
                                if (mCamera != null) {
                                    mCamera.release();
                                    mCamera = null;
                                }
                                if (mVideoStatusListener != null) {
                                    mVideoStatusListener.onVideoStatusChange(5007);
                                }
                            } finally {
                                cameraLock.unlock();
                            }
                        }
                    });
                    initZoom();
                    doWithPreviewSize(width, height);
                    mCamera.setSurfaceTexture(mSurfaceTexture);
                    Logger.info("YYVideo", "build fingerprint:" + Build.FINGERPRINT);
                    doWithPreviewFormat();
                    isContinuousFocusSupported = doWithFocusAndMetering();
                    mCameraSupportTorch = doWithTorch();
                    doWithAntibanding();
                    doWithPreviewFrameRate();
                    // The camera is given the same cameraLock that onNonemptyFrame takes for every
                    // frame.
                    mCamera.setLock(cameraLock);
                    mCamera.setFrameProcessor(mYuv420pFrameProcessor);
                    mCamera.applyConfigs();
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(5006);
                    }
                    Logger.info("YYVideo", "set camera parameters successfully");
                } catch (RuntimeException e) {
                    Logger.info("YYVideo", "invalid camera parameters to set", e);
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(5007);
                    }
                    return false;
                }
                try {
                    if (mShowViewGles20Render != null) {
                        mShowViewGles20Render.updateVertexBuffer();
                    }
                    if (mRender != null) {
                        mRender.updateVertexBuffer();
                    }
                    // Auto exposure needs face detection; without it the setting is turned off
                    // here.
                    if (mUseAutoExposure && !mCamera.isFaceDetectionSupported()) {
                        mUseAutoExposure = false;
                    }
                    mCamera.startPreview();

                    // The flag is true only when auto focus mode was configured. The periodic
                    // focus task runs only if the camera also needs focusing started by hand.
                    if (isContinuousFocusSupported && mCamera.isManuallyStartAutoFocusNeeded()) {
                        mAutoFocusTask.start();
                    }
                    beautifyInputLock.lock();
                    try {
                        frameToBeProcessed.clear();
                    } finally {
                        beautifyInputLock.unlock();
                    }
                    // Two workers alternate on incoming frames, and doSafeReleaseCamera joins the
                    // same two. BeautifyThread keeps their encode order by sequence number.
                    for (int i = 0; i < 2; i ++) {
                        beautifyThreads[i] = new BeautifyThread();
                        beautifyThreads[i].id = i;
                        beautifyThreads[i].start();
                        beautifyThreads[i].setName("Beautify " + String.valueOf(i));
                    }
                    if (initEffectRender(width, height)) {
                        Logger.info("YYVideo","EffectRender inited.");
                    }
                    Logger.info("YYVideo", "start camera preview successfully");
                } catch (Exception e) {
                    Logger.info("YYVideo", "camera start preview failed", e);
                    if (mCamera != null) {
                        mCamera.release();
                        mCamera = null;
                    }
                    if (mVideoStatusListener != null) {
                        mVideoStatusListener.onVideoStatusChange(5007);
                    }
                    throw new InvalidCameraIndexException();
                }
                mCameraIndex = camIndex;

                // The low-quality monitor runs only while a camera is open and video is not muted;
                // muteVideo and release stop it.
                if (!mIsVideoMuted) {
                    VideoProxyHolder.getProxy().yyvideo_startLowQualityMonitor();
                }
            } finally {
                cameraLock.unlock();
            }
            return true;
        }
        /**
         * Runs doSafeReleaseCamera on the handler thread, waiting up to 4 seconds when called from
         * elsewhere, and releases on the calling thread if posting fails. It then posts an empty
         * task and waits for it, so work already queued on the handler, such as a pending open,
         * has finished before it returns. On the handler thread both steps run inline without
         * waiting, so the thread never waits on itself.
         */
        @Override
        public void safeReleaseCamera() {
            if (Looper.myLooper() != YYVideo.this.mHandlerThread.getLooper()) {
                final CountDownLatch waitCallbackLatch = new CountDownLatch(1);
                boolean posted = YYVideo.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doSafeReleaseCamera();
                        waitCallbackLatch.countDown();
                    }
                });
                if (posted) {
                    try {
                        if (!waitCallbackLatch.await(4, TimeUnit.SECONDS)) {
                            Logger.error("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.warnWithThrowable("YYVideo", "await interrupted", e);
                    }
                } else {
                    doSafeReleaseCamera();
                }
            } else {
                doSafeReleaseCamera();
            }

            // wait until the handler thread has drained the queued work
            if (Looper.myLooper() != YYVideo.this.mHandlerThread.getLooper()) {
                final CountDownLatch latch = new CountDownLatch(1);
                boolean posted = YYVideo.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        latch.countDown();
                    }
                });
                if (posted) {
                    try {
                        if (!latch.await(4, TimeUnit.SECONDS)) {
                            Logger.error("YYVideo", "wait release camera timed out");
                        }
                    } catch (InterruptedException e) {
                        Logger.warnWithThrowable("YYVideo", "await interrupted", e);
                    }
                } else {
                    Logger.warn("YYVideo", "fail to post in safeReleaseCamera");
                }
            }
        }
        /**
         * Does nothing unless paused. It reopens the camera only if none is open, then tells
         * native that capture has resumed. mIsCapturePaused starts true, so the first resume opens
         * the camera.
         */
        @Override
        public void resumeCapture() {
            Logger.info("YYVideo", "resumeCapture paused=" + mIsCapturePaused + ", camera=" + mCamera);
            if (!mIsCapturePaused) return;
            cameraLock.lock();
            try {
                if (mCamera == null) {
                    mCameraCtrl.openCamera();
                }
            } finally {
                cameraLock.unlock();
            }

            mIsCapturePaused = false;
            VideoProxyHolder.getProxy().yyvideo_setCapturePaused(mIsCapturePaused);
        }
        /**
         * Does nothing if already paused. Otherwise it releases the camera, tells native capture
         * is paused, and closes the current sending interval. An interval opened at uptime 10000
         * ms and paused at 25000 ms adds 15000 to the recorded duration.
         */
        @Override
        public void pauseCapture() {
            Logger.info("YYVideo", "pauseCapture paused=" + mIsCapturePaused);
            if (mIsCapturePaused) return;

            mCameraCtrl.safeReleaseCamera();

            mIsCapturePaused = true;
            VideoProxyHolder.getProxy().yyvideo_setCapturePaused(mIsCapturePaused);

            if (mVideoStarted.getAndSet(false)) {
                if (mLastVideoStartTs > 0) {
                    mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
                    mLastVideoStartTs = 0;
                }
            }
        }
        /**
         * Uses the preferred encode size for the new camera.
         */
        @Override
        public boolean switchCamera(int camIndex) {
            return switchCamera(camIndex, mPreferEncodeWidth, mPreferEncodeHeight);
        }
        /**
         * Releases the camera, then opens camIndex. On InvalidCameraIndexException it tries index
         * 0 once, unless the current index already is 0. A plain false from openCamera is returned
         * without a retry.
         */
        private boolean switchCamera(int camIndex, int width, int height) {
            Logger.info("YYVideo", "switch cam:" + camIndex + " " + width + " " + height);

            mCameraCtrl.safeReleaseCamera();

            try {
                return mCameraCtrl.openCamera(camIndex, width, height);
            } catch (InvalidCameraIndexException e) {
                // fall back to the first camera
                if (mCameraIndex != 0) {
                    mCameraIndex = 0;
                    try {
                        return mCameraCtrl.openCamera(mCameraIndex, width, height);
                    } catch (InvalidCameraIndexException fallbackCaught) {
                        return false;
                    }
                }
            }
            return false;
        }
        /**
         * Needs a GLSurfaceView main view; without one the zoom fields keep their earlier values.
         * Gesture scale is capped at 8, then given 0.5 of headroom. A camera maximum zoom of 30
         * gives mMaxScale 8.5 and mZoomRatio 29/7, about 4.14; a maximum of 5 gives mMaxScale 5.5
         * and a ratio of 1.
         */
        void initZoom() {
            if (mShowView == null) {
                Logger.error("YYVideo", "initZoom show view not set");
                return;
            }
            if (!mCamera.isZoomSupported()) {
                Logger.info("YYVideo", "initZoom zoom not support");
                mMaxZoom = 1;
                mMaxScale = 1.0f;
                mZoomRatio = 1.0f;
                return;
            }
            mScale = 1.0f;
            int maxZoom = mCamera.getMaxZoom();
            if (maxZoom > 1) {
                mMaxZoom = maxZoom;
                if (mMaxZoom <= 8) {
                    mMaxScale = mMaxZoom;
                    mZoomRatio = 1;
                } else {
                    mMaxScale = 8.0f;
                    mZoomRatio = (mMaxZoom - 1) / 7.0f;
                }
            }
            mMaxScale += 0.5;
        }
        /**
         * Under cameraLock it stops the monitor, the focus task, face detection, the preview and
         * the camera. If an exception occurs the camera is still released, and front-camera and
         * matrix state are always cleared. Then, if workers exist, it sets flipped and keyFrame on
         * the shared input and wakes all waiters: keyFrame ends their wait and flipped makes each
         * leave its loop. Both workers are joined before the effect renderer is released.
         */
        private void doSafeReleaseCamera() {
            cameraLock.lock();
            try {
                VideoProxyHolder.getProxy().yyvideo_stopLowQualityMonitor();
                mAutoFocusTask.stop();
                if (mCamera != null) {
                    if (mUseAutoExposure) mCamera.stopFaceDetection();
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            } catch (Exception e) {
                Logger.warnWithThrowable("YYVideo", "release camera throws exception", e);
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
            } finally {
                mFrontCamera = false;
                mMatrix = null;
                cameraLock.unlock();
            }

            if (beautifyThreads[0] != null) {
                beautifyInputLock.lock();
                try {
                    frameToBeProcessed.flipped = true;
                    frameToBeProcessed.keyFrame = true;
                    beautifyInput.signalAll();
                } finally {
                    beautifyInputLock.unlock();
                }
                Logger.info("BEAUTIFY", "end signal put");
                for (int i=0; i<2; i++) {
                    try {
                        beautifyThreads[i].join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    beautifyThreads[i] = null;
                }
                Logger.info("YYVideo","all threads stopped");
            }
            releaseEffectRender();
        }
        /**
         * Opens through CameraImpl2 or CameraImpl on the handler thread, inline when already
         * there. From another thread it posts the open and waits up to 4 seconds. On timeout it
         * queues a release behind the open, so a camera that opens late gets closed. An interrupt
         * or a failed post leaves mCamera null. The caller holds cameraLock throughout, while the
         * posted open assigns mCamera without taking it.
         */
        private void openCamera(final int cameraIndex) {
            if (Looper.myLooper() == YYVideo.this.mHandlerThread.getLooper()) {
                try {
                    mCamera = isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraIndex) : CameraImpl.openCamera(cameraIndex);
                } catch (Exception e) {
                    Logger.info("YYVideo", "error when open camera " + cameraIndex, e);
                    mCamera = null;
                }
            } else {
                mCameraOpenLatch = new CountDownLatch(1);
                boolean posted = YYVideo.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCamera = isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraIndex) : CameraImpl.openCamera(cameraIndex);
                        } catch (Exception e) {
                            Logger.info("YYVideo", "error when open camera " + cameraIndex, e);
                            mCamera = null;
                        } finally {
                            mCameraOpenLatch.countDown();
                        }
                    }
                });
                if (posted) {
                    try {
                        if (!mCameraOpenLatch.await(4, TimeUnit.SECONDS)) {
                            YYVideo.this.mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCameraCtrl.safeReleaseCamera();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        mCamera = null;
                        Logger.info("YYVideo", "error when openning camera", e);
                    }
                } else {
                    mCamera = null;
                }
            }
        }
        /**
         * Combines the sensor orientation with the display rotation. Front cameras use (sensor +
         * screen) % 360, back cameras (sensor - screen + 360) % 360. For example, a back sensor at
         * 90 with the screen at 90 gives 0, portrait; a front sensor at 270 with the screen at 0
         * gives 270, landscape and upside down. A config value n of 0..3 fixes the front angle at
         * n*90, and 4..7 fixes the back angle at (n-4)*90. Returns false after releasing the
         * camera and raising 5007 when the sensor orientation is -1.
         */
        private boolean doWithOrientation() {
            mFrontCamera = mCamera.isFacingFront();
            Logger.info("YYVideo", "mFrontCamera:\t" + mFrontCamera);
            // get screen orientation
            int screenDegree = 0;
            try {
                // If the rotation cannot be read, screenDegree stays 0.
                int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                switch (rotation) {
                case Surface.ROTATION_0: screenDegree = 0;break;
                case Surface.ROTATION_90: screenDegree = 90;break;
                case Surface.ROTATION_180: screenDegree = 180;break;
                case Surface.ROTATION_270: screenDegree = 270;break;
                }
            } catch (Exception e) {
                Logger.info("YYVideo", "failed to get default display rotation", e);
            }
            int degrees = mCamera.getOrientation();
            if (degrees == -1) {
                Logger.error("YYVideo", "failed to get camera orientation");
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                if (mVideoStatusListener != null) {
                    mVideoStatusListener.onVideoStatusChange(5007);
                }
                return false;
            }
            degrees = mFrontCamera ?
                    (degrees + screenDegree) % 360 : // for front camera, need mirror
                    (degrees - screenDegree + 360) % 360;
            if (mFrontCamera) {
                if (SdkEnvironment.CONFIG.cameraOrientation>=0 && SdkEnvironment.CONFIG.cameraOrientation<=3) {
                    degrees = SdkEnvironment.CONFIG.cameraOrientation *90;
                }
            } else {
                if (SdkEnvironment.CONFIG.cameraOrientation>=4 && SdkEnvironment.CONFIG.cameraOrientation<=7) {
                    degrees = (SdkEnvironment.CONFIG.cameraOrientation -4)*90;
                }
            }
            // Only the four right angles change portrait and upsideDown; any other value keeps the
            // previous state.
            if (degrees == 0) {
                portrait = true;
                upsideDown = false;
            } else if (degrees == 90) {
                portrait = false;
                upsideDown = false;

            } else if (degrees == 180) {
                portrait = true;
                upsideDown = true;
            } else if (degrees == 270) {
                portrait = false;
                upsideDown = true;
            }
            if (mFrontCamera) degrees = (360 - degrees) % 360; // convert left-hand back to right hand
            // transformMatrix rotates by the final angle and flips x for front cameras; for
            // example, front 270 becomes 90 above and is then mirrored.
            transformMatrix = new Matrix();
            transformMatrix.setRotate(degrees);
            transformMatrix.postScale(mFrontCamera ? -1.0f : 1.0f, 1.0f);
            return true;
        }

        /**
         * Lets MyOptimalViewSizeSelector choose the preview size; the selector also sets the raw
         * size, raw region and encode picture size. When the result differs from the current
         * capture size, render buffers may be reallocated and renderers update their display,
         * under imageDataLock. Then native is told the encoded size, face beauty availability is
         * re-evaluated, and the camera gets the raw size and frame-rate limit. A null selection
         * throws, which openCamera turns into 5007.
         */
        private void doWithPreviewSize(
                int preferWidth, int preferHeight) {
            final ICamera.ViewSize actuallySize = mCamera.getOptimalPreviewSize(
                    new MyOptimalViewSizeSelector());

            if (actuallySize == null) throw new RuntimeException("getOptimalPreviewSize failed");

            Logger.info("YYVideo", "actuallySize,w:\t" + actuallySize.width + "\th:\t" + actuallySize.height);
            Logger.info("YYVideo", "preferSize,w:\t" + preferWidth + "\th:\t" + preferHeight);

            if (mCaptureWidth != actuallySize.width || mCaptureHeight != actuallySize.height) {
                YYVideo.this.imageDataLock.lock();
                try {
                    mCaptureWidth = actuallySize.width;
                    mCaptureHeight = actuallySize.height;
                    // For frames above 921600 pixels, the write buffer is replaced by one of
                    // width*height*3/2 bytes with its chroma filled with 128, and the read side
                    // gets a new buffer of the same size.
                    if (mCaptureWidth * mCaptureHeight > 921600) {
                        glRenderData = new RenderData();
                        glRenderData.imageYuvData =
                                ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2);
                        YYVideoJniProxy.fillByteBuffer(
                                glRenderData.imageYuvData, (byte)128,
                                mCaptureHeight * mCaptureWidth, mCaptureHeight * mCaptureWidth / 2);
                        if (YYVideo.this.glRenderDataToShow != null) {
                            YYVideo.this.glRenderDataToShow.imageYuvData =
                                    ByteBuffer.allocateDirect(mCaptureHeight * mCaptureWidth * 3 / 2);
                        }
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

            // Must follow the selection, since it reports the capture size just chosen, swapped
            // for landscape.
            setCaptureSize();
            mCanEnableFaceBeauty = isFaceBeautifyUsableInternal(mCaptureWidth, mCaptureHeight);
            mCamera.configPreviewSize(mCameraRawWidth, mCameraRawHeight, mMaxCaptureFrameRate);
            Log.e("sdkfps", String.format("camera %d %d", mCaptureWidth, mCaptureHeight));
        }

        /**
         * NV21 for the legacy API, YUV_420_888 for Camera2.
         */
        private void doWithPreviewFormat() {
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
         * Uses continuous video focus unless the config asks for auto focus mode, and otherwise
         * auto focus. Returns true only when auto mode was set; openCamera uses that to start the
         * periodic focus task. Focus and metering area support is recorded for later metering
         * resets.
         */
        private boolean doWithFocusAndMetering() {
            boolean isFocusDone = false;

            if (mCamera.isFocusSupported()) {
                mCameraSupportsAutoFocus = mCamera.isAutoFocusSupported();
                mCameraSupportsVideoContinuousFocus = mCamera.isVideoContinuousFocusSupported();
                if (!SdkEnvironment.CONFIG.autoFocusMode && mCameraSupportsVideoContinuousFocus) {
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
         * Torch is reported only when the camera has a flash and supports torch mode.
         */
        private boolean doWithTorch() {
            boolean isTorchOn = false;

            if (mCamera.isFlashSupported() && mCamera.isFlashModeTorchSupported()) {
                isTorchOn = true;
            }

            return isTorchOn;
        }

        /**
         * Auto antibanding is applied only when the config enables it and the camera supports it.
         */
        private void doWithAntibanding() {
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
         * Wraps the legacy callback in an ICamera callback and installs it on the current camera
         * under cameraLock; without a camera nothing happens.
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
         * Picks the preview size and derives the raw size, crop region and encode picture size.
         * Sizes are compared in portrait terms: for landscape every entry is swapped first, the
         * list is sorted by width and then height, and the chosen entry and raw fields are swapped
         * back at the end. It modifies the ViewSize objects it receives and returns one of them.
         */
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
                Arrays.sort(supportSizes, new Comparator<ICamera.ViewSize>() {

                    @Override
                    public int compare(ICamera.ViewSize lhs, ICamera.ViewSize rhs) {
                        if(lhs.width != rhs.width)
                            return lhs.width-rhs.width;
                        return lhs.height-rhs.height;
                    }
                });
                // Preference order: first a fixed 480x640 (720x1280 on one device model), when the
                // minimum and preferred sizes fit inside it. Next, 720x1280 when exactly that size
                // is preferred. Otherwise, the smallest size with both sides a multiple of 4,
                // wider than mMinCaptureWidth, and at least the preferred size.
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

                // No size qualified: walk down from the largest to the first one within 720x1280,
                // or to index 0. mMinCaptureWidth is set to MAX_VALUE, so a later empty frame
                // reports an error instead of retrying.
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

                // For preferred sizes above 360x640 that differ from the raw size, the returned
                // size becomes the preference rounded up to multiples of 16, and a region with
                // that aspect ratio is cut from the raw frame. Example: raw 720x1280 and preferred
                // 540x960 give 544x960. Since 1280*544 > 720*960, the region is 720 wide and
                // 720*960/544 = 1270 high.
                if ((mPreferEncodeHeight > 640 ||
                        mPreferEncodeWidth > 360) &&
                        ((mCameraRawWidth != mPreferEncodeWidth)
                                || (mCameraRawHeight != mPreferEncodeHeight))) {
                    supportSizes[best].width = (mPreferEncodeWidth + 16 - 1) & ~(16 - 1);
                    supportSizes[best].height = (mPreferEncodeHeight + 16 - 1) & ~(16 - 1);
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

                // The encode picture fits the preferred aspect ratio inside the returned size,
                // first by width, then limited by height. Example: a returned 480x640 with
                // preferred 320x180 gives 480x270.
                mEncodePictWidth = supportSizes[best].width;
                mEncodePictHeight = mEncodePictWidth * mPreferEncodeHeight/ mPreferEncodeWidth;
                if (mEncodePictHeight > supportSizes[best].height) {
                    mEncodePictHeight = supportSizes[best].height;
                    mEncodePictWidth = mEncodePictHeight * mPreferEncodeWidth/ mPreferEncodeHeight;
                }

                // Swaps back into the camera's own orientation for landscape.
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

    /**
     * Single-slot mailbox between the frame processor and the beautify workers, guarded by
     * beautifyInputLock. keyFrame true means a frame or the exit signal is waiting; flipped true
     * means the workers should exit. A newer frame replaces one not yet taken. initEffectRender's
     * transfer may swap in a different FrameBuffer object, which is why the field is volatile.
     */
    private volatile FrameBuffer frameToBeProcessed = new FrameBuffer();
    /**
     * Lock and condition for the mailbox; producers signal one worker per frame, while release
     * signals all of them.
     */
    final Lock beautifyInputLock = new ReentrantLock();
    final Condition beautifyInput = beautifyInputLock.newCondition();
    public BeautifyThread[] beautifyThreads = new BeautifyThread[2];

    /**
     * Starts true, so the first resumeCapture opens the camera.
     */
    private boolean mIsCapturePaused = true;

    /**
     * Inverse of the point transform built by initPointTransform; cleared when the camera is
     * released.
     */
    Matrix mMatrix;
    /**
     * Rotation and mirror transform of the open camera, built by doWithOrientation.
     */
    Matrix transformMatrix;

    /**
     * Sensor size, read only for Camera2 cameras.
     */
    int mSensorWidth;
    int mSensorHeight;

    /**
     * Zoom limits computed by initZoom for gesture zoom.
     */
    int mMaxZoom = 1;
    float mMaxScale = 1.0f; // max scale by gesture zoom
    float mZoomRatio = 1.0f; // ratio of actual zoom to gesture zoom
    /**
     * Current gesture scale; initZoom resets it to 1.
     */
    float mScale = 1.0f;

    static class DummyFocusCallback implements Camera.AutoFocusCallback {
        private DummyFocusCallback() {}

        public void onAutoFocus(boolean success, Camera camera) {
            Logger.debug("YYVideo", "auto focus done:" + success);
        }
    }

    /**
     * Capability flags recorded at each open by doWithFocusAndMetering.
     */
    boolean mCameraSupportsFocusArea = false;
    boolean mCameraSupportsMeteringArea = false;
    boolean mCameraSupportsVideoContinuousFocus = false;
    boolean mCameraSupportsAutoFocus = false;
    /**
     * Counts for blackFrameRatio, fed by camera and screen-capture frames and reset by
     * clearBlackFrameStat.
     */
    private AtomicInteger mBlackFrameCounter = new AtomicInteger(0);
    private AtomicInteger mOtherFrameCounter = new AtomicInteger(0);
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95F;

    /**
     * Per-frame pipeline for camera input. It scales the frame to the capture size and checks
     * permission and black or green startup frames. It then rotates and mirrors the frame and
     * informs the observer and the beauty engine. Finally it hands the frame to the effect
     * renderer or to the beautify workers. Buffers are swapped rather than copied, so
     * cameraBufData points at a different array after each handoff.
     */
    class Yuv420pFrameProcessor implements ICamera.FrameProcessor
    {
        /**
         * Once set, the black and green startup checks stop for this processor object.
         */
        private boolean firstNormalImageArrived = false;
        /**
         * Counts up to 11 and then stays there. The value is copied into each handed-off frame, so
         * early frames carry 2 to 11 and later ones 11. Skipped startup frames are counted too.
         */
        private int frameCounter = 1;
        /**
         * Native millisecond time of the current frame.
         */
        private long mThisPreviewTimeStamp = 0l;
        /**
         * Scratch buffer for scaling and rotation, swapped with cameraBufData.
         */
        private byte[] mTransformedData = null;
        /**
         * Whether the previous frame went to the effect renderer; a change marks the next rendered
         * frame dirty.
         */
        private boolean lastFrameIsRender = false;

        /**
         * @param data,is the raw data of a frame that has alraedy converted to byte array
         * */
        @Override
        public void onNonemptyFrame(byte[] data) {
            // Permission check on the frame buffer: any non-zero byte within the first 10 frames
            // after an open proves access, and ten frames of only zero bytes raise 5007 once.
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
            // When the raw size differs from the capture size, the region is scaled down and the
            // buffers are swapped; for example, a raw 720x1280 frame with region 720x1270 becomes
            // a 544x960 capture.
            if (mCameraRawWidth != mCaptureWidth || mCameraRawHeight != mCaptureHeight) {
                if (null == mTransformedData || mTransformedData.length < mCaptureWidth * mCaptureHeight * 3/2) {
                    mTransformedData = new byte[mCaptureWidth * mCaptureHeight * 3/2];
                }
                VideoTools.scale(cameraBufData, mCameraRawWidth, mCameraRawHeight, mCameraRawRegionWidth, mCameraRawRegionHeight, mTransformedData, mCaptureWidth, mCaptureHeight);
                byte[] temp =mTransformedData;
                mTransformedData = cameraBufData;
                cameraBufData = temp;
            }
            // The rest runs under cameraLock. With the default control and no camera, the frame is
            // dropped, which covers frames arriving after release.
            cameraLock.lock();
            try {
                if (mCameraCtrl == mDefaultCaptureCtrl && mCamera == null) {
                    return;
                }
                VideoProxyHolder.getProxy();
                mThisPreviewTimeStamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
                long nativeFrameTimestampNs = mThisPreviewTimeStamp;
                VideoProxyHolder.getProxy().yyvideo_incCameraFrameCount();

                // Frame 1 sets mPreviewDrawnNotify, which notifyDrawEvent turns into 5020.
                if (frameCounter <= 10)
                {
                    if (frameCounter == 1)
                    {
                        mPreviewDrawnNotify = true;
                    }
                    frameCounter ++;
                }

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
                            // -128 is 0x80 as a signed Java byte.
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

                    // Custom capture never skips startup frames.
                    if (!isCustomCapture() && (isBlackScreen || isGreenScreen)) {
                        return;
                    } else {
                        firstNormalImageArrived = true;
                    }
                }
                // Every frame after startup is classified for blackFrameRatio.
                if (VideoTools.IsBlackFrame(cameraBufData, mCaptureWidth, mCaptureHeight, BLACK_LEVEL, BLACK_RATIO))
                {
                    mBlackFrameCounter.incrementAndGet();
                }
                else
                {
                    mOtherFrameCounter.incrementAndGet();
                }

                int width = mCaptureWidth;
                int height = mCaptureHeight;
                // Landscape frames are rotated into portrait and width and height swap, so a
                // 640x480 capture leaves here as 480x640.
                if (portrait) {
                    if (upsideDown) {
                        VideoTools.upsideDownYv12(cameraBufData, width, height);
                    }
                } else {
                    if (null == mTransformedData || mTransformedData.length < width * height * 3 / 2) {
                        mTransformedData = new byte[width * height * 3/2];
                    }
                    if (upsideDown) {
                        VideoTools.rotate270(mTransformedData, cameraBufData, mCaptureWidth, mCaptureHeight);
                    } else {
                        VideoTools.rotate90(mTransformedData, cameraBufData, mCaptureWidth, mCaptureHeight);
                    }
                    byte[] temp =mTransformedData;
                    mTransformedData = cameraBufData;
                    cameraBufData = temp;
                    width = mCaptureHeight;
                    height = mCaptureWidth;
                }
                // The mirror setting is read once, so the same value is used here, for the effect
                // renderer and for the workers.
                boolean needMirrorImage = mFrontCameraMirrorImage;
                if (mFrontCamera && needMirrorImage) {
                    VideoTools.convertMirroredImageYv12(cameraBufData, width, height);
                }
                if (mVideoFrameObserver != null ) {
                    mVideoFrameObserver.onCaptureVideoFrame(cameraBufData, 0, width, height, cameraBufData.length, 0, SystemClock.elapsedRealtime());
                }
                if (mARController != null)  {
                    mARController.getRenderer().updateFrame(cameraBufData, width, height);
                }
                // With the effect renderer active, the frame goes to frameToBeRendered and is
                // marked dirty if the routing changed since the last frame. Otherwise it goes to
                // frameToBeProcessed and one worker is woken.
                boolean externalRender = mEffectRender.isEffectRenderWorking();
                boolean dirty = (lastFrameIsRender != externalRender);
                lastFrameIsRender = externalRender;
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
                        // Smoothing is requested only when beauty is enabled and the strength is
                        // non-zero.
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

        private void updateFrameInfo(FrameBuffer frame, long timestampNs, int width, int height, boolean mirrored, boolean locked) {
            byte[] data = cameraBufData;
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

    private boolean isCustomCapture() { return mCustomCaptureCtrl == mCameraCtrl; }

    void setCaptureSize() {
        VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1,
                portrait ? mCaptureWidth : mCaptureHeight,
                portrait ? mCaptureHeight : mCaptureWidth);
    }

    //--------------------------------------------------------------------------------------------
    //     START multi-thread beautify codes
    //--------------------------------------------------------------------------------------------

    private volatile FrameBuffer frameToBeRendered = new FrameBuffer();
    final Lock effectRenderLock = new ReentrantLock();
    final int mThreadNum = 2;
    final Lock beautifyOutputLock = new ReentrantLock();
    final Condition beautifyOutput= beautifyOutputLock.newCondition();
    public volatile int beautifyNextSeqProcess = 0;
    public volatile int beautifyNextSeqOutput = 0;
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
                    while (!frameToBeProcessed.keyFrame) {
                        beautifyInput.await();
                    }
                    // the flag ends this thread
                    if (frameToBeProcessed.flipped) {
                        break;
                    }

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
                    currentSeq = beautifyNextSeqProcess ++;
                } catch (Exception e) {
                    continue;
                } finally {
                    beautifyInputLock.unlock();
                }

                boolean wait = true;
                byte[] data = myData;

                do {
                    beautifyOutputLock.lock();
                    try {
                        if (currentSeq < beautifyNextSeqOutput) break;
                        while (currentSeq > beautifyNextSeqOutput) {
                            beautifyOutput.await();
                        }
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

                            int bufferLen = width * height * 3 / 2;
                            imageDataLock.lock();
                            try {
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

    public void setVideoStatusListener(OnVideoStatusListener listener) {
        this.mVideoStatusListener = listener;
    }

    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    // re-applies the congestion control mode when the sdk config changes
    class VideoConfigChangeListener implements SdkEnvironment.Config.ConfigChangeListener {
        @Override
        public void onConfigChanged() {
            if (SdkEnvironment.CONFIG.congestionMode > 0) {
                boolean enable = VideoProxyHolder.getProxy().yyvideo_getCongestionControlMode() != 0;
                enableCongestionControl(enable);
            }
        }
    }

    public static enum VideoWatermarkRageType {
        RANGE_ALL_TIME,
        RANGE_FADE_OUT,
        RANGE_SHOW_SUBTITLE,
    }

    public static class Watermark {
        public VideoWatermarkRageType timeRangeType;
        public int width;
        public int height;
        public byte[] rgba;
        public byte startAlpha;
        public int startX;
        public int startY;
        public boolean keepSame;
        public byte endAlpha;
        public int endX;
        public int endY;
    }

    interface OnSurfaceChangedListener {
        void onSurfaceChanged(long uid, int w, int h);
    }

    public YYVideo(Context context, AppType currentAppType, int beautyMode) {
        mEffectRender = new EffectRender();
        mContext = context;
        VideoProxyHolder.getProxy().currentAppType = currentAppType;
        mBeautyMode = beautyMode;
        initArController(mContext);
    }
    
    public void setAppId(int appId) {
        VideoProxyHolder.getProxy().yyvideo_setAppId(appId);
    }

    public void setAppType(AppType appType, AppSubType appSubType) {
        VideoProxyHolder.getProxy().currentAppType = appType;
        VideoProxyHolder.getProxy().currentAppSubType = appSubType;
        VideoProxyHolder.getProxy().yyvideo_setAppType(appType.ordinal(), appSubType.ordinal());
    }

    public void setAppSubType(AppSubType appSubType) {
        VideoProxyHolder.getProxy().currentAppSubType = appSubType;
    }

    public void setFixGameOrientation(boolean fixedOrientation) {
        VideoProxyHolder.getProxy().fixGameOrientation = fixedOrientation;
    }

    public synchronized void bind() {
        if (mContext == null) {
            throw new IllegalStateException("context==null when bind(),plz re-create YYVideo with context");
        }
        if (mIsSdkCreated) {
            Logger.debug("YYVideo", "sdk has been created...");
            return;
        }
        mUseAutoExposure = false;
        VideoProxyHolder.getProxy().yyvideo_set_build_info(BuildInfo.getBuildNumber(),
            BuildInfo.getVersion(),
            BuildInfo.getBuildType(),
            BuildInfo.isDailyBuild,
            "Android",
            Build.VERSION.SDK_INT);

        VideoProxyHolder.getProxy().yyvideo_createVideoSdkIns(VideoProxyHolder.getProxy().currentAppType.ordinal(),
            VideoProxyHolder.getProxy().currentAppSubType.ordinal());
        SdkEnvironment.CONFIG.addListener(mConfigChangeListenr);
        Logger.info("YYVideo", "versionCode " + BuildInfo.getBuildNumber() + " versionName " + BuildInfo.getVersion() + " versionTag " + BuildInfo.getBuildType() + " DEBUG " + BuildInfo.isDailyBuild + " Android Version " + Build.VERSION.SDK_INT);

        Logger.info("YYVideo", "YYVideo start, thread Id " + String.valueOf(Thread.currentThread().getId()));
        mHandlerThread = new HandlerThread("YYVideo Handler Thread");
        mHandlerThread.start();
        mHandler = new EventHandler(mHandlerThread.getLooper());
        mMessenger = new Messenger(mHandler);

        VideoProxyHolder.getProxy().registerMessenger(mMessenger);

        setSsrcId((byte) (System.currentTimeMillis() / 1000L));

        VideoProxyHolder.getProxy().setDecodeCallback(mDecodeCallback);
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        mIsSdkCreated = true;
    }

    public void unbind() {
        Logger.info("YYVideo", "YYVideo release");
        if (!mIsSdkCreated) {
            Logger.debug("YYVideo", "has no sdk to release...");
            return;
        }
        stopVideo();
        VideoProxyHolder.getProxy().unregisterMessenger();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mHandler = null;
        mMessenger = null;
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        mShowView = null;
        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);
        mIsSdkCreated = false;
    }

    public void unbindForResident() {
        Logger.info("YYVideo", "YYVideo release resident");
        if (!mIsSdkCreated) {
            Logger.debug("YYVideo", "has no sdk to release2...");
            return;
        }
        stopVideoForResident();

        try {
            // 获取锁
            imageDataLock.lock();
            mLocalUid = PREVIEW_UID;
            glSurfaceViewMap = new LinkedHashMap<>();
            renderDataMap = new LinkedHashMap<>();
            renderDataToShowMap = new LinkedHashMap<>();
            mShowViewGles20RenderMap = new LinkedHashMap<>();
        } finally {
            imageDataLock.unlock();
        }

        mShowView = null;
        mShowViewGles20Render = null;

        mDisplayOrientation = Orientation.PORTRAIT;

        mCropInfo = null;
        mOrientation = Orientation.PORTRAIT;
        mOrientationFlag = OrientationFlag.NONE;
        mStreamRenderMode = RenderMode.NONE;

        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;
        mVideoStarted.set(false);

        synchronized(mCustomVideoCaptureLock) {
            if (mCustomRenderFilter != null) {
                mCustomRenderFilter.release();
                mCustomRenderFilter = null;
            }

            if (mCustomFramebuffer != null) {
                mCustomFramebuffer.release();
                mCustomFramebuffer = null;
            }

            mCustomRgbaData = null;
            mCustomTransformedData = null;
        }
    }

    public static long getSdkTimeStamp() {
        VideoProxyHolder.getProxy();
        return YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
    }

    public void enablePlayRecord(boolean isMixAudio, int readReuseReduce) {
        Logger.info("YYVideo", "enablePlayRecord " + isMixAudio + " " + readReuseReduce);
        VideoProxyHolder.getProxy().yyvideo_enablePlayRecord(isMixAudio, readReuseReduce);
    }

    public int retrieveRecordVideoSize() {
        return VideoProxyHolder.getProxy().yyvideo_retrieveRecordVideoSize();
    }

    public void playRecorderStart(long startDuration, final int videoUseTime, List<Watermark> watermarkList) {
        Logger.info("YYVideo", "playRecorderStart " + startDuration + " " + videoUseTime);
        int count = watermarkList == null? 0: watermarkList.size();

        int[] timeRangeType = new int[count];
        int[] width = new int[count];
        int[] height = new int[count];
        byte[][] rgba = new byte[count][];
        byte[] startAlpha = new byte[count];
        int[] startX = new int[count];
        int[] startY = new int[count];
        boolean[] keepSame= new boolean[count];
        byte[] endAlpha = new byte[count];
        int[] endX = new int[count];
        int[] endY = new int[count];

        for (int i = 0; i < count; i++) {
            Watermark watermark = watermarkList.get(i);

            timeRangeType[i] = watermark.timeRangeType.ordinal();
            width[i] = watermark.width;
            height[i] = watermark.height;
            rgba[i] = watermark.rgba;
            startAlpha[i] = watermark.startAlpha;
            startX[i] = watermark.startX;
            startY[i] = watermark.startY;
            keepSame[i] = watermark.keepSame;
            endAlpha[i] = watermark.endAlpha;
            endX[i] = watermark.endX;
            endY[i] = watermark.endY;
        }

        VideoProxyHolder.getProxy().yyvideo_playRecorderStart(startDuration, videoUseTime, timeRangeType, width, height, rgba, startAlpha, startX, startY, keepSame, endAlpha, endX, endY);
    }

    public void playRecorderStartProcess() {
        Logger.info("YYVideo", "playRecorderStartProcess");
        VideoProxyHolder.getProxy().yyvideo_playRecorderStartProcess();
    }

    public void playRecorderCancelProcess() {
        Logger.info("YYVideo", "playRecorderCancelProcess");
        VideoProxyHolder.getProxy().yyvideo_playRecorderCancelProcess();
    }

    public void setCustomImageToBlend(byte[] data, int width, int height, long audioPts) {
        int outputWidth = (width / 2) * 2;
        int outputHeight = (height / 2) * 2;

        byte[] yuvData = new byte[outputWidth * outputHeight * 3 / 2];
        VideoTools.rgbaToYuv420(yuvData, ByteBuffer.wrap(data), outputWidth, outputHeight, width, 601);
        VideoProxyHolder.getProxy().yyvideo_setCustomImageToBlend(yuvData, outputWidth, outputHeight, Orientation.PORTRAIT.ordinal(), audioPts);
    }

    public void removeCustomImageToBlend(long audioPts) {
        VideoProxyHolder.getProxy().yyvideo_removeCustomImageToBlend(audioPts);
    }

    // The level argument is not used.
    public void setLogLevel(int level) {
        Logger.onLogDisabled();
    }

    public void setCameraIndex(int index) {
        mCameraIndex = index;
    }

    public int getDecoderConfig() {
        return VideoProxyHolder.getProxy().getDecoderCfg();
    }

    @Override
    public int getRemoteWidth() {
        return mDecodeWidth;
    }

    @Override
    public int getRemoteHeight() {
        return mDecodeHeight;
    }

    @Override
    public int getCameraOpenWidth() {
        return portrait ? mCaptureWidth : mCaptureHeight;
    }

    @Override
    public int getCameraOpenHeight() {
        return portrait ? mCaptureHeight : mCaptureWidth;
    }

    @Override
    public int getEncodeWidth() {
        int[] width = new int[2];
        VideoProxyHolder.getProxy().yyvideo_getEncodeSizes(width);
        return width[0];
    }

    @Override
    public int getEncodeHeight() {
        int[] width = new int[2];
        VideoProxyHolder.getProxy().yyvideo_getEncodeSizes(width);
        return width[1];
    }

    public int getVsIp() {
        return VideoProxyHolder.getProxy().yyvideo_getVsIp();
    }

    @Override
    public int getKeyTcpAVSwitch() {
        return VideoProxyHolder.getProxy().yyvideo_getKeyTcpAVSwitch();
    }

    @Override
    public int getKeyLoginPackageLengthRandom() {
        return VideoProxyHolder.getProxy().yyvideo_getKeyLoginPackageLengthRandom();
    }

    public boolean isInP2pMode() {
        return mIsInP2pMode;
    }

    public void setIsHost(boolean isHost) {
        this.mIsHost = isHost;
        Logger.error("YYVideo", "[setIsHost] mIsHost " + Thread.currentThread().getName());
        Logger.error("YYVideo", "[setIsHost] mShowViewGles20Render " + mShowViewGles20Render + " mIsHost " + mIsHost);
        if(mShowViewGles20Render != null) {
            mShowViewGles20Render.setDrawPreview(mIsHost);
        }
        Logger.error("YYVideo", "[setIsHost] mRender " + mRender + " mIsHost " + mIsHost);
        if(mRender != null) {
            mRender.setDrawPreview(mIsHost);
        }
    }

    private void initRenderData() {
        int maxVideoPlanSize = 1382400;
        imageDataLock.lock();
        try {
            if (glRenderData == null) {
                glRenderData = new RenderData();
                glRenderData.imageYuvData = ByteBuffer.allocateDirect(maxVideoPlanSize);
                YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, (byte)-128, maxVideoPlanSize*2/3, maxVideoPlanSize/3);
            }
        } finally {
            imageDataLock.unlock();
        }

        renderLock.lock();
        try {
            if (glRenderDataToShow == null) {
                glRenderDataToShow = new RenderData();
                glRenderDataToShow.imageYuvData = ByteBuffer.allocateDirect(maxVideoPlanSize);
                glRenderDataToShow.rendered = true;
            }
        } finally {
            renderLock.unlock();
        }
    }
    private Map<Long, GLES20ImageRender> mShowViewGles20RenderMap = new LinkedHashMap<Long, GLES20ImageRender>();

    public static final long PREVIEW_UID = 0;

    public void updatePreviewUid(long uid) {
        if (mLocalUid == 0) {
            GLSurfaceView surfaceView = null;
            imageDataLock.lock();
            try {
                if (glSurfaceViewMap.containsKey(mLocalUid)) {
                    surfaceView = glSurfaceViewMap.get(mLocalUid);
                }
            } finally {
                imageDataLock.unlock();
            }
            if (surfaceView != null) {
                setupLocalView(uid, surfaceView);
            }
        }
    }

    private long mLocalUid = PREVIEW_UID;

    public void setupLocalView(long uid, GLSurfaceView surfaceView) {
        if (surfaceView != null && mLocalUid >= PREVIEW_UID) {
            try {
                imageDataLock.lock();
                // The view is already bound to the local uid: move its entries to the new uid.
                if (surfaceView == glSurfaceViewMap.get(mLocalUid)) {
                    glSurfaceViewMap.put(uid, glSurfaceViewMap.remove(mLocalUid));
                    renderDataMap.put(uid, renderDataMap.remove(mLocalUid));
                    renderDataToShowMap.put(uid, renderDataToShowMap.remove(mLocalUid));
                    GLES20ImageRender render = mShowViewGles20RenderMap.remove(mLocalUid);
                    if (render != null)
                        render.setUid(uid);
                    mShowViewGles20RenderMap.put(uid, render);
                    mLocalUid = uid;
                    setUid(mLocalUid);
                    invalidLayoutParams();
                    Logger.warn("YYVideo", "setupLocalView() called with: uid = [" + uid + "], surfaceView = ["
                            + surfaceView + "] same glsurfaceview , just update uid");
                    return;
                }
            } finally {
                imageDataLock.unlock();
            }
        }
        mLocalUid = uid;
        setUid(mLocalUid);
        setupRemoteView(mLocalUid, surfaceView);
    }

    public void setupRemoteView(long uid, GLSurfaceView surfaceView) {
        try {
            imageDataLock.lock();
            if (surfaceView == null) {
                glSurfaceViewMap.remove(uid);
                mShowViewGles20RenderMap.remove(uid);
                renderDataMap.remove(uid);
                renderDataToShowMap.remove(uid);
                invalidLayoutParams();
                return;
            }
        } finally {
            imageDataLock.unlock();
        }

        initRenderMapData(uid);

        try {
            surfaceView.setEGLContextClientVersion(2);
            surfaceView.setEGLConfigChooser(mEglConfigChooser);
            GLES20ImageRender render = genGLES20ImageRender(uid, false);
            Logger.error("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());
            render.setOnSurfaceChanged(new OnSurfaceChangedListener() {
                @Override
                public void onSurfaceChanged(long uid, int w, int h) {
                    Log.d("YYVideo", "onSurfaceChanged() called with: uid = [" + uid + "], w = [" + w + "], h = [" + h + "]");
                    try {
                        imageDataLock.lock();
                        invalidLayoutParams();
                    } finally {
                        imageDataLock.unlock();
                    }
                }
            });
            render.setDrawPreview(mIsHost);
            surfaceView.setRenderer(render);
            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            try {
                imageDataLock.lock();
                mShowViewGles20RenderMap.put(uid, render);
                glSurfaceViewMap.put(uid, surfaceView);
            } finally {
                imageDataLock.unlock();
            }
        } catch (IllegalStateException e) {
            Logger.errorWithThrowable("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }
    }

    /**
     * 设置每个渲染surface的布局信息
     */
    private void invalidLayoutParams() {
        int size = glSurfaceViewMap.size();
        int[] seatIds = new int[size];
        long[] uids = new long[size];
        short[] layout_x = new short[size];
        short[] layout_y = new short[size];
        short[] layout_w = new short[size];
        short[] layout_h = new short[size];
        short[] layout_z = new short[size];
        int i = 0;
        for (Map.Entry<Long, GLSurfaceView> entry : glSurfaceViewMap.entrySet()) {
            seatIds[i] = i;
            GLSurfaceView value = entry.getValue();

            uids[i] = entry.getKey();
            layout_x[i] = 0;
            layout_y[i] = 0;
            layout_w[i] = (short) value.getWidth();
            layout_h[i] = (short) value.getHeight();
            layout_z[i] = 0;
            ++i;
            if (value.getWidth() > mWidthBase) {
                mWidthBase = (short) value.getWidth();
            }
            if (value.getHeight() > mHeightBase) {
                mHeightBase = (short) value.getHeight();
            }
            Logger.info("YYVideo", "onSurfaceChanged: seatIds (0,0," + value.getWidth() + "," + value.getHeight() + ")");
        }
        VideoProxyHolder.getProxy().yyvideo_setInteractiveUids(seatIds, uids, layout_x, layout_y, layout_w, layout_h, layout_z, mWidthBase, mHeightBase, PREVIEW_UID);
        requstAllSubRender();
    }

    private void initRenderMapData(Long uid) {
        int maxVideoPlanSize = 1382400;

        imageDataLock.lock();
        try {
            if (!renderDataMap.containsKey(uid)) {
                RenderData renderData = new RenderData();
                renderData.imageYuvData = ByteBuffer.allocate(maxVideoPlanSize);
                YYVideoJniProxy.fillByteBuffer(renderData.imageYuvData, (byte) -128, 921600, 460800);
                renderDataMap.put(uid, renderData);
            }
        } finally {
            imageDataLock.unlock();
        }

        renderLock.lock();
        try {
            if (!renderDataToShowMap.containsKey(uid)) {
                RenderData renderData = new RenderData();
                renderData.imageYuvData = ByteBuffer.allocateDirect(maxVideoPlanSize);
                renderData.rendered = true;
                renderDataToShowMap.put(uid, renderData);
            }
        } finally {
            renderLock.unlock();
        }

    }

    @Override
    public void setShowView(GLSurfaceView showView) {
        Logger.error("YYVideo", "[setShowView] showView=" + System.identityHashCode(showView) + ", " + Thread.currentThread().getName());
        if (showView == null) {
            mShowView = null;
            mShowViewGles20Render = null;
            return;
        }

        initRenderData();

        try {
            showView.setEGLContextClientVersion(2);
            showView.setEGLConfigChooser(mEglConfigChooser);
            mShowViewGles20Render = genGLES20ImageRender(false);
            Logger.error("YYVideo", "[setShowView] mIsHost " + Thread.currentThread().getName());
            mShowViewGles20Render.setDrawPreview(mIsHost);
            showView.setRenderer(mShowViewGles20Render);
            showView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            mShowView = showView;
        } catch (IllegalStateException e) {
            Logger.errorWithThrowable("YYVideo", "[setShowView] GLSurfaceView render already set", e);
        }
    }

    public interface RenderStatusListener {
        public void informRenderFps(int fps);
    }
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

    public void setShowViewRenderMode(RenderMode showViewRenderMode) {
        Logger.info("YYVideo", "setShowViewRenderMode " + showViewRenderMode);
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
        mBlendUids = new long[9];
        mBlendUidInfoNotify = false;
        setCropInfoOrientation(0, 0, 0, 0, 0, 0, (byte)Orientation.PORTRAIT.ordinal(), (byte)OrientationFlag.NONE.ordinal(), (byte)RenderMode.NONE.ordinal());
        mDisplayOrientation = Orientation.PORTRAIT;

        running = true;

        mLastVideoDuration = 0;
        mLastVideoStartTs = 0;

        mIsStreamInPkMode = false;
        Logger.info("YYVideo", "VideoSdk start service");
    }

    public void stopVideo() {
        Logger.info("YYVideo", "VideoSdk stop service");

        mScreenCaptureController.stopCapture();

        SdkEnvironment.CONFIG.configChangeListeners.remove(mConfigChangeListenr);
        VideoProxyHolder.getProxy().unInitHardwareCodec();
        VideoProxyHolder.getProxy().yyvideo_releaseVideoSdkIns();
        VideoProxyHolder.getProxy().setDecodeCallback(null);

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
    }

    public void stopVideoForResident() {
        Logger.info("YYVideo", "VideoSdk stop service 2");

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
        long duration = mLastVideoDuration;
        if (mLastVideoStartTs > 0) {
            duration += SystemClock.uptimeMillis() - mLastVideoStartTs;
        }

        return (int)duration;
    }

    @TargetApi(14)
    public class FaceDetectionListener implements Camera.FaceDetectionListener {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (camera == null) {
                return;
            }

            for (int i = 0; i < faces.length; i++) {
                Rect rect = new Rect(faces[i].rect.left, faces[i].rect.top,
                        faces[i].rect.right, faces[i].rect.bottom);
                mMeteringArea = rect;
            }
        }
    }
    int mLeftMargin;
    int mTopMargin;
    int mViewWidth;
    int mViewHeight;
    int mScaledPreviewWidth;
    int mScaledPreviewHeight;
    void initPointTransform(Matrix transform, int previewWidth, int previewHeight) {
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
    final float mMinScale = 1.0f;

    static final int RESET_METERING_DELAY = 3000;

    public boolean onTouch(View v, MotionEvent event) {
        return mOnTouchListener.onTouch(v, event);
    }

    // resets the camera metering area
    Runnable mResetMeteringAreaTask = new Runnable() {
        @Override
        public void run() {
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

    View.OnTouchListener mOnTouchListener = new TouchHandler(this);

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
            if (data == null || width == 0 || height == 0 || width % 2 != 0 || height % 2 != 0
                    || data.length != width * height * 3 / 2) {
                Logger.warn("YYVideo", "snapshot failed imageData.length=" + (data != null ? data.length : 0)
                        + " width=" + width + " height=" + height);
                return false;
            }
            VideoTools.convertYuv420pToNv21(data, width, height);
            return new YuvImage(data, ImageFormat.NV21, width, height, null)
                    .compressToJpeg(new Rect(0, 0, width, height), quality, stream);
        } catch (Exception e) {
            Logger.warnWithThrowable("YYVideo", "snapshot failed", e);
            return false;
        }
    }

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

            return null;
        }
    };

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


    /**
     * 人脸识别时传递当前上下文以及surfaceView，方面在创建EGLContext的时候能和当前线程共享同一个EGLContext
     */
    private WeakReference<FrameStatusListener> mSharedContextHelper;
    private RenderStatusListener mRenderStatusListener;

    public void clearBlackFrameStat() {
        mBlackFrameCounter.set(0);
        mOtherFrameCounter.set(0);
    }

    private boolean isFaceBeautifyUsableInternal(int videoGrade, int flags) {
        int cpucore = CPUFeatures.getCpuCoreCount();
        int freq = CPUFeatures.getMaxCpuFreq();
        boolean use = SdkEnvironment.CONFIG.faceBeautify && (freq >= 1000000 || freq < 0);
        Logger.info("YYVideo", "cpu core = " + cpucore
                + ", frequency = " + freq
                + ", use = " + use);
        return use;
    }

    public boolean isFaceBeautifyUsable() {
        return mCanEnableFaceBeauty;
    }

    /**
     * @return true is open
     */
    public boolean isFaceBeautifyEnabled() {
        return mEnableFaceBeauty;
    }

    public void setFilterProgress(String lutImgPath, int progress) {
        Logger.info("setFilterProgress",  "lutImgPath:" + lutImgPath + " ," + "progress:" + progress);
        mEffectRender.updateLutParam(EffectRender.lutProcessType.FILTER,lutImgPath, progress);
        if (mARController != null)
            mARController.setParamFloat(lutImgPath,progress);
    }

    public void setWhitenProgress(String lutImgPath, int progress) {
        Logger.info("setWhitenProgress",  "lutImgPath:" + lutImgPath + " ," + "progress:" + progress);
        mEffectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
        if (mARController != null)
            mARController.setParam(lutImgPath,progress);
    }

    public void setBeautifyStrength(int smooth) {
        smooth = smooth > 0 ? -smooth : smooth;
        smooth = Math.min(Math.max(smooth, -100), 0);
        this.mSmoothStrength = smooth;
        Logger.info("YYVideo", "setBeautifyStrength.  smooth = " + mSmoothStrength);
        if (mARController != null)
            mARController.setMode(smooth);
    }

    //face lift below
    public void enableVenusEngine(String assetPath, String venusdataPath) {
        if (mARController != null)
            mARController.loadResource(venusdataPath);

    }
    public void setFaceliftLevel(int leftmode, int rightmode) {
        mEffectRender.setFaceliftLevel(leftmode, rightmode);
        if(leftmode >= 0 && mARController != null)
            mARController.setRotation(leftmode);
        if(rightmode >= 0 && mARController != null)
            mARController.setCameraFacing(rightmode);
    }

    public void loadStickerMaterial(String material) {
        unloadMaterial();
        mEffectRender.loadStickerMaterial(material);
        if (mARController != null)
            mARController.loadEffect(material);
        Logger.info("loadStickerMaterial",  "materialDir:" + material);
    }

    public void unloadMaterial() {
        mEffectRender.unloadMaterial();
        if (mARController != null)
            mARController.loadEffect(null);
    }

    public String getSecKey() {
        byte[] buffer = new byte[1024];
        int keyLength = VideoProxyHolder.getProxy().yyvideo_getSecKey(buffer);
        if (keyLength <= 0) {
            return new String();
        }

        return new String(buffer, 0, keyLength - 1);
    }

    public static byte[] getSecKeys() {
        byte[] cryptoKey = new byte[16];
        VideoProxyHolder.getProxy().yyvideo_getAesSecKey(cryptoKey);
        return cryptoKey;
    }

    public static byte[] getSecSalt() {
        byte[] cryptoKey = new byte[16];
        VideoProxyHolder.getProxy().yyvideo_getAesSalt(cryptoKey);
        return cryptoKey;
    }


    public void setSharedContextHelper(WeakReference<FrameStatusListener> listener){
        Logger.info("YYVideo", "setSharedContextHelper " + listener);
        mSharedContextHelper = listener;
    }

    public void runOnRenderThread(Runnable runnable) {
        mEffectRender.runOnRenderThread(runnable);
    }

    /**
     * init 美颜模块
     */
    private boolean initEffectRender(int orientationMode, int videoGrade) {
        initArController(mContext);
        if (mEffectRender.isInited()) {
            Logger.error("YYVideo", "[initEffectRender] init yet");
            return true;
        }
        Logger.info("YYVideo", "[initEffectRender] begin ");
        EffectRender.IFrameInfoTransfer transfer = new EffectRender.IFrameInfoTransfer() {
            private FrameBuffer mCachedRenderData = new FrameBuffer();

            @Override
            public FrameBuffer pullFrame() {
                effectRenderLock.lock();
                try {
                    if (!frameToBeRendered.keyFrame) return null;
                    FrameBuffer output = frameToBeRendered;
                    // 用完后交换回来
                    frameToBeRendered = mCachedRenderData;
                    // 切换结束后, 使用之前清空的缓存buffer, 填入视频帧数据
                    if (frameToBeRendered == null) frameToBeRendered = new FrameBuffer();
                    mCachedRenderData = null;
                    return output;
                } finally {
                    effectRenderLock.unlock();
                }
            }

            @Override
            public void pushFrame(FrameBuffer frame) {
                beautifyInputLock.lock();
                try {
                    FrameBuffer tmp = frameToBeProcessed;
                    frameToBeProcessed = frame;
                    mCachedRenderData = tmp;
                    beautifyInput.signal();
                } finally {
                    beautifyInputLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
            }

        };
        final EnvInitListener listener = new EnvInitListener() {
            @Override
            public void envInitFailed() {
                OnVideoStatusListener l = mVideoStatusListener;
                if (l != null) {
                    l.onVideoStatusChange(17000);
                }
            }
            public void informRenderFps(int fps) {
                RenderStatusListener l = mRenderStatusListener;
                if (l != null) {
                    l.informRenderFps(fps);
                }
            }
        };
        mEffectRender.init(transfer, listener, mSharedContextHelper, orientationMode, videoGrade);
        Logger.info("YYVideo", "[initEffectRender] end ");
        return true;
    }


    private void releaseEffectRender() {
        Logger.info("YYVideo", "releaseEffectRender");
        mEffectRender.release(mShouldClearLutParams);
        if (mShouldClearLutParams) {
            unInitArController();
        }
    }


    void setVideoMixInfo(int info, int blendUidCount, long[] blendUids) {
        if (mVideoMixInfo != info) {

            Logger.info("YYVideo", "VideoMixInfo " + info);
            mVideoMixInfo = info;
            mVideoMixInfoNotify = true;
        }
        if (!arrayEquals(mBlendUids, blendUids, blendUidCount)) {
            Logger.info("YYVideo", " blendUidCount " + blendUidCount);
            mBlendUids = Arrays.copyOfRange(blendUids, 0, blendUidCount);
            mBlendUidInfoNotify = true;

        }

    }

    private static boolean arrayEquals(long[] array, long[] blendUids, int blendUidCount) {
        boolean equals = array.length == blendUidCount;
        if (equals) {
            for (int i = 0; i < blendUidCount; i++) {
                if (array[i] != blendUids[i]) {
                    return false;
                }
            }
        }

        return equals;
    }

    public long[] getBlendUids() {
        return mBlendUids;
    }

    void setCropInfoOrientation(int widthBase, int heightBase,
                                int cropLeft, int cropTop, int cropRight, int cropBottom, byte orientation, byte orientationFlag, byte renderMode) {
        boolean updateProjection = false;
        boolean cropInfoChanged = false;
        boolean orientationChanged = false;
        // correct crop info.
        if (widthBase <= 0 || heightBase <= 0 ||
                cropLeft < 0 || cropLeft >= widthBase ||
                cropTop < 0 || cropTop >= heightBase ||
                cropRight <= cropLeft || cropRight >= widthBase ||
                cropBottom <= cropTop || cropBottom >= heightBase) {
            if (mCropInfo != null) {
                mCropInfo = null;
                cropInfoChanged = true;
            }

        } else if (mCropInfo == null || widthBase != mCropInfo.widthBase || heightBase != mCropInfo.heightBase
                || cropLeft != mCropInfo.cropLeft || cropTop != mCropInfo.cropTop
                || cropRight != mCropInfo.cropRight || cropBottom != mCropInfo.cropBottom) {
            CropInfo cropInfo = new CropInfo();
            cropInfo.widthBase = widthBase;
            cropInfo.heightBase = heightBase;
            cropInfo.cropLeft = cropLeft;
            cropInfo.cropTop = cropTop;
            cropInfo.cropRight = cropRight;
            cropInfo.cropBottom = cropBottom;
            mCropInfo = cropInfo;

            cropInfoChanged = true;
        }
        if (cropInfoChanged) {
            Logger.info("YYVideo", "crop info " + mCropInfo);
            OnVideoStatusListener l = mVideoStatusListener;
            if (l != null) {
                l.onVideoStatusChange(5024);
            }
            updateProjection = true;
        }

        if (mOrientationFlag.ordinal() != orientationFlag
                && orientationFlag >= 0 && orientationFlag < OrientationFlag.values().length) {
            Logger.info("YYVideo", "orientation flag " + orientationFlag);
            mOrientationFlag = OrientationFlag.values()[orientationFlag];
            if (orientationFlag != OrientationFlag.NONE.ordinal()) {
                orientationChanged = true;
            }
        }

        if (mOrientation.ordinal() != orientation && orientation >= 0 && orientation < Orientation.values().length) {
            Logger.info("YYVideo", "orientation " + orientation);
            mOrientation = Orientation.values()[orientation];
            orientationChanged = true;
        }

        if (orientationChanged) {
            OnVideoStatusListener l = mVideoStatusListener;
            if (l != null) {
                l.onVideoStatusChange(5025, orientation, orientationFlag);
            }
        }

        if (mStreamRenderMode.ordinal() != renderMode && renderMode >= 0 && renderMode < RenderMode.values().length) {
            mStreamRenderMode = RenderMode.values()[renderMode];
            Logger.info("YYVideo", "render mode " + renderMode);

            if (renderMode != RenderMode.NONE.ordinal()) {
                OnVideoStatusListener l = mVideoStatusListener;
                if (l != null) {
                    l.onVideoStatusChange(5031, renderMode);
                }
            }

            updateProjection = true;
        }

        if (updateProjection && mShowViewGles20Render != null) {
            mShowViewGles20Render.updateDisplay();
            mShowViewGles20Render.updateVertexBuffer();
        }
    }

    public CropInfo getCropInfo() {
        return mCropInfo;
    }

    public Pair<Orientation, OrientationFlag> getOrientation() {
        return new Pair<Orientation, OrientationFlag>(mOrientation, mOrientationFlag);
    }

    public int getVideoMixInfo() {
        return mVideoMixInfo;
    }

    public void setDisplayOrientation(Orientation displayOrientation) {
        if (mDisplayOrientation != displayOrientation) {
            mDisplayOrientation = displayOrientation;
            if (mShowViewGles20Render != null) {
                mShowViewGles20Render.updateDisplay();
                mShowViewGles20Render.updateVertexBuffer();
            }
        }
    }

    public void enableFrontCameraMirrorImage(boolean enable) {
        if (mFrontCameraMirrorImage != enable) {
            mFrontCameraMirrorImage = enable;
        }
    }

    public void startScreenCapture() {
        portrait = true;
        upsideDown = false;
        if (mShowView != null)
            mShowView.requestRender();
        VideoTools.closeAutoToucher();

        mScreenCaptureController.startCapture();
    }

    public void stopScreenCapture() {
        mScreenCaptureController.stopCapture();
    }

    public void setScreenCaptureFormat(int width, int height, int frameRate, Orientation orientation, CropInfo cropInfo) {
        mScreenCaptureController.setCaptureFormat(width, height, frameRate, orientation, cropInfo);
        if (glRenderData == null || width * height > mCaptureWidth * mCaptureHeight) {
            glRenderData = new RenderData();
            // fixed 1280x720 YUV420 buffer
            glRenderData.imageYuvData = ByteBuffer.allocateDirect(1280 * 720 * 3 / 2);
        }
        byte initYValue = -128;
        int ylen = 1280 * 720;
        int ulen = ylen / 2;
        YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, initYValue, ylen, ulen);
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    public void onCaptureData(Image image) {
        mScreenCaptureController.onCaptureData(image);
    }

    public String getStackTrace() {
        StringBuilder rs = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> stackTrace : Thread.getAllStackTraces().entrySet()) {
            Thread thread = stackTrace.getKey();
            StackTraceElement[] stack = stackTrace.getValue();
            if (thread != Thread.currentThread()) {
                StringBuilder stackString = new StringBuilder();

                stackString.append(thread).append('\n');
                StackTraceElement[] elements = stack;
                int count = stack.length;

                for (int index = 0; index < count; ++index) {
                    StackTraceElement stackElement = elements[index];
                    stackString.append("  ").append(stackElement).append('\n');
                }

                if (stackString.toString().contains("com.ralbevan.mobile") || stackString.toString().contains("YYVideo Handler Thread") || stackString.toString().contains("YYMedia Handler Thread")) {
                    rs.append(stackString);
                }
            }
        }

        return rs.toString();
    }

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mOnVideoPlaySmoothStatusListener = listener;
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mVideoPlaySmoothStatus;
    }

    public void setInteractiveUids(Map<Integer, InteractiveUserInfo> infos, short widthBase, short heightBase, long weakup) {

        int size = infos.size();
        int[] indices = new int[size];
        long[] uids = new long[size];
        short[] lefts = new short[size];
        short[] tops = new short[size];
        short[] rights = new short[size];
        short[] bottoms = new short[size];
        short[] orientations = new short[size];


        mUserInfoLock.lock();
        try {
            mInteractiveUserInfos.clear();

            int i = 0;
            for (Map.Entry<Integer, InteractiveUserInfo> entry : infos.entrySet()) {
                indices[i] = entry.getKey();
                InteractiveUserInfo info = entry.getValue();
                uids[i] = info.uid;
                lefts[i] = info.left;
                tops[i] = info.top;
                rights[i] = info.right;
                bottoms[i] = info.bottom;
                orientations[i] = info.orientation;
                ++i;

                mInteractiveUserInfos.add(info);
            }

            mWidthBase = widthBase;
            mHeightBase = heightBase;
        } finally {
            mUserInfoLock.unlock();
        }

        VideoProxyHolder.getProxy().yyvideo_setInteractiveUids(indices, uids, lefts, tops, rights, bottoms, orientations, widthBase, heightBase, weakup);

        if (mVideoPlaying) {
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }

        }

    }
}
