/*
 * Maps users between uid and account string, answering from an in-memory cache when it can and
 * otherwise asking the server through the context's lbs sender. Account and uid lookups check
 * mUserInfos first. On a miss a request is sent, and a successful asynchronous response is merged
 * into the cache by checkAndAddUserInfo before the callback fires. Registration also makes its
 * result the local user and reports a stats event with the result code and timing. The cache is
 * guarded by locking on the set itself, while mUserInfo is a plain field with no lock.
 */
package sg.bigo.opensdk.api.impl

import android.text.TextUtils
import base.common.util.seq.BackgroundExecutor
import rtc.sdk.core.net.lbs.RequestSender
import rtc.sdk.core.net.lbs.ResponseCallback
import rtc.sdk.core.net.proto.RegisterAccountRequest
import rtc.sdk.core.net.proto.RegisterAccountResponse
import rtc.sdk.core.net.proto.UserInfoByAccountRequest
import rtc.sdk.core.net.proto.UserInfoByAccountResponse
import rtc.sdk.core.net.proto.UserInfoByUidRequest
import rtc.sdk.core.net.proto.UserInfoByUidResponse
import rtc.sdk.core.net.proto.UserInfoListRequest
import rtc.sdk.core.net.proto.UserInfoListResponse
import rtc.sdk.core.stat.event.StatsEvent
import rtc.sdk.core.stat.event.StatsEventMap
import rtc.sdk.core.util.Clock
import app.log.AppLog
import sg.lorlelia.common.annotation.NonNull
import sg.bigo.opensdk.api.IUserAccountManagerEx
import sg.bigo.opensdk.api.callback.OnUserInfoListNotifyCallback
import sg.bigo.opensdk.api.callback.OnUserInfoNotifyCallback
import sg.bigo.opensdk.api.struct.AppConfig
import sg.bigo.opensdk.api.struct.UserInfo
import sg.bigo.opensdk.utils.Log

/**
 * The AVContext supplies the developer app id, the lbs connection (cast to RequestSender for every
 * request) and the statistics manager used for registration events.
 */
class UserAccountManager(var mAVContext: AVContext) : IUserAccountManagerEx {

    /**
     * The local user starts as uid 0 with an empty account. It is replaced only through
     * setLocalUserInfo, either called directly or after a registration.
     */
    var mUserInfo = UserInfo(0L, "")
    /**
     * The cache of known users. Lookups and merges lock on this set, and each merge first removes
     * entries that share the new entry's uid or account.
     */
    val mUserInfos: MutableSet<UserInfo> = HashSet()
    var mAppConfig = AppConfig()

    override fun setLocalUserInfo(info: UserInfo) {
        mUserInfo = info
    }

    /**
     * A null callback throws IllegalArgumentException. A cached entry with this account and a
     * non-zero uid becomes the local user at once and is reported with regTime 0 and useLocal
     * true. Otherwise the request goes to the server.
     */
    override fun registerLocalUserAccount(userAccount: String?, @NonNull callback: OnUserInfoNotifyCallback?) {
        if (callback == null) {
            throw IllegalArgumentException("registerLocalUserAccount OnUserInfoNotifyCallback should not null")
        }
        val info = findUseInfoByUserAccount(userAccount)
        if (info != null) {
            Log.e(TAG, "registerLocalUserAccount: is already registered userAccount $userAccount callback $callback")
            setLocalUserInfo(info)
            callback.onNotifyUserInfo(info)
            // Uses the same event code and keys as the server path; useLocal marks the cached
            // case.
            val event: StatsEvent = StatsEventMap(22)
            event.put("resCode", 200)
            event.put("regTime", 0)
            event.put("useLocal", true)
            event.put("uid", info.uid)
            event.put("userAccount", info.userAccount)
            mAVContext.statisticsManager.notifyEvent(event)
            return
        }

        registerLocalUserAccountToServer(userAccount, callback)
    }

    /**
     * A null callback throws. Unlike registration, a cache hit here leaves mUserInfo alone and
     * sends no stats event, and a miss goes to the server.
     */
    override fun queryUserInfoByAccount(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        if (callback == null) {
            throw IllegalArgumentException("queryUserInfoByAccount OnUserInfoNotifyCallback should not null")
        }
        val info = findUseInfoByUserAccount(userAccount)
        if (info != null) {
            Log.e(TAG, "queryUserInfoByAccount: is already registered userAccount $userAccount callback $callback")
            callback.onNotifyUserInfo(info)
            return
        }

        queryUserInfoFormServer(userAccount, callback)
    }

    /**
     * Sends the register request with a fresh sequence id and times it from send to response. On
     * success it caches the returned user, makes it local and notifies the callback. On failure it
     * passes the server code to onFailed. Either way exactly one stats event is sent.
     */
    private fun registerLocalUserAccountToServer(userAccount: String?, callback: OnUserInfoNotifyCallback) {
        val req = RegisterAccountRequest().apply {
            appId = mAVContext.developerInfo.appIdStr
            this.userAccount = userAccount
            requestId = BackgroundExecutor.nextSeqId()
            type = 6147
        }
        AppLog.info(TAG, "registerLocalUserAccountToServer: ${req.toString()}")
        val regStartTs = Clock.now()

        (mAVContext.lbs as RequestSender).send(req, object : ResponseCallback<RegisterAccountResponse> {
            override fun onRes(res: RegisterAccountResponse) {
                AppLog.info(TAG, "registerLocalUserAccountToServer\$onNotifyUserInfo ${res.toString()}")
                // Elapsed time from send to response, in Clock.now units, narrowed to Int.
                val regTime = (Clock.now() - regStartTs).toInt()
                val info: UserInfo
                when {
                    res.isSuccess -> {
                        info = UserInfo(res.uid, res.userAccount)
                        checkAndAddUserInfo(info)
                        setLocalUserInfo(info)
                        callback.onNotifyUserInfo(info)
                    }
                    else -> {
                        Log.e(TAG, "registerLocalUserAccountToServer\$onFailed ${res.toString()}")
                        // This value only gives info an assignment on both branches; it is never
                        // cached or passed to the callback.
                        info = UserInfo(0L, userAccount)
                        callback.onFailed(res.resCode)
                    }
                }
                // The event records the raw server code, so uid and account are attached only when
                // that code is 200, whatever isSuccess said.
                val resCode = res.resCode
                val event: StatsEvent = StatsEventMap(22)
                event.put("resCode", resCode)
                event.put("regTime", regTime)
                event.put("useLocal", false)
                // account details are only reported for a 200 result code
                if (resCode == 200) {
                    event.put("uid", info.uid)
                    event.put("userAccount", info.userAccount)
                }
                mAVContext.statisticsManager.notifyEvent(event)
            }
        })
    }

    /**
     * Asks the server for the user behind an account. Success caches the answer and notifies the
     * callback, failure passes the server code to onFailed, and the local user is never changed
     * here.
     */
    private fun queryUserInfoFormServer(userAccount: String?, callback: OnUserInfoNotifyCallback) {
        UserInfoByAccountRequest().run {
            appId = mAVContext.developerInfo.appIdStr
            this.userAccount = userAccount
            AppLog.info(TAG, "queryUserInfoFormServer: req ${toString()}")
            (mAVContext.lbs as RequestSender).send(this, object: ResponseCallback<UserInfoByAccountResponse> {
                override fun onRes(res: UserInfoByAccountResponse) {
                    AppLog.info(TAG, "queryUserInfoFormServer\$onNotifyUserInfo: ${res.toString()}")
                    when {
                        res.isSuccess -> {
                            UserInfo(res.uid, res.userAccount).run {
                                checkAndAddUserInfo(this)
                                callback.onNotifyUserInfo(this)
                            }
                        }
                        else -> {
                            Log.e(TAG, "queryUserInfoFormServer\$onFailed: ${res.toString()}")
                            callback.onFailed(res.resCode)
                        }
                    }
                }
            })
        }
    }

    /**
     * Follows the same cache-then-server flow as the account query, keyed by uid. A uid of 0
     * always skips the cache.
     */
    override fun queryUserInfoByUid(uid: Long, callback: OnUserInfoNotifyCallback?) {
        if (callback == null) {
            throw IllegalArgumentException("queryUserInfoByUid OnUserInfoNotifyCallback should not null")
        }
        val info = findUseInfoByUid(uid)
        if (info != null) {
            AppLog.info(TAG, "queryUserInfoByUid: is already registered uid $uid callback $callback")
            callback.onNotifyUserInfo(info)
            return
        }

        queryUserInfoFormServer(uid, callback)
    }

    /**
     * The uid overload of the server query. On failure it reports -2 to onFailed instead of the
     * server's resCode.
     */
    private fun queryUserInfoFormServer(uid: Long, callback: OnUserInfoNotifyCallback) {
        UserInfoByUidRequest().run {
            this.uid = uid
            appId = mAVContext.developerInfo.appIdStr
            AppLog.info(TAG, "queryUserInfoFormServer: req ${toString()}")
            (mAVContext.lbs as RequestSender).send(this, object: ResponseCallback<UserInfoByUidResponse> {
                override fun onRes(res: UserInfoByUidResponse) {
                    AppLog.info(TAG, "queryUserInfoFormServer\$onNotifyUserInfo: ${res.toString()}")
                    when {
                        res.isSuccess -> {
                            UserInfo(res.uid, res.userAccount).run {
                                checkAndAddUserInfo(this)
                                callback.onNotifyUserInfo(this)
                            }
                        }
                        else -> {
                            Log.e(TAG, "queryUserInfoFormServer\$onFailed: ${res.toString()}")
                            callback.onFailed(-2)
                        }
                    }
                }
            })
        }
    }

    /**
     * Merges a server answer into the cache by removing every entry with the same uid or the same
     * account, then adding the new one. TextUtils.equals treats two null accounts as equal.
     * Example: if the cache holds (5,"a") and (7,"b"), adding (5,"b") removes both and leaves only
     * (5,"b").
     */
    private fun checkAndAddUserInfo(info: UserInfo) {
        val uid = info.uid
        val userAccount = info.userAccount

        synchronized(mUserInfos) {
            // Matches are collected into a separate list first, so removeAll does not change the
            // set while it is being iterated.
            mUserInfos.filter { cache ->
                cache.uid == uid || TextUtils.equals(cache.userAccount, userAccount)
            }.let { duplicates ->
                mUserInfos.removeAll(duplicates)
            }

            mUserInfos.add(info)
        }

        // Only registration results replace mUserInfo; account and uid query results do not.
    }

    /**
     * A null or empty account returns null. A cached entry counts only when its uid is non-zero.
     */
    private fun findUseInfoByUserAccount(userAccount: String?) : UserInfo? {
        if (TextUtils.isEmpty(userAccount)) {
            return null
        }

        return synchronized(mUserInfos) {
            mUserInfos.find {
                TextUtils.equals(it.userAccount, userAccount) && it.uid != 0L
            }
        }
    }

    /**
     * Uid 0 counts as no user. A cached entry counts only when its account is non-empty.
     */
    private fun findUseInfoByUid(uid: Long): UserInfo? {
        if (uid == 0L) {
            return null
        }

        return synchronized(mUserInfos) {
            mUserInfos.find {
                it.uid == uid && !TextUtils.isEmpty(it.userAccount)
            }
        }
    }

    /**
     * Delegates to queryUserInfoByAccount, including its exception on a null callback.
     */
    override fun getUserInfoByUserAccount(userAccount: String?, callback: OnUserInfoNotifyCallback?) {
        queryUserInfoByAccount(userAccount, callback)
    }

    /**
     * Delegates to queryUserInfoByUid, including its exception on a null callback.
     */
    override fun getUserInfoByUid(uid: Long, callback: OnUserInfoNotifyCallback?) {
        queryUserInfoByUid(uid, callback)
    }

    /**
     * Sends one list request with the caller's uid and the wanted uids; a null list is sent as
     * empty. There is no cache lookup, and the results go straight to the callback without being
     * cached.
     */
    override fun getUserInfoListByUids(uid: Long,
                                       uids: List<Long>?,
                                       @NonNull callback: OnUserInfoListNotifyCallback) {
        val req = UserInfoListRequest().apply {
            this.uid = uid
            this.uids.addAll(uids ?: ArrayList())
            appId = mAVContext.developerInfo.appIdStr
        }

        (mAVContext.lbs as RequestSender).send(req, object : ResponseCallback<UserInfoListResponse> {
            override fun onRes(res: UserInfoListResponse) {
                when {
                    res.isSuccess -> {
                        callback.onNotifyUserInfoList(res.userInfos)
                    }
                    else -> {
                        callback.onFailed(res.resCode)
                    }
                }
            }
        })
    }

    companion object {
        @JvmField
        val TAG: String = Constants.getLogTag(UserAccountManager::class.java)
    }
}
