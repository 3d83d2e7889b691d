/*
 * Wraps one legacy android.hardware.Camera behind the ICamera interface, opened through
 * openCamera, and adapts its preview frames for a FrameProcessor. Most query and config methods
 * share one cached Camera.Parameters object that is fetched lazily on first use. Some config
 * methods only change that cache and rely on applyConfigs to push it, while others push it at
 * once. startPreview reads the cached preview size, the surface texture and the callback built by
 * setFrameProcessor, so those are set up before it runs. For device models in a static table the
 * camera is asked for a padded frame, and each frame is cropped back to the requested size before
 * the processor sees it.
 */
package com.ralbevan.mobile.videosdk;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.ralbevan.mobile.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import sg.lorlelia.beautysdk.jni.VideoTools;

public class CameraImpl implements ICamera {
    private final static String TAG = CameraImpl.class.getSimpleName();
    /**
     * Requested, unpadded size written by configPreviewSize; the frame callback uses it for crop
     * and conversion dimensions.
     */
    private ViewSize previewSize = new ViewSize(0, 0);
    /**
     * Cache shared by nearly every method; null until the first lazy fetch.
     */
    private Camera.Parameters parameters;
    /**
     * Filled by openCamera and read by isFacingFront.
     */
    private Camera.CameraInfo info = new Camera.CameraInfo();
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    /**
     * Extra pixel columns and rows a camera adds around the wanted image on a given model; they
     * are added to the requested width and height.
     */
    static class ImageRemap {
        int leftPadding;
        int rightPadding;
        int topPadding;
        int bottomPadding;
        public ImageRemap(int left, int right, int top, int bottom) {
            leftPadding = left;
            rightPadding = right;
            topPadding = top;
            bottomPadding = bottom;
        }
    }
    /**
     * Map key pairing a device model string with a camera index; equals and hashCode both use both
     * fields, so lookups match on the pair.
     */
    static class CameraModel {
        String phoneModel;
        int cameraIndex;
        public CameraModel (String model, int index) {
            phoneModel = model;
            cameraIndex = index;
        }
        @Override
        public int hashCode() {
            // Hashes the concatenated string, so "ASUS_T00J" with index 1 hashes "ASUS_T00J1";
            // model "X1" with index 2 and model "X" with index 12 share a hash, but equals still
            // tells them apart.
            return (phoneModel+cameraIndex).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof CameraModel) {
                CameraModel cameraModel = (CameraModel) obj;
                if (phoneModel.equals(cameraModel.phoneModel) &&
                        cameraIndex == cameraModel.cameraIndex) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }
    /**
     * Models whose preview frames are handled as planar YUV420 instead of NV21; each instance
     * reads this once into isYuv420p.
     */
    static final List<String> Yuv420pModels = Collections.unmodifiableList(
            Arrays.asList("ZTE-T U880", "MT680", "Lenovo A668t"));
    /**
     * Only entry: camera 1 on ASUS_T00J gets 12 extra top rows, so a 640x480 request becomes
     * 640x492.
     */
    static final Map<CameraModel, ImageRemap> remapModels;
    static {
        Map<CameraModel, ImageRemap> models = new HashMap<CameraModel, ImageRemap>();
        models.put(new CameraModel("ASUS_T00J", 1), new ImageRemap(0,0,12,0));
        remapModels = Collections.unmodifiableMap(models);
    }


    /**
     * Returns null if Camera.open yields null; otherwise the facing info is read once here for
     * later use.
     */
    public static CameraImpl openCamera(int cameraIndex) {
        CameraImpl cameraImpl = new CameraImpl(cameraIndex);
        cameraImpl.camera = Camera.open(cameraIndex);
        if (cameraImpl.camera != null) {
            Camera.getCameraInfo(cameraIndex, cameraImpl.info);
            return cameraImpl;
        }
        else {
            return null;
        }
    }

    private CameraImpl(int cameraIndex) {
        this.cameraIndex = cameraIndex;
        // A null remap means frames pass through uncropped.
        imageRemap = remapModels.get(new CameraModel(Build.MODEL, cameraIndex));
    }

    @Override
    public void configPreviewSize(int width, int height, int fps) {
        if(parameters == null)
            parameters = camera.getParameters();

        // The hardware is asked for the padded size while previewSize keeps the requested one; the
        // change only reaches the camera when applyConfigs pushes the cache.
        if (imageRemap != null) {
            parameters.setPreviewSize(width + imageRemap.leftPadding + imageRemap.rightPadding,
                    height + imageRemap.topPadding + imageRemap.bottomPadding);
            Logger.info(TAG, String.format("actual preview size is:\t %dx%d",
                    width + imageRemap.leftPadding + imageRemap.rightPadding,
                    height + imageRemap.topPadding + imageRemap.bottomPadding));
        } else {
            parameters.setPreviewSize(width, height);
        }
        previewSize.width = width;
        previewSize.height = height;

        // Rates of 24 or lower leave the default frame rate and recording hint untouched.
        if (fps > 24) {
            parameters.setRecordingHint(true);
            parameters.setPreviewFrameRate(fps);
        }
    }

    @Override
    public void configPreviewFormat(int format) {
        if(parameters == null)
            parameters = camera.getParameters();

        // Cached only; takes effect on the next push of the parameters.
        parameters.setPreviewFormat(format);
    }

    @Override
    public boolean isPreviewFormatSupported(int format) {
        if(parameters == null)
            parameters = camera.getParameters();

        return  parameters.getSupportedPreviewFormats().contains(format);
    }

    @Override
    public boolean isFocusSupported() {
        if(parameters == null)
            parameters = camera.getParameters();

        // Checks only that a mode list exists, not which modes it holds.
        if (parameters.getSupportedFocusModes() == null)
            return false;
        else
            return true;
    }
    @Override
    public boolean isAutoFocusSupported() {
        if(parameters == null)
            parameters = camera.getParameters();

        return  parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    @Override
    public boolean isVideoContinuousFocusSupported() {
        if(parameters == null)
            parameters = camera.getParameters();

        return  parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    @Override
    public void configFocusModeAuto() {
        if(parameters == null)
            parameters = camera.getParameters();

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Pushed at once, unlike the continuous video mode below.
        camera.setParameters(parameters);
    }

    @Override
    public void configFocusModeVideoContinuous() {
        if(parameters == null)
            parameters = camera.getParameters();
        // Not pushed here; it takes effect on the next applyConfigs or other push.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

    }

    @Override
    public boolean isFocusAreaSupported() {
        if(parameters == null)
            parameters = camera.getParameters();
        // A maximum of 0 focus areas means the camera has no focus area support.
        if(parameters.getMaxNumFocusAreas() > 0)
            return true;
        else
            return false;
    }

    @Override
    public boolean isMeteringAreaSupported() {
        if(parameters == null)
            parameters = camera.getParameters();
        int numMeteringArea = parameters.getMaxNumMeteringAreas();
        Logger.info(TAG, "getMaxNumMeteringAreas " + String.valueOf(numMeteringArea));
        if(numMeteringArea > 0)
            return true;
        else
            return false;
    }

    @Override
    public boolean isFlashSupported() {
        if(parameters == null)
            parameters = camera.getParameters();
        if (parameters.getSupportedFlashModes() != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean isFlashModeTorchSupported() {
        if(parameters == null)
            parameters = camera.getParameters();

        return  parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public boolean isAntibandingsSupported() {
        if(parameters == null)
            parameters = camera.getParameters();
        if (parameters.getSupportedAntibanding() != null)
            return true;
        else
            return false;
    }

    @Override
    public boolean isAntibandingAutoSupported() {
        if(parameters == null)
            parameters = camera.getParameters();

        return  parameters.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_AUTO);
    }

    @Override
    public void configAntibandingAuto() {
        if(parameters == null)
            parameters = camera.getParameters();

        // Cached only, like the preview settings.
        parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
    }

    @Override
    public boolean isFacingFront() {
        // Uses the info read in openCamera.
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public int getOrientation() {
        // Queried fresh on each call; if the query throws, the warning is logged and the
        // orientation of the unfilled object is returned.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        try {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
        } catch (Exception e) {
            Logger.warnWithThrowable(TAG, "get camera " + cameraIndex + " info failed", e);
        }

        return cameraInfo.orientation;
    }

    @Override
    public void applyConfigs() {
        // Does nothing when no method has fetched parameters yet; otherwise logs the flattened set
        // and sends the whole cache.
        if (parameters != null) {
            Logger.info(TAG, "camera=" + parameters.flatten());
            camera.setParameters(parameters);
        }
    }

    @Override
    public void release() {
        if (camera != null)
            camera.release();
    }

    @Override
    public void startPreview() throws IOException {
        // The effective size includes any padding, so the texture and callback buffers match what
        // the camera delivers.
        Camera.Size size = parameters.getPreviewSize();
        Logger.info(TAG, String.format("get effective previewSize: %dx%d", size.width, size.height));
        surfaceTexture.setDefaultBufferSize(size.width, size.height);
        camera.setPreviewTexture(surfaceTexture);
        camera.setPreviewCallbackWithBuffer(previewCallback);
        if (parameters == null)
            parameters = camera.getParameters();

        // Buffers hold 12 bits per pixel for YUV420 or NV21: 640x492 gives 472320 bytes each. With
        // two queued, the camera can fill one while the callback handles the other.
        int bufSize = size.width*size.height*3/2;
        camera.addCallbackBuffer(new byte[bufSize]);
        camera.addCallbackBuffer(new byte[bufSize]);
        camera.setPreviewCallbackWithBuffer(previewCallback);
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        camera.stopPreview();
    }

    @Override
    public boolean isManuallyStartAutoFocusNeeded() {
        return true;
    }

    @Override
    public void enableTorch(boolean enable) {
        // Returns silently when parameters were never fetched by an earlier config or query call.
        if (parameters == null)
            return;

        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null)
            return;

        if (enable) {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            else
                Logger.warn(TAG, "torch not supported");
        }
        else {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            else {
                Logger.warn(TAG, "flash off not supported");
            }
        }
        // Pushed even when the wanted mode was missing and nothing changed.
        camera.setParameters(parameters);
    }

    @Override
    public ViewSize getOptimalPreviewSize(OptimalViewSizeSelector selector) {
        // Reads fresh parameters from the camera, not the cache, and returns null when no sizes
        // are reported; otherwise the selector picks among all supported sizes.
        List<Camera.Size> supportedSizes = camera.getParameters().getSupportedPreviewSizes();
        if (supportedSizes == null || supportedSizes.size() == 0) {
            return null;
        }
        ViewSize[] sizes = new ViewSize[supportedSizes.size()];
        ViewSize optimalSize;
        for (int i = 0; i < sizes.length; ++i) {
            sizes[i] = new ViewSize(supportedSizes.get(i).width,supportedSizes.get(i).height);
        }

        optimalSize = selector.selectOptimalViewSize(sizes);
        return optimalSize;
    }

    @Override
    public int getSensorWidth() {
        // Both sensor dimensions are reported as 0.
        return 0;
    }

    @Override
    public int getSensorHeight(){
        return 0;
    }

    public Camera getCamera(){
        return camera;
    }

    @Override
    public boolean isFaceDetectionSupported() {
        if (parameters == null)
            parameters = camera.getParameters();

        // A maximum of 0 detected faces means no face detection.
        if (parameters.getMaxNumDetectedFaces() > 0)
            return true;
        else
            return false;
    }
    @Override
    public boolean isZoomSupported() {
        if (parameters == null)
            parameters = camera.getParameters();
        return parameters.isZoomSupported();
    }
    @Override
    public int getMaxZoom() {
        if (parameters == null)
            parameters = camera.getParameters();

        return parameters.getMaxZoom();
    }
    @Override
    public void resetMeteringArea() {
        if (parameters == null)
            parameters = camera.getParameters();

        // Passing null clears the metering areas so the camera picks its own; pushed at once.
        parameters.setMeteringAreas(null);
        camera.setParameters(parameters);
    }
    @Override
    public void setFocusArea(android.graphics.Rect toFocusRect) {
        // Any running focus is cancelled before the area changes; one area at weight 1000, the top
        // of the Camera.Area weight range, and auto focus mode so a following autoFocus uses it.
        // The cache is used without a lazy fetch.
        camera.cancelAutoFocus();

        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        Camera.Area area = new Camera.Area(toFocusRect, 1000);
        focusAreas.add(area);
        parameters.setFocusAreas(focusAreas);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);

    }
    @Override
    public void setMeteringArea(android.graphics.Rect meteringRect) {
        List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
        // Same single area at weight 1000 as setFocusArea, also without a lazy fetch.
        Camera.Area area = new Camera.Area(meteringRect, 1000);
        meteringAreas.add(area);
        parameters.setMeteringAreas(meteringAreas);
        camera.setParameters(parameters);
    }
    @Override
    public void setAutoFocusCallback(AutoFocusCallback callback) {
        // Starts a focus run; the wrapped object is cast to Camera.AutoFocusCallback, so anything
        // else throws ClassCastException.
        if (callback != null)
            camera.autoFocus((Camera.AutoFocusCallback) callback.getAutoFocusCallback());
        else
            camera.autoFocus(null);
    }
    @Override
    public void setZoom(int level) {
        if (parameters == null)
            parameters = camera.getParameters();
        // Level is expected within 0 to getMaxZoom.
        parameters.setZoom(level);
        camera.setParameters(parameters);
    }

    @Override
    public void stopFaceDetection() {
        return;
    }

    @Override
    public void setFrameProcessor(final FrameProcessor processor) {
        // The callback is only attached in startPreview, so a processor set after preview starts
        // is used once preview restarts.
        previewCallback = new Camera.PreviewCallback() {
            public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
                if (data == null) {
                    processor.onEmptyFrame();
                } else {
                    // A buffer goes back to the camera under the shared lock before the frame is
                    // touched, so the queue keeps a free buffer. The padded path queues the shadow
                    // buffer, allocated once at padded size on the first frame; the other path
                    // returns the processor's current buffer.
                    cameraLock.lock();
                    if (imageRemap != null) {
                        if (shadowCameraBufData == null) {
                            int bufferSize = (previewSize.width+imageRemap.leftPadding+imageRemap.rightPadding)*
                                    (previewSize.height+imageRemap.topPadding+imageRemap.bottomPadding)*3/2;
                            shadowCameraBufData = new byte[bufferSize];
                        }
                        camera.addCallbackBuffer(shadowCameraBufData);
                    } else {
                        camera.addCallbackBuffer(processor.getCameraBufData());
                    }
                    cameraLock.unlock();
                    byte[] realData = data;
                    // Padded path: the delivered padded array becomes the shadow buffer queued on
                    // the next frame, and the crop is written into the processor's buffer.
                    // Otherwise the delivered array becomes the processor's buffer and is returned
                    // to the camera on the next frame.
                    if (imageRemap != null) {
                        shadowCameraBufData = data;
                        realData = processor.getCameraBufData();
                        if (isYuv420p)
                            copyYuv420pRegion(shadowCameraBufData, realData, previewSize.width,
                                    previewSize.height, imageRemap);
                        else
                            copyNv21Region(shadowCameraBufData, realData, previewSize.width,
                                    previewSize.height, imageRemap);
                    } else {
                        processor.setCameraBufData(data);
                    }
                    // NV21 frames are converted in place to planar YUV420, so the processor
                    // receives planar data of previewSize.
                    if (!isYuv420p)
                        VideoTools.convertNv21ToYuv420p(realData, previewSize.width, previewSize.height);
                    processor.onNonemptyFrame(realData);
                }
            }
        };
    }

    // Copies the unpadded region of a padded planar YUV420 frame into dst, plane by plane.
    void copyYuv420pRegion(byte[] src, byte[] dst, int dstWidth, int dstHeight, ImageRemap remap) {
        int stride = copyLumaRegion(src, dst, dstWidth, dstHeight, remap);
        // The padded height makes uOffset the size of the padded Y plane: with 640x480 and 12 top
        // rows, stride is 640, uOffset 314880 and the destination U plane starts at 307200.
        int verticalLines = dstHeight+remap.topPadding+remap.bottomPadding;

        int uOffset = stride*verticalLines;
        int dstUOffset = dstWidth*dstHeight;
        // Chroma rows are half the stride wide and start topPadding/2 rows and leftPadding/2
        // columns in; row 0 reads from 314880 + 6*320 = 316800.
        for (int i = 0; i < dstHeight/2; ++i) {
            System.arraycopy(src, uOffset+(i+remap.topPadding/2)*stride/2 + remap.leftPadding/2,
                    dst, dstUOffset+i*dstWidth/2, dstWidth/2);
        }
        // The V plane follows U, a quarter of the Y plane, so both offsets grow by 5/4: 393600 in
        // the source and 384000 in the destination.
        uOffset = uOffset*5/4;
        dstUOffset = dstUOffset*5/4;
        for (int i = 0; i < dstHeight/2; ++i) {
            System.arraycopy(src, uOffset+(i+remap.topPadding/2)*stride/2 + remap.leftPadding/2,
                    dst, dstUOffset+i*dstWidth/2, dstWidth/2);
        }
    }

    // Copies the unpadded region of a padded NV21 frame into dst, keeping chroma interleaved.
    private void copyNv21Region(byte[] src, byte[] dst, int dstWidth, int dstHeight, ImageRemap remap) {
        // The Y plane is laid out as in the planar frame.
        int stride = copyLumaRegion(src, dst, dstWidth, dstHeight, remap);
        int verticalLines = dstHeight+remap.topPadding+remap.bottomPadding;

        // The VU plane starts after the padded Y plane, and each row holds stride bytes of V,U
        // pairs, so the column offset is leftPadding/2 pairs of two bytes and dstWidth bytes copy
        // dstWidth/2 pairs. With 12 top rows, row i reads from 314880 + (i+6)*640.
        int vuOffset = stride*verticalLines;
        int dstVuOffset = dstWidth*dstHeight;
        for (int i = 0; i < dstHeight/2; ++i) {
            System.arraycopy(src, vuOffset+(i+remap.topPadding/2)*stride + remap.leftPadding/2*2,
                    dst, dstVuOffset+i*dstWidth, dstWidth);
        }
    }

    // Copies the unpadded Y rows of a padded frame into dst and returns the padded row stride.
    private static int copyLumaRegion(byte[] src, byte[] dst, int dstWidth, int dstHeight, ImageRemap remap) {
        // Stride is the padded row width; destination row i reads padded row i+topPadding from
        // column leftPadding. The stride is returned for the chroma offsets.
        int stride = dstWidth+remap.leftPadding+remap.rightPadding;
        for (int i = 0; i < dstHeight; ++i)
            System.arraycopy(src, (i+remap.topPadding)*stride + remap.leftPadding,
                    dst, i * dstWidth, dstWidth);
        return stride;
    }

    /**
     * Shared with other code through setLock; the frame callback holds it only while re-queuing a
     * buffer, so it is set before frames arrive.
     */
    private ReentrantLock cameraLock;
    @Override
    public void setLock(ReentrantLock lock) {
        cameraLock = lock;
    }

    /**
     * Spare padded-size buffer cycled with the camera in the padded path; null until the first
     * frame.
     */
    private  byte[] shadowCameraBufData;
    private ImageRemap imageRemap;
    /**
     * startPreview sizes this texture and attaches it to the camera.
     */
    private SurfaceTexture surfaceTexture;
    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * Set per instance from Build.MODEL; picks the crop routine and whether NV21 conversion runs.
     */
    private boolean isYuv420p = Yuv420pModels.contains(Build.MODEL);

    /**
     * Used by getOrientation for its fresh info queries.
     */
    private int cameraIndex;
    @Override
    public void setErrorCallback(final ErrorCallback callBack) {
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, android.hardware.Camera camera ) {
                // Logs the error code with the camera's identity hash, then forwards to the
                // callback without the code.
                Logger.error(TAG, String.format("Camera.ErrorCallback, error:%d\tcamera:%d",
                        error, System.identityHashCode(camera)));
                callBack.onError();
            }
        });
    }
}
