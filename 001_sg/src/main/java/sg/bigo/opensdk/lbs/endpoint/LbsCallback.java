/*
 * Base callback that measures how long a request takes. markStart records
 * SystemClock.elapsedRealtime. onResponse then hops to the media handler, stores the elapsed time
 * and calls the subclass's onRes. Timeouts are ignored.
 */
package sg.bigo.opensdk.lbs.endpoint;

import android.os.SystemClock;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.rtm.internal.RequestCallback;
import sg.bigo.opensdk.utils.HandlerHolder;

public abstract class LbsCallback<T extends BaseResponse> extends RequestCallback<T> {
    /**
     * Stays -1 until a response has been handled.
     */
    private long mElapsedTime = -1;
    private long mStartTime;

    protected abstract void onRes(T response);

    @Override
    public void onResponse(final T response) {
        HandlerHolder.getMediaHandler().post(() -> {
            // This runs on the handler, so the figure includes any queueing delay before the post
            // runs. If markStart was never called, mStartTime is 0 and the value equals uptime.
            mElapsedTime = currentTime() - mStartTime;
            onRes(response);
        });

    }

    protected long getElapsedTime() {
        return mElapsedTime;
    }

    @Override
    public void onTimeout() {
    }

    public void markStart() {
        mStartTime = currentTime();
    }

    private long currentTime() {
        return SystemClock.elapsedRealtime();
    }
}
