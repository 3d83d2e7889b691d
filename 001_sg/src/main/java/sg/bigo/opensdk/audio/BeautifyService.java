/*
 * Adapts a BIGOBeautify effects engine to the VideoService interface: a handful of calls are
 * forwarded to the engine, and the rest do nothing or return a fixed value. The engine is created
 * once in the constructor, and stopService releases it. Frames enter through pushYuv and are
 * processed in place by onDrawFrame. Settings reach the engine through setPreviewMode,
 * setFrameRate, setBitrate, setWatermark, setSticker, setFilter and setStyle. setBeautifyCallback
 * wraps the caller's callback in an inner adapter, so engine parameter reports reach
 * getBeautifyReportInfo.
 */
package sg.bigo.opensdk.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralbevan.mobile.beautifysdk.BIGOBeautify;
import com.ralbevan.mobile.util.Logger;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.callback.BigoMediaSideCallback;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.impl.VideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.VideoRenderInfo;
import sg.bigo.opensdk.lbs.endpoint.ChanInfo;
import sg.bigo.opensdk.lbs.endpoint.ChannelInfo2;
import sg.bigo.opensdk.rtm.IpInfo;
import sg.bigo.opensdk.utils.Log;
import com.ralbevan.mobile.videosdk.VideoEncoderConfiguration;

/**
 * Each instance owns one BIGOBeautify held in the beautify field, and every forwarding method
 * below goes through that field.
 */
public class BeautifyService implements BIGOBeautify.ErrorHandler, VideoService  {

    private static final String TAG = Constants.getLogTag(BeautifyService.class);
    private BIGOBeautify beautify;
    private Context appContext;
    private boolean started;
    /**
     * A HashSet, so registering the same listener twice keeps a single entry.
     */
    private final Set<ConnectStateListener> listeners = new HashSet<>();
    private Map<Integer, Integer> intParams = new HashMap<>();

    public BeautifyService(Context context) {
        // Only the application context is stored, while the engine is built with the context
        // exactly as passed in.
        appContext = context.getApplicationContext();
        beautify = new BIGOBeautify(context);
        Log.i(TAG, "BeautifyService create.");
    }

    @Override
    public final void startService() {
        Logger.setEnabled(Constants.DEBUG_ENABLED);
    }

    private int lastRotation = -1;
    @Override
    public final void stopService() {
        // The release is wrapped so that an engine failure is logged as a warning and the started
        // flag below is still cleared.
        try {
            beautify.release();
        } catch (Exception e) {
            Log.w(TAG, "VideoService unPrepare stop video failed", e);
        }
        started = false;
        Log.i(TAG, "VideoService unPrepare");
    }


    @Override
    public final boolean isActive() {
        Log.i(TAG, "VideoService bindService.");
        // Despite its name, this call binds the engine and switches logging off, then reports true
        // every time. Called after startService, it overrides the debug setting made there.
        beautify.bind2();
        Logger.setEnabled(false);
        return true;
    }

    @Override
    public final boolean requestLbs(ChanInfo chan) {
        // No location lookup is made here, so callers always get false.
        return false;
    }

    @Override
    public final void pauseService() {
        // This calls the static BIGOBeautify.stopService rather than a method on the beautify
        // instance.
        BIGOBeautify.stopService();
    }

    @Override
    public final void resumeService() {
    }

    @Override
    public final void setQuality(int quality) {
    }

    @Override
    public final void pushBuffer(ByteBuffer data) {
    }

    @Override
    public final void setSideCallback(BigoMediaSideCallback callback) {
    }

    @Override
    public final void setNetworkType(int networkType) {
    }

    @Override
    public final void setUserPolicy(long l, boolean b, int i) {
    }

    @Override
    public final void setUserLevel(long l, int i) {

    }

    @Override
    public final void setUserIps(long uid, List<IpInfo> list) {

    }


    @Override
    public final void setLbsListener(ChannelInfo2 channelInfo2) {
    }

    @Override
    public final void setPriority(int priority) {
    }

    @Override
    public final void setRenderView(GLSurfaceView displayView) {
    }

    @Override
    public final void takeSnapshot(Bitmap bitmap, int width, int height) {
    }

    /**
     * Set connect state listener
     *
     * @param listener the {@link ConnectStateListener}
     */
    @Override
    public final void setConnectListener(ConnectStateListener listener) {
        // A null listener is ignored rather than stored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public final void setRenderInfos(@NonNull Map<Integer, VideoRenderInfo> renderInfos, short width, short height) {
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
    public final void setVideoEnabled(boolean enabled) {
    }

    @Override
    public final void setLocalMute(boolean mute) {
    }

    @Override
    public final void setRemoteMute(long uid, boolean mute) {
    }

    @Override
    public final void setBeautyEnabled(boolean enabled) {
    }

    @Override
    public final void setCaptureMode(int brightness) {
    }

    @Override
    public final void setEncodeMode(int brightness) {
    }

    @Override
    public final void setPreviewMode(int strength) {
        // The value is passed to the engine unchanged as the beautify strength.
        beautify.setBeautifyStrength(strength);
    }

    @Override
    public final void setBeautyParams(int[] first, int[] second, int[] third,
                                   int[] fourth, int[] fifth, int[] sixth, int[] seventh) {
    }

    @Override
    public final void setDeviceRotations(Map<Integer, Integer> renders) {
    }

    @Override
    public final void setSmoothListener(VideoPlaySmoothStatusListener listener) {

    }

    @Override
    public final boolean isRecording() {
        return  false;
    }

    @Override
    public final void stopRecording() {
        
    }

    @Override
    public final boolean captureFrame(int encodeMode, OutputStream out) {
        return false;
    }

    @Override
    public final boolean isPreviewing() {
        return false;
    }


    @Override
    public final void setMirror(boolean isMirror) {
    }

    //------------------Video stat-----------------------------//

    @Override
    public final String getVideoVersion() {
        // Only the header line with its trailing newline is returned.
        StringBuilder builder = new StringBuilder();
        builder.append("----------Video statistics----------\n");
        return builder.toString();
    }

    @Override
    public final void setFrameRate(int frameRate) {
        // The frame rate goes into the first facelift slot and -1 into the second; setBitrate does
        // the reverse, so each setter fills only its own slot.
        beautify.setFaceliftStrength(frameRate, -1);
    }

    @Override
    public final void setBitrate(int bitrate) {
        beautify.setFaceliftStrength(-1, bitrate);
    }

    @Override
    public final void setWatermark(String filepath, int ratio) {
        // The path and ratio are forwarded unchanged as filter progress.
        beautify.setFilterProgress(filepath, ratio);
    }

    @Override
    public final void setFilter(String materialsPath) {
        // Null or an empty string unloads the current material, while any other path loads it. For
        // example, "" leads to unloadMaterial and "/sdcard/m" to loadMaterial("/sdcard/m").
        if (materialsPath == null || materialsPath.isEmpty()) {
            beautify.unloadMaterial();
        } else {
            beautify.loadMaterial(materialsPath);
        }
    }

    @Override
    public final void setSticker(String filepath, int ratio) {
        // The path and ratio are forwarded unchanged as whiten progress.
        beautify.setWhitenProgress(filepath, ratio);
    }

    @Override
    public final void setStyle(String styleDir) {
        // The same directory is passed as both arguments to enableVenusEngine.
        beautify.enableVenusEngine(styleDir, styleDir);
    }

    @Override
    public final void setResolution(int width, int height) {
    }

    /**
     * Bridges the engine's ParamsCallback to the caller's draw-frame callback, passing the key and
     * value arrays through as received.
     */
    final class BeautifyReportAdapter implements BIGOBeautify.ParamsCallback {
        private BigoBeautifyDrawFrameCallback callback = null;
        BeautifyReportAdapter(BigoBeautifyDrawFrameCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onParams(String[] keys, String[] values) {
            // setBeautifyCallback only builds this adapter for a non-null callback, but the guard
            // keeps onParams from throwing if one is ever built with null.
            if (callback != null) {
                callback.getBeautifyReportInfo(keys, values);
            }
        }
    }

    @Override
    public final void setBeautifyCallback(BigoBeautifyDrawFrameCallback callback) {
        Log.i(TAG, "BeautifyService setBigoDrawFrameCallback ");
        // A null callback results in null being handed to setParamsCallback, so no adapter is
        // registered.
        BIGOBeautify.ParamsCallback beautifyReportAdapter = null;
        if (callback != null) {
            beautifyReportAdapter = new BeautifyReportAdapter(callback);
        }
        beautify.setParamsCallback(beautifyReportAdapter);
    }

    // The processed frame is written back into data.
    @Override
    public final void pushYuv(byte[] data, int width, int height, int pixelFormat, int rotation) {
        // Note the argument order: the engine takes pixelFormat before width and height, unlike
        // this method's own signature.
        beautify.onDrawFrame(data, pixelFormat, width, height, rotation);
    }

    @Override
    public final void onActivityResume() {
        // Resuming the activity releases the engine's effect render.
        beautify.releaseEffectRender();
    }

    /**
     * An empty class; syncLock holds one instance of it as a plain object.
     */
    static final class Token {
        public Token() {
        }
    }

    private Token syncLock = new Token();

    /**
     * Counters start at zero; each of the three fields below holds its own instance.
     */
    static final class Stats {
        private int frameCount = 0;
        private long timestamp = 0;
        private double fps = 0.0;
    }

    Stats frameStats = new Stats();
    Stats processStats = new Stats();
    Stats uploadStats = new Stats();

    /**
     * The default is the integer value of the Resolution_1User_high configuration type.
     */
    private static final int DEFAULT_RESOLUTION = VideoEncoderConfiguration.VideoResolutionConfigType.Resolution_1User_high.getValue();

    private int resolution = DEFAULT_RESOLUTION;


    @NotNull
    @Override
    public final byte[] getFrameData(int genSeq, @Nullable Long frameTs) {
        Log.d(TAG, " beuty not impl getVideoMetricData() called with: genSeq = [" + genSeq + "], now = [" + frameTs + "]");
        // An empty array rather than null is returned, which keeps the @NotNull contract.
        return new byte[]{};
    }
}
