/*
 * Drives one camera through the camera2 API behind the ICamera interface. openCamera blocks on a
 * latch until a device callback arrives, then reads the camera characteristics that every
 * capability query uses. Configuration calls store the preview size and format and write control
 * settings into one shared preview request builder. applyConfigs builds an ImageReader and a
 * capture session around it, and startPreview repeats the builder's request. Focus, metering, zoom
 * and torch changes stop the repeating request, edit the builder and reissue it, while each reader
 * frame is copied into the frame processor's buffer.
 */
package com.ralbevan.mobile.videosdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import androidx.annotation.NonNull;

import com.ralbevan.mobile.util.Logger;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_ON;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_CANCEL;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_START;
import static android.hardware.camera2.CameraMetadata.CONTROL_MODE_AUTO;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_ANTIBANDING_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_REGIONS;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_REGIONS;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER;
import static android.hardware.camera2.CaptureRequest.CONTROL_MODE;

/**
 * The camera2 classes used throughout exist from Lollipop on.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraImpl2 implements ICamera {

    private static final String TAG = CameraImpl2.class.getSimpleName();

    /**
     * Read in the focus capture's progress callback; when true, the first partial result aborts
     * all pending captures on the session.
     */
    private boolean cancelAutoFocusImmediately = false;
    /**
     * Shared builder made from the preview template once the device opens; every config, focus,
     * metering, zoom and torch method writes into it, and each later build() carries all of its
     * current settings at once.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Looper of the thread started in openCamera; device state callbacks and image-available
     * events run on it, and release() quits it.
     */
    private Handler handler;
    private SurfaceTexture surfaceTexture;
    /**
     * Stored by configPreviewSize and configPreviewFormat and read only when applyConfigs sizes
     * the ImageReader, so they must be set before that call.
     */
    private int previewSizeWidth, previewSizeHeight, previewFormat;
    private CameraDevice cameraDevice;
    private CameraCharacteristics characteristics;
    /**
     * Created by applyConfigs; startPreview, stopPreview and every focus, metering, zoom and torch
     * call need it to exist.
     */
    private CameraCaptureSession captureSession;
    /**
     * The session's sole output surface; applyConfigs replaces it only when the preview size
     * changes.
     */
    private ImageReader imageReader;
    /**
     * Attached only when applyConfigs creates a reader, so setFrameProcessor must come before
     * applyConfigs for frames to reach the processor.
     */
    private ImageReader.OnImageAvailableListener onImageAvailableListener;
    private ErrorCallback errorCallback;
    private ReentrantLock cameraLock;

    /**
     * Opens the camera whose id is the decimal string of cameraIndex and blocks the caller until
     * the open succeeds, fails or the wait is interrupted. Returns the ready camera, or null when
     * no device was obtained; in the null case the resources are released either here or by a late
     * onOpened.
     */
    public static CameraImpl2 openCamera(Context context, int cameraIndex) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        Logger.error(TAG,"after get CameraManager");
        // Released by whichever of onOpened, onDisconnected, onError or the openCamera exception
        // comes first; further countDown calls have no effect once it reaches zero.
        final CountDownLatch openLatch = new CountDownLatch(1);
        // Set when the caller stops waiting before any callback has arrived.
        final AtomicBoolean abandoned = new AtomicBoolean(false);

        // Dedicated thread whose looper receives the device callbacks, so they can run while the
        // caller is blocked in await below.
        final HandlerThread thread = new HandlerThread(CameraImpl2.class.getName());
        thread.start();

        final Handler handler = new Handler(thread.getLooper());
        final CameraImpl2 camera = new CameraImpl2(handler);

        CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
            @Override
            public final void onOpened(CameraDevice cameraDevice) {
                // Same monitor as the caller's final check, so storing the device and testing
                // abandoned cannot interleave with it: either the caller sees the device and
                // returns it, or this callback sees abandoned and closes the device.
                synchronized (openLatch) {
                    // Stored before the abandoned check so that release() can close this device.
                    camera.cameraDevice = cameraDevice;
                    if (abandoned.get()) {
                        camera.release();
                        return;
                    }
                    try {
                        // A failure here is only logged, and the open still counts as successful.
                        camera.characteristics = manager.getCameraCharacteristics(cameraDevice.getId());
                    } catch (CameraAccessException e) {
                        Logger.warnWithThrowable(TAG, "failed to get CameraCharacteristics", e);
                    }
                    Logger.error(TAG, "succeed in opening the camera");
                    // The builder must exist before countDown wakes the caller, because the config
                    // methods write into it as soon as openCamera returns.
                    camera.genPreviewRequestBuilder();
                    openLatch.countDown();
                }
            }

            @Override
            public final void onDisconnected(CameraDevice cameraDevice) {
                Logger.warn(TAG,"CameraDevice.StateCallback.onDisconnected");
                // Wakes a caller still waiting in openCamera; after a completed open the latch is
                // already at zero and this does nothing.
                openLatch.countDown();
                camera.release();
                // the callback may not be set yet while the camera is still opening
                if (camera.errorCallback != null) {
                    camera.errorCallback.onError();
                }
            }

            @Override
            public final void onError(CameraDevice cameraDevice, int error) {
                Logger.error(TAG,"CameraDevice.StateCallback.onError\terrCode:\t" + String.valueOf(error));
                openLatch.countDown();
                camera.release();
                if (camera.errorCallback != null) {
                    camera.errorCallback.onError();
                }
            }

            @Override
            public final void onClosed(@NonNull CameraDevice camera) {
                Logger.info(TAG, "CameraDevice.StateCallback.onClosed\t");
            }

        };
        try {
            // Callbacks go to the dedicated handler rather than the calling thread's looper, which
            // is about to block on the latch.
            manager.openCamera(String.valueOf(cameraIndex), stateCallback, handler);
        }
        catch (CameraAccessException | SecurityException cae) {
            Logger.errorWithThrowable(TAG, "manager.openCamera exception", cae);
            // No callback will follow, so the latch is released at once; the check below then sees
            // no device and a zero count.
            openLatch.countDown();
        }
        try {
            // An interrupt ends the wait early with the count still at one, which the check below
            // treats as an abandoned open.
            openLatch.await();
        } catch (InterruptedException e) {
            Logger.errorWithThrowable(TAG, "openLatch.await", e);
            // Restores the interrupt flag for the caller after the wait was cut short.
            Thread.currentThread().interrupt();
        }
        synchronized (openLatch) {
            // No device means a failed or interrupted open; both return null.
            if (camera.cameraDevice == null) {
                if (openLatch.getCount() != 0) {
                    // A callback is still due and releases the camera when it arrives.
                    abandoned.set(true);
                } else {
                    // The outcome is final, so release here closes anything opened and stops the
                    // handler thread.
                    camera.release();
                }
                return null;
            }
        }
        return camera;
    }

    /**
     * Instances come only from openCamera, which supplies the handler thread.
     */
    private CameraImpl2(Handler handler) {
        this.handler = handler;
    }
    /**
     * On failure the error is only logged and the builder stays unset.
     */
    private void genPreviewRequestBuilder() {
        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "failed to generate preview request builder", e);
        }
    }

    @Override
    public void configPreviewSize(int width, int height, int fps) {
        // Only stored; applyConfigs uses the width and height when it creates the reader.
        previewSizeWidth = width;
        previewSizeHeight = height;
    }

    @Override
    public void configPreviewFormat(int previewFormat) {
        this.previewFormat = previewFormat;
    }

    @Override
    public boolean isFocusSupported() {
        // True for any non-empty list of AF modes reported by the device.
        int availableModes[] = characteristics.get(CONTROL_AF_AVAILABLE_MODES);
        if (availableModes == null || 0 == availableModes.length) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isAutoFocusSupported() {
        int availableModes[] = characteristics.get(CONTROL_AF_AVAILABLE_MODES);
        if (availableModes == null) {
            return false;
        }
        for (int mode : availableModes) {
            if (CONTROL_AF_MODE_AUTO == mode) {
                return true;
            }
        }
        return false;

    }

    @Override
    public boolean isVideoContinuousFocusSupported() {
        int availableModes[] = characteristics.get(CONTROL_AF_AVAILABLE_MODES);
        if (availableModes == null) {
            return false;
        }
        for (int mode : availableModes) {
            if (CONTROL_AF_MODE_CONTINUOUS_VIDEO == mode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void configFocusModeVideoContinuous() {
        // Takes effect with the next request built from the builder, for example in startPreview.
        previewRequestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public void configFocusModeAuto() {
        previewRequestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_AUTO);
    }

    @Override
    public boolean isFocusAreaSupported() {
        Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // CONTROL_MAX_REGIONS_AF is how many AF regions the device accepts; zero or a missing key
        // means none.
        if (maxRegions == null || maxRegions <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isMeteringAreaSupported() {
        Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        if (maxRegions == null || maxRegions <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public void resetMeteringArea() {
        // Covers the active array from (0,0) to (width-1, height-1) with weight 0, which camera2
        // treats as a region to ignore. For a 4000x3000 array the rectangle is (0,0,3999,2999).
        setMeteringAreaInternal(new Rect(0, 0, getSensorWidth() - 1,getSensorHeight() - 1), 0);
    }

    @Override
    public boolean isFlashSupported() {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // A missing key counts as no flash unit.
        return available != null ? available : false;
    }

    @Override
    public boolean isFlashModeTorchSupported() {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Reads the same flash-unit key as isFlashSupported, so the two results always match.
        return available != null ? available : false;
    }

    @Override
    public boolean isAntibandingsSupported() {
        int antibandingModes[] = characteristics.get(CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        if (antibandingModes == null || 0 == antibandingModes.length) {
           return false;
        }
        return true;
    }

    @Override
    public boolean isAntibandingAutoSupported() {
        if (!isAntibandingsSupported()) {
            return false;
        }
        int[] antibandingModes = characteristics.get(CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        if (antibandingModes != null) {
            for (int mode : antibandingModes) {
                if (CONTROL_AE_ANTIBANDING_MODE_AUTO == mode) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void configAntibandingAuto() {
        previewRequestBuilder.set(CONTROL_AE_ANTIBANDING_MODE, CONTROL_AE_ANTIBANDING_MODE_AUTO);
    }

    @Override
    public void applyConfigs() {
        try {
            // Only YUV_420_888 is handled; any other format throws after logging.
            if (previewFormat == ImageFormat.YUV_420_888) {

                // Same size as the current reader: keep the session and reader, stop the repeating
                // request and return, leaving startPreview to restart it with the builder's
                // settings.
                if (imageReader != null && imageReader.getWidth() == previewSizeWidth && imageReader.getHeight() == previewSizeHeight) {
                    captureSession.stopRepeating();
                    CaptureRequest request = previewRequestBuilder.build();
                    return;
                }
                if (imageReader == null) {
                    // Two buffers let one frame be processed while the next is written; the
                    // listener runs on the device handler thread.
                    imageReader = ImageReader.newInstance(previewSizeWidth, previewSizeHeight, previewFormat, 2);
                    imageReader.setOnImageAvailableListener(onImageAvailableListener, handler);
                    previewRequestBuilder.addTarget(imageReader.getSurface());
                } else {
                    // The old session is bound to the old reader's surface, so it is closed and
                    // that surface removed from the builder before the reader is replaced.
                    captureSession.stopRepeating();
                    captureSession.close();
                    previewRequestBuilder.removeTarget(imageReader.getSurface());
                    imageReader.getSurface().release();
                    imageReader.close();
                    imageReader = ImageReader.newInstance(previewSizeWidth, previewSizeHeight, previewFormat, 2);
                    imageReader.setOnImageAvailableListener(onImageAvailableListener, handler);
                    previewRequestBuilder.addTarget(imageReader.getSurface());
                }

                CaptureRequest request = previewRequestBuilder.build();

                // previewLatch marks either outcome, while previewSuccessLatch is counted down
                // only on success, so a non-zero count after the wait means configuration failed.
                final CountDownLatch previewLatch = new CountDownLatch(1);
                final CountDownLatch previewSuccessLatch = new CountDownLatch(1);

                // Short-lived thread that receives the session callbacks; each of the two
                // callbacks quits it once it has run.
                final HandlerThread thread = new HandlerThread("preview background thread");
                thread.start();
                final Handler handler = new Handler(thread.getLooper());

                cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session) {
                        captureSession = session;
                        previewSuccessLatch.countDown();
                        previewLatch.countDown();
                        thread.quitSafely();
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                        previewLatch.countDown();
                        thread.quitSafely();
                    }
                }, handler);
                try{
                    previewLatch.await();
                    // Failure and interruption both surface as RuntimeException, which the
                    // interface declares for this method.
                    if (previewSuccessLatch.getCount() != 0) {
                        throw new RuntimeException();
                    }
                }catch (InterruptedException e) {
                    throw new RuntimeException();
                }


            } else {
                Logger.error(TAG, "only support YUV_420_888 now");
                throw new RuntimeException("ImageFormat is not YUV_420_888");
            }
        } catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "failed to applyConfigs", e);
            throw new RuntimeException();
        }
    }

    @Override
    public boolean isPreviewFormatSupported(int format) {
        StreamConfigurationMap scm = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // True when the device can produce output streams in this format.
        if (scm != null && scm.isOutputSupportedFor(format)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFacingFront() {
        Integer lenFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (lenFacing != null && lenFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            Logger.info(TAG,"camera lens facing front");
            return true;
        }
        Logger.info(TAG, "camera lens not facing front");
        return false;
    }

    @Override
    public int getOrientation() {
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Clockwise rotation in degrees, or -1 when SENSOR_ORIENTATION is missing.
        return orientation != null ? orientation : -1;
    }

    @Override
    public void release() {
        if (captureSession != null) {
            captureSession.close();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
        }
        if (imageReader != null) {
            imageReader.getSurface().release();
            imageReader.close();
            imageReader = null;
        }
        handler.getLooper().quitSafely();
    }

    @Override
    public ViewSize getOptimalPreviewSize(OptimalViewSizeSelector optimalViewSizeSelector) {
        StreamConfigurationMap scm = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (scm == null) {
            return null;
        }
        // Sizes offered for a SurfaceTexture output, converted one for one into ViewSize so the
        // caller's selector decides; null when the map or size list is missing or empty.
        Size[] previewSizes = scm.getOutputSizes(SurfaceTexture.class);
        if (previewSizes == null || previewSizes.length == 0) {
            return null;
        }
        ViewSize[] camViewSizes = new ViewSize[previewSizes.length];
        for (int i = 0; i < previewSizes.length; ++i) {
            camViewSizes[i] = new ViewSize(previewSizes[i].getWidth(), previewSizes[i].getHeight());
        }
        return optimalViewSizeSelector.selectOptimalViewSize(camViewSizes);
    }

    @Override
    public int getSensorWidth() {
        // The active array is the coordinate space for the crop, focus and metering regions; 0
        // when the key is missing.
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return rect != null ? rect.width() : 0;
    }

    @Override
    public int getSensorHeight() {
        Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        return rect != null ? rect.height() : 0;
    }

    @Override
    public void startPreview() throws Exception {
        // Requires applyConfigs to have created the session; sends the builder's current settings
        // as the repeating request with no capture callback.
        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
    }

    @Override
    public void stopPreview() {
        try {
            captureSession.stopRepeating();
        } catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "error in stopPreview", e);
        }
    }

    @Override
    public boolean isManuallyStartAutoFocusNeeded() {
        return false;
    }

    @Override
    public void enableTorch(boolean enable) {
        // The new flash mode reaches the device only when the repeating request is rebuilt below.
        if (enable) {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
        } else {
            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        }
        try {
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "error when enabling torch", e);
        }
        return;
    }


    @Override
    public boolean isFaceDetectionSupported() {
        Integer maxFaceCount = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
        if (maxFaceCount == null || maxFaceCount <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isZoomSupported() {
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Support means only that the maximum-zoom key is present.
        return (maxZoom != null);
    }

    @Override
    public int getMaxZoom() {
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom != null) {
            Logger.error(TAG,"getMaxZoom:\t" + String.valueOf(maxZoom));
            // Maps the float ratio onto steps of 0.1, with step 1 at ratio 1.0, the inverse of
            // setZoom's (zoom+9)/10: a maximum of 4.0 gives 40-9 = 31, and setZoom(31) gives
            // (31+9)/10 = 4.0.
            return (int)(maxZoom * 10 - 9);
        }
        return 0;
    }

    @Override
    public void setFocusArea(Rect focusRect) {
        try {
            // Steps for a focus tap: stop the repeating request, send one capture that cancels any
            // running AF trigger with AF off, then send a second capture that sets the region,
            // switches to AF auto and starts the trigger. Preview resumes only when that second
            // capture completes.
            captureSession.stopRepeating();
            previewRequestBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_OFF);

            captureSession.capture(previewRequestBuilder.build(), null, null);

            // The region must be in active-array coordinates and gets a weight just under the
            // maximum.
            MeteringRectangle rect = new MeteringRectangle(focusRect, MeteringRectangle.METERING_WEIGHT_MAX - 1);
            previewRequestBuilder.set(CONTROL_AF_REGIONS, new MeteringRectangle[]{rect});

            previewRequestBuilder.set(CONTROL_MODE, CONTROL_MODE_AUTO);
            previewRequestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_AUTO);

            previewRequestBuilder.set(CONTROL_AF_TRIGGER, CONTROL_AF_TRIGGER_START);

            CaptureRequest request = previewRequestBuilder.build();
            captureSession.capture(request, new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                             @NonNull CaptureRequest request,
                                             long timestamp,
                                             long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                               @NonNull CaptureRequest request,
                                               @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Removes the trigger so that the resumed repeating request does not restart
                    // focus on every frame.
                    previewRequestBuilder.set(CONTROL_AF_TRIGGER, null);
                    try {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        Logger.errorWithThrowable(TAG, "error after focus capture", e);
                    }


                }

                @Override
                public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                                @NonNull CaptureRequest request,
                                                @NonNull CaptureResult partialResult) {
                    super.onCaptureProgressed(session, request, partialResult);
                    // Aborting drops this capture along with any other pending ones on the
                    // session.
                    if (cancelAutoFocusImmediately) {
                        try {
                            session.abortCaptures();
                        } catch (CameraAccessException e) {
                            Logger.errorWithThrowable(TAG, "error while aborting catpures", e);
                        }

                    }
                }
            }, null);
        }catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "failed to set CameraAccessException", e);
        }
    }

    @Override
    public void setMeteringArea(Rect meteringRect) {
        // Uses the same weight, just below the maximum, that setFocusArea gives to focus regions.
        setMeteringAreaInternal(meteringRect, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * Shared by setMeteringArea and resetMeteringArea: stop the repeating request, turn AE on with
     * the given region, send one capture with the precapture trigger started, and restart
     * repeating once it completes.
     */
    private void setMeteringAreaInternal(Rect meteringRect, int meteringWeight) {
        try {
            captureSession.stopRepeating();
            MeteringRectangle rect = new MeteringRectangle(meteringRect, meteringWeight);
            previewRequestBuilder.set(CONTROL_AE_MODE, CONTROL_AE_MODE_ON);
            previewRequestBuilder.set(CONTROL_AE_REGIONS, new MeteringRectangle[]{rect});
            previewRequestBuilder.set(CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_START);

            captureSession.capture(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureStarted(@NonNull CameraCaptureSession session,
                                             @NonNull CaptureRequest request,
                                             long timestamp,
                                             long frameNumber) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                                @NonNull CaptureRequest request,
                                                @NonNull CaptureResult partialResult) {

                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // The builder is reused for the repeating request, so the trigger is switched
                    // to CANCEL rather than leaving START on every frame.
                    previewRequestBuilder.set(CONTROL_AE_PRECAPTURE_TRIGGER, CONTROL_AE_PRECAPTURE_TRIGGER_CANCEL);
                    try {
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
                    } catch (CameraAccessException cae) {
                        cae.printStackTrace();
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "failed to setMeteringArea", e);
        }
    }


    @Override
    public void setAutoFocusCallback(AutoFocusCallback callback) {
    }

    @Override
    public void setZoom(int zoom) {
        Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorSize == null) {
            Logger.warn(TAG, "failed to get SENSOR_INFO_ACTIVE_ARRAY_SIZE");
            return;
        }
        // Inverse of getMaxZoom: zoom 1 gives ratio 1.0 and the full active array, and each
        // further step adds 0.1. On a 4000x3000 array, zoom 11 gives ratio 2.0, w 2000, h 1500 and
        // margins 1000 and 750, so the crop is the centred rectangle of half the width and height.
        float zoomRatio = ((float)zoom + 9) / 10;
        int w = (int) (sensorSize.width() / zoomRatio);
        int h = (int) (sensorSize.height() / zoomRatio);

        Logger.error(TAG, "onTouch, zoom:\t" + zoom + "\tw:\t" + w + "\th:\t" + h);

        // Equal margins on opposite sides keep the crop centred; integer division can leave it one
        // pixel larger than w or h, as a 4001-wide array with w 2000 gives margins of 1000 and a
        // 2001-wide crop.
        int hintH = (sensorSize.width() - w) / 2;
        int vintV = (sensorSize.height() - h) / 2;

        Rect zoomedRect = new Rect(sensorSize.left + hintH,
                sensorSize.top + vintV,
                sensorSize.right - hintH,
                sensorSize.bottom - vintV
                );
        // SCALER_CROP_REGION is in active-array coordinates, which is why the margins are offset
        // from the array's left and top rather than from zero.
        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomedRect);
        try {
            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        }catch (CameraAccessException e) {
            Logger.errorWithThrowable(TAG, "failed to set zoom", e);
        }
    }

    @Override
    public void stopFaceDetection() {
    }

    @Override
    public void setFrameProcessor(FrameProcessor frameProcessor) {
        final ICamera.FrameProcessor processor = frameProcessor;
        // Replacing the listener later does not affect a reader that already exists; only the next
        // reader created in applyConfigs picks it up.
        onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage returns the newest frame and discards older queued ones; null
                // means nothing new is ready.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // Fills the processor's own buffer in place and hands the same array back, so the
                // processor decides the buffer's size and lifetime.
                byte[] data = processor.getCameraBufData();
                getYuv420pDataFromImage(image, data);
                processor.onNonemptyFrame(data);
                // Closing returns the image to the reader; with only two buffers, frames would
                // stop arriving if images stayed open.
                image.close();
            }
        };
    }

    @Override
    public void setLock(ReentrantLock reentrantLock) {
        this.cameraLock = reentrantLock;
        return;
    }

    @Override
    public void setErrorCallback(ErrorCallback cb) {
        this.errorCallback = cb;
    }

    /**
     * Image.getPlanes and the plane accessors are available from API 19.
     */
    @TargetApi(19)
    private void getYuv420pDataFromImage(Image image, byte[] yuvBuf) {
        // Leaves yuvBuf untouched for any other format.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            Logger.error(TAG, "image format is not YUV_420_888");
            return;
        }

        int w = image.getWidth(), h = image.getHeight();

        Image.Plane[] planes = image.getPlanes();

        // Planes 0, 1 and 2 are Y, U and V; passing each plane's pixel and row stride lets the
        // native helper read layouts that are padded or interleaved.
        YYVideoJniProxy.getYuv420pFromImagePlane(yuvBuf, w, h,
                planes[0].getBuffer(),
                planes[0].getPixelStride(), planes[0].getRowStride(),
                planes[1].getBuffer(),
                planes[1].getPixelStride(), planes[1].getRowStride(),
                planes[2].getBuffer(),
                planes[2].getPixelStride(), planes[2].getRowStride());
        return;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

}
