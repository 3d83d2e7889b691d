package com.ralbevan.mobile.videosdk;

import android.content.Context;
import android.media.Image;
import android.opengl.GLSurfaceView;
import android.util.Pair;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.CPUFeatures;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.BeautyEngine;
import sg.lorlelia.beautysdk.FrameStatusListener;
import sg.lorlelia.beautysdk.EnvInitListener;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;

/**
 * 音视频功能提供类
 *
 */
public class YYVideo extends YYVideoInterface {

    public enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE(2);

        private int val = 2;

        RenderMode(int val) {
            this.val = val;
        }

        /**
         * Unlike the built-in valueOf(String), this maps by number, and any value other than 0 or
         * 1 becomes NONE. The numbers match the ordinals used by setCropInfoOrientation.
         */
        public static RenderMode valueOf(int val) {
            switch (val) {
                case 1:
                    return RenderMode.CENTER_CROP;
                case 0:
                    return RenderMode.FIT_CENTER;
                default:
                    return RenderMode.NONE;
            }
        }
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
            return new StringBuilder().append("[").append(widthBase).append("x").append(heightBase).append("]")
                    .append(cropLeft).append(",").append(cropTop).append(",").append(cropRight).append(",").append(cropBottom).toString();
        }
    }

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    public enum OrientationFlag {
        STREAM_ORIENTATION, // 主流方向
        SOURCE_ORIENTATION, // 映像源方向
        NONE                // 无映像源
    }

    int mCaptureWidth = 320;

    int mCaptureHeight = 240;

    private boolean portrait = false;

    private boolean upsideDown = false;

    private boolean mFrontCameraMirrorImage = false;

    Context mContext = null;
    private OnVideoStatusListener mVideoStatusListener = null;
    // 视频显示控件
    GLSurfaceView mShowView = null;
    private GLES20ImageRender mShowViewGles20Render = null;


    TextureViewRender mRender;



    // 美颜特效是否可用,能力和cpu负载
    public boolean mCanEnableFaceBeauty = true;
    // 视频流是否启用了美颜
    public boolean mEnableFaceBeauty = false;
    /**
     * smooth strength from -100 to 0
     * 0 means no effect
     */
    private int mSmoothStrength = 0;

    /**
     * GLES20 img render
     */
    private final EffectRender mEffectRender;

    private boolean mShouldClearLutParams = false;

    private BeautyEngine mARController;

    private boolean mVideoPlaying;
    private boolean mVideoMixInfoNotify;
    private boolean mBlendUidInfoNotify;
    private int mVideoMixInfo;
    long[] mBlendUids = new long[9];
    CropInfo mCropInfo;
    Orientation mOrientation = Orientation.PORTRAIT;
    OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    RenderMode mStreamRenderMode = RenderMode.NONE;
    Orientation mDisplayOrientation = Orientation.PORTRAIT;

    public interface IVideoFrameObserver
    {
        void onCaptureVideoFrame(byte[] data, int width, int height, int captureRotation, int frameRotation, int rotationInverval, long nsTimeStamp);
    }



    static class InvalidCameraIndexException extends Exception {
        private static final long serialVersionUID = 1;
    }

    /**
     * The references are volatile because the swaps run on different threads; each swap itself
     * happens under a lock.
     */
    private volatile FrameBuffer frameToBeProcessed = new FrameBuffer();
    private volatile FrameBuffer frameToBeRendered = new FrameBuffer();
    final Lock effectRenderLock = new ReentrantLock();
    final Lock beautifyInputLock = new ReentrantLock();
    final Condition beautifyInput = beautifyInputLock.newCondition();
    private AtomicInteger mBlackFrameCounter = new AtomicInteger(0);
    private AtomicInteger mOtherFrameCounter = new AtomicInteger(0);
    private static int BLACK_LEVEL = 32;
    private static float BLACK_RATIO = 0.95F;
    private RenderStatusListener mRenderStatusListener;



    interface OnSurfaceChangedListener {
        public void onSurfaceChanged(long cookie, int width, int height);
    }

    interface ICameraCtrl {
        public boolean openCamera();

        boolean openCamera(int cameraIndex, int width, int height)
                throws InvalidCameraIndexException;

        public void safeReleaseCamera();

        public void resumeCapture();

        public void pauseCapture();

        public boolean switchCamera(int cameraIndex);
    }


    public interface RenderStatusListener {
        void informRenderFps(int fps);
    }

    public void clearBlackFrameStat() {
        mBlackFrameCounter.set(0);
        mOtherFrameCounter.set(0);
    }

    private boolean isFaceBeautifyUsableInternal(int videoGrade, int flags) {
        int cpucore = CPUFeatures.getCpuCoreCount();
        int freq = CPUFeatures.getMaxCpuFreq();
        // A negative frequency, read as unknown, still allows beautify. Otherwise the maximum must
        // reach 1000000 and the config switch must be on.
        boolean use = SdkEnvironment.CONFIG.faceBeautyEnabled && (freq >= 1000000 || freq < 0);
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
        mARController.setParamFloat(lutImgPath,progress);
    }

    public void setWhitenProgress(String lutImgPath, int progress) {
        Logger.info("setWhitenProgress",  "lutImgPath:" + lutImgPath + " ," + "progress:" + progress);
        mEffectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
        mARController.setParam(lutImgPath,progress);
    }

    public void setBeautifyStrength(int smooth) {
        smooth = smooth > 0 ? -smooth : smooth;
        // Positive input is negated and the result clamped to [-100, 0], so 30 gives -30, 150
        // gives -100 and -200 gives -100.
        smooth = Math.min(Math.max(smooth, -100), 0);
        this.mSmoothStrength = smooth;
        Logger.info("YYVideo", "setBeautifyStrength.  smooth = " + mSmoothStrength);
        mARController.setMode(smooth);
    }

    //face lift below
    public void enableVenusEngine(String assetPath, String venusdataPath) {
        mARController.loadResource(venusdataPath);

    }
    public void setFaceliftLevel(int leftmode, int rightmode) {
        mEffectRender.setFaceliftLevel(leftmode, rightmode);
        // Negative values skip the AR controller but still reach the effect render.
        if(leftmode >= 0)
            mARController.setRotation(leftmode);
        if(rightmode >= 0)
            mARController.setCameraFacing(rightmode);
    }

    public void loadStickerMaterial(String material) {
        // The previous material is unloaded first on both engines; passing null to loadEffect is
        // how the AR side unloads.
        unloadMaterial();
        mEffectRender.loadStickerMaterial(material);
        mARController.loadEffect(material);
        Logger.info("loadStickerMaterial",  "materialDir:" + material);
    }

    public void unloadMaterial() {
        mEffectRender.unloadMaterial();
        mARController.loadEffect(null);
    }

    public String getSecKey() {
        byte[] buffer = new byte[1024];
        int keyLength = VideoProxyHolder.getProxy().yyvideo_getSecKey(buffer);
        if (keyLength <= 0) {
            return new String();
        }

        // keyLength counts one trailing byte that is dropped here, so a length of 1 yields an
        // empty string. Zero or a negative value also yields an empty string.
        return new String(buffer, 0, keyLength - 1);
    }

    /**
     * The 16-byte buffer is returned exactly as the proxy filled it.
     */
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


    /**
     * 人脸识别时传递当前上下文以及surfaceView，方面在创建EGLContext的时候能和当前线程共享同一个EGLContext
     */
    private WeakReference<FrameStatusListener> mSharedContextHelper;

    public interface IMediaSideCallback{
        void onRecvMediaSideInfo(long uid, ByteBuffer data, int type);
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
        // This runs before the inited check, so the AR controller is initialized again even when
        // the render is already set up.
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
                    // A frame is handed out only when the pending buffer is flagged as a key
                    // frame; otherwise null is returned and nothing is swapped.
                    if (!frameToBeRendered.keyFrame) return null;
                    FrameBuffer output = frameToBeRendered;
                    // 用完后交换回来
                    frameToBeRendered = mCachedRenderData;
                    // 切换结束后, 使用之前清空的缓存buffer, 填入视频帧数据
                    if (frameToBeRendered == null) frameToBeRendered = new FrameBuffer();
                    // Cleared so the buffer just returned to the renderer can't be handed back to
                    // capture before the next pushFrame.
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
                    // The buffer replaced here is kept for the next pullFrame, and the signal
                    // wakes whoever waits on beautifyInput for new input.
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
                // The listener is read into a local once, so a concurrent reset between the null
                // check and the call cannot cause a null dereference.
                OnVideoStatusListener l = mVideoStatusListener;
                if (l != null) {
                    // 17000 is reported when the render environment fails to initialize.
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
        // The AR controller is torn down only when the lut params are being cleared as well.
        mEffectRender.release(mShouldClearLutParams);
        if (mShouldClearLutParams) {
            unInitArController();
        }
    }

    private RenderData glRenderData;


    void setVideoMixInfo(int info, int blendUidCount, long[] blendUids) {
        // The notify flags are raised only on an actual change, never cleared here.
        if (mVideoMixInfo != info) {

            Logger.info("YYVideo", "VideoMixInfo " + info);
            mVideoMixInfo = info;
            mVideoMixInfoNotify = true;
        }
        // Lengths must match before elements are compared. The stored array starts with 9 entries,
        // so the first call with any other count always counts as a change.
        if (!arrayEquals(mBlendUids, blendUids, blendUidCount)) {
            Logger.info("YYVideo", " blendUidCount " + blendUidCount);
            // Only the first blendUidCount entries are kept, so the stored length tracks the count
            // for later comparisons.
            mBlendUids = Arrays.copyOfRange(blendUids, 0, blendUidCount);
            mBlendUidInfoNotify = true;

        }

    }

    private static boolean arrayEquals(long[] array, long[] blendUids, int blendUidCount) {
        // When the lengths match, blendUids is read up to blendUidCount, so it must hold at least
        // that many entries.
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

    /**
     * The stored array itself is returned, so changes made by the caller alter later comparisons
     * in setVideoMixInfo.
     */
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

        // Out-of-range byte values are ignored and the previous value stays. A switch to NONE is
        // stored but does not by itself trigger the 5025 notification.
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

        // A render mode change always refreshes the projection, but 5031 is reported only for
        // modes other than NONE.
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

        // Only crop or render mode changes rebuild the projection; an orientation change alone
        // only notifies.
        if (updateProjection && mShowViewGles20Render != null) {
            mShowViewGles20Render.updateDisplay();
            mShowViewGles20Render.updateVertexBuffer();
        }
    }

    public CropInfo getCropInfo() {
        return mCropInfo;
    }

    /**
     * Each call returns a new pair holding both values as read at that moment.
     */
    public Pair<Orientation, OrientationFlag> getOrientation() {
        return new Pair<Orientation, OrientationFlag>(mOrientation, mOrientationFlag);
    }

    public int getVideoMixInfo() {
        return mVideoMixInfo;
    }

    public void setDisplayOrientation(Orientation displayOrientation) {
        // The display is rebuilt only when the orientation actually changes.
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

    ScreenCaptureController.ScreenCaptureCallback mCallback = new ScreenCaptureController.ScreenCaptureCallback() {
        @Override
        public void onCaptureFrame(byte[] yuv, int width, int height) {
            // A frame counts as black using a level of 32 and a ratio of 0.95. clearBlackFrameStat
            // resets both counters.
            if (AutoToucherWrapper.IsBlackFrame(yuv, width, height, BLACK_LEVEL, BLACK_RATIO))
                mBlackFrameCounter.incrementAndGet();
            else
                mOtherFrameCounter.incrementAndGet();
        }
    };
    /**
     * Fields initialize in declaration order, so mCallback must stay above this line; moved below,
     * the controller would receive null.
     */
    ScreenCaptureController mScreenCaptureController = new ScreenCaptureController(mCallback);

    public void startScreenCapture() {
        // The orientation flags are reset and a redraw requested before capture starts.
        portrait = true;
        upsideDown = false;
        if (mShowView != null)
            mShowView.requestRender();
        AutoToucherWrapper.bigo_closeAutoToucher();

        mScreenCaptureController.startCapture();
    }

    public void stopScreenCapture() {
        mScreenCaptureController.stopCapture();
    }

    public void setScreenCaptureFormat(int width, int height, int frameRate, Orientation orientation, CropInfo cropInfo) {
        mScreenCaptureController.setCaptureFormat(width, height, frameRate, orientation, cropInfo);
        // The buffer is reallocated only when none exists or the new area exceeds the previous
        // capture area. Its size is always 1280*720*3/2 = 1382400 bytes, whatever width and height
        // are.
        if (glRenderData == null || width * height > mCaptureWidth * mCaptureHeight) {
            glRenderData = new RenderData();
            // fixed 1280x720 YUV420 buffer
            glRenderData.imageYuvData = ByteBuffer.allocateDirect(1280 * 720 * 3 / 2);
        }
        byte initYValue = -128;
        int ylen = 1280 * 720;
        // The Y plane holds 1280*720 = 921600 bytes, and both chroma planes together hold half
        // that, 460800 bytes.
        int ulen = ylen / 2;
        YYVideoJniProxy.fillByteBuffer(glRenderData.imageYuvData, initYValue, ylen, ulen);
        // The stored size becomes the reference for the area check on the next call; it starts at
        // 320x240 = 76800.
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
            // The calling thread is skipped. Another thread is kept only if its whole dump,
            // including its name, mentions the package or one of the two handler threads.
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
    //--------------------cover old interfance-------------------------


        // ----------音视频基础数据----------
    private OnVideoPlaySmoothStatusListener mOnVideoPlaySmoothStatusListener = null;
    private boolean mVideoPlaySmoothStatus = false;

    @Override
    public void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener) {
        mOnVideoPlaySmoothStatusListener = listener;
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return mVideoPlaySmoothStatus;
    }

    ReentrantLock mUserInfoLock = new ReentrantLock();
    protected short mWidthBase = 720;
    protected short mHeightBase = 1280;
    List<InteractiveUserInfo> mInteractiveUserInfos = new ArrayList<>();

    public void setInteractiveUids(Map<Integer, InteractiveUserInfo> infos, short widthBase, short heightBase, long weakup) {

        // An empty map produces zero-length arrays and clears the stored list; a null map throws
        // here.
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
                // All seven arrays are filled at the same index in map iteration order, so entry i
                // of each array describes one user.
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

        // The native call runs after the lock is released, with the arguments built above.
        VideoProxyHolder.getProxy().yyvideo_setInteractiveUids(indices, uids, lefts, tops, rights, bottoms, orientations, widthBase, heightBase, weakup);

        // Redraws are requested only while video is playing.
        if (mVideoPlaying) {
            if (mShowView != null) {
                mShowView.requestRender();
            }
            if (mRender != null) {
                mRender.requestRender();
            }

        }

    }



    public interface OnVideoStatusListener {
        /** * 视频状态回调接口
         * * @param eventCode
         * 视频状态码(YYVideoDef.YYVideoStatus_)
         * * @param
         * 0-可选信息字段
         *
         */
        void onVideoStatusChange(int eventCode);

        void onVideoStatusChange(int eventCode, long value);

        void onVideoStatusChange(int eventCode, long value1, long value2);

        void onVideoStatusChange(int eventCode, List<IPInfo> ipList, long jobId, long channel, byte[] ip, int ttl, int lostrate);

        void onVideoStatusChange(int eventCode, long type, long size, short code);

        void onVideoStatusChange(int eventCode, long[] uidList);

    }


}
