package sg.bigo.opensdk.audio;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;

/**
 * Video service.
 */
public interface VideoService extends NetworkService {

    /**
     * Does nothing by default. Only implementations that react to the activity resuming override
     * it.
     */
    default void onActivityResume() {
    }

    /**
     * Returns true by default. Any implementation that does not override it reports itself
     * available, including EmptyVideoService.
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * set render view.
     *
     * @param glView image will render to the view
     */
    void setRenderView(GLSurfaceView glView);

    /**
     * This interface extends NetworkService, so every video service also accepts the network and
     * lifecycle calls.
     */
    void takeSnapshot(Bitmap bitmap, int


            type, int uid);

    /**
     * Set render infos.
     *
     * @param infos     render infos
     * @param renderFps render fps
     * @param videoFps  video fps
     */
    void setRenderInfos(@NonNull Map<Integer, VideoRenderInfo> infos, short
            renderFps, short videoFps);

    /**
     * start preview.
     */
    void startPreview();

    /**
     * stop preview.
     */
    void stopPreview();

    /**
     * Does nothing by default. Implementations without cropping can ignore it.
     */
    default void setCropParams(int x1, int y1, int x2, int y2, boolean z, double myRotDegree) {
    }

    /**
     * release video instance.
     */
    void releaseVideo();


    /**
     * return true if previewing.
     */
    boolean isPreviewing();

    void setMirror(boolean enable);

    /**
     * enable or disable sending video stream.
     *
     * @param enabled true means sending video stream.
     */
    void setVideoEnabled(boolean enabled);

    /**
     * Mute local video stream.
     *
     * @param mute true means mute local video stream.
     */
    void setLocalMute(boolean mute);

    /**
     * mute video stream of specified user.
     *
     * @param mute true means mute specified video stream.
     */
    void setRemoteMute(long uid, boolean mute);

    void setBeautyEnabled(boolean enable);

    /**
     * set capture mode.
     */
    void setCaptureMode(int mode);

    /**
     * set encode mode.
     */
    void setEncodeMode(int mode);

    /**
     * set preview mode.
     */
    void setPreviewMode(int mode);

    void setBeautyParams(int[] a, int[] b, int[] c, int[] d, int[] e, int[] f, int[] g);

    /**
     * set device rotations.
     */
    void setDeviceRotations(Map<Integer, Integer> rotations);

    void setSmoothListener(VideoPlaySmoothStatusListener videoChangeListener);

    boolean isRecording();

    void stopRecording();

    boolean captureFrame(int cmd, OutputStream outputStream);

    byte[] getFrameData(int type, Long uid);

    String getVideoVersion();

    void setFrameRate(int cmd);

    void setBitrate(int cmd);

    void setWatermark(String path, int cmd);

    void setFilter(String path);

    void setSticker(String pth, int cmd);

    void setStyle(String style);

    void setResolution(int pixels, int type);

    void setBeautifyCallback(BigoBeautifyDrawFrameCallback callback);

    void pushYuv(byte[] data, int width, int height, int timestamp, int cmd);

    /**
     * By default it returns -1 without reading the buffer.
     */
    default int pushVideoFrame(ByteBuffer data, int i0, LorleliaVideoFrameParam param, double timestamp) {
        return -1;
    }

    /**
     * The flash and remote-view defaults below do nothing. Implementations that lack these
     * features do not have to implement them.
     */
    default void setFlashEnabled(boolean enable) {
    }

    default void setRemoteRenderView(long uid, GLSurfaceView view) {
    }

    default void removeRemoteRenderView(long uid, GLSurfaceView view) {
    }

}
