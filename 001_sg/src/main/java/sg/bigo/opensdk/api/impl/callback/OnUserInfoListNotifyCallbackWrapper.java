/*
 * Posts user-info list notifications and failures onto the supplied Handler, then hands them to
 * the wrapped callback if there is one. The caller's code therefore always runs on that handler's
 * thread.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import java.util.List;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

public class OnUserInfoListNotifyCallbackWrapper implements OnUserInfoListNotifyCallback {
    @Nullable
    private OnUserInfoListNotifyCallback mImpl;
    @NonNull
    private Handler mHandler;

    public OnUserInfoListNotifyCallbackWrapper(OnUserInfoListNotifyCallback callback, @NonNull Handler workHandler) {
        mImpl = callback;
        mHandler = workHandler;
    }

    @Override
    public void onNotifyUserInfoList(List<UserInfo> infos) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onNotifyUserInfoList(infos);
            }
        });
    }

    @Override
    public void onFailed(int errorCode) {
        mHandler.post(() -> {
            if (mImpl != null) {
                mImpl.onFailed(errorCode);
            }
        });
    }
}
