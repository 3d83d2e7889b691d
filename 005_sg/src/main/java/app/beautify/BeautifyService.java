/*
 * Implements the video service interface as a thin layer over one beautify engine object built in
 * the constructor, with most stream, render and camera methods left as no-ops or fixed return
 * values. The smoothing, whitening, filter, sticker and face-shape setters store their values in
 * the engine and its configStore, and create the effect render lazily on first use. onDrawFrame is
 * the main path: it converts a camera frame to planar YUV and rotates it by the combined camera
 * and display angle. It then hands the frame to the effect render or the pending frame, waits for
 * a processed frame, undoes the rotation, converts back to the caller's pixel format and writes
 * the result over the input array. Per-stage results go into configStore and are dispatched to the
 * draw-frame callback, while releaseBeautyResource wakes any thread blocked in onDrawFrame and
 * resets the per-session frame state.
 */
package app.beautify;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.WindowManager;

import com.ralbevan.mobile.beautifysdk.BIGOBeautify;
import com.ralbevan.mobile.videosdk.LorleliaOrientation;
import com.ralbevan.mobile.videosdk.AutoToucherWrapper;
import com.ralbevan.mobile.videosdk.VideoTransform;
import com.ralbevan.mobile.videosdk.render.EffectRender;
import com.ralbevan.mobile.videosdk.render.FrameInfo;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sg.lorlelia.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.callback.OnMetadataCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.VideoEncoderConfiguration;

import rtc.media.log.Logger;
import rtc.media.engine.video.session.VideoSessionListener;
import rtc.media.engine.video.session.VideoStreamOption;
import beauty.core.impl.log.TraceLog;
import beauty.core.impl.effect.BeautifyKeys;
import beauty.core.impl.effect.IFaceDetector;

public class BeautifyService implements VideoService {

    /**
     * Engine object that every non-trivial method reads or mutates; it holds frame sizes, flags,
     * locks, buffers, the effect render and the configStore.
     */
    public BIGOBeautify beautify;
    /**
     * Filled only by addListener; the set drops nulls and duplicate registrations.
     */
    public final Set<BeautifyListener> listeners = new HashSet();
    public final static int defaultResolution = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high.getValue();
    public final static String TAG = Constants.getLogTag(BeautifyService.class);
    /**
     * Builds the engine from the passed context; the engine's context is later required by
     * bindService, onDrawFrame (display rotation) and enableVenusEngine.
     */
    public BeautifyService(Context context) {
        new HashMap<>();
        Context appContext = context.getApplicationContext();
        beautify = new BIGOBeautify(context, false);
        Logger.i(TAG,"BeautifyService create.");
    }

    @Override
    public void setStreamOption(VideoStreamOption streamOption) {

    }

    @Override
    public void setMediaSideCallback(BigoMediaSideCallback mediaSideCallback) {

    }

    @Override
    public void setMetadataCallback(OnMetadataCallback metadataCallback) {

    }

    @Override
    public void feedBuffer(ByteBuffer data) {
        // nothing
    }

    @Override
    public void setClientRole(int role) {
        // nothing
    }

    /**
     * Always reports that the listener was not taken, since this service has no session.
     */
    @Override
    public boolean setSessionListener(VideoSessionListener listener) {
        return false;
    }

    @Override
    public void updateRemoteStream(long uid, boolean disable, int width, boolean flipHorizontal, int degree) {
        // nothing
    }

    @Override
    public void setRemoteStreamLevel(long uid, int level) {
        // nothing
    }

    @Override
    public void setRemoteIpInfo(long uid, List<IpInfo> ipInfos) {
        // nothing
    }

    @Override
    public void setRenderMode(int mode) {
        // nothing
    }

    @Override
    public void setDisplayMode(int mode) {
        // nothing
    }

    @Override
    public void setRenderView(GLSurfaceView v) {
        // nothing
    }

    @Override
    public void setWatermark(Bitmap bmp, int width, int height) {
        // nothing
    }

    /**
     * A listener already in the set is not added twice, and a null listener is ignored.
     */
    @Override
    public void addListener(BeautifyListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void updateRenderInfo(@NonNull Map<Integer, VideoRenderInfo> info, short w, short h) {
        // nothing
    }

    @Override
    public void startPreview() {
        // nothing
    }

    @Override
    public void stopPreview() {
        // nothing
    }

    @Override
    public void switchCamera() {
        // nothing
    }

    /**
     * Only turns trace logging off; the engine and its frame state are left as they are.
     */
    @Override
    public void leaveChannel() {
        TraceLog.i("BIGOBeautify", "VideoSdk stop service 2");
        TraceLog.setLogEnabled(false);
    }

    @Override
    public void onReset() {
        // nothing
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        // nothing
    }

    @Override
    public void muteAllRemoteVideoStreams(boolean mute) {
        // nothing
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean mute) {
        // nothing
    }

    @Override
    public void setDefaultMuteAllRemoteVideoStreams(boolean mute) {
        // nothing
    }

    @Override
    public void setLocalVideoMirrorMode(int mode) {
        // nothing
    }

    @Override
    public void setOrientation(LorleliaOrientation newOrientation) {
        // nothing
    }

    @Override
    public void setRotation(int rotation) {
        // nothing
    }

    @Override
    public void enableBeautyMode(boolean enable) {
        // nothing
    }

    // set smooth touch level
    @Override
    public void setBeautifyStrength(int level) {
        // Maps any input to a non-positive value, so 30 and -30 both give -30.
        int strength = level > 0 ? -level : level;
        // Clamps to the range -100 to 0 and stores it in frameIndex, which onDrawFrame reads as
        // the smoothing strength; for example, 150 becomes -150 and is clamped to -100.
        beautify.frameIndex = Math.min(Math.max(strength, -100), 0);
        // The config entry records the positive magnitude, so frameIndex -30 is stored as "30".
        beautify.configStore.put(0, BeautifyKeys.PARAM_KEYS[0], Integer.toString(-beautify.frameIndex));
        TraceLog.i("BIGOBeautify","setBeautifyStrength.  smooth = " + beautify.frameIndex);
    }

    @Override
    public void setVideoRateArrays(int[] resolutionSeq, int[] bitrateSeq, int[] bitrateBase, int[] frameRateSeq, int[] maxBitratesSeq, int[] maxFramesSeq, int[] startFrameFastSeq) {
        // nothing
    }

    @Override
    public void setVideoConfigs(Map<Integer, Integer> carryMap) {

    }

    @Override
    public void setSmoothStatusListener(VideoPlaySmoothStatusListener listener) {
        // nothing
    }

    @Override
    public boolean getVideoPlaySmoothStatus() {
        return false;
    }

    @Override
    public void clearRenderView() {
        // nothing
    }

    @Override
    public boolean snapshot(int uid, OutputStream out) {
        return false;
    }

    @Override
    public boolean isCameraTorchSupported() {
        return false;
    }

    @Override
    public void setCameraTorchOn(boolean isOn) {
        // nothing
    }

    /**
     * Returns only the header line; no counters are appended.
     */
    @Override
    public String getStatistics() {
        StringBuilder builder = new StringBuilder();
        builder.append("----------Video statistics----------\n");
        return builder.toString();
    }

    @Override
    public Map<String, Object> getExtraInfo() {
        // A new empty map on each call.
        return new HashMap<>();
    }

    @Override
    public void enableDebugLog() {
        TraceLog.setLogEnabled(Constants.DEBUG_ENABLED);  //控制是否显示美颜调试日志，建议发布时静默日志
    }

    /**
     * Logs which case applies and disables trace logging when the engine was bound; sdkCreated is
     * not reset here, so a later bindService sees it still set.
     */
    @Override
    public void release() {
        try {
            TraceLog.i("BIGOBeautify", "YYVideo release resident");
            if (!beautify.sdkCreated) {
                TraceLog.d("BIGOBeautify", "has no sdk to release2...");
            } else {
                TraceLog.i("BIGOBeautify", "VideoSdk stop service 2");
                TraceLog.setLogEnabled(false);
            }
        } catch (Exception e) {
            // Any exception from the logging calls is caught and logged here instead of reaching
            // the caller.
            Log.w(TAG, "VideoService unPrepare stop video failed", e);
        }
        Logger.i(TAG,"VideoService unPrepare");
    }

    @Override
    public void setBeautifyBigEye(int level) {
        // Both face-shape setters go through one engine call: big eye uses the first argument and
        // passes -1 for the second.
        beautify.setFaceliftLevels(level, -1);
    }

    @Override
    public void setBeautifyThinFace(int level) {
        // Thin face uses the second argument and passes -1 for the first.
        beautify.setFaceliftLevels(-1, level);
    }

    @Override
    public boolean bindService() {
        Logger.i(TAG,"VideoService bindService.");
        // Locks on the engine object so that concurrent binds test and set sdkCreated as one step.
        synchronized (beautify) {
            if (beautify.context == null) {
                // A missing context is a hard precondition failure, because later frame work reads
                // the display rotation through it.
                throw new IllegalStateException("context==null when bind(),plz re-create YYVideo with context");
            }
            if (beautify.sdkCreated) {
                TraceLog.d("BIGOBeautify", "sdk has been created...");
            } else {
                // The first bind marks the engine created; later binds only log, and every call
                // returns true.
                beautify.sdkCreated = true;
            }
        }
        TraceLog.setLogEnabled(false);
        return true;
    }

    @Override
    public void setBeautifyFilter(String filterPath, int strength) {
        // The effect render is created on first use and again after releaseBeautyResource clears
        // effectInitialized.
        if (!beautify.effectInitialized) {
            beautify.initEffectRender();
        }
        // The filter uses the FILTER LUT slot, separate from the FACE_BEAUTIFY slot used by skin
        // whitening.
        beautify.effectRender.updateLutParam(EffectRender.lutProcessType.FILTER, filterPath, strength);
        TraceLog.i("setFilterProgress", "lutImgPath:" + filterPath + " ,progress:" + strength);
    }

    @Override
    public void setSticker(String stickerPath) {
        // A null or empty path takes the unload branch, which records "null" as the sticker
        // parameter.
        if (stickerPath != null && !stickerPath.isEmpty()) {
            if (!beautify.effectInitialized) {
                beautify.initEffectRender();
            }
            beautify.effectRender.loadStickerMaterial(stickerPath);
            TraceLog.i("BIGOBeautify", "loadStickerMaterial, materialDir:" + stickerPath);
        } else {
            // The unload branch uses the existing effect render without the lazy initialisation
            // done in the load branch.
            beautify.effectRender.unloadMaterial();
            beautify.configStore.put(0, BeautifyKeys.PARAM_KEYS[4], "null");
            TraceLog.i("BIGOBeautify", "unloadMaterial.");
        }
    }

    @Override
    public void getFaceNum() {
        if (!beautify.effectInitialized) {
            beautify.initEffectRender();
        }
        // When the render is working, the face count is reported at once through the engine's
        // status listener.
        if (beautify.effectRender.isEffectRenderWorking()) {
            beautify.statusListener.onFaceNum(beautify.effectRender.getFaceNumRender());
        } else {
            // counted on the next processed frame
            beautify.needMirror = true;
        }
    }

    @Override
    public void setBeautifySkinWhite(String filterPath, int strength) {
        if (!beautify.effectInitialized) {
            beautify.initEffectRender();
        }
        // Turns on LUT beautify before setting its parameters, so whitening takes effect even if
        // it was never enabled.
        beautify.effectRender.enableLutBeautify(true);
        beautify.effectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, filterPath, strength);
        // Records the whitening strength under parameter key 1, next to the smoothing value under
        // key 0.
        beautify.configStore.put(0, BeautifyKeys.PARAM_KEYS[1], Integer.toString(strength));
        TraceLog.i("setWhitenProgress", "lutImgPath:" + filterPath + " ,progress:" + strength);
    }

    @Override
    public void enableVenusEngine(String licenceDigest) {
        Context context = beautify.context;
        // Skipped when the engine has no context; the digest is passed for both string parameters.
        if (context != null) {
            beautify.effectRender.enableVenusEngine(context, licenceDigest, licenceDigest);
        }
    }

    @Override
    public void setAllVideoMaxEncodeParams(int maxEncWidth, int maxEncHeight) {

    }

    @Override
    public void setFaceNumListener(IFaceDetector.FaceNumListener listener) {
        // A null listener is ignored, so the previously set face-count listener stays in place.
        if (listener != null) {
            beautify.statusListener = listener;
        }
    }

    @Override
    public void setDrawFrameCallback(BigoBeautifyDrawFrameCallback cb){
        Logger.i(TAG, "BeautifyService setBigoDrawFrameCallback ");
        // The adapter becomes the engine callback that configStore.dispatch receives; passing null
        // clears it, and every dispatch in onDrawFrame is then skipped.
        if(cb != null) {
            beautify.callback = new DrawFrameCallbackAdapter(cb);
        } else {
            beautify.callback = null;
        }
    }

    @Override
    public void onDrawFrame(byte[] nv21src, int pixelFormat, int frameWidth, int frameHeight, int cameraRotation) {
        // The field named rotation holds the pixel format; the conversion branches below and the
        // output stage compare it with the PixelFormat values.
        beautify.rotation = pixelFormat;
        beautify.previewWidth = beautify.frameWidth = frameWidth;
        beautify.previewHeight = beautify.frameHeight = frameHeight;

        // Stays 0 if the display lookup throws or returns an unlisted value.
        int deviceRotation = 0;
        try {
            WindowManager windowManager = (WindowManager) beautify.context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    deviceRotation = 0;
                    break;
                case Surface.ROTATION_90:
                    deviceRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    deviceRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    deviceRotation = 270;
                    break;
            }

        } catch (Exception e) {
            TraceLog.w("BIGOBeautify","failed to get default display rotation", e);
        }

        // When active, the angles add; otherwise the display angle is subtracted, with 360 added
        // to keep the result non-negative. For example, camera 270 with display 90 gives 0 when
        // active and 180 when not.
        if (beautify.active) {
            beautify.fpsCounter = (cameraRotation + deviceRotation) % 360;
        }
        else {
            beautify.fpsCounter = (cameraRotation - deviceRotation + 360) % 360;
        }

        // paused marks angles with no transpose (0 and 180) and released marks the flipped
        // direction (180 and 270); an angle that is not a multiple of 90 leaves both flags as they
        // were.
        if(beautify.fpsCounter == 0) {
            beautify.paused = true;
            beautify.released = false;
        } else if(beautify.fpsCounter == 90) {
            beautify.paused = false;
            beautify.released = false;
        } else if(beautify.fpsCounter == 180) {
            beautify.paused = true;
            beautify.released = true;
        } else if(beautify.fpsCounter == 270) {
            beautify.paused = false;
            beautify.released = true;
        }
        // Section 1 of configStore holds frame facts: format, angle, size and input length.
        beautify.configStore.put(1,BeautifyKeys.FRAME_KEYS[0],Integer.toString(beautify.rotation));
        beautify.configStore.put(1,BeautifyKeys.FRAME_KEYS[1],Integer.toString(beautify.fpsCounter));
        beautify.configStore.put(1,BeautifyKeys.FRAME_KEYS[2],Integer.toString(beautify.frameWidth));
        beautify.configStore.put(1,BeautifyKeys.FRAME_KEYS[3],Integer.toString(beautify.frameHeight));
        beautify.configStore.put(1,BeautifyKeys.FRAME_KEYS[6],Integer.toString(nv21src.length));

        byte[] frameData = null;
        {
            // Planar YUV 4:2:0 size: a 640x480 frame needs 640*480*3/2 = 460800 bytes, and the
            // buffer is only reallocated when it is smaller than that.
            int sz = beautify.frameHolder.owner.frameHeight * beautify.frameHolder.owner.frameWidth * 3 / 2;
            if (beautify.frameHolder.owner.swapBuffer == null || beautify.frameHolder.owner.swapBuffer.length < sz) {
                beautify.frameHolder.owner.swapBuffer = new byte[sz];
                TraceLog.i("BIGOBeautify","init cameraBufData, mCameraRawWidth:" + beautify.frameHolder.owner.frameWidth + "  mCameraRawHeight" + beautify.frameHolder.owner.frameHeight);
            }
            if (beautify.frameHolder.owner.rotation == BIGOBeautify.PixelFormat.I420.intValue()) {
                // For I420 and NV21 the input array must hold at least sz bytes, or
                // System.arraycopy throws.
                System.arraycopy(nv21src, 0, beautify.frameHolder.owner.swapBuffer, 0, sz);
                frameData = beautify.frameHolder.owner.swapBuffer;
            } else if (beautify.frameHolder.owner.rotation == BIGOBeautify.PixelFormat.NV21.intValue()) {
                System.arraycopy(nv21src, 0, beautify.frameHolder.owner.swapBuffer, 0, sz);
                // NV21 is converted to planar YUV in place inside swapBuffer.
                VideoTransform.convertNv21toYuv420p(beautify.frameHolder.owner.swapBuffer, beautify.frameHolder.owner.frameWidth, beautify.frameHolder.owner.frameHeight);
                frameData = beautify.frameHolder.owner.swapBuffer;
            } else if (beautify.frameHolder.owner.rotation == BIGOBeautify.PixelFormat.RGBA.intValue()) {
                // For RGBA the input holds RGBA bytes and is converted directly into swapBuffer.
                VideoTransform.convertRGBAto420p(beautify.frameHolder.owner.swapBuffer, nv21src, beautify.frameHolder.owner.frameWidth, beautify.frameHolder.owner.frameHeight, true, 709);
                frameData = beautify.frameHolder.owner.swapBuffer;
            }
        }
        byte[] inputData = frameData;
        // Any other pixel format leaves frameData null; the error is recorded as stage 0,
        // dispatched and the frame is returned untouched.
        if(inputData == null){
            TraceLog.e("BIGOBeautify","[onDrawFrame] bigobeautify is not work! inputImage is not in (yuv420p,nv21,rgba).");
            beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[0],"error");
            if (beautify.callback != null) {
                beautify.configStore.dispatch(beautify.callback);
            }
            return;
        }
        beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[0],"succ");

        byte[] myData = null;
        // set when the frame was handed to the effect render
        boolean rendered = false;
        // The single-pass loop lets break skip a frame while the finally block still releases
        // miscLock.
        do {
            if (beautify.frameHolder.owner.debugFps && beautify.frameHolder.fpsPrinter != null) {
                beautify.frameHolder.fpsPrinter.printFps();
            }
            beautify.frameHolder.owner.miscLock.lock();
            try {
                // The counter only rises while it is 10 or less, so identity runs once, on the
                // frame where it equals 1; releaseBeautyResource sets it back to 1.
                if (beautify.frameHolder.frameCounter <= 10) {
                    if (beautify.frameHolder.frameCounter == 1) {
                        BIGOBeautify.identity(beautify.frameHolder.owner, true);
                    }
                    ++beautify.frameHolder.frameCounter;
                }
                if (!beautify.frameHolder.ready) {
                    // discard black or empty frames until a good frame arrives
                    boolean maybeBlack = true;
                    // A frame counts as black when every luma byte is 0 and every chroma byte is
                    // -128 (0x80), or when every chroma byte is 0.
                    for (int i = 0; i < beautify.frameHolder.owner.previewHeight * beautify.frameHolder.owner.previewWidth; ++i) {
                        if (beautify.frameHolder.owner.swapBuffer[i] != (byte)(0)) {
                            maybeBlack = false;
                            break;
                        }
                    }
                    if (maybeBlack) {
                        for (int i = beautify.frameHolder.owner.previewHeight * beautify.frameHolder.owner.previewWidth; i < beautify.frameHolder.owner.swapBuffer.length; ++i) {
                            if (beautify.frameHolder.owner.swapBuffer[i] != (byte)(-128)) {
                                maybeBlack = false;
                                break;
                            }
                        }
                    }
                    boolean maybeBlack2 = true;
                    for (int i = beautify.frameHolder.owner.previewHeight * beautify.frameHolder.owner.previewWidth; i < beautify.frameHolder.owner.swapBuffer.length; ++i) {
                        if (beautify.frameHolder.owner.swapBuffer[i] != (byte) 0) {
                            maybeBlack2 = false;
                            break;
                        }
                    }
                    if (maybeBlack || maybeBlack2) {
                        // skip this frame
                        break;
                    } else {
                        // now we get a good frame
                        beautify.frameHolder.ready = true;
                    }
                }
                int width = beautify.frameHolder.owner.previewWidth;
                int height = beautify.frameHolder.owner.previewHeight;

                // Frames that IsBlackFrame flags increment enqueuedCount and all other frames
                // increment dequeuedCount.
                if (AutoToucherWrapper.IsBlackFrame(beautify.frameHolder.owner.swapBuffer, width, height, 32, 0.95f)) {
                    beautify.frameHolder.owner.enqueuedCount.incrementAndGet();
                } else {
                    beautify.frameHolder.owner.dequeuedCount.incrementAndGet();
                }

                // For 0 degrees nothing is done and for 180 the frame is flipped in place; the 90
                // and 270 cases need a second buffer.
                if (beautify.frameHolder.owner.paused) {
                    if (beautify.frameHolder.owner.released) {
                        VideoTransform.upsideDownYv12(beautify.frameHolder.owner.swapBuffer, width, height);
                    }
                }
                else {
                    // The scratch buffer is reallocated whenever its length differs from the
                    // current frame size.
                    if (beautify.frameHolder.buffer == null || beautify.frameHolder.buffer.length != width * height * 3 / 2) {
                        beautify.frameHolder.buffer = new byte[width * height * 3 / 2];
                    }
                    if (beautify.frameHolder.owner.released) {
                        AutoToucherWrapper.bigo_rotate270(beautify.frameHolder.buffer, beautify.frameHolder.owner.swapBuffer, width, height);
                    }
                    else {
                        AutoToucherWrapper.bigo_rotate90(beautify.frameHolder.buffer, beautify.frameHolder.owner.swapBuffer, width, height);
                    }
                    // The rotated buffer and the source buffer swap roles, so the rotated data
                    // becomes swapBuffer and the old array is reused next frame.
                    byte[] tmp = beautify.frameHolder.buffer;
                    beautify.frameHolder.buffer = beautify.frameHolder.owner.swapBuffer;
                    beautify.frameHolder.owner.swapBuffer = tmp;
                    // A 640x480 frame becomes 480x640, and the new size is written back to the
                    // preview fields.
                    int tmp2 = width;
                    width = beautify.frameHolder.owner.previewHeight;
                    height = tmp2;
                    beautify.frameHolder.owner.previewWidth = width;
                    beautify.frameHolder.owner.previewHeight = height;
                    if(beautify.frameHolder.owner.needMirror) {
                        IFaceDetector.FaceNumListener listener = beautify.frameHolder.owner.statusListener;
                        // Faces are counted on tmp, which now references the rotated data.
                        int faceCount = beautify.frameHolder.owner.effectRender.getFaceNumNone(width, height, 1, tmp);
                        listener.onFaceNum(faceCount);
                        BIGOBeautify.setNeedMirror(beautify.frameHolder.owner, false);
                    }
                }
                // hand the frame to the effect render if it is working, else to the pending frame
                boolean effectRenderWorking = beautify.frameHolder.owner.effectRender.isEffectRenderWorking();
                // stateChanged is true on the first frame after the render starts or stops
                // working; it is passed on as changeRenderAndCpu.
                boolean stateChanged = beautify.frameHolder.dropped != effectRenderWorking;
                beautify.frameHolder.dropped = effectRenderWorking;
                if (effectRenderWorking) {
                    int smoothIndex = beautify.frameHolder.owner.frameIndex;
                    // A zero strength means smoothing is off; otherwise it is applied on the CPU
                    // before the frame reaches the render.
                    if (smoothIndex != 0) {
                        AutoToucherWrapper.bigo_touchimageWithStrength(beautify.frameHolder.owner.swapBuffer, width, height, 2, smoothIndex);
                    }
                    beautify.frameHolder.owner.readyLock.lock();
                    try {
                        beautify.frameHolder.fillFrame(beautify.frameHolder.owner.readyFrame, 0, width, height, false, false);
                        beautify.frameHolder.owner.readyFrame.changeRenderAndCpu = stateChanged;
                    }
                    finally {
                        beautify.frameHolder.owner.readyLock.unlock();
                    }
                    beautify.frameHolder.owner.effectRender.setImageMirrored(beautify.frameHolder.owner.active);
                    beautify.frameHolder.owner.effectRender.requestRender();
                    rendered = true;
                } else {
                    beautify.frameHolder.owner.frameLock.lock();
                    try {
                        FrameInfo frame = beautify.frameHolder.owner.pendingFrame;
                        // On this path smoothing is not applied here; the flag tells the output
                        // stage of onDrawFrame to apply it to the processed frame.
                        boolean needSmoothTouched = beautify.frameHolder.owner.frameIndex != 0 ;
                        beautify.frameHolder.fillFrame(frame, 0, width, height, false, needSmoothTouched);
                        // Wakes one thread waiting on frameAvailable for the pending frame.
                        beautify.frameHolder.owner.frameAvailable.signal();
                    } finally {
                        beautify.frameHolder.owner.frameLock.unlock();
                    }
                }
            } finally {
                beautify.frameHolder.owner.miscLock.unlock();
            }
        } while (false);

        // Blocks the calling thread under frameLock until pendingFrame is marked new or skipped.
        // releaseBeautyResource sets isNew and calls signalAll, so a waiter here wakes on release.
        // An interrupt stops the wait and is kept for the caller.
        if (rendered) {
            beautify.frameLock.lock();
            while (!beautify.pendingFrame.isNew && !beautify.pendingFrame.isSkipped) {
                TraceLog.d("BIGOBeautify","[onDrawFrame] wait for frameToBeProcessed.isNew.");
                try {
                    beautify.frameAvailable.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            beautify.frameLock.unlock();
            // Section 2 of configStore holds per-stage outcomes; stage 1 records whether this
            // frame went to the effect render.
            beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[1],"true");
        } else {
            beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[1],"false");
        }
        // Swaps the pending frame's data with the spare buffer, so the processed bytes become
        // myData and the old spare array goes back for refilling; clearing isNew makes the next
        // wait block until fresh data arrives.
        byte[] emptyData = beautify.spareBuffer;
        beautify.spareBuffer = beautify.pendingFrame.data;
        beautify.pendingFrame.data = emptyData;
        beautify.pendingFrame.isNew = false;
        myData = beautify.spareBuffer;
        // After releaseBeautyResource both buffers may be null, which ends here with a stage 2
        // error.
        if (myData == null) {
            TraceLog.e("BIGOBeautify","[onDrawFrame] bigobeautify is not work! myData is null.");
            beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[2],"error");
            if (beautify.callback != null) {
                beautify.configStore.dispatch(beautify.callback);
            }
            return;
        }
        beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[2],"succ");

        if (beautify.pendingFrame.needSmoothTouched) {
            // Uses the engine's preview size and frameIndex strength, as recorded when the pending
            // frame was filled.
            AutoToucherWrapper.bigo_touchimageWithStrength(myData, beautify.previewWidth, beautify.previewHeight, 2, beautify.frameIndex);
        }

        byte[] swap = myData;
        int width = beautify.previewWidth;
        int height = beautify.previewHeight;
        // Undoes the earlier rotation: the flipped frame is flipped back, and the 90 and 270
        // directions are swapped relative to the input step.
        if (beautify.paused) {
            if (beautify.released) {
                VideoTransform.upsideDownYv12(swap, width, height);
            }
        }
        else {
            // A new output buffer is allocated on each frame that needs rotating back.
            byte[] tmp = new byte[width * height * 3 / 2];
            if (beautify.released) {
                AutoToucherWrapper.bigo_rotate90(tmp, swap, width, height);
            }
            else {
                AutoToucherWrapper.bigo_rotate270(tmp, swap, width, height);
            }
            swap = tmp;
            int tmp2 = width; width = height; height = tmp2;
        }

        byte[] result = null;
        // Converts back to the input format held in the rotation field; an unknown format leaves
        // result null.
        if(beautify.rotation == BIGOBeautify.PixelFormat.I420.intValue())
        {
            result = swap;
        }else if(beautify.rotation == BIGOBeautify.PixelFormat.NV21.intValue()){
            VideoTransform.convert420ptoNv21(swap, width, height);
            result = swap;
        }else if(beautify.rotation == BIGOBeautify.PixelFormat.RGBA.intValue()){
            byte[] rgba = new byte[width * height * 4];
            AutoToucherWrapper.bigo_yuv420ToRgba(ByteBuffer.wrap(rgba), swap, width, height, 1, 709);
            result = rgba;
        }
        // For example, 480x640 needs 460800 bytes in I420 or NV21 and 1228800 bytes in RGBA.
        int resultLength = beautify.rotation == BIGOBeautify.PixelFormat.RGBA.intValue() ? width * height * 4 : width * height * 3 / 2;
        // The result is written over the caller's array only when it fits; otherwise the input is
        // left unchanged and stage 3 records an error.
        if (result != null && resultLength <= nv21src.length) {
            System.arraycopy(result, 0, nv21src, 0, resultLength);
            beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[3],"succ");
        }else{
            beautify.configStore.put(2,BeautifyKeys.STAGE_KEYS[3],"error");
            TraceLog.e("BIGOBeautify","[onDrawFrame] bigobeautify is not work! outData is null.");
        }
        // FRAME_KEYS[7] records the output array length next to the input length recorded earlier.
        beautify.configStore.put(1,BeautifyKeys.FRAME_KEYS[7],Integer.toString(nv21src.length));

        if (beautify.callback != null) {
            beautify.configStore.dispatch(beautify.callback);
        }
    }

    @Override
    public void releaseBeautyResource() {
        // Marking the pending frame new and signalling all waiters under frameLock releases any
        // thread blocked in onDrawFrame's wait loop.
        beautify.frameLock.lock();
        try {
            beautify.pendingFrame.clear();
            beautify.pendingFrame.endSignal = true;
            beautify.pendingFrame.isNew = true;
            beautify.frameAvailable.signalAll();
            beautify.spareBuffer = null;
            beautify.swapBuffer = null;

        } finally {
            beautify.frameLock.unlock();
        }
        TraceLog.i("BIGOBeautify","releaseEffectRender");
        // Clearing this flag makes the next filter, sticker, whitening or face-count call create
        // the effect render again.
        beautify.effectInitialized = false;
        beautify.effectRender.release(true);

        // Resets the frame state so the next frames run the black-frame scan and the one-time
        // identity call again.
        beautify.frameHolder.ready = false;
        beautify.frameHolder.frameCounter = 1;
        beautify.frameHolder.buffer = null;
        beautify.frameHolder.fpsPrinter = null;
        beautify.frameHolder.dropped = false;
    }

    @NotNull
    @Override
    public byte[] getVideoMetricData(int genSeq, @Nullable Long now) {
        Log.d(TAG, " beuty not impl getVideoMetricData() called with: genSeq = [" + genSeq + "], now = [" + now + "]");
        // Returns an empty array so callers never receive null.
        return new byte[0];
    }

    @Override
    public float getZoomRatio() {
        return 0;
    }

    @Override
    public boolean isEffectEnabled() {
        return false;
    }

    /**
     * Stores the app's draw-frame callback so it can be set as the engine callback that
     * configStore.dispatch receives.
     */
    public class DrawFrameCallbackAdapter implements BIGOBeautify.Callback {
        public BigoBeautifyDrawFrameCallback callback = null;
        public DrawFrameCallbackAdapter(BigoBeautifyDrawFrameCallback cb) {
            callback = cb;
        }
    }
}
