package com.ralbevan.mobile.videosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;
import com.ralbevan.mobile.core.CoreHolder;
import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.util.SdkEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import sg.lorlelia.beautysdk.buffer.FrameBuffer;

public class YYVideo extends YYVideoInterface {

    int mPreferEncodeWidth = 320;
    int mPreferEncodeHeight = 180;
    boolean mCameraSupportTorch = false;
    private boolean portrait = false; // portrait or landscape
    private boolean upsideDown = false;
    boolean mFrontCamera = false;
    Context mContext = null;

    private HandlerThread mHandlerThread = null;
    Handler mHandler = null;
    boolean isCamera2Supported = detectCamera2Support();
    volatile ICamera mCamera = null;
    final ReentrantLock cameraLock = new ReentrantLock();
    private OnVideoStatusListener mVideoStatusListener = null;
    private int mCameraIndex = 0;
    private ICameraCtrl mCameraCtrl = mDefaultCaptureCtrl;

    SurfaceTexture mSurfaceTexture;
    GLSurfaceView mShowView = null;
    private GLES20ImageRender mShowViewGles20Render = null;
    TextureViewRender mRender;

    private boolean mUseAutoExposure = false;
    private volatile boolean mIsVideoMuted = false;
    private int mFramesChecked;
    private boolean mCameraGranted;
    private Yuv420pFrameProcessor mYuv420pFrameProcessor = new Yuv420pFrameProcessor();

    private AtomicBoolean mVideoStarted = new AtomicBoolean(false);
    private long mLastVideoStartTs = 0;
    private long mLastVideoDuration = 0;

    private CountDownLatch mCameraOpenLatch = null;


    static class InvalidCameraIndexException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    interface ICameraCtrl {
        boolean openCamera();
        boolean openCamera(int camIndex, int width, int height) throws InvalidCameraIndexException;
        void safeReleaseCamera();
        void resumeCapture();
        void pauseCapture();
        boolean switchCamera(int camIndex);
    }

    @SuppressLint("NewApi")
    class CameraCtrl implements ICameraCtrl {
        private AutoFocusTask mAutoFocusTask = new AutoFocusTask();
        @Override
        public boolean openCamera(int camIndex, int width, int height) throws InvalidCameraIndexException {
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

                // Sensor dimensions are read only on the Camera2 path. Otherwise they keep their
                // previous values.
                if (isCamera2Supported) {
                	mSensorWidth = mCamera.getSensorWidth();
                	mSensorHeight = mCamera.getSensorHeight();
                }
                if (!doWithOrientation()) return false;

                boolean isContinuousFocusSupported;
                try {
                	// The error callback is registered before any configuration. A camera error
                	// during setup then releases the camera under the same lock. Because
                	// cameraLock is reentrant, the callback can also run on a thread that already
                	// holds it.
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
                    mCamera.setLock(cameraLock);
                    mCamera.setFrameProcessor(mYuv420pFrameProcessor);
                    // Every setting above is made before this single apply call.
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
                	// Auto exposure stays enabled only where face detection exists. The release
                	// path calls stopFaceDetection only while this flag is set.
                	if (mUseAutoExposure && !mCamera.isFaceDetectionSupported()) {
                		mUseAutoExposure = false;
                	}
                	mCamera.startPreview();

                    if (isContinuousFocusSupported && mCamera.isManuallyStartAutoFocusNeeded()) {
                        mAutoFocusTask.start();
                    }
                    beautifyInputLock.lock();
                    try {
                        // The previous release left end flags on this buffer. It is cleared under
                        // the input lock before new beautify threads start waiting on it.
                        frameToBeProcessed.clear();
                    } finally {
                        beautifyInputLock.unlock();
                    }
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
                // The index is recorded only after preview and the beautify threads have started.
                mCameraIndex = camIndex;

                // The monitor starts only when video is not muted. Release always stops it.
                if (!mIsVideoMuted) {
                	CoreHolder.getProxy().yyvideo_startLowQualityMonitor();
                }
            } finally {
                cameraLock.unlock();
            }
            return true;
        }
        @Override
        public void safeReleaseCamera() {
        	// When called off the handler thread, the release is posted there and the caller waits
        	// at most 4 seconds. If the post fails, the release runs on the calling thread
        	// instead.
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
        @Override
    	public void resumeCapture() {
        	Logger.info("YYVideo", "resumeCapture paused=" + mIsCapturePaused + ", camera=" + mCamera);
        	// Capture begins paused, so the first resume opens the camera. Repeated resumes or
        	// pauses do nothing.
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
        	CoreHolder.getProxy().yyvideo_setCapturePaused(mIsCapturePaused);
        }
        @Override
    	public void pauseCapture() {
        	Logger.info("YYVideo", "pauseCapture paused=" + mIsCapturePaused);
        	if (mIsCapturePaused) return;

        	mCameraCtrl.safeReleaseCamera();

        	mIsCapturePaused = true;
        	CoreHolder.getProxy().yyvideo_setCapturePaused(mIsCapturePaused);

        	if (mVideoStarted.getAndSet(false)) {
        		if (mLastVideoStartTs > 0) {
        			// Adds the elapsed uptime to the total. Example: started at 10000 ms and
        			// paused at 25000 ms adds 15000 ms.
        			mLastVideoDuration += SystemClock.uptimeMillis() - mLastVideoStartTs;
        			mLastVideoStartTs = 0;
        		}
        	}
        }
        @Override
		public boolean switchCamera(int camIndex) {
        	return switchCamera(camIndex, mPreferEncodeWidth, mPreferEncodeHeight);
        }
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
            			return true;
            		}
            	}
            }
            return true;
        }
        void initZoom() {
    		if (mShowView == null) {
    			Logger.error("YYVideo", "initZoom show view not set");
    			return;
    		}
    		if (!mCamera.isZoomSupported()) {
	    		Logger.info("YYVideo", "initZoom zoom not support");
	    		// With no zoom support the limits are 1 and the 0.5 headroom below is not added.
	    		mMaxZoom = 1;
	    		mMaxScale = 1.0f;
	    		mZoomRatio = 1.0f;
	    		return;
	    	}
    		mScale = 1.0f;
    		int maxZoom = mCamera.getMaxZoom();
    		if (maxZoom > 1) {
	    		mMaxZoom = maxZoom;
	    		// The gesture scale is capped at 8. Example: maxZoom 30 gives mMaxScale 8 and
	    		// mZoomRatio 29 / 7 ≈ 4.14, so gesture steps map onto the full zoom range. maxZoom
	    		// 4 gives mMaxScale 4 and ratio 1.
	    		if (mMaxZoom <= 8) {
	    			mMaxScale = mMaxZoom;
	    			mZoomRatio = 1;
	    		} else {
	    			mMaxScale = 8.0f;
	    			mZoomRatio = (mMaxZoom - 1) / 7.0f;
	    		}
    		}
    		// Example: a max scale of 8 becomes 8.5.
    		mMaxScale += 0.5;
    	}
        private void doSafeReleaseCamera() {
        	cameraLock.lock();
            try {
            	CoreHolder.getProxy().yyvideo_stopLowQualityMonitor();
            	mAutoFocusTask.stop();
            	if (mCamera != null) {
            		if (mUseAutoExposure) mCamera.stopFaceDetection();
            		mCamera.stopPreview();
            		mCamera.release();
            		mCamera = null;
            	}
	        } catch (Exception e) {
	            Logger.warnWithThrowable("YYVideo", "release camera throws exception", e);
	            // If stopping throws, the camera is still released so mCamera never keeps a
	            // half-stopped instance.
	            if (mCamera != null) {
	            	mCamera.release();
	            	mCamera = null;
	            }
	        } finally {
        		// These reset even when release fails, so the next open starts from front = false
        		// and no matrix.
        		mFrontCamera = false;
	            mMatrix = null;
	            cameraLock.unlock();
	        }

            // Beautify threads exist only after a preview started successfully.
            if (beautifyThreads[0] != null) {
                beautifyInputLock.lock();
                try {
                    // Setting both flags and waking all waiters is the end signal. The joins have
                    // no timeout, so this release blocks until both threads exit.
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
        private void openCamera(final int cameraIndex) {
        	if (Looper.myLooper() == YYVideo.this.mHandlerThread.getLooper()) {
        		try {
        			mCamera = isCamera2Supported ? CameraImpl2.openCamera(mContext, cameraIndex) : CameraImpl.openCamera(cameraIndex);
        		} catch (Exception e) {
        			Logger.info("YYVideo", "error when open camera " + cameraIndex, e);
        			mCamera = null;
        		}
        	} else {
        		// This latch is a field shared by every open request. Only the latch made by the
        		// latest request is counted down by the posted task.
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
        				// The caller usually holds cameraLock while waiting here. The opening
        				// itself runs on the handler thread without that lock.
        				if (!mCameraOpenLatch.await(4, TimeUnit.SECONDS)) {
        					// On timeout the camera may still open later. A release is queued
        					// behind the pending open so that a late camera does not stay open.
        					// This call returns with mCamera possibly null, which the caller
        					// reports as failure.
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
        private boolean doWithOrientation() {
            mFrontCamera = mCamera.isFacingFront();
            Logger.info("YYVideo", "mFrontCamera:\t" + mFrontCamera);
            // get screen orientation
            int screenDegree = 0;
            try {
                int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                // If the display rotation cannot be read, the screen rotation counts as 0.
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
            // A camera orientation of -1 means it could not be read. The camera is released and
            // 5007 reported.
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
            // The front camera adds the screen rotation and the back camera subtracts it. Example:
            // front sensor 270 on a screen at 90 gives (270 + 90) % 360 = 0. Back sensor 90 on a
            // screen at 90 gives (90 - 90 + 360) % 360 = 0.
            degrees = mFrontCamera ?
                    (degrees + screenDegree) % 360 : // for front camera, need mirror
                    (degrees - screenDegree + 360) % 360;
            if (mFrontCamera) {
                // A configured value of 0..3 replaces the front-camera result with value × 90. A
                // value of 4..7 does the same for the back camera with (value − 4) × 90. Example:
                // 5 gives 90.
                if (SdkEnvironment.CONFIG.u>=0 && SdkEnvironment.CONFIG.u<=3) {
                    degrees = SdkEnvironment.CONFIG.u *90;
                }
            } else {
                if (SdkEnvironment.CONFIG.u>=4 && SdkEnvironment.CONFIG.u<=7) {
                    degrees = (SdkEnvironment.CONFIG.u -4)*90;
                }
            }
            // 0 and 180 count as portrait, and 180 and 270 as upside down. Any other value leaves
            // both flags unchanged.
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
            // Example: front 90 becomes 270 and 0 stays 0. The matrix rotates first and then
            // mirrors horizontally for the front camera only.
            if (mFrontCamera) degrees = (360 - degrees) % 360; // convert left-hand back to right hand
            transformMatrix = new Matrix();
            transformMatrix.setRotate(degrees);
            transformMatrix.postScale(mFrontCamera ? -1.0f : 1.0f, 1.0f);
            return true;
        }
    }

    private volatile FrameBuffer frameToBeProcessed = new FrameBuffer();
    final Lock beautifyInputLock = new ReentrantLock();
    final Condition beautifyInput = beautifyInputLock.newCondition();
    public BeautifyThread[] beautifyThreads = new BeautifyThread[2];

    /**
     * Starts as true, so resumeCapture's early return does not skip the first open.
     */
    private boolean mIsCapturePaused = true;

	Matrix mMatrix;
	Matrix transformMatrix;

	int mSensorWidth;
	int mSensorHeight;

	int mMaxZoom = 1;
	float mMaxScale = 1.0f; // max scale by gesture zoom
	float mZoomRatio = 1.0f; // ratio of actual zoom to gesture zoom
	float mScale = 1.0f;
}
