/*
 * Wraps a room-operation callback so that its success and failure calls run on the supplied
 * Handler's thread. A null wrapped callback makes both calls no-ops.
 */
package sg.bigo.opensdk.api.impl.callback;

import android.os.Handler;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;

public class RoomOperateCallbackWrapper implements RoomOperateCallback {

    @Nullable
    private RoomOperateCallback mImpl;
    @NonNull
    private Handler mHandler;

    public RoomOperateCallbackWrapper(RoomOperateCallback callback, @NonNull Handler workHandler) {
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
