/*
 * Turns touches on the video's preview view into camera zoom and tap-to-focus/metering commands on
 * a shared YYVideo. onTouch builds a pinch detector and a tap detector on the first touch and
 * feeds every event to both. Pinches drive zoomByScaleFacotr while the gesture runs and store the
 * total scale in video.mScale when it ends. Taps go through setFocusAndMeteringAreaByTap, which
 * builds two rectangles with calculateTapArea and applies them with setMeteringAndFocusArea while
 * holding video.cameraLock. All scale, matrix and camera state lives on the YYVideo instance.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ralbevan.mobile.util.Logger;

class TouchHandler implements View.OnTouchListener {
    final YYVideo video;
    /**
     * Both detectors stay null until the first touch, then are reused for every later event.
     */
    ScaleGestureDetector zoomingDetector;
    GestureDetector fmDetector;

    TouchHandler(YYVideo video) {
        this.video = video;
    }

    @TargetApi(14)
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Events from any view other than the current preview are logged and not consumed.
        if (v != video.mShowView) {
            Logger.warn("YYVideo", "wrong view v=" + v + ", mShowView=" + video.mShowView);
            return false;
        }

        if (zoomingDetector == null) {
            zoomingDetector = new ScaleGestureDetector(video.mContext, new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomByScaleFacotr(detector.getScaleFactor());
                    // Returning false stops the detector from resetting its base span, so
                    // getScaleFactor stays relative to the pinch start; e.g. successive calls see
                    // 1.2 then 1.5, not 1.2 then 1.25.
                    return false;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Returning true accepts the pinch; false would make the detector ignore the
                    // rest of it.
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // Multiplies in the cumulative factor and clamps to 1.0..mMaxScale; e.g. 2.0
                    // times 1.5 with a max of 4 stores 3.0.
                    video.mScale = video.mScale * detector.getScaleFactor();
                    video.mScale = MathUtils.clamp(video.mScale, 1.0f, video.mMaxScale);
                }
            });
        }

        if (fmDetector == null) {
            fmDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
            fmDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A confirmed single tap and a double tap both refocus at the tap point.
                    setFocusAndMeteringAreaByTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    setFocusAndMeteringAreaByTap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return true;
                }
            });
        }

        // pinch-to-zoom
        zoomingDetector.onTouchEvent(event);

        // Returning true consumes the down event, which is needed to keep receiving the rest of
        // the gesture.
        fmDetector.onTouchEvent(event);

        return true;
    }

    /**
     * The zoom level is (scale - 1) * mZoomRatio clamped to 1..mMaxZoom; e.g. mScale 1.0, factor
     * 1.5, mZoomRatio 20 gives level 10, and scale 1.0 still sends level 1.
     */
    void zoomByScaleFacotr(float factor) {
        // the stored scale is only updated when the gesture ends
        float newScale = MathUtils.clamp(video.mScale * factor, 1.0f, video.mMaxScale);
        int level = MathUtils.clamp((int) ((newScale - 1.0f) * video.mZoomRatio), 1, video.mMaxZoom);

        if (video.mCamera != null) {
            video.mCamera.setZoom(level);
        }
    }

    void setFocusAndMeteringAreaByTap(float x, float y) {
        // The metering rectangle uses coefficient 1.5 and the focus rectangle 1.0, so metering
        // covers a wider area around the same margin-shifted centre.
        setMeteringAndFocusArea(calculateTapArea(x + video.mLeftMargin, y + video.mTopMargin, 1.5f), calculateTapArea(x + video.mLeftMargin, y + video.mTopMargin, 1.f));
    }

    /**
     * Converts a touch position x:y into a focus/metering rectangle in camera coordinates.
     */
    Rect calculateTapArea(float x, float y, float coefficient) {
        // Built once, on the first tap, from the view's size at that moment.
        if (video.mMatrix == null) {
            video.mMatrix = new Matrix();
            video.initPointTransform(video.transformMatrix, video.mShowView.getWidth(), video.mShowView.getHeight());
        }

        // The area is a tenth of the view size times the coefficient: a 1080x1920 view with
        // coefficient 1.5 gives 162x288.
        int areaSizeWidth = (int)(video.mViewWidth * coefficient / 10.f);
        int areaSizeHeight = (int)(video.mViewHeight * coefficient / 10.f);
        // Keeps the area inside the scaled preview; e.g. a tap at x=20 with width 162 would start
        // at -61 and is moved to 0.
        int left = MathUtils.clamp((int) x - areaSizeWidth / 2, 0, video.mScaledPreviewWidth - areaSizeWidth);
        int top = MathUtils.clamp((int) y - areaSizeHeight / 2, 0, video.mScaledPreviewHeight - areaSizeHeight);
        RectF rectF = new RectF(left, top, left + areaSizeWidth, top + areaSizeHeight);
        video.mMatrix.mapRect(rectF);

        if (video.isCamera2Supported) {
            // Treats mapped values as -1000..1000 and rescales them to sensor pixels: 0 on a
            // 4000-wide sensor becomes 2000, kept within 0..width-1.
            rectF.left = MathUtils.clamp((rectF.left + 1000) / 2000 * video.mSensorWidth, 0f, video.mSensorWidth - 1);
            rectF.right = MathUtils.clamp((rectF.right + 1000) / 2000 * video.mSensorWidth, 0f, video.mSensorWidth - 1);
            rectF.top = MathUtils.clamp((rectF.top + 1000) / 2000 * video.mSensorHeight, 0f, video.mSensorHeight - 1);
            rectF.bottom = MathUtils.clamp((rectF.bottom + 1000) / 2000 * video.mSensorHeight, 0f, video.mSensorHeight - 1);

            if (video.mFrontCamera) { // rotate 180 for front-camera
                // Each new edge comes from the opposite old edge so left stays below right and top
                // below bottom after flipping.
                float tmpLeft = video.mSensorWidth - 1 - rectF.right;
                float tmpRight = video.mSensorWidth - 1 - rectF.left;
                float tmpTop = video.mSensorHeight - 1 - rectF.bottom;
                float tmpBottom = video.mSensorHeight - 1 - rectF.top;
                rectF.left = tmpLeft;
                rectF.right = tmpRight;
                rectF.top = tmpTop;
                rectF.bottom = tmpBottom;
            } else { // mirror horizontally for rear-camera
                float tmpLeft = video.mSensorWidth - 1 - rectF.right;
                float tmpRight = video.mSensorWidth - 1 - rectF.left;
                rectF.left = tmpLeft;
                rectF.right = tmpRight;
            }
        } else if (video.mFrontCamera) {
            // Without camera2 the front camera negates both axes, swapping edges to keep the
            // order, e.g. left -200/right 100 becomes -100/200.
            float tmpLeft = -rectF.right;
            float tmpRight = -rectF.left;
            rectF.left = tmpLeft;
            rectF.right = tmpRight;

            float tmpTop = -rectF.bottom;
            float tmpBottom = -rectF.top;
            rectF.top = tmpTop;
            rectF.bottom = tmpBottom;
        }

        Rect rect = new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
                Math.round(rectF.bottom));
        return rect;
    }

    // implement focus and metering area
    void setMeteringAndFocusArea(Rect meterArea, Rect focusArea) {
        // The lock is released in finally even if a camera call throws.
        video.cameraLock.lock();
        try {
            if (video.mCameraSupportsMeteringArea) {
                if (video.mCamera != null) {
                    video.mCamera.setMeteringArea(meterArea);
                }
                if (video.mHandler != null) {
                    // Removing first restarts the 3-second metering reset on each tap instead of
                    // letting an earlier tap's reset fire early.
                    video.mHandler.removeCallbacks(video.mResetMeteringAreaTask);
                    video.mHandler.postDelayed(video.mResetMeteringAreaTask, 3000L);
                }
            }
            if (video.mCamera != null) {
                if (video.mCameraSupportsFocusArea && video.mCameraSupportsAutoFocus) {
                    video.mCamera.setFocusArea(focusArea);
                }
            }

            // The autofocus callback is set only without camera2, and only when focus areas and
            // autofocus are both supported.
            if ((video.mCameraSupportsFocusArea && video.mCameraSupportsAutoFocus) && !video.isCamera2Supported) {
                ICamera.AutoFocusCallback cb = new ICamera.AutoFocusCallback<>();
                cb.setAutoFocusCallback(video.mFocusOnTouchCallback);
                if (video.mCamera != null) {
                    video.mCamera.setAutoFocusCallback(cb);
                }
            }

        } finally {
            video.cameraLock.unlock();
        }
    }
}
