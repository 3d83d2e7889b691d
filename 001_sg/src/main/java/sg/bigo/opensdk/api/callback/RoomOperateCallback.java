package sg.bigo.opensdk.api.callback;

/**
 * Result of one room operation (kick, white or black list, private or public room).
 */
public interface RoomOperateCallback {
    void onSuccess();

    void onFailed(int errCode);
}
