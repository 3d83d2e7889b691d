/*
 * Runs camera frames through a beauty effect in two halves. processFrame validates and reorients
 * the I420 frame in yuvFrame, then hands it off by array swap to processedFrame for the GPU path
 * or pendingFrame for the CPU path. onRenderFrame, an OffScreenRenderThread callback that issues
 * GLES20 calls, pulls a frame from the FrameListener and uploads Y, U and V textures. It applies
 * the renderer's texture effect, reads the RGBA result back and converts it into the frame's YUV
 * array before pushing it back. onInit and onRelease build and tear down GL objects, and release
 * stops the thread.
 */
package sg.lorlelia.beautysdk;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sg.lorlelia.beautysdk.buffer.DoublePixelBuffer;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.buffer.OffScreenRenderThread;
import sg.lorlelia.beautysdk.filter.RenderFilter;
import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;
import sg.lorlelia.beautysdk.filter.YuvRenderFilter;
import sg.lorlelia.beautysdk.jni.VideoTools;
import sg.lorlelia.beautysdk.proc.YuvTextureUploader;
import sg.lorlelia.beautysdk.util.Logger;

/**
 * Frame render processor that handles both YUV and RGBA formats
 */
public final class FrameRenderProcessor implements OffScreenRenderThread.RenderCallback {

    /**
     * Source and sink for onRenderFrame. pushFrame receives the pulled frame or a cached earlier
     * one with its data overwritten. release sends onFrameDone(true), and processFrame sends
     * onFrameDone(false) when no usable format is supported.
     */
    public interface FrameListener {
        // Pull the next frame to be rendered
        FrameBuffer pullFrame();

        // Push the rendered frame back
        void pushFrame(FrameBuffer buffer);

        // Notify the origin that processing has stopped
        void onFrameDone(boolean error);
    }

    FrameListener frameProvider = null;
    private EffectRenderer renderer = null;
    private boolean gl30Enabled = false;

    // Black frame detection
    private int blackThreshold = 32;
    /**
     * Passed with blackThreshold to VideoTools.IsBlackFrame on every frame that gets past the Java
     * black check.
     */
    private float blackRatio = 0.95f;
    /**
     * Set once a frame passes the Java black check in processFrame; release clears it so the check
     * runs again.
     */
    private boolean blackChecked = false;

    // Frame buffers
    boolean lastFaceDetected = false;
    /**
     * Input I420 frame that the caller fills before processFrame. Each successful call swaps this
     * array into a FrameBuffer and puts a different array here, so the caller must write the next
     * frame into the current field, not into a kept reference.
     */
    public byte[] yuvFrame = null;
    /**
     * Scratch buffer of width*height*3/2 bytes for rotation; it trades places with yuvFrame after
     * each rotate.
     */
    private byte[] rotatedBuffer = null;
    byte[] previousFrame = null;
    public byte[] outputFrame = null;

    int imageStride;
    int imageFormat;
    int rotation;

    // Configuration
    public int width = 320;     // Frame width
    /**
     * With these defaults an I420 frame is 320*240*3/2 = 115200 bytes. After rotating,
     * processFrame overwrites both fields with the swapped values.
     */
    public int height = 240;    // Frame height

    int cameraFacing;

    // Render thread
    OffScreenRenderThread renderThread;
    boolean initialized;
    Context context;

    /**
     * Notifies the provider with error=true, asks the render thread to stop and waits for it to
     * finish. It then resets the flags so the next processFrame repeats the black check and
     * reallocates the rotation buffer. A failed join is only printed.
     */
    public final void release() {
        if (null != frameProvider) {
            frameProvider.onFrameDone(true);
        }
        Logger.info("FrameRenderProcessor", "releaseEffectRender");
        if (renderThread != null) {
            renderThread.requestStop();
            try {
                renderThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            renderThread = null;
        }
        initialized = false;
        isMirrored = false;
        frameProvider = null;
        blackChecked = false;
        rotatedBuffer = null;
        previousFrame = null;
    }

    public FrameRenderProcessor() {
    }

    /**
     * Reads renderer under rendererLock; a null renderer supports no format, which sends
     * processFrame down its -1 path.
     */
    private boolean isFormatSupported(ARControllerConstant.PixelFormat format) {
        synchronized (rendererLock) {
            if (renderer != null) {
                return renderer.supportsFormat(format);
            }
            return false;
        }
    }

    /**
     * Exchanges arrays rather than copying: the frame takes the current yuvFrame, and yuvFrame
     * takes the frame's old array for the next input. The mirror flag is stored in hasAlpha and
     * the dirty argument in locked.
     */
    private void swapFrame(FrameBuffer frame, int width, int height,
            boolean hasAlpha, boolean dirty) {
        // Swap pixel data
        byte[] temp = yuvFrame;
        yuvFrame = frame.data;
        frame.data = temp;
        frame.keyFrame = true;
        frame.width = width;
        frame.height = height;
        frame.hasAlpha = hasAlpha;
        frame.locked = dirty;
    }

    // 核心方法：处理视频帧的滤镜渲染
    public final int processFrame() {
        // frameLock serialises whole processFrame calls, so two calls never interleave their swaps
        // of yuvFrame, width and height.
        frameLock.lock();
        try {
            // 1. 检查渲染器类型支持情况
            boolean isTextureRenderer = (null != renderThread)
                && renderThread.setupSucceeded
                && this.isFormatSupported(
            ARControllerConstant.PixelFormat.TEXTURE_2D); // GPU纹理渲染

            boolean isCpuRenderer = this.isFormatSupported(ARControllerConstant.PixelFormat.I420);
            // CPU渲染

            if (!isTextureRenderer && !isCpuRenderer) {
                // The provider is told to stop only once some frame array exists; either way -1 is
                // returned and yuvFrame is left as it is.
                if (null != outputFrame || null != yuvFrame) {
                    if (null != frameProvider) {
                        frameProvider.onFrameDone(false);
                    }
                }
                return -1;
            }

            // 2. 黑屏检测：检测和处理黑屏帧
            int width = this.width;
            int height = this.height;
            if (!blackChecked) {
                // This branch treats a frame as black when the Y plane is all zero and every
                // chroma byte is 128, the YUV encoding of black. Such frames return -1 until the
                // first non-black one, and after that the check is skipped.
                boolean isY = true;
                for (int i = 0; i < width * height; i++) {
                    if (yuvFrame[i] != 0) {
                        isY = false;
                        break;
                    }
                }
                if (isY) {
                    for (int i = width * height; i < yuvFrame.length; i++) {
                        if (yuvFrame[i] != (byte) 128) {
                            isY = false;
                            break;
                        }
                    }
                }

                // Tested independently of isY: an all-zero chroma region alone rejects the frame,
                // even when Y has content.
                boolean nonYBlack = true;
                for (int i = width * height; i < yuvFrame.length; i++) {
                    if (yuvFrame[i] != 0) {
                        nonYBlack = false;
                        break;
                    }
                }

                if (isY || nonYBlack) {
                    return -1;
                } else {
                    blackChecked = true;
                }
            }

            // 3. 原生黑屏检测
            VideoTools.IsBlackFrame(yuvFrame, width, height, blackThreshold, blackRatio);

            // 4. 旋转处理
            if(!skipRotation){
                byte[] tempBuffer;
                // Reallocated only when the size changes. For example, 320x240 needs 115200 bytes
                // and the rotated 240x320 needs the same, so the buffer is reused.
                if (rotatedBuffer == null || rotatedBuffer.length != (width * height * 3) / 2) {
                    rotatedBuffer = new byte[(width * height * 3) / 2];
                }
                if(rotate270){
                    VideoTools.rotate270(rotatedBuffer, yuvFrame, width, height);
                }else{
                    VideoTools.rotate90(rotatedBuffer, yuvFrame, width, height);
                }
                // The rotated buffer becomes yuvFrame and the old input becomes scratch, which
                // avoids a copy. Width and height swap, so 320x240 becomes 240x320, and they are
                // written back to the fields; the next call reads the swapped values unless the
                // caller sets them again.
                tempBuffer = rotatedBuffer;
                rotatedBuffer = yuvFrame;
                yuvFrame = tempBuffer;
                int a = width;
                width = height;
                height = a;
                this.width = width;
                this.height = height;

            }else if(rotate270){
                // Without rotation, rotate270 instead flips the frame upside down in place.
                VideoTools.upsideDownYv12(yuvFrame, width, height);
            }

            // 5. 获取镜像标志
            boolean mirrored = hasFilterFlag;

            // 6. 镜像处理：如果需要对帧进行镜像处理
            if (enableFilter && mirrored) {
                // Mirrors only when filtering is on and hasFilterFlag is set; the same flag is
                // later passed into swapFrame.
                VideoTools.convertMirroredImageYv12(yuvFrame, width, height);
            }

            // 7. 把YUV帧数据传给渲染器
            renderer.updateFrame(yuvFrame, this.width, this.height);

            // 8. 检查渲染模式是否变化
            boolean faceStateChanged = (lastFaceDetected != isTextureRenderer);

            // 9. 分支处理：根据渲染器类型选择处理路径
            lastFaceDetected = isTextureRenderer;
            // lastFaceDetected holds whether the previous call took the texture path, so
            // faceStateChanged is true on the first frame after switching paths. On the GPU path
            // it becomes processedFrame.dirty, which makes onRenderFrame restart its first-frame
            // skip.
            if (isTextureRenderer) {
                // === GPU纹理渲染模式 ===
                // 1. 准备处理后的帧数据
                readLock.lock();
                try {
                    // 2. 交换帧数据
                    swapFrame(processedFrame, width, height, mirrored, false);
                    // Set after the swap because swapFrame does not write dirty.
                    processedFrame.dirty = faceStateChanged;
                } finally {
                    readLock.unlock();
                }

                // 10. 设置镜像状态
                isMirrored = enableFilter && !mirrored;

                // 11. 触发离屏渲染
                if (!initialized) {
                    // When not initialized, the frame stays in processedFrame and no render is
                    // requested.
                    Logger.error("FrameRenderProcessor", "not init");
                } else {
                    renderThread.requestRender();
                }

            } else {
                // === CPU渲染模式 ===
                // 1. 获取条件锁
                signalLock.lock();
                // pendingFrame is filled with locked=true, and one thread waiting on
                // frameCondition is woken.
                try {
                    // 2. 交换帧数据到待处理队列
                    swapFrame(pendingFrame, width, height, mirrored, true);

                    // 3. 通知条件
                    frameCondition.signal();
                } finally {
                    signalLock.unlock();
                }
            }
        } finally {
            frameLock.unlock();
        }

        // 12. 返回处理结果
        return outputFrame != null ? 0 : -1;
    }

    // frame processing components
    public FrameBuffer pendingFrame = new FrameBuffer();
    public FrameBuffer processedFrame = new FrameBuffer();

    // frame processing locks for thread safety
    final ReentrantLock frameLock = new ReentrantLock();
    /**
     * readLock guards the swap into processedFrame. signalLock and frameCondition hand
     * pendingFrame to a waiting thread. processFrame takes frameLock first and then one of these.
     */
    final Lock readLock = new ReentrantLock();
    final Lock signalLock = new ReentrantLock();
    final Condition frameCondition = signalLock.newCondition();

    /**
     * The value -1 makes onRenderFrame allocate GL buffers and planes on its first frame and after
     * onRelease.
     */
    private int lastWidth = -1;
    private int lastHeight = -1;
    private FrameBuffer2 inputTexture;
    private FrameBuffer2 outputTexture;
    private byte[] yPlane;
    private byte[] uPlane;
    private byte[] vPlane;
    private byte[] rgbaBuffer;
    /**
     * Holds the frame whose pixels are still in flight in the PBO pair, so each output is paired
     * with the input it came from.
     */
    private FrameBuffer cachedFrame = null;

    // orientation[0] and orientation[1] select the vertex and texture coordinates
    private int[] orientation;

    private YuvRenderFilter yuvFilter = null;
    private int[] textureIds;

    private RgbaRenderFilter rgbaFilter = null;

    private DoublePixelBuffer pixelBuffer;
    private boolean usePbo = false;
    /**
     * False until the PBO pair has been primed by one read; reset on resize, on a dirty frame and
     * in onRelease.
     */
    private boolean firstFrameSkipped = false;

    boolean skipRotation = false;  // 跳过旋转
    boolean rotate270 = false;  // 旋转270而不是90
    boolean enableFilter = true;
    private boolean hasFilterFlag = false;

    private boolean isMirrored = false;
    /**
     * Stays true while the read-back RGB is all zero. YUV conversion is skipped until the first
     * non-black output, and the test then stops until onInit.
     */
    private boolean needBlackFrameTest = true;
    /**
     * Guards renderer in isFormatSupported and applyEffect.
     */
    private Object rendererLock = new Object();

    /**
     * Process and render a frame from the provider
     */
    @Override
    public final void onRenderFrame() {
        // With no provider or no frame, this logs and returns without drawing.
        FrameBuffer frame = null;
        if (null != frameProvider) {
            frame = frameProvider.pullFrame();
        }
        if (null == frame) {
            Logger.error("FrameRenderProcessor", "can not pull frame");
            return;
        }

        int w = frame.width;
        int h = frame.height;
        byte[] data = frame.data;

        // Initialize frame buffers if dimensions changed
        if (w != lastWidth || h != lastHeight) {
            // On a size change the FBOs and PBO pair are rebuilt. For 320x240, yPlane is 76800
            // bytes, uPlane and vPlane are 19200 each and rgbaBuffer is 307200.
            Logger.error("FrameRenderProcessor", String.format(Locale.ENGLISH,
                    "[onRenderFrame] resize " + "(%d,%d)->(%d,%d)",
                    lastWidth, lastHeight, w, h));

            if (inputTexture != null) {
                inputTexture.release();
            }
            if (outputTexture != null) {
                outputTexture.release();
            }
            if (pixelBuffer != null) {
                pixelBuffer.release();
            }

            inputTexture = createFrameBuffer(w, h);
            outputTexture = createFrameBuffer(w, h);

            if (inputTexture != null && outputTexture != null) {
                // PBO read-back is tried only with GL ES 3.0; if it fails to initialise, reads
                // fall back to synchronous readPixels.
                if (gl30Enabled) {
                    pixelBuffer = new DoublePixelBuffer();
                    pixelBuffer.init(w, h);
                    if (!pixelBuffer.isReady()) {
                        Logger.error("FrameRenderProcessor", "DoublePixelBuffer init failed");
                        pixelBuffer = null;
                    }
                    usePbo = pixelBuffer != null;
                    Logger.error("FrameRenderProcessor", new StringBuilder().append(
                            "use PBO = ").append(usePbo).toString());
                }
                yPlane = new byte[w * h];
                uPlane = new byte[w * h / 4];
                vPlane = new byte[w * h / 4];
                rgbaBuffer = new byte[w * h * 4];
                firstFrameSkipped = false;
            } else {
                Logger.error("FrameRenderProcessor", "init frameBuffer failed");
            }
            // Recorded even when FBO creation failed, so allocation is not retried for the same
            // size.
            lastWidth = w;
            lastHeight = h;
        }

        FrameBuffer nextFrame = null;

        // Restart the first-frame skip when the render mode changed
        if (frame.dirty) {
            firstFrameSkipped = false;
        }

        // Set viewport for rendering
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Bind input texture for processing
        inputTexture.bind();

        // Render YUV to texture
        YuvRenderFilter yuvProcessor = yuvFilter;
        int[] orientation = this.orientation;

        yuvProcessor.begin();
        yuvProcessor.setIntensity(1.0F);
        yuvProcessor.setSize(w, h);

        // Copy YUV data
        System.arraycopy(data, 0, yPlane, 0, w * h);
        // I420 layout: U starts at w*h and V at w*h*5/4. For 320x240 these are offsets 76800 and
        // 96000, each 19200 bytes long.
        System.arraycopy(data, w * h, uPlane, 0, w * h / 4);
        System.arraycopy(data, w * h * 5 / 4, vPlane, 0, w * h / 4);
        // The returned id array is kept so the textures are reused on later frames; onInit starts
        // it with -1 entries.
        textureIds =
                YuvTextureUploader.uploadYuvTextures(yPlane, uPlane, vPlane, w, h, textureIds);

        // Create vertices based on orientation
        float[] texCoords;
        float[] vertices;
        // The first entry selects rotated geometry and the second flipped coordinates. onInit's
        // {0,1} gives FLIPPED_VERTICES with FLIPPED_TEXTURE_COORDS.
        if (orientation[0] == 1) {
            if (orientation[1] != 0) {
                vertices = RenderFilter.ROTATED_FLIPPED_VERTICES;
                texCoords = RenderFilter.FLIPPED_TEXTURE_COORDS;
            } else {
                vertices = RenderFilter.ROTATED_VERTICES;
                texCoords = RenderFilter.TEXTURE_COORDS;
            }
        } else if (orientation[1] != 0) {
            vertices = RenderFilter.FLIPPED_VERTICES;
            texCoords = RenderFilter.FLIPPED_TEXTURE_COORDS;
        } else {
            vertices = RenderFilter.VERTICES;
            texCoords = RenderFilter.TEXTURE_COORDS;
        }

        yuvProcessor.draw(textureIds, vertices, texCoords);
        yuvProcessor.end();
        inputTexture.unbind();

        // Apply effect and prepare for output
        int originalTextureId = inputTexture.texture;
        int processedTextureId = applyEffect(originalTextureId, frame);
        // applyEffect returns the input id when no renderer applies, so equal ids mean no effect
        // and the input texture is drawn straight into the output FBO.
        boolean hasEffect = processedTextureId != originalTextureId;
        outputTexture.bind();

        boolean pixelReadSuccess = false;

        // Apply RGBA filter to final result
        if (hasEffect) {
            int textureIdArray = processedTextureId;
            RgbaRenderFilter rgbaProcessor = rgbaFilter;

            int[] textures = {textureIdArray};
            rgbaProcessor.begin();
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            rgbaProcessor.draw(textures, null, null);
            rgbaProcessor.end();
        } else {
            inputTexture.drawRgbaWithFilter(true);
        }

        // Read pixels from GPU
        if (usePbo) {
            // With PBOs the read starts asynchronously into one buffer, while readBack takes the
            // other buffer, filled on the previous frame.
            pixelBuffer.startRead();
        } else {
            pixelReadSuccess = outputTexture.readPixels(rgbaBuffer);
        }

        outputTexture.unbind();

        // Process PBO if enabled
        if (usePbo) {
            pixelBuffer.endRead();
            // The first PBO frame has nothing to read back yet, so it is cached and nothing is
            // pushed. Each later frame pushes the previous frame with its pixels, a one-frame
            // delay.
            if (!firstFrameSkipped) {
                firstFrameSkipped = true;
                pixelBuffer.swap();
                cachedFrame = frame;
                Logger.info("FrameRenderProcessor", "skip first frame");
                return;
            }

            pixelReadSuccess = pixelBuffer.readBack(rgbaBuffer);
            pixelBuffer.swap();
        }

        // Swap frame caching
        nextFrame = frame;
        // Without PBOs cachedFrame is null and the current frame is pushed; with PBOs the previous
        // frame is pushed and the current one waits.
        if (cachedFrame != null) {
            nextFrame = cachedFrame;
            cachedFrame = frame;
        } else if (usePbo) {
            Logger.error("FrameRenderProcessor", "can not get mCachedFrameInfo");
        }

        // Convert data back to YUV and deliver result
        if (pixelReadSuccess) {
            if (needBlackFrameTest) {
                needBlackFrameTest = isAllZero(rgbaBuffer);
                Logger.info("FrameRenderProcessor",
                        "mNeedTestBlackFrame = " + needBlackFrameTest);
            }
            if (!needBlackFrameTest) {
                // Writes the RGBA result into the pushed frame's own YUV array at w by h with
                // stride w.
                VideoTools.rgbaToYuv420(nextFrame.data, ByteBuffer.wrap(rgbaBuffer), w, h, w, 601);
            }
        } else {
            Logger.error("FrameRenderProcessor", "read pixel failed");
        }

        // The frame is pushed even when read-back failed, still holding its earlier contents.
        if (frameProvider != null) {
            frameProvider.pushFrame(nextFrame);
        }
    }

    @Override
    public final void onInit(boolean gl30Enabled) {
        Logger.info("FrameRenderProcessor", "onInit. GL30enabled = " + gl30Enabled);
        this.gl30Enabled = gl30Enabled;

        yuvFilter = new YuvRenderFilter((byte) 0);
        yuvFilter.init();
        if (!yuvFilter.isInitialized()) {
            Logger.error("FrameRenderProcessor", "Failed to initialize yuv filter");
            return;
        }
        rgbaFilter = new RgbaRenderFilter((byte) 0);
        rgbaFilter.init();
        if (!rgbaFilter.isInitialized()) {
            Logger.error("FrameRenderProcessor", "failed to initialize RgbaRenderFilter");
            return;
        }
        // -1 marks textures not yet created; onRelease checks this before deleting.
        textureIds = new int[] {-1, -1, -1};
        orientation = new int[] {0, 1};
        needBlackFrameTest = true;
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);

    }

    @Override
    public final void onRelease() {
        // Deletes GL objects and resets the sizes to -1 so the next onRenderFrame rebuilds
        // everything.
        Logger.info("FrameRenderProcessor", "onRelease");
        if (textureIds != null && textureIds[0] != -1) {
            GLES20.glDeleteTextures(3, textureIds, 0);
            textureIds = null;
        }
        if (yuvFilter != null) {
            yuvFilter.release();
            yuvFilter = null;
        }
        if (rgbaFilter != null) {
            rgbaFilter.release();
            rgbaFilter = null;
        }
        if (inputTexture != null) {
            inputTexture.release();
            inputTexture = null;
        }
        if (outputTexture != null) {
            outputTexture.release();
            outputTexture = null;
        }
        if (pixelBuffer != null) {
            pixelBuffer.release();
            pixelBuffer = null;
        }
        usePbo = false;
        firstFrameSkipped = false;
        cachedFrame = null;
        vPlane = null;
        uPlane = null;
        yPlane = null;
        rgbaBuffer = null;
        lastWidth = -1;
        lastHeight = -1;
    }

    /**
     * Returns null when FrameBuffer2 init fails, which onRenderFrame logs.
     */
    private static FrameBuffer2 createFrameBuffer(int width, int height) {
        FrameBuffer2 frameBuffer = new FrameBuffer2();
        frameBuffer.init(width, height, false);
        if (frameBuffer.initialized) {
            return frameBuffer;
        }
        return null;
    }

    /**
     * Runs the renderer on the input texture under rendererLock when it supports TEXTURE_2D. An
     * UnsatisfiedLinkError or an unsupported renderer returns the input id unchanged.
     */
    private int applyEffect(int textureId, FrameBuffer frame) {
        try {
            synchronized (rendererLock) {
                if (renderer != null && renderer.supportsFormat(
                        ARControllerConstant.PixelFormat.TEXTURE_2D)) {
                    return renderer.render(frame.data, textureId, frame.width, frame.height,
                            isMirrored);
                }
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return textureId;
    }

    /**
     * Checks only R, G and B of each RGBA pixel and ignores alpha; an empty array counts as all
     * zero.
     */
    private static boolean isAllZero(byte[] data) {
        for (int i = 0; i < data.length; i += 4) {
            if (data[i] != 0 || data[i + 1] != 0 || data[i + 2] != 0) {
                return false;
            }
        }
        return true;
    }
}
