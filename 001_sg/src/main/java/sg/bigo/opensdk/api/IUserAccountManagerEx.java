package sg.bigo.opensdk.api;

import java.util.List;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * User accounts: registering the local account and looking users up by account or uid.
 */
public interface IUserAccountManagerEx {
    void getUserInfoByUserAccount(String userAccount, OnUserInfoNotifyCallback callback);

    void getUserInfoByUid(long uid, OnUserInfoNotifyCallback callback);

    void getUserInfoListByUids(long uid, List<Long> uids, @NonNull OnUserInfoListNotifyCallback callback);

    void registerLocalUserAccount(String userAccount, @NonNull OnUserInfoNotifyCallback callback);

    void queryUserInfoByAccount(String userAccount, OnUserInfoNotifyCallback callback);

    void queryUserInfoByUid(long uid, OnUserInfoNotifyCallback callback);

    void setLocalUserInfo(UserInfo userInfo);
}
