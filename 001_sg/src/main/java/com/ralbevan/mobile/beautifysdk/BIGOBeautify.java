/*
 * Beautifies camera frames in place, through an effect render that works on its own side, or with
 * smoothing alone when that render is not working. onDrawFrame converts the caller's frame to I420
 * in yuvBuffer. FrameProcessor.processFrame then rejects blank frames until the first good one,
 * turns the frame by the combined camera and display angle, and either hands it to the render
 * through inputFrame or places it straight in outputFrame. The render side takes frames through
 * pullFrame and answers through pushFrame or onSkiped, which wake onDrawFrame via outputReady.
 * onDrawFrame then turns the result back, converts it to the caller's format and copies it over
 * the caller's array. Every step records its outcome in the shared BeautyParamStore, which is
 * dispatched to the params callback after each frame.
 */
package com.ralbevan.mobile.beautifysdk;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.videosdk.render.EffectRender;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.EnvInitListener;
import sg.lorlelia.beautysdk.FrameStatusListener;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;
import sg.lorlelia.beautysdk.jni.VideoTools;
import sg.lorlelia.beautysdk.util.FpsCounter;

public final class BIGOBeautify extends BeautifyBase {
    /**
     * Set once by bind2; release reads it to choose its log line but does not clear it.
     */
    public boolean created = false;
    //本身需要使用到的资源
    //begin
    public final EffectRender effectRender;
    public FrameProcessor frameProcessor = null;
    private boolean ready = false;
    public Context context = null;
    private FpsCounter fpsCounter = null;
    public boolean enabled = true;
    //end
    public int touchSmoothStrength = 0;
    /**
     * The frame onDrawFrame takes its result from, guarded by outputLock. pushFrame replaces it
     * whole, and onDrawFrame swaps out its data array. keyFrame or mirrored being true means a
     * result or a skip is waiting.
     */
    public volatile FrameBuffer outputFrame = new FrameBuffer();
    /**
     * The frame waiting for the render, guarded by inputLock. fillFrame sets its keyFrame to true,
     * and pullFrame takes it only then.
     */
    private volatile FrameBuffer inputFrame = new FrameBuffer();
    final Lock inputLock = new ReentrantLock();
    //通过outputLock向外面发数据
    public final Lock outputLock = new ReentrantLock();
    final Lock renderLock = new ReentrantLock();
    final ReentrantLock processLock = new ReentrantLock();
    ReentrantLock stateLock = new ReentrantLock();
    /**
     * Signalled by pushFrame, onSkiped, the direct path of processFrame and releaseEffectRender;
     * onDrawFrame waits on it.
     */
    public final Condition outputReady = outputLock.newCondition();
    final Condition renderReady = renderLock.newCondition();

    /**
     * onDrawFrame compares its pixelFormat argument against these values. Only I420, NV21 and RGBA
     * are handled there; either texture format ends in the toYuv error.
     */
    public enum PixelFormat {
        I420(0), NV21(1), RGBA(2), TEXTURE_2D(3), TEXTURE_OES(4);

        final int value;

        private PixelFormat(int value) {
            this.value = value;
        }

        public final int intValue() {
            return value;
        }
    }

    private ErrorHandler errorHandler = null;
    private int frameIndex = 0;
    private boolean paused = false;
    /**
     * The working I420 frame. onDrawFrame only grows it, but fillFrame and the rotation step in
     * processFrame exchange it for other arrays, so the array it points to changes from frame to
     * frame.
     */
    public byte[] yuvBuffer = null;
    /**
     * Starts null. onDrawFrame places it into outputFrame.data in exchange for the result array,
     * and releaseEffectRender sets it back to null.
     */
    public byte[] spareBuffer = null;
    public int lengthY = 0, lengthU = 0, lengthV = 0;
    /**
     * Set from each onDrawFrame call; processFrame swaps them after a 90 or 270 degree turn.
     */
    public int frameWidth = 320, frameHeight = 240;
    public int frameRotation;
    private boolean firstFrameSeen;
    /**
     * Passed unchanged, together with blackFrameRatio, to VideoTools.IsBlackFrame.
     */
    private static int blackFrameBlockSize = 32;
    private static float blackFrameRatio = 0.95f;
    /**
     * processFrame adds one to this or to normalFrameCount for each frame that passes the blank
     * check, according to IsBlackFrame's verdict.
     */
    private AtomicInteger blackFrameCount = new AtomicInteger(0);
    private AtomicInteger normalFrameCount = new AtomicInteger(0);
    /**
     * Set with rotate270 from frameRotation in onDrawFrame. The pair picks one of four treatments,
     * which processFrame applies and onDrawFrame undoes.
     */
    public boolean flipVertical = false;
    public boolean rotate270 = false;
    /**
     * Chooses whether the display angle is added or subtracted in onDrawFrame, and whether
     * processFrame asks the render to mirror.
     */
    public boolean mirrorEnabled = true;
    private boolean lastMirrored = false;
    public final BeautyParamStore paramStore = BeautyParamStore.getInstance();
    public boolean effectRenderInited = false;
    private WeakReference<FrameStatusListener> envListenerRef;
    /**
     * dispatchParams reads it once per dispatch; while it is null, no report is sent.
     */
    public ParamsCallback paramsCallback = null;

    public interface ErrorHandler {
    }

    public interface ParamsCallback {
        void onParams(String[] keys, String[] values);
    }

    /**
     * Only creates the effect render and the processor. The render is set up later, by
     * initEffectRender, which the setters call on first use.
     */
    public BIGOBeautify(Context context) {
        effectRender = new EffectRender();
        frameProcessor = new FrameProcessor();
        this.ready = false;
        this.context = context;
    }

    /**
     * Throws when there is no context. A second call only logs, since created is already true.
     */
    public final synchronized void bind2() {
        if (context == null) {
            throw new IllegalStateException("context==null when bind()," +
                    "plz re-create YYVideo" +
                    " with context");
        }
        if (created) {
            Logger.debug("BIGOBeautify", "sdk has been created...");
            return;
        }
        created = true;
    }

    /**
     * Static: it logs and then turns Logger off for the whole process, without touching any
     * instance.
     */
    public static void stopService() {
        Logger.info("BIGOBeautify", "VideoSdk stop service 2");
        Logger.setEnabled(false);
    }

    /**
     * Both levels reach the render, but only non-negative ones are recorded. For example, eyeLevel
     * -1 with faceLevel 30 stores faceStrength "30" and leaves eyeStrength unchanged.
     */
    public final void setFaceliftStrength(int eyeLevel, int faceLevel) {
        if (effectRenderInited == false) {
            initEffectRender();
        }
        effectRender.setFaceliftLevel(eyeLevel, faceLevel);
        if (faceLevel >= 0) {
            paramStore.putParam(0, BeautyParamStore.FACE_KEYS[5], Integer.toString(faceLevel));
        }
        if (eyeLevel >= 0) {
            paramStore.putParam(0, BeautyParamStore.FACE_KEYS[6], Integer.toString(eyeLevel));
        }
    }

    /**
     * When created is true it only logs and turns Logger off; it neither resets created nor
     * releases the effect render.
     */
    public final void release() {
        Logger.info("BIGOBeautify", "YYVideo release resident");
        if (!created) {
            Logger.debug("BIGOBeautify", "has no sdk to release2...");
        } else {
            Logger.info("BIGOBeautify", "VideoSdk stop service 2");
            Logger.setEnabled(false);
        }
    }

    /**
     * Positive input is negated and clamped to -100..0, so 40 gives -40 and 150 gives -100. The
     * report stores the negation, 0..100.
     */
    public final void setBeautifyStrength(int level) {
        int strength = level > 0 ? -level : level;
        touchSmoothStrength = Math.min(Math.max(strength, -100), 0);
        // A negative input stays as it is: -30 stores -30 and reports "30". A value of 0 turns
        // smoothing off, because processFrame and the direct path both check for a nonzero
        // strength.
        paramStore.putParam(0, BeautyParamStore.FACE_KEYS[0], Integer.toString(-touchSmoothStrength));
        Logger.info("BIGOBeautify", "setBeautifyStrength.  smooth = " + touchSmoothStrength);
    }

    /**
     * Unlike setWhitenProgress, this records nothing in the parameter store.
     */
    public final void setFilterProgress(String lutImgPath, int progress) {
        if (!effectRenderInited) {
            initEffectRender();
        }
        effectRender.updateLutParam(EffectRender.lutProcessType.FILTER, lutImgPath, progress);
        Logger.info("setFilterProgress", "lutImgPath:" + lutImgPath + " ,progress:" + progress);
    }

    /**
     * Turns the LUT beautify on before setting its image and progress; the progress is reported.
     */
    public final void setWhitenProgress(String lutImgPath, int progress) {
        if (!effectRenderInited) {
            initEffectRender();
        }
        effectRender.enableLutBeautify(true);
        effectRender.updateLutParam(EffectRender.lutProcessType.FACE_BEAUTIFY, lutImgPath, progress);
        paramStore.putParam(0, BeautyParamStore.FACE_KEYS[1], Integer.toString(progress));
        Logger.info("setWhitenProgress", "lutImgPath:" + lutImgPath + " ,progress:" + progress);
    }

    /**
     * The directory goes straight to the render; nothing is recorded in the parameter store until
     * unloadMaterial.
     */
    public final void loadMaterial(String materialDir) {
        if (!effectRenderInited) {
            initEffectRender();
        }
        effectRender.loadStickerMaterial(materialDir);
        Logger.info("BIGOBeautify", "loadStickerMaterial, materialDir:" + materialDir);
    }

    /**
     * Reports the sticker as "null".
     */
    public final void unloadMaterial() {
        // Unlike the other setters, this does not call initEffectRender first.
        effectRender.unloadMaterial();
        paramStore.putParam(0, BeautyParamStore.FACE_KEYS[4], "null");
        Logger.info("BIGOBeautify", "unloadMaterial.");
    }

    /**
     * Does nothing without a context.
     */
    public final void enableVenusEngine(String licenseName, String stickerName) {
        if (context != null) {
            effectRender.enableVenusEngine(context, licenseName, stickerName);
        }
    }

    /**
     * null stops the reports onDrawFrame sends.
     */
    public final void setParamsCallback(ParamsCallback callback) {
        paramsCallback = callback;
    }

    /**
     * Beautifies one camera frame in place. data holds the frame in pixelFormat (PixelFormat's
     * I420, NV21 or RGBA); rotation is the camera's orientation in degrees. While the effect
     * render works the frame goes through it and this call waits for the result; otherwise only
     * the smoothing is applied. The parameter report goes to the params callback afterwards.
     */
    public final void onDrawFrame(byte[] data, int pixelFormat, int width, int height, int rotation) {
        frameWidth = width;
        frameHeight = height;
        int displayDegrees = 0;
        try {
            // Any exception during the lookup, including one from a null context, is logged and
            // leaves displayDegrees at 0.
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    displayDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    displayDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    displayDegrees = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.warnWithThrowable("BIGOBeautify", "failed to get default display rotation", e);
        }
        // Camera and display rotation in one angle; +360 keeps the difference non-negative.
        frameRotation = mirrorEnabled ? (rotation + displayDegrees) % 360 : (rotation - displayDegrees + 360) % 360;
        // 0 keeps the frame, 180 flips it, 90 and 270 turn it (flipVertical false).
        if (frameRotation == 0) {
            // Reached, for example, with a camera angle of 270 and display 90 while mirroring:
            // (270+90)%360 = 0. Without mirroring the same angles give (270-90+360)%360 = 180. An
            // angle that is not a multiple of 90 leaves both flags as the previous frame set them.
            flipVertical = true;
            rotate270 = false;
        } else if (frameRotation == 90) {
            flipVertical = false;
            rotate270 = false;
        } else if (frameRotation == 180) {
            flipVertical = true;
            rotate270 = true;
        } else if (frameRotation == 270) {
            flipVertical = false;
            rotate270 = true;
        }
        // Frame details go into store group 1 and step outcomes into group 2. dispatchParams sends
        // them only if some value changed since the last dispatch.
        paramStore.putParam(1, BeautyParamStore.IMG_KEYS[0], Integer.toString(pixelFormat));
        paramStore.putParam(1, BeautyParamStore.IMG_KEYS[1], Integer.toString(frameRotation));
        paramStore.putParam(1, BeautyParamStore.IMG_KEYS[2], Integer.toString(width));
        paramStore.putParam(1, BeautyParamStore.IMG_KEYS[3], Integer.toString(height));
        paramStore.putParam(1, BeautyParamStore.IMG_KEYS[6], Integer.toString(data.length));

        // Convert the input to I420 in yuvBuffer, which only grows.
        int size = width * height * 3 / 2;
        // An I420 frame is width*height*3/2 bytes; for 640x480 that is 460800. The array is
        // replaced only when it is too small.
        if (yuvBuffer == null || yuvBuffer.length < size) {
            yuvBuffer = new byte[size];
        }
        if (pixelFormat == PixelFormat.I420.intValue()) {
            // The I420 and NV21 copies need data to hold at least size bytes; otherwise arraycopy
            // throws.
            System.arraycopy(data, 0, yuvBuffer, 0, size);
        } else if (pixelFormat == PixelFormat.NV21.intValue()) {
            System.arraycopy(data, 0, yuvBuffer, 0, size);
            // NV21 is copied first and then converted in place inside yuvBuffer.
            VideoTools.convertNv21ToYuv420p(yuvBuffer, width, height);
        } else if (pixelFormat == PixelFormat.RGBA.intValue()) {
            VideoTools.convertRgbaTo420p(yuvBuffer, data, width, height);
        } else {
            // Any other format records the toYuv error, sends the report and returns, leaving data
            // as it was.
            Logger.error("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! inputImage is not in (yuv420p,nv21,rgba).");
            paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[0], "error");
            dispatchParams();
            return;
        }
        paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[0], "succ");

        // True only when processFrame handed the frame to the effect render. Blank frames and the
        // direct path both give false.
        boolean rendered = frameProcessor.processFrame() == 0;
        if (rendered) {
            // The render thread pushes the result, or marks the frame skipped, and signals.
            outputLock.lock();
            try {
                // Waits until pushFrame installs a filled frame (keyFrame), onSkiped sets
                // mirrored, or releaseEffectRender sets keyFrame. On interrupt it restores the
                // interrupt flag, stops waiting and reads whatever outputFrame holds.
                while (!outputFrame.keyFrame && !outputFrame.mirrored) {
                    try {
                        outputReady.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } finally {
                outputLock.unlock();
            }
        }
        paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[1], Boolean.toString(rendered));

        // Take the output frame's data, leaving the spare array in its place.
        byte[] outData;
        int w;
        int h;
        boolean smooth;
        outputLock.lock();
        try {
            // The caller gets the result array while spareBuffer takes its place. Clearing both
            // flags makes the next wait block until a new signal arrives.
            outData = outputFrame.data;
            outputFrame.data = spareBuffer;
            spareBuffer = outData;
            outputFrame.keyFrame = false;
            outputFrame.mirrored = false;
            w = outputFrame.width;
            h = outputFrame.height;
            // locked is true only on the direct path with a nonzero strength, because on the
            // render path the frame was already smoothed before the handoff.
            smooth = outputFrame.locked;
        } finally {
            outputLock.unlock();
        }
        // With no data in outputFrame, for example when nothing has reached it yet, the call
        // records the transData error, sends the report and leaves data untouched.
        if (outData == null) {
            Logger.error("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! myData is null.");
            paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[2], "error");
            dispatchParams();
            return;
        }
        paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[2], "succ");
        if (smooth) {
            VideoTools.touchimageWithStrength(outData, w, h, 2, touchSmoothStrength);
        }

        // Undo the input turn: the frame goes back the other way and its sides swap back.
        byte[] frame = outData;
        if (flipVertical) {
            if (rotate270) {
                VideoTools.upsideDownYv12(frame, w, h);
            }
        } else {
            // Turned frames get a newly allocated array on every call.
            frame = new byte[w * h * 3 / 2];
            if (rotate270) {
                VideoTools.rotate90(frame, outData, w, h);
            } else {
                VideoTools.rotate270(frame, outData, w, h);
            }
            int t = w;
            w = h;
            h = t;
        }

        byte[] result = null;
        if (pixelFormat == PixelFormat.I420.intValue()) {
            result = frame;
        } else if (pixelFormat == PixelFormat.NV21.intValue()) {
            VideoTools.convertYuv420pToNv21(frame, w, h);
            result = frame;
        } else if (pixelFormat == PixelFormat.RGBA.intValue()) {
            // RGBA output needs a separate array of 4 bytes per pixel, which the conversion fills
            // from the I420 frame.
            result = new byte[w * h * 4];
            VideoTools.yuv420ToRgba(ByteBuffer.wrap(result), frame, w, h, 1, 709);
        }
        // For 640x480 the length is 1228800 bytes as RGBA and 460800 otherwise. It is copied only
        // when data can hold it; otherwise data keeps the beautified input that was not written
        // back, and getOutData records an error.
        int resultLength = pixelFormat == PixelFormat.RGBA.intValue() ? w * h * 4 : w * h * 3 / 2;
        if (result != null && resultLength <= data.length) {
            System.arraycopy(result, 0, data, 0, resultLength);
            paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[3], "succ");
        } else {
            paramStore.putParam(2, BeautyParamStore.FUNC_KEYS[3], "error");
            Logger.error("BIGOBeautify", "[onDrawFrame] bigobeautify is not work! outData is null.");
        }
        // Records the caller's array size, not the number of bytes copied.
        paramStore.putParam(1, BeautyParamStore.IMG_KEYS[7], Integer.toString(data.length));
        dispatchParams();
    }

    /**
     * Reads the callback field once, so the null check and the call use the same object.
     */
    private void dispatchParams() {
        ParamsCallback callback = paramsCallback;
        if (callback != null) {
            paramStore.dispatchChanges(callback);
        }
    }

    /**
     * Wakes an onDrawFrame waiting for output, stops the effect render and clears its LUT state,
     * and resets the per-session frame state so the next frames are checked again.
     */
    public final void releaseEffectRender() {
        outputLock.lock();
        try {
            outputFrame.clear();
            // Setting keyFrame to true after the clear lets a waiting onDrawFrame leave its loop.
            outputFrame.keyFrame = true;
            outputReady.signalAll();
            spareBuffer = null;
        } finally {
            outputLock.unlock();
        }
        processLock.lock();
        try {
            yuvBuffer = null;
        } finally {
            processLock.unlock();
        }
        Logger.info("BIGOBeautify", "releaseEffectRender");
        effectRenderInited = false;
        effectRender.release(true);
        frameProcessor.dataChecked = false;
        // With frameCount back at 1, the next frame counts as the first again. dataChecked false
        // runs the blank check once more, a null outBuffer forces a new allocation, and
        // lastWorking false marks the next working frame dirty.
        frameProcessor.frameCount = 1;
        frameProcessor.outBuffer = null;
        frameProcessor.lastWorking = false;
    }

    public static int getLengthY(BIGOBeautify beautify) {
        return beautify.lengthY;
    }

    public static int getLengthU(BIGOBeautify beautify) {
        return beautify.lengthU;
    }

    public static int getLengthV(BIGOBeautify beautify) {
        return beautify.lengthV;
    }

    /**
     * Per-session state that processFrame uses while holding processLock; releaseEffectRender
     * resets it.
     */
    public final class FrameProcessor {
        public boolean dataChecked = false;
        /**
         * Counts up from 1 and stops at 11 after ten frames. fillFrame copies it into each frame's
         * format field.
         */
        public int frameCount = 1;
        /**
         * Copied into each frame's timestampNs as the capture time.
         */
        public long timestamp = 0;
        public byte[] outBuffer = null;
        public FpsCounter effectFrame = null;
        public boolean lastWorking = false;

        /**
         * Returns 0 when the frame went to the effect render, and -1 when it was rejected as blank
         * or placed in outputFrame directly. A blank frame returns before outputFrame is touched.
         */
        public final int processFrame() {
            boolean output = false;
            processLock.lock();
            try {
                final long capTime = timestamp;
                if (frameCount <= 10) {
                    if (frameCount == 1) {
                        firstFrameSeen = true;
                    }
                    frameCount++;
                }
                // Until one frame passes, a frame is rejected when its luma bytes are all 0 and
                // its chroma bytes all -128, or when its chroma bytes are all 0. After the first
                // pass no frame is checked again until releaseEffectRender.
                if (!dataChecked) {
                    boolean allZero = true;
                    for (int i = 0; i < (frameHeight * frameWidth); i++) {
                        if (yuvBuffer[i] != 0) {
                            allZero = false;
                            break;
                        }
                    }
                    if (allZero) {
                        for (int i = frameHeight * frameWidth; i < yuvBuffer.length; i++) {
                            if (yuvBuffer[i] != -128) {
                                allZero = false;
                                break;
                            }
                        }
                    }

                    boolean allAllZero = true;
                    for (int i = frameHeight * frameWidth; i < yuvBuffer.length; i++) {
                        if (yuvBuffer[i] != 0) {
                            allAllZero = false;
                            break;
                        }
                    }
                    if (allZero || allAllZero) {
                        return -1;
                    } else {
                        dataChecked = true;
                    }
                }

                int w = frameWidth;
                int h = frameHeight;

                if (VideoTools.IsBlackFrame(yuvBuffer, w, h, blackFrameBlockSize, blackFrameRatio)) {
                    blackFrameCount.incrementAndGet();
                } else {
                    normalFrameCount.incrementAndGet();
                }

                // Turned frames are written into outBuffer, and then the arrays swap, so yuvBuffer
                // holds the result and frameWidth and frameHeight hold the turned sizes; for
                // example, 640x480 becomes 480x640.
                if (flipVertical) {
                    if (rotate270) {
                        VideoTools.upsideDownYv12(yuvBuffer, w, h);
                    }
                } else {
                    if (outBuffer == null || outBuffer.length != (w * h * 3) / 2) {
                        outBuffer = new byte[w * h * 3 / 2];
                    }

                    if (rotate270) {
                        VideoTools.rotate270(outBuffer, yuvBuffer, w, h);
                    } else {
                        VideoTools.rotate90(outBuffer, yuvBuffer, w, h);
                    }
                    byte[] tmp = outBuffer;
                    outBuffer = yuvBuffer;
                    yuvBuffer = tmp;
                    int t = w;
                    w = h;
                    h = t;
                    frameWidth = w;
                    frameHeight = h;
                }

                final boolean mirrored = lastMirrored;
                final boolean working = effectRender.isEffectRenderWorking();
                // True on the first frame after the render starts or stops working; the value
                // travels to the render in inputFrame.dirty.
                final boolean dirty = (lastWorking != working);
                lastWorking = working;
                if (working) {
                    if (touchSmoothStrength != 0) {
                        VideoTools.touchimageWithStrength(yuvBuffer, w, h, 2, touchSmoothStrength);
                    }
                    inputLock.lock();
                    try {
                        // If the render has not yet pulled the previous input, this frame replaces
                        // it.
                        fillFrame(inputFrame, capTime, w, h, mirrored, false);
                        inputFrame.dirty = dirty;
                    } finally {
                        inputLock.unlock();
                    }
                    // Asks the render to mirror when mirroring is enabled and the frame is not
                    // marked mirrored.
                    effectRender.setImageMirrored(mirrorEnabled && !mirrored);
                    effectRender.requestRender();
                    output = true;
                } else {
                    outputLock.lock();
                    try {
                        // The direct path marks the frame locked whenever the strength is nonzero,
                        // so onDrawFrame smooths it after taking it.
                        fillFrame(outputFrame, capTime, w, h, mirrored, touchSmoothStrength != 0);
                        outputReady.signal();
                    } finally {
                        outputLock.unlock();
                    }
                }
            } finally {
                processLock.unlock();
            }
            if (output) {
                return 0;
            } else {
                return -1;
            }
        }

        /**
         * Swaps arrays instead of copying: the frame takes yuvBuffer's array and yuvBuffer takes
         * the frame's old one. format carries frameCount, hasAlpha carries mirrored, and keyFrame
         * set to true marks the frame ready.
         */
        private void fillFrame(FrameBuffer f, long capTime, int width, int height, boolean mirrored, boolean locked) {
            final byte[] buf = yuvBuffer;
            yuvBuffer = f.data;
            f.data = buf;
            f.timestampNs = capTime;
            f.format = frameCount;
            f.keyFrame = true;
            f.width = width;
            f.height = height;
            f.hasAlpha = mirrored;
            f.locked = locked;
        }
    }

    /**
     * Returns true in both cases. effectRenderInited is set only after init returns, so a second
     * call after that only logs.
     */
    public final boolean initEffectRender() {
        if (this.effectRenderInited) {
            Logger.error("BIGOBeautify", "[initEffectRender] init yet");
            return true;
        }
        Logger.info("BIGOBeautify", "[initEffectRender] begin ");
        EffectRender.IFrameInfoTransfer iFrameInfoTransfer = new EffectRender.IFrameInfoTransfer() {

            // The frame pullFrame installs as the next inputFrame. pushFrame refills it with the
            // outputFrame it replaces, so frame objects circulate between input, render and
            // output. When it is null at pull time, a new FrameBuffer is made.
            private FrameBuffer spareFrame = new FrameBuffer();

            @Override
            public FrameBuffer pullFrame() {
                inputLock.lock();
                try {
                    // Returns null until processFrame has filled inputFrame.
                    if (!inputFrame.keyFrame) {
                        return null;
                    }
                    final FrameBuffer f = inputFrame;
                    inputFrame = spareFrame;
                    if (inputFrame == null) {
                        inputFrame = new FrameBuffer();
                    }
                    spareFrame = null;
                    return f;
                } finally {
                    inputLock.unlock();
                }
            }

            // Replaces outputFrame with the rendered frame, keeps the old one for the next pull,
            // and wakes one waiter.
            @Override
            public void pushFrame(FrameBuffer f) {
                outputLock.lock();
                try {
                    final FrameBuffer f2 = outputFrame;
                    outputFrame = f;
                    spareFrame = f2;
                    outputReady.signal();
                } finally {
                    outputLock.unlock();
                }
            }

            @Override
            public void onSkiped() {
                outputLock.lock();
                try {
                    // Setting mirrored ends the onDrawFrame wait without a new frame, so
                    // onDrawFrame takes whatever outputFrame already holds.
                    outputFrame.mirrored = true;
                    outputReady.signal();
                } finally {
                    outputLock.unlock();
                }
            }
        };
        EnvInitListener envListener = new EnvInitListener() {
            @Override
            public void envInitFailed() {
                final ErrorHandler errHandler = errorHandler;
            }
        };
        effectRender.init(iFrameInfoTransfer, envListener, envListenerRef, 4, 4);
        effectRenderInited = true;
        Logger.info("BIGOBeautify", "[initEffectRender] end ");
        return true;
    }
}
