package sg.bigo.opensdk.api;

import java.io.OutputStream;
import java.util.Map;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.BigoBeautifyDrawFrameCallback;
import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;
import sg.bigo.opensdk.api.struct.BigoRendererView;
import sg.bigo.opensdk.api.struct.VideoCanvas;

/**
 * Video view, preview, camera, beautify and custom capture controls of one engine, plus the
 * server mute state the mic connector reports.
 */
public interface IVideoManagerEx {
    void onServerMutedStatusUpdate(long sid, Map<Long, Boolean> remoteMuteStatus);

    void enableVideo();

    void disableVideo();

    void attachRendererView(BigoRendererView view);

    void setupLocalVideo(@NonNull VideoCanvas canvas);

    void setupRemoteVideo(@NonNull VideoCanvas canvas);

    void setLocalRenderMode(int mode);

    void setLocalVideoMirrorMode(int mirrorMode);

    void startPreview();

    void stopPreview();

    void enableLocalVideo(boolean enabled);

    void muteLocalVideoStream(boolean muted);

    void muteRemoteVideoStream(long uid, boolean muted);

    void muteAllRemoteVideoStreams(boolean muted);

    void switchCamera();

    boolean isCameraTorchSupported();

    void setCameraTorchOn(boolean enable);

    void setBeautifyStrength(int value);

    void setBeautifyBigEye(int value);

    void setBeautifyThinFace(int value);

    void setBeautifyFilter(String path, int index);

    void setBeautifySkinWhite(String path, int value);

    void setSticker(String path);

    void enableVenusEngine(String ns);

    void setVideoConfigs(Map<Integer, Integer> params);

    void setVideoRateArrays(int[] temp, int[] bg_strength, int[] clean_strength, int[] white_strength, int[] thin_strength, int[] bigEye_strength, int[] beauty_list);

    void setOnVideoPlaySmoothStatusListener(OnVideoPlaySmoothStatusListener listener);

    boolean getVideoPlaySmoothStatus();

    void clearRenderView();

    boolean snapshot(int uid, OutputStream out);

    void setAllVideoMaxEncodeParams(int bitrate, int fps);

    void setDrawFrameCallback(BigoBeautifyDrawFrameCallback callback);

    void onDrawFrame(byte[] frame, int width, int height, int colorType, int rotation);

    boolean isSuggestBeautyTypeEnable(int level);

    void releaseBeautyResource();

    void setDefaultMuteAllRemoteVideoStreams(boolean enable);

    void enableCustomVideoCapture(boolean enable);
}
