package sg.bigo.opensdk.api.callback;

import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * Result of one user info request: the user found or registered, or an error code.
 */
public interface OnUserInfoNotifyCallback {
    void onNotifyUserInfo(UserInfo userInfo);

    void onFailed(int errCode);
}
