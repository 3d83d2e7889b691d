/*
 * Relays channel-user results to an optional wrapped callback by posting each one onto the
 * supplied Handler, so the delivery thread is always that handler's thread. Without a wrapped
 * callback, the posted tasks do nothing.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import java.util.List;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;

public class OnChannelUsersCallbackWrapper implements OnChannelUsersCallback {

    @Nullable
    private OnChannelUsersCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnChannelUsersCallbackWrapper(OnChannelUsersCallback callback, @NonNull Handler workHandler) {
        mImpl = callback;
        mHandler = workHandler;
    }

    @Override
    public void onSuccess(int i, int i2, List<Long> list) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onSuccess(i, i2, list);
            }
        });
    }

    @Override
    public void onFailed(int i) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(i);
            }
        });
    }
}
