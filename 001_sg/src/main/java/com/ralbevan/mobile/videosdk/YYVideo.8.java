package com.ralbevan.mobile.videosdk;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.util.Log;

import com.ralbevan.mobile.audio.BuildInfo;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.util.AppSubType;
import com.ralbevan.mobile.util.AppType;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;

public class YYVideo extends YYVideoInterface {

    /**
     * Passed to native code by ordinal (see playRecorderStart), so the order of the constants is
     * part of the values sent.
     */
    public static enum VideoWatermarkRageType {
        RANGE_ALL_TIME,
        RANGE_FADE_OUT,
        RANGE_SHOW_SUBTITLE,
    }

    public static enum RenderMode {
        FIT_CENTER(0),
        CENTER_CROP(1),
        NONE (2);
        private int val = 2;
        private RenderMode(int val) {
            this.val = val;
        }
        /**
         * Any value other than 0 or 1 maps to NONE. This overload takes an int; the enum's
         * generated valueOf(String) still exists.
         */
        public static RenderMode valueOf(int v)   {
            switch (v) {
                case 0:
                    return FIT_CENTER;
                case 1:
                    return CENTER_CROP;
                default:
                    return NONE;
            }
        }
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

    public static enum Orientation {
        PORTRAIT,
        LANDSCAPE,
    }

    public static enum OrientationFlag {
        STREAM_ORIENTATION,
        SOURCE_ORIENTATION,
        NONE
    }

    private boolean mIsSdkCreated = false;
    boolean mIsHost = false;

    int mCaptureWidth = 320, mCaptureHeight = 240;
    int mDecodeWidth = 320, mDecodeHeight = 240;
    private boolean portrait = false;
    Context mContext = null;
    private Messenger mMessenger = null;
    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;
    private int mCameraIndex = 0;

    SurfaceTexture mSurfaceTexture;
    GLSurfaceView mShowView = null;
    private GLES20ImageRender mShowViewGles20Render = null;
    TextureViewRender mRender;

    private boolean mUseAutoExposure = false;

    private final EffectRender mEffectRender;

    //custom render
    private byte[] mCustomTransformedData = null;
    private byte[] mCustomRgbaData = null;
    private RgbaRenderFilter mCustomRenderFilter = null;
    private FrameBuffer2 mCustomFramebuffer = null;
    private int mBeautyMode = 1;

    /**
     * The empty array serves only as a monitor for synchronized blocks.
     */
    private final Object mCustomVideoCaptureLock = new byte[0];

    CropInfo mCropInfo;
    Orientation mOrientation = Orientation.PORTRAIT;
    OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    RenderMode mStreamRenderMode = RenderMode.NONE;

    Orientation mDisplayOrientation = Orientation.PORTRAIT;

    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0;
    private long mLastVideoDuration = 0;

    private RenderData glRenderData;
    private RenderData glRenderDataToShow;

    ReentrantLock imageDataLock = new ReentrantLock();

    private final VideoConfigChangeListener mConfigChangeListenr = new VideoConfigChangeListener();

    private boolean mIsInP2pMode;

    ReentrantLock renderLock = new ReentrantLock();
    protected short mWidthBase = 720;
    protected short mHeightBase = 1280;

    interface OnSurfaceChangedListener {
        void onSurfaceChanged(long uid, int w, int h);
    }

    public YYVideo(Context context, AppType currentAppType, int beautyMode) {
        mEffectRender = new EffectRender();
        mContext = context;
        // Stored on the proxy so that bind() passes its ordinal to yyvideo_createVideoSdkIns.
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
        // The ordinals go to native code, so reordering AppType or AppSubType changes the values
        // sent. The values are also stored so that bind() can pass them to
        // yyvideo_createVideoSdkIns.
        VideoProxyHolder.getProxy().yyvideo_setAppType(appType.ordinal(), appSubType.ordinal());
    }

    public void setAppSubType(AppSubType appSubType) {
        VideoProxyHolder.getProxy().currentAppSubType = appSubType;
    }

    public void setFixGameOrientation(boolean fixedOrientation) {
        VideoProxyHolder.getProxy().fixGameOrientation = fixedOrientation;
    }

    /**
     * Requires a non-null context. A second call while the SDK is created only logs and returns.
     * mIsSdkCreated is set last, so if any step throws, it stays false.
     */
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

        // The cast keeps only the low 8 bits of the epoch seconds, so the id repeats every 256
        // seconds. For example, 1000 s is 0x3E8, which gives 0xE8, or -24 as a byte.
        setSsrcId((byte) (System.currentTimeMillis() / 1000L));

        VideoProxyHolder.getProxy().setDecodeCallback(mDecodeCallback);
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        mIsSdkCreated = true;
    }

    /**
     * Stops video before unregistering the messenger and quitting the handler thread. Does nothing
     * unless bind() completed; afterwards bind() can create the SDK again.
     */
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

    /**
     * Unlike unbind, this keeps the handler thread, messenger and SurfaceTexture, and
     * mIsSdkCreated stays true. It clears the views, render data, orientation and crop state, and
     * releases the custom capture filter and framebuffer. The maps are replaced with new ones
     * rather than cleared.
     */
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
            // Resetting to PREVIEW_UID lets the next setupLocalView or updatePreviewUid start from
            // the preview key, which matches the emptied maps.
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

        // Held so that no other holder of mCustomVideoCaptureLock sees the filter, framebuffer and
        // buffers half released.
        synchronized(mCustomVideoCaptureLock) {
            if (mCustomRenderFilter != null) {
                mCustomRenderFilter.destroy();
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
        // The returned proxy is ignored; the call is kept only for its side effects before the
        // static native call.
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
        // A null list is treated as empty, and empty arrays are still passed. The eleven arrays
        // are parallel: index i of each describes watermark i. A null element or a null
        // timeRangeType throws NullPointerException.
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
        // Rounds down to even dimensions, because YUV420 halves chroma in both directions. For
        // example, 721x481 becomes 720x480, giving a 720*480*3/2 = 518400-byte buffer. The
        // original width is still passed along with the data.
        int outputWidth = (width / 2) * 2;
        int outputHeight = (height / 2) * 2;

        byte[] yuvData = new byte[outputWidth * outputHeight * 3 / 2];
        AutoToucherWrapper.bigo_rgbaToYuv420(yuvData, ByteBuffer.wrap(data), outputWidth, outputHeight, width, 601);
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
        // Width and height swap when not portrait. With the defaults 320x240 and portrait false,
        // this returns 240 and getCameraOpenHeight returns 320.
        return portrait ? mCaptureWidth : mCaptureHeight;
    }

    @Override
    public int getCameraOpenHeight() {
        return portrait ? mCaptureHeight : mCaptureWidth;
    }

    @Override
    public int getEncodeWidth() {
        // The native call fills {width, height}. Width and height are fetched by separate calls,
        // so a size change between them can give a mismatched pair.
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

    /**
     * Creates the buffers lazily and only once; later calls reuse them. The buffer the SDK side
     * fills is guarded by imageDataLock and the displayed copy by renderLock. The two locks are
     * taken one after the other and never nested here.
     */
    private void initRenderData() {
        // 1382400 is 720 * 1280 * 3 / 2. That is the w*h*3/2 size setCustomImageToBlend uses,
        // taken at the default base size 720x1280.
        int maxVideoPlanSize = 1382400;
        imageDataLock.lock();
        try {
            if (glRenderData == null) {
                glRenderData = new RenderData();
                glRenderData.imageYuvData = ByteBuffer.allocateDirect(maxVideoPlanSize);
                // maxVideoPlanSize*2/3 = 921600 and maxVideoPlanSize/3 = 460800. These are the
                // same values initRenderMapData passes as literals, so they must change together
                // with the buffer size.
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

    private Map<Long, GLSurfaceView> glSurfaceViewMap = new LinkedHashMap<Long, GLSurfaceView>();
    private Map<Long, RenderData> renderDataMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, GLES20ImageRender> mShowViewGles20RenderMap = new LinkedHashMap<Long, GLES20ImageRender>();

    /**
     * The key under which a view is stored before the real local uid is known.
     */
    public static final long PREVIEW_UID = 0;

    /**
     * Acts only while the local uid is still PREVIEW_UID (0). A preview view registered under 0 is
     * then re-keyed to the real uid through setupLocalView. The lookup holds imageDataLock, but
     * setupLocalView is called after the lock is released.
     */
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

    /**
     * Binds a view to the local uid. A GLSurfaceView accepts setRenderer only once, so when the
     * same view is already stored under the current local uid, its map entries and renderer are
     * re-keyed to the new uid instead of going through setupRemoteView again. Any other view, or a
     * null one, falls through to setupRemoteView under the new uid.
     */
    public void setupLocalView(long uid, GLSurfaceView surfaceView) {
        if (surfaceView != null && mLocalUid >= PREVIEW_UID) {
            try {
                imageDataLock.lock();
                // The view is already bound to the local uid: move its entries to the new uid.
                if (surfaceView == glSurfaceViewMap.get(mLocalUid)) {
                    // If uid equals mLocalUid, each remove/put pair puts the same entry back, so
                    // only the uid bookkeeping and the layout are refreshed.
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

    /**
     * A null view removes the uid from all four maps and recomputes the layout. Otherwise render
     * data is created first, then the view is configured. GLSurfaceView throws
     * IllegalStateException when the EGL setup or setRenderer is called after a renderer was set;
     * that exception is caught and logged. Because the maps are updated only after setRenderer,
     * the uid then keeps whatever view and renderer it had before, while its render data from
     * initRenderMapData stays.
     */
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
            // With RENDERMODE_WHEN_DIRTY the view redraws only when requestRender is called, not
            // continuously.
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
        // Must run with imageDataLock held: it iterates glSurfaceViewMap, which setupRemoteView
        // and unbindForResident change under that lock. Seat ids follow the LinkedHashMap
        // insertion order, so the first view added gets seat 0. Every view is reported at origin
        // (0,0) with z 0, and a view not yet laid out reports 0x0. An empty map still sends empty
        // arrays.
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
            // This method only raises the base size. Starting from 720x1280, a 1080x1920 view
            // raises it to 1080x1920, and a later smaller view leaves it there. Sizes are cast to
            // short, so dimensions above 32767 would wrap.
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

    /**
     * Uses the same split as initRenderData, but per uid. An existing entry is kept, so calling
     * this again for a uid does not reset its buffers.
     */
    private void initRenderMapData(Long uid) {
        int maxVideoPlanSize = 1382400;

        imageDataLock.lock();
        try {
            if (!renderDataMap.containsKey(uid)) {
                RenderData renderData = new RenderData();
                renderData.imageYuvData = ByteBuffer.allocate(maxVideoPlanSize);
                // 921600 and 460800 are 1382400*2/3 and 1382400/3, as computed in initRenderData.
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

    /**
     * The single-view path is kept in fields, separate from the per-uid maps. A null view clears
     * only those two fields. mShowView is set only after setRenderer succeeds.
     */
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

}
