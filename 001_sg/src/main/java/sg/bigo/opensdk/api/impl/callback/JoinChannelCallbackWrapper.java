/*
 * Forwards each join-channel result to the wrapped callback by posting it onto the given Handler,
 * so the callback runs on that handler's thread instead of the thread that reported the result.
 * Because the work is posted, the call returns before the callback runs. The wrapped callback may
 * be null, in which case each posted task does nothing.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.JoinChannelCallback;
import sg.bigo.opensdk.api.impl.ChannelInfo;

public class JoinChannelCallbackWrapper implements JoinChannelCallback {

    /**
     * Null is accepted; it is checked inside each posted task when the task runs, not when the
     * event arrives.
     */
    @Nullable
    private JoinChannelCallback mImpl;
    @NonNull
    private Handler mHandler;

    public JoinChannelCallbackWrapper(JoinChannelCallback impl, @NonNull Handler workHandler) {
        mImpl = impl;
        mHandler = workHandler;
    }

    @Override
    public void onSuccess(ChannelInfo joinChannelInfo) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onSuccess(joinChannelInfo);
            }
        });
    }

    @Override
    public void onTokenVerifyError(String token) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onTokenVerifyError(token);
            }
        });
    }

    @Override
    public void onFailed(int e) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(e);
            }
        });
    }
}
