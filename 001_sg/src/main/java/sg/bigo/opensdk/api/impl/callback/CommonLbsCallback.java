package sg.bigo.opensdk.api.impl.callback;

/**
 * Receives one LBS response together with the time the request took.
 */
public interface CommonLbsCallback<T> {
    void onRes(T res, long elapsedTime);
}
