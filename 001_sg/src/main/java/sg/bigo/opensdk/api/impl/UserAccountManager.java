/*
 * Resolves user accounts to uids and back through LBS requests, and keeps resolved pairs in a
 * local cache, mUserInfos. A lookup by account or by uid answers from the cache when it finds an
 * entry with both a nonzero uid and a nonempty account. Otherwise it queries the server and stores
 * a successful answer with checkAndAddUserInfo, which first drops any cached entry that shares the
 * uid or the account. Registration follows the same cache-then-server path and also sets the local
 * user info, posting a statistics event both on a cache hit and on a server answer. List queries
 * bypass the cache in both directions.
 */
package sg.bigo.opensdk.api.impl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ralbevan.mobile.audio.BuildInfo;

import sg.bigo.common.CommonUtils;
import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IUserAccountManagerEx;
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.AppConfig;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUid;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUidRes;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUserAccount;
import sg.bigo.opensdk.lbs.proto.GetUserInfoByUserAccountRes;
import sg.bigo.opensdk.lbs.proto.GetUserListInfoReq;
import sg.bigo.opensdk.lbs.proto.GetUserListInfoRes;
import sg.bigo.opensdk.lbs.proto.RegisterLocalUserAccount;
import sg.bigo.opensdk.lbs.proto.RegisterLocalUserAccountRes;
import sg.bigo.opensdk.lbs.endpoint.LbsCallback;
import sg.bigo.opensdk.stat.device.UserEvent;
import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.NetworkUtils;

public class UserAccountManager implements IUserAccountManagerEx {
    private static final String TAG = Constants.getLogTag(UserAccountManager.class);

    private AVContext mAVContext;
    /**
     * Set by registration results only; account and uid query results do not replace it.
     */
    private UserInfo mUserInfo = new UserInfo(0, "");
    /**
     * Guarded by its own monitor. checkAndAddUserInfo is the only method that adds to it, and it
     * removes entries sharing the uid or the account first, so no two entries share either.
     */
    private final Set<UserInfo> mUserInfos = new HashSet<UserInfo>();
    private AppConfig mAppConfig = new AppConfig();

    UserAccountManager(AVContext avContext) {
        mAVContext = avContext;
    }

    /**
     * Delegates to queryUserInfoByAccount, so a null callback throws IllegalArgumentException, and
     * a cache hit is answered at once on the calling thread.
     */
    @Override
    public void getUserInfoByUserAccount(
            String userAccount,
            OnUserInfoNotifyCallback callback) {
        queryUserInfoByAccount(userAccount, callback);
    }

    @Override
    public void getUserInfoByUid(long uid, OnUserInfoNotifyCallback callback) {
        queryUserInfoByUid(uid, callback);
    }

    /**
     * A null uid list sends an empty list. A failure passes the server's code through, and a
     * success neither reads nor fills the cache.
     */
    @Override
    public void getUserInfoListByUids(final long uid,
            List<Long> uids,
            @NonNull final OnUserInfoListNotifyCallback callback) {
        final GetUserListInfoReq req = new GetUserListInfoReq();
        req.uid = uid;
        if (uids != null) {
            req.uidList.addAll(uids);
        }
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        mAVContext.getLbs().send(req, new LbsCallback<GetUserListInfoRes>() {
            /**
             * on response.
             *
             * @param res response of lbs request
             */
            @Override
            protected void onRes(GetUserListInfoRes res) {
                if (res.isSuccess()) {
                    callback.onNotifyUserInfoList(res.userList);
                } else {
                    callback.onFailed(res.code);
                }
            }
        });
    }

    /**
     * A cache hit sets the local user info and notifies on the calling thread, with event code 200
     * and the cached flag true. A null or empty account never hits the cache and always goes to
     * the server.
     */
    @Override
    public void registerLocalUserAccount(String userAccount,
            @NonNull OnUserInfoNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("registerLocalUserAccount OnUserInfoNotifyCallback " +
                    "should not null");
        }

        UserInfo userInfo = findUseInfoByUserAccount(userAccount);
        if (userInfo != null) {
            Log.e(TAG, "registerLocalUserAccount: is already registered userAccount " + userAccount
                    + " callback " + callback);
            setLocalUserInfo(userInfo);
            callback.onNotifyUserInfo(userInfo);
            mAVContext.getStatisticsManager().notifyEvent(UserEvent.factory
                    .createEvent(200, userInfo, 0, true));
        } else {
            registerLocalUserAccountToServer(userAccount, callback);
        }
    }

    private void registerLocalUserAccountToServer(final String userAccount,
            final OnUserInfoNotifyCallback callback) {

        final RegisterLocalUserAccount req = new RegisterLocalUserAccount();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.userAccount = userAccount;
        req.deviceId = CommonUtils.getDeviceId();
        req.sdkVersion = BuildInfo.getBuildNumber();

        Log.i(TAG, "registerLocalUserAccountToServer: " + req.toString());
        // The start time is taken before sending, so spendTime is the round trip in milliseconds,
        // narrowed to int.
        final long regStartTs = NetworkUtils.currentTimeMillis();
        mAVContext.getLbs().send(req, new LbsCallback<RegisterLocalUserAccountRes>() {
            /**
             * on response.
             *
             * @param res response of lbs request
             */
            @Override
            protected void onRes(RegisterLocalUserAccountRes res) {
                Log.i(TAG, "registerLocalUserAccountToServer$onNotifyUserInfo " + res.toString());

                int spendTime = (int) (NetworkUtils.currentTimeMillis() - regStartTs);
                UserInfo userInfo;
                // On success the cache and the local user info are updated before the callback
                // runs, so the callback already sees the new state.
                if (res.isSuccess()) {
                    userInfo = new UserInfo(res.uid, res.userAccount);
                    checkAndAddUserInfo(userInfo);
                    setLocalUserInfo(userInfo);
                    callback.onNotifyUserInfo(userInfo);
                } else {
                    Log.e(TAG, "registerLocalUserAccountToServer$onFailed " + res.toString());
                    // This uid-0 UserInfo only feeds the statistics event below; it is neither
                    // cached nor set as the local user.
                    userInfo = new UserInfo(0, userAccount);
                    callback.onFailed(res.code);
                }
                mAVContext.getStatisticsManager().notifyEvent(UserEvent.factory
                        .createEvent(res.code, userInfo, spendTime, false));
            }
        });
    }

    @Override
    public void queryUserInfoByAccount(String userAccount,
            OnUserInfoNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("queryUserInfoByAccount OnUserInfoNotifyCallback " +
                    "should not null");
        }
        UserInfo userInfo = findUseInfoByUserAccount(userAccount);
        if (userInfo != null) {
            Log.e(TAG, "queryUserInfoByAccount: is already registered userAccount " + userAccount
                    + " callback " + callback);
            callback.onNotifyUserInfo(userInfo);
        } else {
            queryUserInfoFormServer(userAccount, callback);
        }
    }

    @Override
    public void queryUserInfoByUid(long uid, OnUserInfoNotifyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("queryUserInfoByUid OnUserInfoNotifyCallback " +
                    "should not null");
        }
        UserInfo userInfo = findUseInfoByUid(uid);
        if (userInfo != null) {
            Log.i(TAG, "queryUserInfoByUid: is already registered uid " + uid
                    + " callback " + callback);
            callback.onNotifyUserInfo(userInfo);
        } else {
            queryUserInfoFormServer(uid, callback);
        }
    }

    private void queryUserInfoFormServer(final String userAccount,
            final OnUserInfoNotifyCallback callback) {
        final GetUserInfoByUserAccount req = new GetUserInfoByUserAccount();
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();
        req.userAccount = userAccount;

        Log.i(TAG, "queryUserInfoFormServer: req " + req.toString());
        mAVContext.getLbs().send(req, new LbsCallback<GetUserInfoByUserAccountRes>() {

            @Override
            protected void onRes(GetUserInfoByUserAccountRes res) {
                Log.i(TAG, "queryUserInfoFormServer$onNotifyUserInfo: " + res.toString());
                if (res.isSuccess()) {
                    UserInfo userInfo = new UserInfo(res.uid, res.userAccount);
                    checkAndAddUserInfo(userInfo);
                    callback.onNotifyUserInfo(userInfo);
                } else {
                    Log.e(TAG, "queryUserInfoFormServer$onFailed: " + res.toString());
                    // Passes the server's failure code to the callback.
                    callback.onFailed(res.code);
                }

            }
        });
    }

    private void queryUserInfoFormServer(final long uid, final OnUserInfoNotifyCallback callback) {
        final GetUserInfoByUid req = new GetUserInfoByUid();
        req.uid = uid;
        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "queryUserInfoFormServer: req " + req.toString());
        mAVContext.getLbs().send(req, new LbsCallback<GetUserInfoByUidRes>() {
            /**
             * on response.
             */
            @Override
            public void onRes(GetUserInfoByUidRes res) {
                Log.i(TAG, "queryUserInfoFormServer$onNotifyUserInfo: " + res.toString());
                if (res.isSuccess()) {
                    UserInfo userInfo = new UserInfo(res.uid, res.userAccount);
                    checkAndAddUserInfo(userInfo);
                    callback.onNotifyUserInfo(userInfo);
                } else {
                    Log.e(TAG, "queryUserInfoFormServer$onFailed: " + res.toString());
                    // Reports -2 rather than the server's code, unlike the account query above.
                    callback.onFailed(-2);
                }
            }
        });
    }


    /**
     * Matching entries are collected first and removed afterwards, because removing from a HashSet
     * while iterating it throws ConcurrentModificationException. For example, with cache {(5,"a"),
     * (7,"b")}, adding (5,"b") removes both entries and leaves {(5,"b")}.
     */
    private void checkAndAddUserInfo(UserInfo userInfo) {
        long uid = userInfo.uid;
        String UserAccount = userInfo.userAccount;

        synchronized (mUserInfos) {
            List<UserInfo> ress = new ArrayList<UserInfo>();
            for (UserInfo v : mUserInfos) {
                long uid2 = v.uid;
                String userAccount2 = v.userAccount;
                if (uid2 == uid || TextUtils.equals(userAccount2, UserAccount)) {
                    ress.add(v);
                }
            }
            mUserInfos.removeAll(ress);
            mUserInfos.add(userInfo);
        }
    }

    private UserInfo findUseInfoByUserAccount(String UserAccount) {
        // A null or empty account returns null, so the caller falls back to the server.
        if (TextUtils.isEmpty(UserAccount)) {
            return null;
        }
        UserInfo ret = null;
        synchronized (mUserInfos) {
            for (UserInfo v : mUserInfos) {
                String userAccount2 = v.userAccount;
                if (TextUtils.equals(userAccount2, UserAccount)) {
                    long uid2 = v.uid;
                    // Entries with uid 0 are skipped, so a pair is served from the cache only once
                    // it has a real uid.
                    if (uid2 != 0) {
                        ret = v;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    private UserInfo findUseInfoByUid(long uid) {
        // Uid 0 never matches, so such lookups always go to the server.
        if (uid == 0) {
            return null;
        }
        UserInfo ret = null;
        synchronized (mUserInfos) {
            for (UserInfo v : mUserInfos) {
                long uid2 = v.uid;
                if (uid2 == uid) {
                    String userAccount2 = v.userAccount;
                    if (!TextUtils.isEmpty(userAccount2)) {
                        ret = v;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * A plain assignment with no lock; it leaves the cache unchanged.
     */
    @Override
    public void setLocalUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }
}
