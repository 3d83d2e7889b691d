package sg.bigo.opensdk.api.callback;

import java.util.List;

/**
 * Result of one channel users query: one page of uids, or an error code.
 */
public interface OnChannelUsersCallback {
    void onSuccess(int startIndex, int total, List<Long> uids);

    void onFailed(int errCode);
}
