/*
 * Delivers single user-info notifications and failure codes to an optional wrapped callback on the
 * Handler given at construction. Each event becomes one posted task, so events reach the callback
 * in the order they were posted.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public class OnUserInfoNotifyCallbackWrapper implements OnUserInfoNotifyCallback {

    @Nullable
    private OnUserInfoNotifyCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnUserInfoNotifyCallbackWrapper(OnUserInfoNotifyCallback callback, @NonNull Handler workHandler) {
        mImpl = callback;
        mHandler = workHandler;
    }

    @Override
    public void onNotifyUserInfo(UserInfo userInfo) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onNotifyUserInfo(userInfo);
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
