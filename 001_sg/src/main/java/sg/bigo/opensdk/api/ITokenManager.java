package sg.bigo.opensdk.api;

/**
 * Token expiry timers of the channel joined.
 */
public interface ITokenManager {
    void onTokenVerifyError(String token);

    void updateTokenExpireTask(String token, int expiry);

    void stopCheckTask();
}
