/*
 * A VideoService that does nothing, used by VideoServiceProxy as the main service when
 * Constants.SUPPORT_VIDEO is false. Every command method ignores its arguments and stores nothing.
 * Every query reports an idle, empty state: false for boolean checks, an empty string for the
 * version, and a zero-length array for frame data. The methods it does not override keep the
 * interface defaults, so isAvailable still returns true and pushVideoFrame returns -1. Callers can
 * treat it like the real service and need no video-specific null checks.
 */
package sg.bigo.opensdk.audio;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;

/**
 * Every override is final, so the no-op behaviour cannot be changed by a subclass. Only the
 * interface default methods are left as they are.
 */
public class EmptyVideoService implements VideoService {
    private final static String LOG_TAG = Constants.getLogTag(EmptyVideoService.class);

    /**
     * Construction has no side effect except this log line, which shows whether video support was
     * turned off for this process.
     */
    public EmptyVideoService() {
        Log.i(LOG_TAG, "EmptyVideoService create.");
    }

    @Override
    public final void setRenderView(GLSurfaceView glView) {
    }

    @Override
    public final void takeSnapshot(Bitmap bitmap, int type, int uid) {
    }

    @Override
    public final void setRenderInfos(
            Map<Integer, VideoRenderInfo> infos, short
            sleepTime, short loopTime) {
    }

    @Override
    public final void startPreview() {
    }

    @Override
    public final void stopPreview() {
    }

    @Override
    public final void releaseVideo() {
    }

    @Override
    public final boolean isPreviewing() {
        // This is always false because startPreview never starts anything.
        return false;
    }

    @Override
    public final void setMirror(boolean enable) {
    }

    @Override
    public final void setVideoEnabled(boolean enabled) {
    }

    @Override
    public final void setLocalMute(boolean mute) {
    }

    @Override
    public final void setRemoteMute(long uid, boolean mute) {
    }

    @Override
    public final void setBeautyEnabled(boolean enable) {
    }

    @Override
    public final void setCaptureMode(int mode) {
    }

    @Override
    public final void setEncodeMode(int mode) {
    }

    @Override
    public final void setPreviewMode(int mode) {
    }

    @Override
    public final void setBeautyParams(int[] a, int[] b, int[] c, int[] d, int[] e, int[] f, int[] g) {
    }

    @Override
    public final void setDeviceRotations(Map<Integer, Integer> rotations) {
    }

    /**
     * The listener is dropped, so no smoothness callback will ever reach it through this service.
     */
    @Override
    public final void setSmoothListener(VideoPlaySmoothStatusListener videoChangeListener) {
    }

    @Override
    public final boolean isRecording() {
        // This is always false because there is no recorder behind it.
        return false;
    }

    @Override
    public final void stopRecording() {
    }

    @Override
    public final boolean captureFrame(int cmd, OutputStream outputStream) {
        // The output stream is never written to. False tells the caller that no frame was
        // captured.
        return false;
    }

    @Override
    public final void setNetworkType(int type) {
    }

    @Override
    public final void setUserPolicy(
            long uid,
            boolean isPublish,
            int policy) {

    }

    @Override
    public final void setUserLevel(long uid, int priority) {
    }

    @Override
    public final void setUserIps(long uid, List<IpInfo> ips) {
    }

    @Override
    public final void setPriority(int priority) {
    }

    @Override
    public final void setQuality(int quality) {
    }

    @Override
    public final void startService() {
    }

    @Override
    public final void stopService() {
    }

    @Override
    public final boolean isActive() {
        // This stays false even after startService, because no state is kept.
        return false;
    }

    @Override
    public final boolean requestLbs(ChanInfo channelInfo) {
        // No request is sent, so this reports failure for every channel info, including null.
        return false;
    }

    @Override
    public final void pauseService() {
    }

    /**
     * The listener is not kept. Later LBS results, if any, cannot reach it.
     */
    @Override
    public final void setLbsListener(ChannelInfo2 listener) {
    }

    @Override
    public final void resumeService() {
    }

    @Override
    public final void pushBuffer(ByteBuffer buffer) {
    }

    /**
     * The callback is not stored, so side data is never delivered.
     */
    @Override
    public final void setSideCallback(BigoMediaSideCallback callback) {
    }

    /**
     * The connect listener is not stored. onConnectStateChanged is never called from here.
     */
    @Override
    public final void setConnectListener(ConnectStateListener listener) {
    }

    @Override
    public final String getVideoVersion() {
        // An empty string rather than null, so callers can log or compare it without a null check.
        return "";
    }

    @Override
    public final void setFrameRate(int cmd) {
    }

    @Override
    public final void setBitrate(int cmd) {
    }

    @Override
    public final void setWatermark(String path, int cmd) {
    }

    @Override
    public final void setFilter(String path) {
    }

    @Override
    public final void setSticker(String pth, int cmd) {
    }

    @Override
    public final void setStyle(String style) {
    }

    @Override
    public final void setResolution(int pixels, int type) {
    }

    @Override
    public final void setBeautifyCallback( BigoBeautifyDrawFrameCallback callback) {
    }

    @Override
    public final void pushYuv(byte[] data, int width, int height, int cmd, int timestamp) {
    }

    @Override
    @NotNull
    public final byte[] getFrameData(int type, @Nullable Long uid) {
        // A new zero-length array is made on each call. This keeps the @NotNull contract, and
        // callers can test length == 0 instead of null.
        return new byte[0];
    }
}
