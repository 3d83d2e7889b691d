package sg.bigo.opensdk.api;

/**
 * IAVEngineCallback with further events; only handlers of this type receive them.
 */
public class IAVEngineCallbackEx extends IAVEngineCallback {
    public void onFirstLocalAudioFrame(int elapsed) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onVideoSizeChanged(long uid, int width, int height, int rotation) {
    }

    public void onNetworkQuality(long uid, int txQuality, int rxQuality) {
    }
}
