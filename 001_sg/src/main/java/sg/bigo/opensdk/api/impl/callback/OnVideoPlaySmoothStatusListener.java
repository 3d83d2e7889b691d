package sg.bigo.opensdk.api.impl.callback;

/**
 * Told whether remote video currently plays smoothly.
 */
public interface OnVideoPlaySmoothStatusListener {
    void onVideoPlaySmoothStatusUpdate(boolean isSmooth);
}
