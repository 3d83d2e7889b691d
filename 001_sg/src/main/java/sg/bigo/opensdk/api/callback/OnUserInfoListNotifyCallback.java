package sg.bigo.opensdk.api.callback;

import java.util.List;

import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * Result of one user list request: the users found, or an error code.
 */
public interface OnUserInfoListNotifyCallback {
    void onNotifyUserInfoList(List<UserInfo> userInfos);

    void onFailed(int errCode);
}
