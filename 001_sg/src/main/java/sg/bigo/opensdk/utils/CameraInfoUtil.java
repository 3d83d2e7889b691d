/*
 * Finds the front and back camera ids through the android.hardware.Camera API. The scan runs on
 * the first call to either getter, and the result is cached in static fields. A failed scan leaves
 * initialized false, so the next call tries again.
 */
package sg.bigo.opensdk.utils;

import android.hardware.Camera;

import sg.bigo.opensdk.api.impl.Constants;

public class CameraInfoUtil {

    private static final String LOG_TAG = Constants.getLogTag(CameraInfoUtil.class);
    private static boolean initialized = false;
    private static int frontCameraId = -1;
    private static int backCameraId = -1;

    /**
     * init all camera ids
     */
    private static void initCameraIds() {
        if (!initialized) {
            try {
                final int numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo info = new Camera.CameraInfo();
                // If several cameras face the same way, the last index wins. For example, with
                // cameras 0 (back), 1 (front) and 2 (front), the front id becomes 2.
                for (int i = 0; i < numberOfCameras; ++i) {
                    Camera.getCameraInfo(i, info);
                    // Any camera that does not face front is stored as the back camera, including
                    // external ones.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        frontCameraId = i;
                    } else {
                        backCameraId = i;
                    }
                }
                // This is reached only if the whole loop ran without an exception. If the loop
                // failed partway, the ids set so far are kept, and the scan repeats on the next
                // call.
                initialized = true;
            } catch (Exception e) {
                Log.w(LOG_TAG, "failed to get camera info", e);
            }
        }
    }

    /**
     * @return front camera id, -1 means no front camera
     */
    public static int getFrontCameraId() {
        initCameraIds();
        return frontCameraId;
    }

    /**
     * @return back camera id, -1 means no back camera
     */
    public static int getBackCameraId() {
        initCameraIds();
        return backCameraId;
    }
}
