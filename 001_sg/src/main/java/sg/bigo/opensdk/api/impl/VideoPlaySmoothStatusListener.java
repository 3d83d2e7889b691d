/*
 * Forwards the video engine's smooth-playback status to an app listener that can be swapped at any
 * time, with the field guarded by this object's lock.
 */
package sg.bigo.opensdk.api.impl;

import com.ralbevan.mobile.videosdk.YYVideoInterface;

import sg.bigo.opensdk.api.impl.callback.OnVideoPlaySmoothStatusListener;

public class VideoPlaySmoothStatusListener implements YYVideoInterface.OnVideoPlaySmoothStatusListener {
    private OnVideoPlaySmoothStatusListener mListener;

    public void setListener(OnVideoPlaySmoothStatusListener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    @Override
    public void onVideoPlaySmoothStatusUpdate(boolean isSmooth) {
        OnVideoPlaySmoothStatusListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            listener.onVideoPlaySmoothStatusUpdate(isSmooth);
        }
    }
}
