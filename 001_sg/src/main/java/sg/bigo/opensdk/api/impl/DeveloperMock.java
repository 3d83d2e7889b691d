/*
 * Gets a channel token for development use. getToken resolves the uid first: a non-zero argument
 * is used directly, otherwise the uid is looked up by account in an in-memory cache. If it is
 * still zero, the account is registered through the user account manager and the returned uid is
 * cached. getTokenInner then sends a Token request through the Lbs with the app id, certificate
 * and channel name, and reports the token or the error code to the callback.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;

import java.util.HashMap;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.lbs.endpoint.LbsCallback;
import sg.bigo.opensdk.lbs.proto.Token;
import sg.bigo.opensdk.lbs.proto.TokenRes;
import sg.bigo.opensdk.utils.Log;

public class DeveloperMock implements IDeveloperMock {
    private final static String TAG = Constants.getLogTag(DeveloperMock.class);

    private IAVContext mAVContext;
    private Context mContext;

    private Repository mRepository = new Repository();

    DeveloperMock(IAVContext avContext, Context context) {
        this.mAVContext = avContext;
        this.mContext = context;
    }

    @Override
    public void getToken(long uid, String channelName, String account, String appCertificate,
                         @NonNull final CommonCallback<String> callback) {
        // Zero means no uid was given, so the cache is consulted before any network call.
        if (uid == 0) {
            uid = mRepository.getUid(account);
        }

        if (uid == 0) {
            Log.i(TAG, "getToken can not get uid from cache , get it from server");
            mAVContext.getUserAccountManager().registerLocalUserAccount(account,
                    new OnUserInfoNotifyCallback() {
                        @Override
                        public void onNotifyUserInfo(UserInfo userInfo) {
                            Log.i(TAG, "getToken success " + userInfo.toString());
                            // Caching here lets later calls for the same account skip
                            // registration.
                            mRepository.saveAccountInfo(account, userInfo.uid);
                            getTokenInner(userInfo.uid, channelName, appCertificate, callback);
                        }

                        @Override
                        public void onFailed(int errCode) {
                            Log.i(TAG, "getToken failed " + errCode);
                            callback.onError(errCode);
                        }
                    });
        } else {
            Log.i(TAG, "getToken get uid from cache " + uid);
            getTokenInner(uid, channelName, appCertificate, callback);
        }
    }

    private void getTokenInner(long uid, String channelName, String appCertificate,
                               @NonNull final CommonCallback<String> callback) {
        Token pcs_token = new Token();
        pcs_token.uid = uid;
        // The app id comes from the context's developer info, not from the caller.
        pcs_token.appid = mAVContext.getDeveloperInfo().getAppIdStr();
        pcs_token.cert = appCertificate;
        pcs_token.channelName = channelName;
        Log.i(TAG, "getTokenInner PCS_Token " + pcs_token.toString());
        mAVContext.getLbs().send(pcs_token, new LbsCallback<TokenRes>() {

            @Override
            protected void onRes(TokenRes res) {
                // Both outcomes reach the callback: res.token on success, otherwise res.code
                // through onError.
                if (res.isSuccess()) {
                    Log.i(TAG, "getTokenInner PCS_TokenRes " + res.toString());
                    callback.onResult(res.token);
                } else {
                    Log.e(TAG, "getTokenInner failed: " + res.code);
                    callback.onError(res.code);
                }
            }
        });
    }

    /**
     * Account-to-uid cache held in memory only; it lives as long as this DeveloperMock and is lost
     * with it.
     */
    class Repository {
        private HashMap<String, Long> mAccountToUids = new HashMap<>(); //key:account

        private Repository() {
        }

        void saveAccountInfo(String account, long uid) {
            mAccountToUids.put(account, uid);
        }

        long getUid(String account) {
            // Unknown accounts return 0L, the same value getToken treats as no uid.
            return mAccountToUids.containsKey(account) ? mAccountToUids.get(account) : 0L;
        }
    }

}
