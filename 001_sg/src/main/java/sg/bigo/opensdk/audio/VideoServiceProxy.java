/*
 * Forwards video calls to one of two VideoService instances. The main one is a VideoServiceImpl
 * when Constants.SUPPORT_VIDEO is true, or an EmptyVideoService when it is false. The optional
 * beauty one exists only when VideoServiceImpl.DEBUG_ENABLED is set. Nearly every method goes to
 * activeService, which starts as mainService and changes only through switchService. There are a
 * few exceptions: onActivityResume reaches only the beauty service, setStyle is sent to both
 * services, and getFrameData always reads from the main one. Settings and listeners that were
 * forwarded before a switch stay on the service that received them; they are not replayed on the
 * newly active one.
 */
package sg.bigo.opensdk.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.util.Logger;
import com.ralbevan.mobile.videosdk.LorleliaVideoFrameParam;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;
import sg.bigo.opensdk.rtm.IpInfo;

public class VideoServiceProxy implements VideoService {
    private final static String LOG_TAG = Constants.getLogTag(VideoServiceProxy.class);
    /**
     * This is set once in the constructor and is never null afterwards. It is package-private.
     */
    VideoService mainService;
    private StreamState streamState;
    private IAVContext avContext;
    /**
     * This stays null unless DEBUG_ENABLED was true at construction. Every direct use of it checks
     * for null first.
     */
    VideoService beautyService;
    /**
     * All forwarding methods use this field. It always points to mainService or to a non-null
     * beautyService.
     */
    private VideoService activeService;

    public VideoServiceProxy(
            Context context, IAVContext avContext, @NonNull StreamState streamState) {
        // The same StreamState and IAVContext objects are passed to VideoServiceImpl, so that
        // service sees the session state that its owner updates.
        this.streamState = streamState;
        this.avContext = avContext;
        // BeautifyService is created before mainService. The choice is fixed for the life of this
        // proxy, so switchService works only on instances built while DEBUG_ENABLED was true.
        if (VideoServiceImpl.DEBUG_ENABLED) {
            beautyService = new BeautifyService(context);
        }
        mainService =
                Constants.SUPPORT_VIDEO ? new VideoServiceImpl(
                        context, this.avContext, this.streamState) : new EmptyVideoService();
        activeService = mainService;
    }

    /**
     * Switches between the main service (true) and the beauty service (false),
     * pausing the one that becomes inactive.
     */
    public final void switchService(boolean useMainService) {
        // Without a beauty service there is nothing to switch to, so activeService stays
        // mainService and nothing is paused.
        if (beautyService == null) {
            Logger.warn(LOG_TAG, "switchService is not support, because beautyS is null");
            return;
        }
        // Later forwarded calls go to the new target. It is not started or resumed here; that
        // happens only when a caller calls startService or resumeService through the proxy.
        activeService = useMainService ? mainService : beautyService;
        // The service that was not chosen is paused, not stopped. For example,
        // switchService(false) makes beautyService the target and calls
        // mainService.pauseService().
        if (activeService == mainService) {
            beautyService.pauseService();
        } else {
            mainService.pauseService();
        }
    }

    /**
     * The main service never receives this call from the proxy, whichever service is active.
     */
    @Override
    public final void onActivityResume() {
        if (beautyService != null) {
            beautyService.onActivityResume();
        }
    }

    @Override
    public final void startService() {
        activeService.startService();
    }

    @Override
    public final void stopService() {
        activeService.stopService();
    }

    @Override
    public final boolean isActive() {
        return activeService.isActive();
    }

    @Override
    public final boolean requestLbs(ChanInfo channelInfo) {
        return activeService.requestLbs(channelInfo);
    }

    @Override
    public final void setLbsListener(ChannelInfo2 listener) {
        activeService.setLbsListener(listener);
    }

    @Override
    public final void pauseService() {
        activeService.pauseService();
    }

    @Override
    public final void resumeService() {
        activeService.resumeService();
    }

    @Override
    public final void pushBuffer(ByteBuffer buffer) {
        activeService.pushBuffer(buffer);
    }

    @Override
    public final void setSideCallback(BigoMediaSideCallback callback) {
        activeService.setSideCallback(callback);
    }

    @Override
    public final void setNetworkType(int type) {
        activeService.setNetworkType(type);
    }

    @Override
    public final void setUserPolicy(
            long uid, boolean isFirst, int policy) {
        activeService.setUserPolicy(uid, isFirst, policy);
    }

    /**
     * Only the service that is active now gets the listener. After switchService, connect events
     * from the other service still go to whatever listener it was given earlier.
     */
    @Override
    public final void setConnectListener(ConnectStateListener listener) {
        activeService.setConnectListener(listener);
    }

    @Override
    public final void setUserLevel(long uid, int priority) {
        activeService.setUserLevel(uid, priority);
    }

    @Override
    public final void setUserIps(long uid, List<IpInfo> ips) {
        activeService.setUserIps(uid, ips);
    }

    @Override
    public final void setPriority(int priority) {
        activeService.setPriority(priority);
    }

    @Override
    public final void setQuality(int quality) {
        activeService.setQuality(quality);
    }

    @Override
    public final void setRenderView(GLSurfaceView glView) {
        activeService.setRenderView(glView);
    }

    @Override
    public final void takeSnapshot(Bitmap bitmap, int type, int uid) {
        activeService.takeSnapshot(bitmap, type, uid);
    }

    @Override
    public final void setRenderInfos(
            @NonNull Map<Integer, VideoRenderInfo> infos, short
            sleepTime, short loopTime) {
        activeService.setRenderInfos(infos, sleepTime, loopTime);
    }

    @Override
    public final void startPreview() {
        activeService.startPreview();
    }

    @Override
    public final void stopPreview() {
        activeService.stopPreview();
    }

    @Override
    public final void releaseVideo() {
        activeService.releaseVideo();
    }

    @Override
    public final boolean isPreviewing() {
        return activeService.isPreviewing();
    }

    @Override
    public final void setMirror(boolean enable) {
        activeService.setMirror(enable);
    }

    @Override
    public final void setVideoEnabled(boolean enabled) {
        activeService.setVideoEnabled(enabled);
    }

    @Override
    public final void setLocalMute(boolean mute) {
        activeService.setLocalMute(mute);
    }

    @Override
    public final void setRemoteMute(long uid, boolean mute) {
        activeService.setRemoteMute(uid, mute);
    }

    @Override
    public final void setBeautyEnabled(boolean enable) {
        activeService.setBeautyEnabled(enable);
    }

    @Override
    public final void setCaptureMode(int mode) {
        activeService.setCaptureMode(mode);
    }

    @Override
    public final void setEncodeMode(int mode) {
        activeService.setEncodeMode(mode);
    }

    @Override
    public final void setPreviewMode(int mode) {
        activeService.setPreviewMode(mode);
    }

    @Override
    public final void setBeautyParams(int[] a, int[] b, int[] c, int[] d, int[] e, int[] f, int[] g) {
        activeService.setBeautyParams(a, b, c, d, e, f, g);
    }

    @Override
    public final void setDeviceRotations(Map<Integer, Integer> rotations) {
        activeService.setDeviceRotations(rotations);
    }

    @Override
    public final void setSmoothListener(VideoPlaySmoothStatusListener videoChangeListener) {
        activeService.setSmoothListener(videoChangeListener);
    }

    @Override
    public final boolean isRecording() {
        return activeService.isRecording();
    }

    @Override
    public final void stopRecording() {
        activeService.stopRecording();
    }

    @Override
    public final boolean captureFrame(int cmd, OutputStream outputStream) {
        return activeService.captureFrame(cmd, outputStream);
    }

    @Override
    public final String getVideoVersion() {
        return activeService.getVideoVersion();
    }

    @Override
    public final void setFrameRate(int cmd) {
        activeService.setFrameRate(cmd);
    }

    @Override
    public final void setBitrate(int cmd) {
        activeService.setBitrate(cmd);
    }

    @Override
    public final void setWatermark(String path, int cmd) {
        activeService.setWatermark(path, cmd);
    }

    @Override
    public final void setFilter(String path) {
        activeService.setFilter(path);
    }

    @Override
    public final void setSticker(String pth, int cmd) {
        activeService.setSticker(pth, cmd);
    }

    /**
     * The style is set on both services whatever the active one is, so a later switchService finds
     * the style already applied. The beauty service gets onActivityResume before setStyle.
     */
    @Override
    public final void setStyle(String style) {
        if (beautyService != null) {
            beautyService.onActivityResume();
            beautyService.setStyle(style);
        }
        mainService.setStyle(style);
    }

    @Override
    public final void setResolution(int pixels, int type) {
        activeService.setResolution(pixels, type);
    }

    @Override
    public final void setBeautifyCallback( BigoBeautifyDrawFrameCallback callback) {
        activeService.setBeautifyCallback(callback);
    }

    @Override
    public final void pushYuv(byte[] data, int width, int height, int cmd, int timestamp) {
        activeService.pushYuv(data, width, height, cmd, timestamp);
    }

    /**
     * EmptyVideoService does not override this method, so when it is the main service the call
     * reaches the interface default and does nothing.
     */
    @Override
    public final void setCropParams(
            int x1, int y1, int x2, int y2, boolean z, double myRotDegree) {
        activeService.setCropParams(x1, y1, x2, y2, z, myRotDegree);
    }

    /**
     * The result comes from the active service. When that is EmptyVideoService, the interface
     * default returns -1.
     */
    @Override
    public final int pushVideoFrame(
            ByteBuffer data, int i0, LorleliaVideoFrameParam param, double timestamp) {
        return activeService.pushVideoFrame(data, i0, param, timestamp);
    }

    @Override
    public final void setFlashEnabled(boolean enable) {
        activeService.setFlashEnabled(enable);
    }

    @Override
    public final void setRemoteRenderView(long uid, GLSurfaceView view) {
        activeService.setRemoteRenderView(uid, view);
    }

    @Override
    public final void removeRemoteRenderView(long uid, GLSurfaceView view) {
        activeService.removeRemoteRenderView(uid, view);
    }

    /**
     * This bypasses activeService, so frame data always comes from the main service, even after
     * switching to the beauty service.
     */
    @Override
    @NotNull
    public final byte[] getFrameData(int type, @Nullable Long uid) {
        return mainService.getFrameData(type, uid);
    }

    /**
     * EmptyVideoService inherits the default, which returns true. When video support is off, this
     * still reports available.
     */
    @Override
    public final boolean isAvailable() {
        return activeService.isAvailable();
    }
}
