/*
 * Declares the camera operations the video code calls, with no camera2 types in any signature,
 * along with the small callback and value types they use. Capability queries pair with config
 * setters, applyConfigs commits the stored settings, and preview, focus, metering, zoom and torch
 * calls act on the opened camera.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import java.util.concurrent.locks.ReentrantLock;

public interface ICamera {

    /**
     * Receives frames: CameraImpl2 fills the array returned by getCameraBufData and passes that
     * same array to onNonemptyFrame.
     */
    public interface FrameProcessor {
        void onEmptyFrame();

        void onNonemptyFrame(byte[] data);

        byte[] getCameraBufData();

        void setCameraBufData(byte[] cameraBufData);
    };

    /**
     * CameraImpl2 calls this when the device disconnects or reports an error.
     */
    public interface ErrorCallback {
        void onError();
    }

    /**
     * Generic holder for one callback object with a getter and a setter.
     */
    public class AutoFocusCallback<T> {
        T autoFocusCallback;

        public T getAutoFocusCallback() {
            return autoFocusCallback;
        }

        public void setAutoFocusCallback(T autoFocusCallback) {
            this.autoFocusCallback = autoFocusCallback;
        }
    }

    /**
     * Mutable width and height pair in pixels.
     */
    public class ViewSize {
        public ViewSize(int w, int h) {
            this.width = w;
            this.height = h;
        }
        public int width;
        public int height;
    }

    /**
     * Picks one entry from the sizes the camera offers; getOptimalPreviewSize returns that choice
     * unchanged.
     */
    public interface OptimalViewSizeSelector {
        ViewSize selectOptimalViewSize(ViewSize[] sizes);
    }

    boolean isPreviewFormatSupported(int format);

    boolean isFacingFront();

    boolean isFocusSupported();

    boolean isAutoFocusSupported();

    boolean isVideoContinuousFocusSupported();

    void configFocusModeVideoContinuous();

    void configFocusModeAuto();

    boolean isFocusAreaSupported();

    boolean isMeteringAreaSupported();

    boolean isFlashSupported();

    boolean isFlashModeTorchSupported();

    boolean isAntibandingsSupported();

    boolean isAntibandingAutoSupported();

    void configAntibandingAuto();

    boolean isManuallyStartAutoFocusNeeded();

    boolean isFaceDetectionSupported();

    boolean isZoomSupported();

    /**
     * Highest value that setZoom accepts.
     */
    int getMaxZoom();

    int getOrientation();

    void resetMeteringArea();

    void configPreviewSize(int width, int height, int fps);

    void configPreviewFormat(int format);

    /**
     * Commits the stored preview size and format; failures are reported as RuntimeException.
     */
    void applyConfigs() throws RuntimeException;

    void release();

    ViewSize getOptimalPreviewSize(OptimalViewSizeSelector optimalViewSizeSelector);

    int getSensorWidth();

    int getSensorHeight();

    void startPreview() throws Exception;

    void stopPreview();

    void enableTorch(boolean enable);

    void setFocusArea(Rect focus);

    void setMeteringArea(Rect metering);

    void setAutoFocusCallback(AutoFocusCallback cp);

    void setErrorCallback(ErrorCallback cb);

    void setZoom(int zoom);

    void stopFaceDetection();

    void setFrameProcessor(FrameProcessor processor);

    void setLock(ReentrantLock reentrantLock);

    void setSurfaceTexture(SurfaceTexture surfaceTexture);
}
