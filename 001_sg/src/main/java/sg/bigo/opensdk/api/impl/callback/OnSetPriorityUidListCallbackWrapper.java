/*
 * Moves success and failure of a priority uid list request onto the given Handler's thread before
 * calling the wrapped callback. If no callback was given, each posted task returns without effect.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnSetPriorityUidListCallback;

public class OnSetPriorityUidListCallbackWrapper implements OnSetPriorityUidListCallback {

    @Nullable
    private OnSetPriorityUidListCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnSetPriorityUidListCallbackWrapper(OnSetPriorityUidListCallback callback, @NonNull Handler workHandler) {
        mImpl = callback;
        mHandler = workHandler;
    }

    @Override
    public void onSuccess() {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onSuccess();
            }
        });
    }

    @Override
    public void onFailed(int code) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(code);
            }
        });
    }
}
