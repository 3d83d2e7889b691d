package sg.bigo.opensdk.api.callback;

/**
 * Result of setting a channel's priority uid list.
 */
public interface OnSetPriorityUidListCallback {
    void onSuccess();

    void onFailed(int errCode);
}
