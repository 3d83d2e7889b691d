/*
 * Runs an off-screen OpenGL pipeline that takes YUV420 frames from an IFrameInfoTransfer, draws
 * them into an RGBA framebuffer, lets an attached EffectRenderer replace the texture, reads the
 * pixels back and writes them as YUV into a frame's data before pushing that frame back. init
 * creates and launches an OffScreenRenderThread with this object as its RenderCallback, and
 * requestRender asks that thread for a frame, which reaches onRenderFrame. LUT settings are
 * written by callers into mBeautyStyle and mFilterStyle. They are applied by runnables posted to
 * the render thread, which compare them with the mCurrent copies. When PBO read-back is used,
 * output lags one frame: the pixels read in one call belong to the frame cached by the call
 * before.
 */
package com.ralbevan.mobile.videosdk.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.ralbevan.mobile.beautifysdk.BeautyParamStore;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.videosdk.LorleliaARController;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Locale;

import sg.lorlelia.beautysdk.ARControllerConstant;
import sg.lorlelia.beautysdk.EffectRenderer;
import sg.lorlelia.beautysdk.EnvInitListener;
import sg.lorlelia.beautysdk.FrameStatusListener;
import sg.lorlelia.beautysdk.buffer.DoublePixelBuffer;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.buffer.OffScreenRenderThread;
import sg.lorlelia.beautysdk.filter.LutEffect;
import sg.lorlelia.beautysdk.filter.RenderFilter;
import sg.lorlelia.beautysdk.filter.RgbaRenderFilter;
import sg.lorlelia.beautysdk.filter.YuvRenderFilter;
import sg.lorlelia.beautysdk.jni.VideoTools;
import sg.lorlelia.beautysdk.proc.YuvTextureUploader;
import sg.lorlelia.beautysdk.util.BitmapTextureLoader;
import sg.lorlelia.beautysdk.util.EncryptedBitmapLoader;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glViewport;

/**
 * Passed as the callback to the OffScreenRenderThread built in init, so onInit, onRenderFrame and
 * onRelease are its hooks; the GL state held here is created and freed through them.
 */
public class EffectRender implements OffScreenRenderThread.RenderCallback {
    private static final String TAG = "EffectRender";
    private IFrameInfoTransfer mFrameInfoTransfer = null;
    /**
     * Size of the GL resources now allocated; -1 means none, so the first frame of any size
     * triggers allocation in onRenderFrame.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    public interface IFrameInfoTransfer {
        /**
         * @return 如果返回NULL， 则本次渲染将被跳过
         */
        FrameBuffer pullFrame();

        /**
         * Receives the frame whose data now holds the processed image; with PBO read-back this is
         * the frame pulled on the previous call, not the current one.
         */
        void pushFrame(FrameBuffer frameBuffer);

        void onSkiped();
    }

    private OffScreenRenderThread mOffScreenRenderThread;

    private boolean mIsInited;

    /**
     * Frame whose pixels are still in flight in the PBO pair; it is pushed on the next
     * onRenderFrame, when its pixels have been read back.
     */
    private FrameBuffer mCachedFrameInfo = null;

    /**
     * RGBA read-back target of width*height*4 bytes, filled either directly from mOutFramebuffer
     * or from the PBO pair.
     */
    private byte[] mRgbaData;
    /**
     * mPreFramebuffer receives the YUV-to-RGBA draw; mOutFramebuffer holds the final image that is
     * read back.
     */
    private FrameBuffer2 mPreFramebuffer;
    private FrameBuffer2 mOutFramebuffer;

    private YuvRenderFilter mYuvRender = null;

    /**
     * Y, U and V plane textures in that order; -1 until the first upload.
     */
    private int[] mYuvTextureIds;
    private byte[] mYData, mUData, mVData;
    /**
     * Index 0 picks flipped texture coordinates when it is 1, index 1 picks mirrored coordinates
     * and vertices when non-zero; onInit sets {0, 1}, i.e. unflipped and mirrored.
     */
    private int[] mColorSpec;

    private RgbaRenderFilter mRgbaRenderFilter = null;


    public enum lutProcessType {
        FACE_BEAUTIFY, FILTER, NONE_TYPE
    }

    /**
     * One LUT setting; each kind has a requested copy (mBeautyStyle or mFilterStyle) and an
     * applied copy (mCurrentBeautyStyle or mCurrentFilterStyle).
     */
    public class ToBFilterData {
        public lutProcessType mLutProcessType = lutProcessType.NONE_TYPE;
        public String mLutImgPath = "";
        public int mProgress = 0;
        public boolean mLutEnabled = false;

        public void setFilterData(lutProcessType processType, String path, int progress) {
            mLutProcessType = processType;
            mLutImgPath = path;
            mProgress = progress;
        }

        /**
         * Copies the enabled flag as well, so the applied copy mirrors whether the LUT image
         * loaded.
         */
        public void copyFilterData(ToBFilterData data) {
            mLutProcessType = data.mLutProcessType;
            mLutImgPath = data.mLutImgPath;
            mProgress = data.mProgress;
            mLutEnabled = data.mLutEnabled;
        }

        public void clear() {
            mLutProcessType = lutProcessType.NONE_TYPE;
            mLutImgPath = "";
            mProgress = 0;
            mLutEnabled = false;
        }
    }

    private boolean mEnableBeautify = false;
    private FrameBuffer2 mBeautyFramebuffer;
    private FrameBuffer2 mFilterFramebuffer;
    private LutEffect mBeautyLutEffect;
    private LutEffect mFilterLutEffect;
    private boolean mBeautyResCreated = false;
    private boolean mFilterResCreated = false;
    /**
     * GL texture names of the loaded LUT images; -1 means no texture yet, which makes
     * updateLutParam create one instead of re-uploading.
     */
    private int mBeautyLutTextureId = -1;
    private int mFilterLutTextureId = -1;

    /**
     * Requested settings; callers write them under each object's own monitor, and the
     * isLut*Enabled checks read them.
     */
    public ToBFilterData mBeautyStyle = new ToBFilterData();
    public ToBFilterData mFilterStyle = new ToBFilterData();
    /**
     * Settings last applied on the render thread; a difference in path from the requested copy is
     * what triggers a texture load.
     */
    private ToBFilterData mCurrentBeautyStyle = new ToBFilterData();
    private ToBFilterData mCurrentFilterStyle = new ToBFilterData();
    private final BeautyParamStore mBeautifyReportInfo = BeautyParamStore.getInstance();
    /**
     * Guards mARHandler so that a handler swap cannot happen during a render or a support check.
     */
    private Object mARLock = new Object();
    private Object mVenusLock = new Object();
    private EffectRenderer mARHandler = null;

    private boolean mNeedMirrored = false;
    private static final boolean DEFAULT_ENABLE_GLES30 = true;
    private static final boolean DEFAULT_READ_BY_PBO = true;
    /**
     * What onInit reported, which decides whether a PBO pair is tried in createGLResourceSize.
     */
    private boolean mGLES30Enabled = false;
    private DoublePixelBuffer mDoublePixelBuffer;
    private boolean mUsedPBO = false;

    /**
     * False means the PBO pair is not primed yet, so the next PBO frame is cached rather than
     * pushed.
     */
    private boolean mFirstFrameRendered = false;
    /**
     * While true, each read-back image is tested for all-black pixels and is not converted into
     * the frame.
     */
    private boolean mNeedTestBlackFrame = true;

    public EffectRender() {
    }

    /**
     * Returns true at once if already running, keeping the earlier transfer; width and height go
     * only to the thread, since the GL buffers are sized from each frame.
     */
    public boolean init(IFrameInfoTransfer frameInfoTransfer, EnvInitListener failureCallback, WeakReference<FrameStatusListener> frameStatusListenerWeakReference, int width, int height) {
        if (mIsInited) {
            return true;
        }
        mFrameInfoTransfer = frameInfoTransfer;
        mOffScreenRenderThread = new OffScreenRenderThread(this, width, height, DEFAULT_ENABLE_GLES30);
        mOffScreenRenderThread.setFailureCallback(failureCallback);
        mOffScreenRenderThread.setRenderer(frameStatusListenerWeakReference);
        mOffScreenRenderThread.launch();
        mIsInited = true;
        return true;
    }

    /**
     * requestStop followed by join blocks until the render thread has finished, so the thread is
     * gone before the fields are reset; a restart also wipes all LUT settings.
     */
    public void release(boolean isRestart) {
        Logger.info(TAG, "release");
        if (!mIsInited) {
            return;
        }
        if (mOffScreenRenderThread != null) {
            mOffScreenRenderThread.requestStop();
            try {
                mOffScreenRenderThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mOffScreenRenderThread = null;
        }
        mIsInited = false;
        mNeedMirrored = false;
        mFrameInfoTransfer = null;
        if (isRestart) {
            clearLutBeautifyParams();
        }
    }

    public boolean isInited() {
        return mIsInited;
    }

    /**
     * Only gates isLutBeautifyEnabled; the filter LUT has no such master switch.
     */
    public void enableLutBeautify(boolean enable) {
        Logger.info(TAG, "enableLutBeautify " + enable);
        mEnableBeautify = enable;
    }

    /**
     * Stores the request, then posts a runnable that loads the LUT image only when its path
     * differs from the applied one. For example, a FILTER call with path a on a fresh object finds
     * applied path "" and texture -1, so it creates a texture. A later call with path a and
     * progress 50 skips the load and copies only the progress.
     */
    public void updateLutParam(lutProcessType processType, String imagePath, int alpha) {
        final ToBFilterData fTmpFilterStyle;
        final ToBFilterData fTmpCurrentFilterStyle;
        // The texture id is read now, on the caller's thread, and the runnable chooses between
        // creating and re-uploading from this value.
        final int finalTmpLutTextureId;
        switch (processType) {
            case FACE_BEAUTIFY:
                fTmpFilterStyle = mBeautyStyle;
                fTmpCurrentFilterStyle = mCurrentBeautyStyle;
                finalTmpLutTextureId = mBeautyLutTextureId;
                break;
            case FILTER:
                fTmpFilterStyle = mFilterStyle;
                fTmpCurrentFilterStyle = mCurrentFilterStyle;
                finalTmpLutTextureId = mFilterLutTextureId;
                break;
            // NONE_TYPE changes nothing.
            default:
                return;
        }
        synchronized (fTmpFilterStyle) {
            fTmpFilterStyle.setFilterData(processType, imagePath, alpha);
        }
        // Without a render thread the request is only stored and nothing is posted, so it is
        // applied by the next call made while a thread runs.
        if (mOffScreenRenderThread == null) {
            return;
        }
        mOffScreenRenderThread.post(new Runnable() {
            @Override
            public void run() {
                synchronized (fTmpFilterStyle) {
                if ((fTmpCurrentFilterStyle.mLutImgPath != null) && (!fTmpCurrentFilterStyle.mLutImgPath.equals(fTmpFilterStyle.mLutImgPath))) {
                    // Disabled while loading so that the isLut*Enabled checks stay false if the
                    // load fails.
                    fTmpFilterStyle.mLutEnabled = false;
                    boolean succ = true;
                    if (fTmpFilterStyle.mLutImgPath != null) {
                        // A failed create returns before the applied copy is updated, so the next
                        // posted update tries the same path again; a failed re-upload does update
                        // it, so that path is not retried until it changes.
                        if (finalTmpLutTextureId == -1) {
                            succ = createTextureForLutImage(fTmpFilterStyle.mLutProcessType, fTmpFilterStyle.mLutImgPath);
                            if (!succ) {
                                mBeautifyReportInfo.putParam(3, BeautyParamStore.FILTER_KEYS[0], "failed");
                                return;
                            }
                        } else {
                            succ = updateTextureData(fTmpFilterStyle.mLutProcessType, fTmpFilterStyle.mLutImgPath);
                            if (!succ) {
                                fTmpCurrentFilterStyle.copyFilterData(fTmpFilterStyle);
                                mBeautifyReportInfo.putParam(3, BeautyParamStore.FILTER_KEYS[0], "failed");
                                return;
                            }
                        }
                        mBeautifyReportInfo.putParam(3, BeautyParamStore.FILTER_KEYS[0], "succ");
                        fTmpFilterStyle.mLutEnabled = true;
                        Logger.info(TAG, "LutProcessType: " + fTmpFilterStyle.mLutProcessType + " , updateLutImgPath: " + fTmpFilterStyle.mLutImgPath);
                    }
                    // A null requested path leaves the LUT disabled, and the applied path is
                    // stored as "" so that later path comparisons stay non-null.
                    fTmpCurrentFilterStyle.copyFilterData(fTmpFilterStyle);
                    if (fTmpCurrentFilterStyle.mLutImgPath == null) {
                        fTmpCurrentFilterStyle.mLutImgPath = "";
                        mBeautifyReportInfo.putParam(3, BeautyParamStore.FILTER_KEYS[0], "nullPath");
                    }
                }
                // The progress is applied even when the path is unchanged.
                if (fTmpCurrentFilterStyle.mProgress != fTmpFilterStyle.mProgress) {
                    fTmpCurrentFilterStyle.mProgress = fTmpFilterStyle.mProgress;
                }
                }
            }
        });
    }

    /**
     * Decodes the image and uploads it through BitmapTextureLoader, passing the current id; a
     * returned -1 counts as failure and is also stored, so the next attempt creates again.
     */
    private boolean createTextureForLutImage(lutProcessType processType, String lutImgPath) {
        if (lutImgPath == null) return false;
        Bitmap bitmap = EncryptedBitmapLoader.decodeBitmap(lutImgPath);
        if (bitmap == null) return false;
        if (processType == lutProcessType.FACE_BEAUTIFY) {
            mBeautyLutTextureId = BitmapTextureLoader.uploadBitmap(bitmap, mBeautyLutTextureId);
            if (mBeautyLutTextureId == -1) {
                return false;
            }
        } else if (processType == lutProcessType.FILTER) {
            mFilterLutTextureId = BitmapTextureLoader.uploadBitmap(bitmap, mFilterLutTextureId);
            if (mFilterLutTextureId == -1) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Re-specifies level 0 of the existing texture with the new bitmap. These GL calls need the
     * context that owns the texture, which is why updateLutParam only calls this from a runnable
     * posted to the render thread.
     */
    private boolean updateTextureData(lutProcessType processType, String lutImgPath) {
        if (lutImgPath == null) {
            return false;
        }
        Bitmap bitmap = EncryptedBitmapLoader.decodeBitmap(lutImgPath);
        if (bitmap == null) {
            return false;
        }
        switch (processType) {
            case FACE_BEAUTIFY:
                if (mBeautyLutTextureId < 0) {
                    return false;
                }
                glBindTexture(GL_TEXTURE_2D, mBeautyLutTextureId);
                break;
            case FILTER:
                if (mFilterLutTextureId < 0) {
                    return false;
                }
                glBindTexture(GL_TEXTURE_2D, mFilterLutTextureId);
                break;
            default:
                return false;
        }
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        return true;
    }

    //------------------Venus-------------------
    public void enableVenusEngine(Context context, String licenseName, String stickerName) {

    }

    public void setFaceliftLevel(int con_level, int drag_level) {

    }

    public void loadStickerMaterial(String path) {

    }

    public void unloadMaterial() {
    }

    public boolean isEffectHelloEnabled() {
        return false;
    }

    /**
     * All four conditions must hold; for example, progress 0 turns beautify off even with a loaded
     * image.
     */
    public boolean isLutBeautifyEnabled() {
        return mEnableBeautify && mBeautyStyle.mLutEnabled
                && mBeautyStyle.mProgress > 0 && mBeautyStyle.mLutImgPath != null;
    }

    public boolean isLutFilterEnabled() {
        return mFilterStyle.mLutEnabled && mFilterStyle.mProgress > 0 && mFilterStyle.mLutImgPath != null;
    }

    /**
     * Taken under mARLock, so a render already in doEffectRender finishes with the old handler.
     */
    public void setARHandler(EffectRenderer handler) {
        Logger.info(TAG, "setARHandler. handler = " + handler);
        synchronized (mARLock) {
            mARHandler = handler;
        }
    }

    /**
     * If no thread exists, the runnable is dropped without notice.
     */
    public void runOnRenderThread(Runnable runnable) {
        Logger.info(TAG, "runOnRenderThread");
        if (mOffScreenRenderThread != null) {
            mOffScreenRenderThread.post(runnable);
        }
    }

    /**
     * True only when the GL setup succeeded and at least one effect source is active.
     */
    public boolean isEffectRenderWorking() {
        return (mOffScreenRenderThread != null) && (mOffScreenRenderThread.isSetupSucceeded()) &&
                (isLutBeautifyEnabled() || isLutFilterEnabled() || isARWorking() || isEffectHelloEnabled());
    }

    /**
     * Passed to the AR handler's render call; release resets it to false.
     */
    public void setImageMirrored(boolean isMirrored) {
        mNeedMirrored = isMirrored;
    }

    public void requestRender() {
        if (!mIsInited) {
            Logger.error(TAG, "not init");
            return;
        }
        mOffScreenRenderThread.requestRender();
    }

    /**
     * Builds the YUV and RGBA filters once per GL context, before any frame arrives; the
     * black-frame test is re-armed on each init.
     */
    @Override
    public void onInit(boolean supportsGLES30) {
        Logger.info(TAG, "onInit. GL30enabled = " + supportsGLES30);
        mGLES30Enabled = supportsGLES30;
        mYuvRender = new YuvRenderFilter();
        mYuvRender.init();
        if (!mYuvRender.isInitialized()) {
            Logger.error(TAG, "Failed to initialize yuv filter");
            return;
        }
        mRgbaRenderFilter = new RgbaRenderFilter();
        mRgbaRenderFilter.init();
        if (!mRgbaRenderFilter.isInitialized()) {
            Logger.error(TAG, "failed to initialize RgbaRenderFilter");
            return;
        }
        mYuvTextureIds = new int[]{-1, -1, -1};
        mColorSpec = new int[]{0, 1};
        mNeedTestBlackFrame = true;
        glClearColor(0, 0, 0, 1);
    }

    /**
     * Frees every GL object while the context is still available, then resets the size to -1 so a
     * later onInit and frame allocate everything again.
     */
    @Override
    public void onRelease() {
        Logger.info(TAG, "onRelease");
        // Index 0 not -1 means the three plane textures were uploaded.
        if (mYuvTextureIds != null && mYuvTextureIds[0] != -1) {
            glDeleteTextures(3, mYuvTextureIds, 0);
            mYuvTextureIds = null;
        }
        if (mYuvRender != null) {
            mYuvRender.release();
            mYuvRender = null;
        }
        if (mRgbaRenderFilter != null) {
            mRgbaRenderFilter.release();
            mRgbaRenderFilter = null;
        }
        if (mPreFramebuffer != null) {
            mPreFramebuffer.release();
            mPreFramebuffer = null;
        }
        if (mOutFramebuffer != null) {
            mOutFramebuffer.release();
            mOutFramebuffer = null;
        }
        if (mDoublePixelBuffer != null) {
            mDoublePixelBuffer.release();
            mDoublePixelBuffer = null;
        }
        mUsedPBO = false;
        mFirstFrameRendered = false;
        mCachedFrameInfo = null;
        mVData = null;
        mUData = null;
        mYData = null;
        mRgbaData = null;
        releaseFaceBeautifyResource();
        releaseARResource();
        synchronized (mVenusLock) {
        }
        mWidth = mHeight = -1;

    }

    /**
     * Allocates two framebuffers, an optional PBO pair and CPU buffers for one size. For 640x480:
     * Y is 307200 bytes, U and V are 76800 each, and RGBA is 1228800. PBO read-back is used only
     * with GLES 3.0 and a ready pair.
     */
    private void createGLResourceSize(int width, int height) {
        mPreFramebuffer = createFramebuffer(width, height);
        mOutFramebuffer = createFramebuffer(width, height);
        if (mPreFramebuffer == null || mOutFramebuffer == null) {
            Logger.error(TAG, "init frameBuffer failed");
            return;
        }
        if (mGLES30Enabled) {
            mDoublePixelBuffer = createDoublePixelBuffer(width, height);
            mUsedPBO = (mDoublePixelBuffer != null) && DEFAULT_READ_BY_PBO;
            Logger.error(TAG, "use PBO = " + mUsedPBO);
        }
        mYData = new byte[width * height];
        mUData = new byte[width * height / 4];
        mVData = new byte[width * height / 4];
        mRgbaData = new byte[width * height * 4];
        mFirstFrameRendered = false;
    }

    /**
     * Frees the old-size objects; the fields are overwritten by createGLResourceSize right after.
     */
    private void destroyGlResourceSize() {
        if (mPreFramebuffer != null) {
            mPreFramebuffer.release();
        }
        if (mOutFramebuffer != null) {
            mOutFramebuffer.release();
        }
        if (mDoublePixelBuffer != null) {
            mDoublePixelBuffer.release();
        }
    }

    /**
     * Pulls one frame, draws it through the GL pipeline, reads it back and pushes a frame; a null
     * pull skips the whole pass.
     */
    @Override
    public void onRenderFrame() {
        FrameBuffer frame = null;
        if (mFrameInfoTransfer != null) {
            frame = mFrameInfoTransfer.pullFrame();
        }
        if (frame == null) {
            Logger.error(TAG, "can not pull frame");
            return;
        }
        int width = frame.width;
        int height = frame.height;
        byte[] yuvData = frame.data;
        // A size change reallocates every size-bound resource before drawing.
        if (width != mWidth || height != mHeight) {
            Logger.error(TAG, String.format(Locale.ENGLISH, "[onRenderFrame] resize (%d,%d)->(%d,%d)", mWidth, mHeight, width, height));
            destroyGlResourceSize();
            createGLResourceSize(width, height);
            mWidth = width;
            mHeight = height;
        }
        // A dirty frame re-primes the PBO pair, so it is cached instead of being read back.
        if (frame.dirty) {
            mFirstFrameRendered = false;
        }
        glViewport(0, 0, width, height);
        glClear(GL_COLOR_BUFFER_BIT);

        // YUV planes are uploaded and drawn as RGBA into mPreFramebuffer.
        mPreFramebuffer.bind();
        renderYuvFrame(mYuvRender, yuvData, width, height, 1.f, mColorSpec);
        mPreFramebuffer.unbind();

        int textureId = mPreFramebuffer.getTexture();

        // The AR handler may return a new texture; an unchanged id means no effect was applied.
        int texId = doEffectRender(textureId, frame);
        boolean hasEffect = (texId != textureId);

        // The final image goes into mOutFramebuffer, either from the effect texture or by copying
        // the pre-effect image.
        mOutFramebuffer.bind();
        if (hasEffect) {
            drawWithTexture(texId);
        } else {
            mPreFramebuffer.drawRgba();
        }
        boolean readSucc = false;
        // Sync or Asynchronous get image bytes data.
        if (mUsedPBO) {
            // Starts an asynchronous read of the bound framebuffer.
            mDoublePixelBuffer.startRead();
        } else {
            readSucc = mOutFramebuffer.readPixels(mRgbaData);
        }
        mOutFramebuffer.unbind();

        if (mUsedPBO) {
            //noinspection ConstantConditions
            if (DEFAULT_READ_BY_PBO) {
                // On the first primed frame no earlier read exists, so the pair is swapped, the
                // frame is cached and nothing is pushed; after that, readBack returns the previous
                // frame's pixels.
                mDoublePixelBuffer.endRead();
                if (!mFirstFrameRendered) {
                    mFirstFrameRendered = true;
                    mDoublePixelBuffer.swap();
                    mCachedFrameInfo = frame;
                    Logger.info(TAG, "skip first frame");
                    return;
                }
                readSucc = mDoublePixelBuffer.readBack(mRgbaData);
                mDoublePixelBuffer.swap();
            }
        }

        // With frames A, B and C under PBO: A is cached and nothing is pushed; B pushes A with A's
        // pixels and caches B; C pushes B. Without PBO the cache stays null and the current frame
        // is pushed.
        FrameBuffer frameToPush = frame;
        if (mCachedFrameInfo != null) {
            frameToPush = mCachedFrameInfo;
            mCachedFrameInfo = frame;
        } else if (mUsedPBO) {
            Logger.error(TAG, "can not get mCachedFrameInfo");
        }

        // The RGBA result overwrites the pushed frame's YUV data in place, using width as the row
        // stride.
        if (readSucc) {
            // Once a non-black image is seen, testing stops until the next onInit; until then the
            // frame is pushed with its data unchanged.
            if (mNeedTestBlackFrame) {
                mNeedTestBlackFrame = detectBlackFrame(mRgbaData);
                Logger.info(TAG, "mNeedTestBlackFrame = " + mNeedTestBlackFrame);
            }
            if (!mNeedTestBlackFrame) {
                VideoTools.rgbaToYuv420(frameToPush.data, ByteBuffer.wrap(mRgbaData), width, height, width, 601);
            }
        } else {
            Logger.error(TAG, "read pixel failed");
        }
        // The frame is pushed even when the read failed, carrying its original data.
        if (mFrameInfoTransfer != null) {
            mFrameInfoTransfer.pushFrame(frameToPush);
        }
    }

    /**
     * Resets both the requested and applied settings, so the next update with any non-empty path
     * loads its image again.
     */
    private void clearLutBeautifyParams() {
        // clear cache lut filter image params
        Log.i(TAG, "clearLutBeautifyParams");
        mEnableBeautify = false;
        mBeautyStyle.clear();
        mFilterStyle.clear();
        mCurrentBeautyStyle.clear();
        mCurrentFilterStyle.clear();
        unloadMaterial();
        setFaceliftLevel(0, 0);
    }

    /**
     * Checks R, G and B of every 4-byte pixel and ignores alpha; an empty array counts as black.
     */
    private boolean detectBlackFrame(byte[] data) {
        boolean ret = true;
        for (int i = 0; i < data.length; i += 4) {
            if (data[i] != 0 || data[i + 1] != 0 || data[i + 2] != 0) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns null when GL initialization fails, which createGLResourceSize reports.
     */
    private FrameBuffer2 createFramebuffer(int width, int height) {
        FrameBuffer2 result = new FrameBuffer2();
        result.init(width, height);
        return result.isInitialized() ? result : null;
    }

    private DoublePixelBuffer createDoublePixelBuffer(int width, int height) {
        DoublePixelBuffer result = new DoublePixelBuffer();
        result.init(width, height);
        if (!result.isReady()) {
            Logger.error(TAG, "DoublePixelBuffer init failed");
            return null;
        }
        return result;
    }

    /**
     * Expects planar I420: Y of w*h bytes, then U of w*h/4 at offset w*h, then V at w*h*5/4. For
     * 4x2 that is Y in 0..7, U in 8..9 and V in 10..11, so data shorter than w*h*3/2 makes
     * arraycopy throw.
     */
    private void renderYuvFrame(YuvRenderFilter yuvRender, byte[] yuvData, int width, int height, float addedAlpha, int[] colorSpec) {
        yuvRender.begin();
        yuvRender.setIntensity(addedAlpha);
        yuvRender.setSize(width, height);
        System.arraycopy(yuvData, 0, mYData, 0, width * height);
        System.arraycopy(yuvData, width * height, mUData, 0, width * height / 4);
        System.arraycopy(yuvData, width * height * 5 / 4, mVData, 0, width * height / 4);

        // The uploader's returned ids are stored, so they are reused on the next frame.
        mYuvTextureIds = YuvTextureUploader.uploadYuvTextures(mYData, mUData, mVData,
                width, height, mYuvTextureIds);

        float[] texSpec, vtxSpec;
        if (colorSpec[0] == 1) {
            if (colorSpec[1] != 0) {
                texSpec = RenderFilter.TEX_COORDS_FLIPPED_MIRRORED;
                vtxSpec = RenderFilter.VERTICES_MIRRORED;
            } else {
                texSpec = RenderFilter.TEX_COORDS_FLIPPED;
                vtxSpec = RenderFilter.VERTICES;
            }
        } else {
            if (colorSpec[1] != 0) {
                texSpec = RenderFilter.TEX_COORDS_MIRRORED;
                vtxSpec = RenderFilter.VERTICES_MIRRORED;
            } else {
                texSpec = RenderFilter.TEX_COORDS;
                vtxSpec = RenderFilter.VERTICES;
            }
        }
        yuvRender.draw(mYuvTextureIds, vtxSpec, texSpec);
        yuvRender.end();
    }

    /**
     * Runs the AR handler under mARLock when it accepts 2D textures; an UnsatisfiedLinkError from
     * its native code leaves the input texture as the result.
     */
    private int doEffectRender(int tex, FrameBuffer frame) {
        // AR effect
        try {
            synchronized (mARLock) {
                if (mARHandler != null && mARHandler.supportsFormat(ARControllerConstant.PixelFormat.TEXTURE_2D)) {
                    tex = mARHandler.render(frame.data, tex, frame.width,
                            frame.height, mNeedMirrored);
                }
            }
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
        return tex;
    }

    /**
     * Deletes both LUT textures and resets their ids to -1, so a later update creates new textures
     * instead of binding freed names.
     */
    private void releaseFaceBeautifyResource() {
        Logger.info(TAG, "releaseFaceBeautifyResource");
        mBeautyResCreated = mFilterResCreated = false;
        if (mBeautyLutEffect != null) {
            mBeautyLutEffect.release();
            mBeautyLutEffect = null;
        }
        if (mFilterLutEffect != null) {
            mFilterLutEffect.release();
            mFilterLutEffect = null;
        }
        if (mBeautyLutTextureId >= 0) {
            int[] textures = new int[1];
            textures[0] = mBeautyLutTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            mBeautyLutTextureId = -1;
        }
        if (mFilterLutTextureId >= 0) {
            int[] textures = new int[1];
            textures[0] = mFilterLutTextureId;
            GLES20.glDeleteTextures(1, textures, 0);
            mFilterLutTextureId = -1;
        }

        if (mBeautyFramebuffer != null) {
            mBeautyFramebuffer.release();
            mBeautyFramebuffer = null;
        }
        if (mFilterFramebuffer != null) {
            mFilterFramebuffer.release();
            mFilterFramebuffer = null;
        }
    }

    /**
     * Draws the given texture into the framebuffer that is bound now, which in onRenderFrame is
     * mOutFramebuffer, after clearing it to opaque black.
     */
    private void drawWithTexture(int ret) {
        int[] texs = new int[1];
        texs[0] = ret;
        mRgbaRenderFilter.begin();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mRgbaRenderFilter.draw(texs, null, null);
        mRgbaRenderFilter.end();
    }

    /**
     * Frees AR render resources through the controller singleton only when a handler is set; its
     * exceptions are logged instead of being thrown.
     */
    private void releaseARResource() {
        synchronized (mARLock) {
            if (mARHandler != null) {
                try {
                    LorleliaARController.getARController().releaseRenderResource();
                } catch (Exception ex) {
                    Logger.error(TAG, "Call releaseRenderResource failed with exception:" + ex);
                }
            }
        }
    }

    /**
     * Checked under mARLock, so it agrees with the check that doEffectRender makes before
     * rendering.
     */
    private boolean isARWorking() {
        synchronized (mARLock) {
            if (mARHandler != null) {
                return mARHandler.supportsFormat(ARControllerConstant.PixelFormat.TEXTURE_2D);
            } else {
                return false;
            }
        }
    }

}
