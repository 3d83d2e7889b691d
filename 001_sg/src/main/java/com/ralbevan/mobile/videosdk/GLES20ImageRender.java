/*
 * Renders one user's video into a GLSurfaceView on the GL thread. Each onDrawFrame asks the
 * prepare listener whether to draw, then draws the current RenderData under the shared render
 * lock: a plain YUV buffer, the first frame of a one-frame atlas, or several atlas frames blended
 * with the background data. The Y, U and V planes go to three luminance textures on units 0 to 2,
 * and the fragment shader turns them into RGB. The quad is cached and rebuilt only when the dirty
 * flag is set or the frame size or preview flag changes, and a successful draw fires the
 * draw-event listener.
 */
package com.ralbevan.mobile.videosdk;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.HostChecker;
import com.ralbevan.mobile.util.Logger;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import sg.lorlelia.beautysdk.filter.RenderFilter;

/**
 * Draws the YUV420p frame that YYVideo hands over through PrepareRenderDataListener: the three
 * planes go to luminance textures and one quad converts them to RGB. The quad is scaled to the
 * view by the effective render mode (fit or crop) and the texture coordinates follow the stream's
 * crop box.
 */
class GLES20ImageRender implements GLSurfaceView.Renderer {
    private static final String TAG = "GLES20ImageRender";

    interface UpdateRenderUserInfoCallback {
        void updateRenderUserInfo();
    }

    interface PrepareRenderDataListener {
        boolean onPreparingRenderData(long uid, GLES20ImageRender render, boolean drawPreview);
    }

    interface NotifyDrawEventListener {
        void notifyDrawEvent();
    }

    interface ICameraPropertyGetter {
        boolean isFrontCamera();
    }

    /**
     * Passes the quad corner straight to clip space with no matrix, so all fit or crop scaling
     * lives in the vertex data that updateQuad builds.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    // BT.601; limited-range input is expanded first
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D vTex;\n"
            + "uniform float fullRange;\n"
            + "void main() {\n"
            + "    float y = texture2D(yTex, vTexCoord).r;\n"
            + "    float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
            + "    float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
            + "    if (fullRange < 0.5) {\n"
            + "        y = (y - 0.0625) * 1.164;\n"
            + "        u = u * 1.138;\n"
            + "        v = v * 1.138;\n"
            + "    }\n"
            + "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    private long mUid;
    private final boolean mCreateAlphaToCoverageSupport;
    /**
     * mRenderDataToShow is read only while this lock is held, around each drawFrame.
     */
    private final ReentrantLock mRenderLock;
    private final ReentrantLock mImageDataLock;
    /**
     * Held only while AtlasImageBlender is constructed from mBackgroundData, not while blend()
     * runs.
     */
    private final ReentrantLock mBGDataLock;
    private final UpdateRenderUserInfoCallback mUpdateRenderUserInfoCallback;
    private final PrepareRenderDataListener mPrepareRenderDataListener;
    private final NotifyDrawEventListener mNotifyDrawEventListener;
    private final HostChecker mHostChecker;
    private final ICameraPropertyGetter mCameraPropertyGetter;
    private YYVideo.OnSurfaceChangedListener mOnSurfaceChangedListener;

    /**
     * Volatile, so a change made on another thread is seen by the next onDrawFrame.
     */
    private volatile boolean mDrawPreview = false;
    private volatile boolean mPkMode = false;
    /**
     * The frame each onDrawFrame draws; null makes drawFrame return false before anything is
     * cleared or drawn.
     */
    private RenderData mRenderDataToShow;
    private YYVideo.BackgroundData mBackgroundData;
    /**
     * Crop box in widthBase/heightBase units; used for texture coordinates only on non-preview
     * frames and only when it describes a non-empty box.
     */
    private YYVideo.CropInfo mCropInfo;
    private YYVideo.Orientation mDisplayOrientation = YYVideo.Orientation.PORTRAIT;
    private boolean mFrontCamera = false;
    private boolean mFrontCameraMirrorImage = false;
    private YYVideo.RenderModePriority mRenderModePriority = YYVideo.RenderModePriority.STREAM_RENDER_MODE_FIRST;
    private YYVideo.RenderMode mShowViewRenderMode = YYVideo.RenderMode.CENTER_CROP;
    private YYVideo.RenderMode mStreamRenderMode = YYVideo.RenderMode.NONE;

    /**
     * Stays 0 until onSurfaceCreated builds the program; while it is 0, every draw is skipped.
     */
    private int mProgram = 0;
    /**
     * Texture names for the Y, U and V planes, bound to texture units 0, 1 and 2 in that order.
     */
    private final int[] mTextures = new int[3];
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    /**
     * Volatile, so a rebuild request made on another thread reaches the GL thread; drawFrame
     * clears it when it rebuilds the quad.
     */
    private volatile boolean mVertexDirty = true;
    /**
     * Frame size and preview flag the current quad was built for; a change in any of them rebuilds
     * the quad even when the dirty flag is clear.
     */
    private int mQuadWidth = 0;
    private int mQuadHeight = 0;
    private boolean mQuadPreview = false;
    /**
     * Four x,y pairs each: the quad corners in clip space and their texture coordinates, refilled
     * by updateQuad.
     */
    private final FloatBuffer mVertexBuffer = RenderFilter.allocate(8);
    private final FloatBuffer mTexCoordBuffer = RenderFilter.allocate(8);

    /**
     * Only stores collaborators and makes no GL call, so it does not need a current GL context.
     */
    GLES20ImageRender(long uid, boolean createAlphaToCoverageSupport, ReentrantLock renderLock,
                      ReentrantLock imageDataLock, ReentrantLock bgDataLock,
                      UpdateRenderUserInfoCallback updateRenderUserInfoCallback,
                      PrepareRenderDataListener prepareRenderDataListener,
                      NotifyDrawEventListener notifyDrawEventListener,
                      HostChecker hostChecker, ICameraPropertyGetter cameraPropertyGetter) {
        mUid = uid;
        mCreateAlphaToCoverageSupport = createAlphaToCoverageSupport;
        mRenderLock = renderLock;
        mImageDataLock = imageDataLock;
        mBGDataLock = bgDataLock;
        mUpdateRenderUserInfoCallback = updateRenderUserInfoCallback;
        mPrepareRenderDataListener = prepareRenderDataListener;
        mNotifyDrawEventListener = notifyDrawEventListener;
        mHostChecker = hostChecker;
        mCameraPropertyGetter = cameraPropertyGetter;
    }

    void setUid(long uid) {
        mUid = uid;
    }

    void setOnSurfaceChanged(YYVideo.OnSurfaceChangedListener listener) {
        mOnSurfaceChangedListener = listener;
    }

    void setDrawPreview(boolean drawPreview) {
        mDrawPreview = drawPreview;
    }

    void setPkMode(boolean pkMode) {
        mPkMode = pkMode;
    }

    /**
     * Takes effect on the next draw, because onDrawFrame reads this field under the render lock.
     */
    void setRenderDataToShow(RenderData renderData) {
        mRenderDataToShow = renderData;
    }

    void setmBackgroundData(YYVideo.BackgroundData backgroundData) {
        mBackgroundData = backgroundData;
    }

    void setmCropInfo(YYVideo.CropInfo cropInfo) {
        mCropInfo = cropInfo;
    }

    void setmDisplayOrientation(YYVideo.Orientation orientation) {
        mDisplayOrientation = orientation;
    }

    void setmFrontCamera(boolean frontCamera) {
        mFrontCamera = frontCamera;
    }

    void setmFrontCameraMirrorImage(boolean mirror) {
        mFrontCameraMirrorImage = mirror;
    }

    void setmRenderModePriority(YYVideo.RenderModePriority priority) {
        mRenderModePriority = priority;
    }

    void setmShowViewRenderMode(YYVideo.RenderMode mode) {
        mShowViewRenderMode = mode;
    }

    void setmStreamRenderMode(YYVideo.RenderMode mode) {
        mStreamRenderMode = mode;
    }

    /**
     * The render mode, crop box or frame size changed: the quad is rebuilt on the next draw.
     */
    void updateDisplay() {
        mVertexDirty = true;
    }

    void updateVertexBuffer() {
        mVertexDirty = true;
    }

    void notifyDrawEvent() {
        if (mNotifyDrawEventListener != null) {
            mNotifyDrawEventListener.notifyDrawEvent();
        }
    }

    /**
     * Runs on the GL thread whenever a new EGL context is set up, so the program and textures are
     * created again and the quad is marked dirty. Clamp-to-edge stops sampling from wrapping at
     * the quad edges and, with no mipmaps, keeps non-power-of-two plane sizes usable in GLES 2.0.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = RenderFilter.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        mVertexDirty = true;
    }

    /**
     * Keeps the viewport on the whole surface and records its size for the aspect math in
     * updateQuad, then reports the new size together with this renderer's uid.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        mVertexDirty = true;
        if (mOnSurfaceChangedListener != null) {
            mOnSurfaceChangedListener.onSurfaceChanged(mUid, width, height);
        }
    }

    /**
     * Order per frame: the user info update runs first, then the prepare listener decides whether
     * to draw. drawFrame runs inside the render lock, and the draw-event listener is called after
     * the lock is released, only when a frame was really drawn.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (mUpdateRenderUserInfoCallback != null) {
            mUpdateRenderUserInfoCallback.updateRenderUserInfo();
        }
        if (mPrepareRenderDataListener == null
                || !mPrepareRenderDataListener.onPreparingRenderData(mUid, this, mDrawPreview)) {
            return;
        }
        boolean drawn;
        mRenderLock.lock();
        try {
            drawn = drawFrame(mRenderDataToShow);
        } finally {
            mRenderLock.unlock();
        }
        if (drawn) {
            notifyDrawEvent();
        }
    }

    /**
     * A single frame is drawn as it is; several atlas frames are first composed into one image.
     */
    private boolean drawFrame(RenderData data) {
        // A program of 0, as before onSurfaceCreated, skips the draw.
        if (data == null || mProgram == 0) {
            return false;
        }
        ByteBuffer yuv;
        int width;
        int height;
        // A direct YUV buffer with a positive size wins; a one-frame atlas uses the first entries
        // of the render size arrays; anything else goes through the blender.
        if (data.imageYuvData != null && data.width > 0 && data.height > 0) {
            yuv = data.imageYuvData;
            width = data.width;
            height = data.height;
        } else if (data.imageAtlasData != null && data.mRenderFrameNum == 1) {
            yuv = data.imageAtlasData;
            width = data.mRenderWidthArray[0];
            height = data.mRenderHeightArray[0];
        } else {
            AtlasImageBlender blender;
            mBGDataLock.lock();
            try {
                blender = new AtlasImageBlender(data, mBackgroundData);
            } finally {
                mBGDataLock.unlock();
            }
            // A failed blend drops the frame: drawFrame returns false, so no draw event is sent.
            if (!blender.blend()) {
                return false;
            }
            yuv = ByteBuffer.wrap(blender.getData());
            width = blender.getWidth();
            height = blender.getHeight();
        }
        // Needs a full I420 frame of width*height*3/2 bytes; for example, 640x480 needs 307200 +
        // 2*76800 = 460800 bytes. A smaller buffer skips the draw before any GL state changes.
        if (width <= 0 || height <= 0 || yuv.capacity() < width * height * 3 / 2) {
            return false;
        }

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        // Rows are tightly packed; with the default alignment of 4, a chroma row 50 bytes wide
        // (frame width 100) would be read as if padded, and the image would skew.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Plane offsets are Y at 0, U at width*height and V at width*height*5/4; for 640x480 that
        // is 0, 307200 and 384000.
        int ySize = width * height;
        int uvSize = ySize / 4;
        uploadPlane(0, yuv, 0, width, height);
        uploadPlane(1, yuv, ySize, width / 2, height / 2);
        uploadPlane(2, yuv, ySize + uvSize, width / 2, height / 2);
        // uploadPlane moved the position, so it is put back to 0.
        yuv.position(0);

        // The flag is cleared before updateQuad, so a request that arrives during the rebuild
        // still forces another rebuild on the next frame.
        if (mVertexDirty || width != mQuadWidth || height != mQuadHeight || data.preview != mQuadPreview) {
            mVertexDirty = false;
            mQuadWidth = width;
            mQuadHeight = height;
            mQuadPreview = data.preview;
            updateQuad(data.preview, width, height);
        }

        // The samplers point at the units uploadPlane bound: 0 for Y, 1 for U and 2 for V.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "yTex"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "vTex"), 2);
        // 1 for full-range frames skips the shader's range expansion; 0 applies it.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "fullRange"), data.isFullRange ? 1f : 0f);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        return true;
    }

    /**
     * glTexImage2D reads from the buffer's current position, so the position is moved to the
     * plane's offset first; each call reallocates the texture at the plane's size.
     */
    private void uploadPlane(int index, ByteBuffer yuv, int offset, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        yuv.position(offset);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yuv);
    }

    /**
     * The stream's mode wins unless the view's mode has priority or the stream has none. FIT_CENTER
     * and NONE keep the whole picture inside the view; CENTER_CROP fills the view.
     */
    private void updateQuad(boolean preview, int width, int height) {
        float left = 0f, top = 0f, right = 1f, bottom = 1f;
        YYVideo.CropInfo crop = mCropInfo;
        // Otherwise the whole frame is shown: preview frames, a missing crop box, non-positive
        // bases and empty or inverted boxes all keep 0..1.
        if (!preview && crop != null && crop.widthBase > 0 && crop.heightBase > 0
                && crop.cropRight > crop.cropLeft && crop.cropBottom > crop.cropTop) {
            // Example: widthBase 720 with cropLeft 90 and cropRight 630 gives left 0.125 and right
            // 0.875.
            left = (float) crop.cropLeft / crop.widthBase;
            right = (float) crop.cropRight / crop.widthBase;
            top = (float) crop.cropTop / crop.heightBase;
            bottom = (float) crop.cropBottom / crop.heightBase;
        }
        YYVideo.RenderMode mode = mShowViewRenderMode;
        if (mRenderModePriority == YYVideo.RenderModePriority.STREAM_RENDER_MODE_FIRST
                && mStreamRenderMode != null && mStreamRenderMode != YYVideo.RenderMode.NONE) {
            mode = mStreamRenderMode;
        }
        float sx = 1f;
        float sy = 1f;
        // Until onSurfaceChanged gives a view size, the quad fills clip space unscaled.
        if (mViewWidth > 0 && mViewHeight > 0) {
            // Aspect of the shown part of the frame, after the crop.
            float frameAspect = (width * (right - left)) / (height * (bottom - top));
            float viewAspect = (float) mViewWidth / mViewHeight;
            boolean fill = mode == YYVideo.RenderMode.CENTER_CROP;
            // A scale above 1 pushes the quad past clip space, which fills the view and cuts the
            // edges; a scale below 1 leaves bars. Example: a 720x1280 frame (0.5625) in a square
            // view gives sy = 1/0.5625 ≈ 1.78 under CENTER_CROP, cutting top and bottom, and sx =
            // 0.5625 otherwise, with bars left and right. Equal aspects leave both at 1.
            if ((frameAspect > viewAspect) == fill) {
                sx = frameAspect / viewAspect;
            } else {
                sy = viewAspect / frameAspect;
            }
        }
        mVertexBuffer.clear();
        // Corners in strip order are bottom-left, bottom-right, top-left and top-right; the
        // texture coordinates below use the same order.
        mVertexBuffer.put(new float[] {-sx, -sy, sx, -sy, -sx, sy, sx, sy});
        mVertexBuffer.position(0);
        // row 0 of the frame is its top line
        mTexCoordBuffer.clear();
        mTexCoordBuffer.put(new float[] {left, bottom, right, bottom, left, top, right, top});
        mTexCoordBuffer.position(0);
    }
}
