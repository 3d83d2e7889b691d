package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.view.TextureView;
import com.ralbevan.mobile.core.VideoProxyHolder;
import com.ralbevan.mobile.mediasdk.IPInfo;
import com.ralbevan.mobile.util.Logger;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

public class YYVideo extends YYVideoInterface {
	

	
	/** 转屏回调参数的处理标识 */
	public static enum OrientationFlag {
		/**
		 * ordinal() of these values is passed to setCropInfoOrientation as a byte, so the order
		 * must stay fixed.
		 */
		STREAM_ORIENTATION,
		SOURCE_ORIENTATION,
		NONE,
	}
	
	/** 视频渲染方式 */
	public static enum RenderMode {
		/**Scale the video uniformly (maintain the video’s aspect ratio) so that both dimensions
	       (width and height) of the video will be equal to or less than the corresponding
	       dimension of the view.
		  */
		FIT_CENTER(0),
		
		/**Scale the video uniformly (maintain the video’s aspect ratio) so that both dimensions
	          (width and height) of the video will be equal to or larger than the corresponding
	          dimension of the view.
		  */
		CENTER_CROP(1),
		
		/**
		 * Initial value, use default value
		*/
		NONE(2);
		private int val = 2; 
		
		RenderMode(int v) {
			val = v;
		}
		
		/**
		 * Any code other than 0 or 1 maps to NONE. This overloads the enum's built-in
		 * valueOf(String).
		 */
		public static RenderMode valueOf(int value) {
			switch (value) {
            case 0:
            	return FIT_CENTER;
            case 1:
            	return CENTER_CROP;
            default :
            	return NONE;
			}
		}
	}
	
	public interface OnVideoStatusListener {
		/**
		 * 
		 * @param statusCode 状态码
		 */
		public void onVideoStatusChange(int statusCode);
		
		/**
		 * 
		 * @param statusCode 状态码
		 */
		public void onVideoStatusChange(int statusCode, long videoWidth, long videoHeight);
		
		/**
		 * 
		 * @param statusCode 状态码
		 * @param msg 参数值
		 */
		public void onVideoStatusChange(int statusCode, long msg);
		
		/**
		 * 
		 * @param statusCode 状态码
		 */
		public void onVideoStatusChange(int statusCode, long videoWidth, long videoHeight, short rotateDegress);
		
		/**
		 * 
		 * @param statusCode 状态码
		 */
		public void onVideoStatusChange(int statusCode, List<IPInfo> ipInfos, long rotateDegress, long ispRate, byte[] ownNick, int currentIndex, int count);
		
		/** 
		 * 
		 * @param statusCode 状态码
		 * @param uids 用户ID
		 */
		public void onVideoStatusChange(int statusCode, long[] uids);
	}	
	
	/** 首选编码宽高，打开摄像头时使用 */
	int mPreferEncodeWidth = 320;
	/**
	 * These are the defaults until a camera is opened or a frame arrives. The first frame of a
	 * different size replaces the decode size.
	 */
	int mPreferEncodeHeight = 180;
	int mDecodeWidth = 320;
	int mDecodeHeight = 240;
	
	private OnVideoStatusListener mVideoStatusListener = null;
	
	private int mCameraIndex = 0;
	
	GLSurfaceView mShowView = null;
	private GLES20ImageRender mShowViewGles20Render = null;
	
	TextureView mTextureView;
	TextureViewRender mRender;
	
	/** 视频流是否播放中 */
    private boolean mVideoPlaying;
    
    /**
	 * 混合 uid 缓存，容量为 9
	 */
	long[] mBlendUids = new long[9];
	
	// 是否在PK模式
	private boolean mIsStreamInPkMode = false;
	
	/**图集Map集合*/
	private Map<Long, GLSurfaceView> glSurfaceViewMap = new LinkedHashMap<Long, GLSurfaceView>();
	
	/**图集数据Map集合*/
	private Map<Long, RenderData> renderDataMap = new LinkedHashMap<Long, RenderData>();
	
	/** 暂停绘制 */
	boolean mDrawPaused = false;
	
	/**
	 * 解码器回调接口
	 */
	YYVideoJniProxy.IDecodeCallback mDecodeCallback = new YYVideoJniProxy.IDecodeCallback() {

		@Override
		public void onDecodeCallback(YYVideoJniProxy.OutputBuffer buffer, long codeMode, int width, int height, byte mixInfo, int mixCount, long[] blendUids, int widthBase, int heightBase, int mRenderLeft, int mRenderTop, int mRenderRight, int mRenderBottom, int isBt709, int isFull, byte colorMatrix, byte setFull, byte renderMode, boolean isStreamInPkMode, boolean mFrontCamera) {

			// Frames are dropped without copying until a view is set or while drawing is paused.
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
				// Decoded frames are YUV 4:2:0, so a frame needs width*height*3/2 bytes; 320x240
				// gives 115200.
				int iOuSize = width * height * 3 / 2;
				// The buffer is only replaced when it is missing or too small, so a larger earlier
				// buffer is reused. Replacing it creates a fresh RenderData, which drops any atlas
				// buffer it held.
				if (glRenderData == null || null == glRenderData.imageYuvData || glRenderData.imageYuvData.capacity() < iOuSize) {
					glRenderData = new RenderData();
					glRenderData.imageYuvData = ByteBuffer.allocateDirect(iOuSize);
				}

				// A size change makes both renderers recompute their display before this frame is
				// copied, and listeners get status 5005.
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
			int total = 0;
			// 各帧位置序号组成的混合掩码
			int blendUids = 0;
			// total is the sum of the per-frame YUV sizes that the native buffer holds back to
			// back. The mask sets one bit per frame position, so positions 0 and 2 give 5.
			// Positions must lie in 0..31.
			for (int i = 0; i < iRenderFrameNum; i++) {
				int iOuSize = iRenderWidthArray[i] * iRenderHeightArray[i] * 3 / 2;
				total += iOuSize;
				blendUids |= 1 << iRenderPositionArray[i];
			}
			
			imageDataLock.lock();
			try {
				if (	glRenderData == null ||
						null == glRenderData.imageAtlasData || 
						glRenderData.imageAtlasData.capacity() < total) {
					glRenderData = new RenderData();
					glRenderData.imageAtlasData = ByteBuffer.allocateDirect(total);
				}
				
				// The decode size follows the first frame of the atlas, or becomes 0 when it has
				// no frames.
				if (iRenderFrameNum > 0) {
					mDecodeWidth = iRenderWidthArray[0];
					mDecodeHeight = iRenderHeightArray[0];
				} else {
					mDecodeWidth = 0;
					mDecodeHeight = 0;
				}
				
				// clear() resets the position so the native copy starts at offset 0.
				glRenderData.imageAtlasData.clear();
				buffer.copy(glRenderData.imageAtlasData);
				total = 0;
				
				// Each known uid gets its own slice of the shared atlas buffer. total is the
				// running offset into that buffer.
				if (!renderDataMap.isEmpty()) {
					for (int i = 0; i < iRenderFrameNum; i++) {
						RenderData thiRenderData = renderDataMap.get(usersUID[i]);
						if (thiRenderData == null) {
							Logger.error("YYVideo", "onDecodeCallbackAtlas: uid " + usersUID[i] + " is already not exist, skip");
							// An unknown uid still advances the offset by its frame size, so the
							// slices of later uids stay aligned.
							total += iRenderWidthArray[i] * iRenderHeightArray[i] * 3 / 2;
							continue;
						}
						thiRenderData.mRenderFrameNum = 1;
						thiRenderData.mUidToMirror = mUidToMirror;
						// The width and height bases for a single view come from that frame's crop
						// box, not from the atlas base.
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
						// The position is reset again so the renderer reads the slice from the
						// start.
						thiRenderData.imageAtlasData.clear();
					}
				}
			
				glRenderData.mRenderFrameNum = iRenderFrameNum;
				glRenderData.mUidToMirror = mUidToMirror;
				glRenderData.mRenderWidthBase = iRenderWidthBase;
				glRenderData.mRenderHeightBase = iRenderHeightBase;
				glRenderData.isFrontCamera = isFrontCamera;
				
				// Only the first iRenderFrameNum entries are copied. Every input array and every
				// RenderData array must hold at least that many.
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
			setVideoMixInfo(blendUids, iRenderFrameNum, usersUID);
			// Atlas frames carry no crop or orientation data, so zeros and the NONE ordinals are
			// passed. The ordinals are sent as bytes, so enum order matters.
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
			// Each per-uid view is redrawn as well as the main views.
			requstAllSubRender();
		}
	};
	
	// 发起渲染
	private void requstAllSubRender() {
		// The lock covers the iteration so the view map is read under imageDataLock.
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
	 * This holds the background RGBA pixels. It is guarded by mBGDataLock.
	 */
	class BackgroundData {
		byte[] rgbaBuf;
		int width;
		int height;
		boolean updated = false;
	}
	private BackgroundData mBackgroundData = null;
	ReentrantLock mBGDataLock = new ReentrantLock();

	private RenderData glRenderData;
	private RenderData glRenderDataToShow;
	
	 /**
     * 设置背景图
     */
	public void setBackgroundDisplay(byte[] rgba, int w, int h) {
		Logger.info("YYVideo", "setBackgroundDisplay");
		// Sizes are rounded down to even values: 641x481 becomes 640x480, which needs 640*480*4 =
		// 1228800 bytes.
		int bw = w / 2 * 2;
		int bh = h / 2 * 2;

		// A width or height of 1 rounds to 0 and is rejected along with null input.
		if (rgba == null || w <= 0 || h <= 0 || bw <= 0 || bh <= 0) {
			return;
		}

		int bytesSize = bw * bh * 4;
		mBGDataLock.lock();
		try {
			// The buffer is kept when it is large enough and replaced only when it is too small.
			if (mBackgroundData == null || mBackgroundData.rgbaBuf == null || 
				mBackgroundData.rgbaBuf.length < bytesSize) {
				
				mBackgroundData = new BackgroundData();
				mBackgroundData.rgbaBuf = new byte[bytesSize];
			}
			
			int i = 0;
			int j = 0;
			// When rounding dropped a column, rows are copied one at a time. The source advances
			// by w*4 bytes and the target by bw*4, so the last pixel of each row is skipped.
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
			// The updated flag marks new pixels for the renderer to pick up.
			mBackgroundData.updated = true;
		} finally {
			mBGDataLock.unlock();
		}
		
		// Only the GLSurfaceView is asked to redraw here.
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
	 * Keeps the YUV buffer but drops the atlas buffer, so the next atlas frame allocates a new
	 * one.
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
	
	ReentrantLock imageDataLock = new ReentrantLock();
	
    private CountDownLatch mCameraOpenLatch = null;
    
	interface ICameraCtrl
	{
		boolean openCamera();
		boolean openCamera(int cameraIndex, int width, int height)
				throws InvalidCameraIndexException;
		void safeReleaseCamera();
		
		void resumeCapture();
		void pauseCapture();
		
		boolean switchCamera(int cameraIndex);
	}
	
	static class InvalidCameraIndexException extends Exception
	{
		private static final long serialVersionUID = 1L;

	}
	
	/**
	 * A no-op controller. Opening always reports failure, while switching always reports success.
	 */
	class CustomCaptureCtrl implements ICameraCtrl
	{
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
		public void pauseCapture() {
		}
		@Override
		public void resumeCapture() {
			
		}
		@Override
		public boolean switchCamera(int cameraIndex) {
			return true;
		}
	}
	
	@SuppressLint("NewApi")
	class CameraCtrl implements ICameraCtrl
	{
		private CameraCtrl() {
		}

		// 先尝试当前摄像头，失败后改用 0 号摄像头再试一次
		@Override
		public boolean openCamera() {
			try {
				return openCamera(mCameraIndex, mPreferEncodeWidth,
						mPreferEncodeHeight);
			} catch (InvalidCameraIndexException e) {
				Logger.info("YYVideo", "failed to open camera:\t" + mCameraIndex, e);
				if (mCameraIndex != 0)
				{
					// After a failed open, the index stays at 0 for later opens.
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
		 * While enabled, this triggers autofocus every AUTO_FOCUS_INTERV ms on mHandler. Nothing
		 * runs when mHandler is null.
		 */
		class AutoFocusTask implements Runnable {
			private static final int AUTO_FOCUS_INTERV = 10000;
			private boolean mEnabled = false;

			private AutoFocusTask() {
			}

			@Override
			public void run() {
				// A run that was already queued before stop() returns here without posting again.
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

			/**
			 * Pending runs are removed, and the cleared flag blocks any run already in progress
			 * from reposting.
			 */
			public void stop() {
				mEnabled = false;
				if (mHandler != null) {
					mHandler.removeCallbacks(this);
				}
			}

			private DummyFocusCallback mDummyCallback = new DummyFocusCallback();
		}

		private AutoFocusTask mAutoFocusTask = new AutoFocusTask();

	}
	
}
