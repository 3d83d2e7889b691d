package com.ralbevan.mobile.videosdk;

import android.os.Build;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.Logger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.BeautyEngine;

/**
 * Integer values passed to the native layer come from the ordinal() of the nested enums, so
 * reordering or inserting constants in RenderMode, Orientation or OrientationFlag changes what is
 * sent.
 */
public class YYVideo extends YYVideoInterface {

    public enum RenderMode {
        FIT_CENTER(0), CENTER_CROP(1), NONE(2);

        private int val = 2;

        /**
         * Each constant passes its own number, so the default of 2 on the field is always
         * overwritten; the numbers match the ordinals and should stay that way.
         */
        RenderMode(int val) {
            this.val = val;
        }

        /**
         * This overloads the built-in valueOf(String). Any number other than 0 or 1, including
         * negatives, maps to NONE.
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

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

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
            // For example, a 720x1280 base with a full-frame crop prints "[720x1280]0,0,720,1280".
            return "[" + widthBase + "x" + heightBase + "]" + cropLeft + "," + cropTop + "," + cropRight + ","
                    + cropBottom;
        }
    }

    private boolean mIsSdkCreated = false;

    int mMaxCaptureFrameRate = 0;

    int mPreferEncodeWidth = 320;
    int mPreferEncodeHeight = 180;

    boolean isCamera2Supported = detectCamera2Support();
    volatile ICamera mCamera = null;
    final ReentrantLock cameraLock = new ReentrantLock();
    private OnVideoStatusListener mVideoStatusListener = null;
    RenderMode mShowViewRenderMode = RenderMode.CENTER_CROP;
    RenderModePriority mRenderModePriority = RenderModePriority.STREAM_RENDER_MODE_FIRST;
    private GLES20ImageRender mShowViewGles20Render = null;

    private volatile boolean mIsVideoMuted = false;

    private BeautyEngine mARController;

    private byte[] mCacheYuv = null;

    private BackgroundData mBackgroundData = null;
    ReentrantLock mBGDataLock = new ReentrantLock();
    private RenderData glRenderData;
    private RenderData glRenderDataToShow;

    ReentrantLock imageDataLock = new ReentrantLock();
    int[] roiAndOrientationOutput = new int[7];

    /**
     * Pending frames per uid. The frame currently on screen for the same uid is kept in
     * renderDataToShowMap, and the two entries are swapped under imageDataLock.
     */
    private Map<Long, RenderData> renderDataMap = new LinkedHashMap<Long, RenderData>();
    private Map<Long, RenderData> renderDataToShowMap = new LinkedHashMap<Long, RenderData>();

    ScreenCaptureController mScreenCaptureController = new ScreenCaptureController(mCallback);

    ReentrantLock mUserInfoLock = new ReentrantLock();
    protected short mWidthBase = 720;
    protected short mHeightBase = 1280;
    List<YYVideoInterface.InteractiveUserInfo> mInteractiveUserInfos = new ArrayList<>();

    public interface OnVideoStatusListener {
        void onVideoStatusChange(int status);

        void onVideoStatusChange(int status, long value);

        void onVideoStatusChange(int status, long firstValue, long secondValue);

        void onVideoStatusChange(int status, List<IPInfo> ipList, long firstValue, long secondValue, byte[] data,
                int firstParam, int secondParam);

        void onVideoStatusChange(int status, long firstValue, long secondValue, short shortValue);

        void onVideoStatusChange(int status, long[] values);
    }

    /**
     * Returns 0 on success. Failures return -1 when custom capture is off, -2 for a null or empty
     * buffer or null param, -3 for a zero size, -4 when the length exceeds capacity, -5 while
     * muted and -6 when the length does not match the format.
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

        switch (param.mFormat) {
        case I420:
            // I420 holds 1.5 bytes per pixel, so 640x480 must be exactly 460800 bytes. RGBA32
            // holds 4, so the same size must be 1228800. Other formats skip this check.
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
        long captureTimestamp = YYVideoJniProxy.yyvideo_get_millisecond_timestamp();
        VideoProxyHolder.getProxy().yyvideo_setSize(-1, -1, param.mWidth, param.mHeight);

        ByteBuffer shouldEncodeData;
        byte[] byteData;

        switch (param.mFormat) {
        case RGBA32:
            // The converted buffer is reused across frames and is only reallocated when the frame
            // size changes.
            if (mCacheYuv == null || mCacheYuv.length != param.mWidth * param.mHeight * 3 / 2) {
                mCacheYuv = new byte[param.mWidth * param.mHeight * 3 / 2];
            }
            AutoToucherWrapper.bigo_rgbaToYuv420(mCacheYuv, rawData, param.mWidth, param.mHeight, param.mWidth, 601);
            shouldEncodeData = ByteBuffer.wrap(mCacheYuv);
            break;

        default:
            shouldEncodeData = rawData;
            break;
        }

        // processFrame works on a byte array, so the frame is copied out of the ByteBuffer first.
        // This get() advances rawData's position.
        byteData = new byte[shouldEncodeData.remaining()];
        rawData.get(byteData, 0, byteData.length);

        if (mARController != null) {
            mARController.processFrame(byteData, 0, param.getWidth(), param.getHeight(), 0);
            shouldEncodeData = ByteBuffer.wrap(byteData);
        }

        // Custom frames are always sent as portrait and center-crop. The orientation flag depends
        // only on the proxy's fixGameOrientation.
        VideoProxyHolder.getProxy().yyvideo_encode_via_bytebuffer(shouldEncodeData, rawDataLength, param.mWidth, param.mHeight,
                captureTimestamp, true, mIsVideoMuted, 0,
                Orientation.PORTRAIT.ordinal(),
                VideoProxyHolder.getProxy().fixGameOrientation ? OrientationFlag.SOURCE_ORIENTATION.ordinal()
                        : OrientationFlag.STREAM_ORIENTATION.ordinal(),
                RenderMode.CENTER_CROP.ordinal(), roiAndOrientationOutput, true);

        return 0;
    }

    private GLES20ImageRender.UpdateRenderUserInfoCallback updateRenderUserInfoCallback =
            new GLES20ImageRender.UpdateRenderUserInfoCallback() {
                @Override
                public void updateRenderUserInfo() {
                    // mWidthBase, mHeightBase and mInteractiveUserInfos are read under
                    // mUserInfoLock, so writers must hold the same lock.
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
                        // A blend slot whose uid has no matching user info keeps its previous
                        // rect; it is only logged.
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
                        // With no interactive users, the frame count drops to 0 so that nothing is
                        // blended.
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

                    // The call bails out only when the shared frame is missing or has the wrong
                    // preview flag and the uid also has no per-uid frames of its own. In the
                    // shared-frame branch below, this guarantees glRenderData is non-null.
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
                        // Double buffering: a pending frame that has not been drawn is swapped
                        // into the shown slot. Once it has been drawn, the shown frame is kept and
                        // drawn again.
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

                        nowToRenderingData =
                                renderDataMap.containsKey(uid) ? renderDataToShowMap.get(uid) : glRenderDataToShow;
                    } finally {
                        imageDataLock.unlock();
                    }

                    // The shown slot can still be null when no frame has been swapped into it.
                    // Drawing is skipped in that case.
                    if (nowToRenderingData == null) {
                        Logger.info("YYVideo", "onPreparingRenderData nowToRenderingData is null");
                        return false;
                    }
                    // This marks the frame as consumed, so a later call without a new frame takes
                    // the redraw path instead of swapping back a stale buffer.
                    nowToRenderingData.rendered = true;
                    render.setRenderDataToShow(nowToRenderingData);
                    render.setmFrontCamera(nowToRenderingData.isFrontCamera);
                    render.setmDisplayOrientation(mDisplayOrientation);
                    render.setmCropInfo(mCropInfo);
                    render.setmStreamRenderMode(mStreamRenderMode);
                    render.setmShowViewRenderMode(mShowViewRenderMode);
                    render.setmRenderModePriority(mRenderModePriority);
                    render.setmFrontCameraMirrorImage(nowToRenderingData.mNeedMirrored);
                    // Vertices are rebuilt only when the mirror state changed, not on every frame.
                    if (nowToRenderingData.mMirrorSwitched) {
                        render.updateVertexBuffer();
                    }
                    return true;
                }
            };

    private GLES20ImageRender.NotifyDrawEventListener notifyDrawEventListener =
            new GLES20ImageRender.NotifyDrawEventListener() {

                @Override
                public void notifyDrawEvent() {
                    // Queued runnables run once, on the first draw after they are added, while the
                    // list monitor is held; the list is then emptied.
                    synchronized (mFirstIFrameNotificationList) {
                        Iterator<Runnable> iterator = mFirstIFrameNotificationList.iterator();
                        while (iterator.hasNext()) {
                            Runnable runnable = iterator.next();
                            runnable.run();
                        }
                        mFirstIFrameNotificationList.clear();
                    }

                    if (mPreviewDrawnNotify) {
                        // The listener is read once into a local variable so the null check and
                        // the call see the same object. The flag is cleared even with no listener,
                        // so that notification is dropped.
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

    private boolean mVideoPlaying;

    @Override
    public void joinPKChannel(long channelId, long uid, int channelType, byte[] token, List<IPInfo> serverList,
            byte[] cookie, int firstOption, int secondOption) {
        // PK mode is set and vertices rebuilt before the channel is joined, so the layout is
        // switched before the call returns to the caller.
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(true);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.joinPKChannel(channelId, uid, channelType, token, serverList, cookie, firstOption, secondOption);
    }

    @Override
    public void leavePKChannel(long channelId) {
        if (mShowViewGles20Render != null) {
            mShowViewGles20Render.setPkMode(false);
            mShowViewGles20Render.updateVertexBuffer();
        }
        super.leavePKChannel(channelId);
    }

    public boolean enableCamera2API(boolean enable) {
        // Enabling only works on a device that passes the version check; passing false always
        // turns it off.
        isCamera2Supported = detectCamera2Support() && enable;
        return isCamera2Supported;
    }

    // Compares Build.VERSION.RELEASE with 5.1.0; falls back to the SDK level if it cannot be parsed.
    private boolean detectCamera2Support() {
        int[] minVersion = {5, 1, 0};
        String[] versionParts = Build.VERSION.RELEASE.split("\\.");
        boolean supported = false;
        try {
            // The check needs a version strictly above 5.1.0. "6" and "5.1.1" pass, while "5.1",
            // "5.1.0" and "5.0.2" do not. A non-numeric part, or a fourth part after an equal
            // 5.1.0 prefix, throws, and the SDK-level check is used instead.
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

    public void muteVideo(boolean mIsVideoMuted) {
        Logger.info("YYVideo", "muteVideo(" + mIsVideoMuted);
        this.mIsVideoMuted = mIsVideoMuted;
        mScreenCaptureController.muteVideo(mIsVideoMuted);
        // Muting stops the low-quality monitor. Unmuting restarts it only if a camera is open,
        // checked under cameraLock so mCamera cannot be replaced during the check.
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

    @Override
    public void muteLocalVideoStream(boolean muted) {
        Logger.debug("YYVideo", "muteLocalVideoStream:muted=" + muted);
        // These calls are silently dropped until mIsSdkCreated is true.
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

    @Override
    public void setEncodeResolution(int mPreferEncodeWidth, int mPreferEncodeHeight) {
        Logger.info("YYVideo", "setEncodeResolution:" + mPreferEncodeWidth + "x" + mPreferEncodeHeight);
        this.mPreferEncodeWidth = mPreferEncodeWidth;
        this.mPreferEncodeHeight = mPreferEncodeHeight;
    }

    private void setConfigEncParam(int maxVideoEncoderConfiguration, int mMaxCaptureFrameRate, boolean force) {
        Logger.info("YYVideo", "set maxVideoEncoderConfiguration:" + maxVideoEncoderConfiguration + " ,maxFrameRate:"
                + mMaxCaptureFrameRate);
        // Frame rate is clamped: 0 or negative becomes -1 and anything over 30 becomes 30, so 60
        // is sent as 30.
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
        // The shift is arithmetic, so a packed value with the top bit set gives a negative width.
        // For example, 0x050002D0 gives 1280x720.
        int width = resolutionSize >> 16;
        int height = resolutionSize & 0xffff;
        Logger.info("YYVideo", "setConfigResolutionType " + resolutionType + " width " + width + " height " + height);
        // The preferred encode size is kept unless both halves are positive, but the resolution
        // type is still sent to the proxy either way.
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

    public void setVideoMaxEncodeParams(int maxVideoEncoderConfiguration, int maxFrameRate) {
        // This path always forces the new parameters.
        setConfigEncParam(maxVideoEncoderConfiguration, maxFrameRate, true);
    }

    private List<Runnable> mFirstIFrameNotificationList = new ArrayList<>();
    private boolean mPreviewDrawnNotify;
    private boolean mVideoMixInfoNotify;
    private boolean mBlendUidInfoNotify;
    private int mVideoMixInfo;
    /**
     * This holds room for up to 9 blended uids.
     */
    long[] mBlendUids = new long[9];
    CropInfo mCropInfo;
    Orientation mOrientation = Orientation.PORTRAIT;
    OrientationFlag mOrientationFlag = OrientationFlag.NONE;
    RenderMode mStreamRenderMode = RenderMode.NONE;
    Orientation mDisplayOrientation = Orientation.PORTRAIT;
    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0L;
    private long mLastVideoDuration = 0L;

}
