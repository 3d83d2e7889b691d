package sg.bigo.opensdk.api;

/**
 * Developer tools that stand in for the app's own server, such as issuing a channel token.
 */
public interface IDeveloperMock {
    /**
     * One result or an error code.
     */
    interface CommonCallback<T> {
        void onResult(T result);

        void onError(int errCode);
    }

    void getToken(long uid, String channelName, String account, String appCertificate, CommonCallback<String> callback);
}
