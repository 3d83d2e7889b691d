/*
 * Holds the local user's room session (role, uid, sid and channel name) and turns owner operations
 * into LBS requests: making a room private or public, editing the white list and black list, and
 * kicking users. initRoom must run first, because each operation calls checkInRoom and fails with
 * -4 while the stored sid is not positive, which is the state after construction and after
 * leaveRoom. Session fields are written and read under the instance lock. Each request copies uid
 * and sid under that lock and then rechecks the copy with checkSid, so a leaveRoom that races the
 * request also ends in -4. Every response goes through processRes, which reports either success or
 * the response code.
 */
package sg.bigo.opensdk.api.impl;

import java.util.HashSet;
import java.util.Set;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IRoomSessionOperater;
import sg.bigo.opensdk.api.callback.RoomOperateCallback;
import sg.bigo.opensdk.lbs.proto.room.KickUser;
import sg.bigo.opensdk.lbs.proto.room.KickUserRes;
import sg.bigo.opensdk.lbs.proto.room.SetPrivateRoomReq;
import sg.bigo.opensdk.lbs.proto.room.SetPrivateRoomRes;
import sg.bigo.opensdk.lbs.proto.room.SetPublicRoomReq;
import sg.bigo.opensdk.lbs.proto.room.SetPublicRoomRes;
import sg.bigo.opensdk.lbs.proto.room.UpdateRoomBlackListReq;
import sg.bigo.opensdk.lbs.proto.room.UpdateRoomBlackListRes;
import sg.bigo.opensdk.lbs.endpoint.LbsCallback;
import sg.bigo.opensdk.lbs.endpoint.LbsSender;
import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.utils.Log;

public class RoomSessionOperater implements IRoomSessionOperater {
    private static final String TAG = Constants.getLogTag(RoomSessionOperater.class);

    /**
     * Supplies the LBS sender and the developer info whose app id is put on every request.
     */
    private IAVContext mAVContext;

    /**
     * Taken once in the constructor, and every request is sent through this reference.
     */
    private LbsSender mILbs;
    /**
     * Set by initRoom and switchRole, and -1 after leaveRoom; here it is only read for the failure
     * log in checkInRoom, so it does not gate any operation.
     */
    private int mRole;
    private long mUid;
    /**
     * Serves as the in-room flag: a positive value means in a room, and the default 0 before
     * initRoom or the 0 set by leaveRoom both make operations fail with -4.
     */
    private long mSid;
    private String mChannelName;


    public RoomSessionOperater(IAVContext avContext) {
        mAVContext = avContext;
        mILbs = mAVContext.getLbs();
    }

    @Override
    public synchronized void initRoom(int role, long uid, long sid, String bigoChannelName) {
        Log.i(TAG, "initRoom " + " role = [" + role + "] uid = [" + uid + "] sid = [" + sid
                + "] channelName = [" + bigoChannelName + "] ");

        mRole = role;
        mUid = uid;
        mSid = sid;
        mChannelName = bigoChannelName;
    }

    @Override
    public synchronized void switchRole(int role) {
        Log.i(TAG, "switchRole " + " role = [" + role + "] ");

        mRole = role;
    }

    @Override
    public synchronized void leaveRoom() {
        Log.i(TAG, "leaveRoom");

        mRole = -1;
        mUid = 0;
        mSid = 0;
        mChannelName = "";
    }

    /**
     * Returns true only for sid > 0; the flag is read under the lock, but onFailed(-4) is called
     * after the lock is released, so callback code never runs while holding the session lock.
     */
    private boolean checkInRoom(RoomOperateCallback callback) {
        boolean ret = false;
        synchronized (RoomSessionOperater.this) {
            ret = mSid > 0;

            if (!ret)
                Log.e(TAG, "isLegal mSid " + mSid + " mRole " + mRole);

        }
        if (!ret)
            callback.onFailed(-4);
        return ret;
    }

    /**
     * The sid a request was built with, read under the lock after checkInRoom passed. A leave in
     * between leaves it 0, and the request fails with -4 as checkInRoom would.
     */
    private static boolean checkSid(long sid, RoomOperateCallback callback) {
        if (sid <= 0) {
            callback.onFailed(-4);
            return false;
        }
        return true;
    }

    /**
     * Maps a response to the callback: onSuccess when isSuccess() holds, otherwise onFailed with
     * the server's own code.
     */
    private void processRes(BaseResponse res, RoomOperateCallback callback) {
        Log.i(TAG, "Res " + mChannelName + " " + mSid + " " + "processRes: " + res.toString());

        if (res.isSuccess()) {
            callback.onSuccess();
        } else {
            callback.onFailed(res.code);
        }

    }

    /**
     * Builds the request shared by switchToPrivateRoom and updateWhiteUids; uid and sid are copied
     * under the lock so both come from the same session, while the caller's sets are stored on the
     * request by reference.
     */
    private SetPrivateRoomReq generatesetPrivateRoomReq(int tokenVer, String token,
            boolean isAddWhiteList, Set<Long> addWhiteUids, Set<Long> delWhiteUids) {
        SetPrivateRoomReq req = new SetPrivateRoomReq();

        synchronized (this) {
            req.sid = mSid;
            req.uid = mUid;
        }
        req.accessTokenVer = tokenVer;
        req.accessToken = token;
        // Receives 0 from switchToPrivateRoom and 1 from updateWhiteUids.
        req.isAppendFlag = isAddWhiteList ? 1 : 0;

        req.addWhiteUidList = addWhiteUids;

        req.delWhiteUidList = delWhiteUids;

        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "Req " + mChannelName + " " + mSid + "generatesetPrivateRoomReq: " + req.toString());
        return req;
    }

    @Override
    public void switchToPrivateRoom(int tokenVer,
            String token,
            Set<Long> uids,
            final RoomOperateCallback callback) {

        if (checkInRoom(callback)) {
            // An empty uid set fails with -8 before any request is built or sent.
            if (uids.isEmpty()) {
                callback.onFailed(-8);
                return;
            }
            // Uses a fresh empty delete set because switching to private only supplies uids to
            // add.
            final SetPrivateRoomReq req = generatesetPrivateRoomReq(tokenVer, token, false, uids,
                    new HashSet<Long>());
            // Catches a leaveRoom that ran between checkInRoom and the copy of the sid.
            if (!checkSid(req.sid, callback)) {
                return;
            }


            Log.i(TAG, "Req " + mChannelName + " " + mSid + " " + "switchToPrivateRoom: " + req
                    .toString());

            mILbs.send(req, new LbsCallback<SetPrivateRoomRes>() {
                @Override
                protected void onRes(SetPrivateRoomRes res) {
                    processRes(res, callback);
                }
            });

        }
    }

    @Override
    public void updateWhiteUids(int tokenVer,
            String token,
            Set<Long> addWhiteUids,
            Set<Long> delWhiteUids,
            final RoomOperateCallback callback) {
        if (checkInRoom(callback)) {
            // Fails with -9 when the delete set contains the local uid, checked against the
            // current mUid before any request is built.
            if (delWhiteUids.contains(mUid)) {
                callback.onFailed(-9);
                return;
            }

            final SetPrivateRoomReq req = generatesetPrivateRoomReq(tokenVer, token, true,
                    addWhiteUids, delWhiteUids);
            if (!checkSid(req.sid, callback)) {
                return;
            }

            Log.i(TAG, "Req " + mChannelName + " " + mSid + " " + "updateWhiteList: " + req.toString());

            mILbs.send(req, new LbsCallback<SetPrivateRoomRes>() {
                @Override
                protected void onRes(SetPrivateRoomRes res) {
                    processRes(res, callback);
                }
            });
        }

    }

    @Override
    public void switchToPublicRoom(Set<Long> filterUids,
            int filterTime,
            Set<Long> backlistUids,
            final RoomOperateCallback callback) {
        // Sends no token, unlike the other operations; the filter uids, filter time and blacklist
        // uids go on the request as given.
        if (checkInRoom(callback)) {
            final SetPublicRoomReq req = new SetPublicRoomReq();
            synchronized (this) {
                req.sid = mSid;
                req.uid = mUid;
            }
            // Rechecks the copied sid before the remaining fields are filled, so nothing is sent
            // after a racing leaveRoom.
            if (!checkSid(req.sid, callback)) {
                return;
            }
            req.blockTime = filterTime;

            req.blockUidList = filterUids;

            req.blackUidList = backlistUids;

            req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

            Log.i(TAG, "Req " + mChannelName + " " + mSid + " " + "switchToPublicRoom: " + req
                    .toString());
            mILbs.send(req, new LbsCallback<SetPublicRoomRes>() {
                @Override
                protected void onRes(SetPublicRoomRes res) {
                    processRes(res, callback);
                }
            });

        }

    }

    @Override
    public void updateBlackList(int tokenVer,
            String token,
            Set<Long> addBlackList,
            Set<Long> delBlackList,
            final RoomOperateCallback callback) {
        if (checkInRoom(callback)) {
            // Unlike the private and public requests, the two sets are copied into the request's
            // own lists with addAll, so both must be non-null and later changes to them do not
            // affect the request.
            final UpdateRoomBlackListReq req = new UpdateRoomBlackListReq();

            synchronized (this) {
                req.owner = mUid;
                req.sid = mSid;
            }
            if (!checkSid(req.sid, callback)) {
                return;
            }
            req.tokenVer = tokenVer;
            req.token = token;
            req.addBlackList.addAll(addBlackList);
            req.delBlackList.addAll(delBlackList);
            req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

            Log.i(TAG, "Req " + mChannelName + " " + mSid + " " + "updateBlackList: " + req
                    .toString());

            mILbs.send(req, new LbsCallback<UpdateRoomBlackListRes>() {
                @Override
                protected void onRes(UpdateRoomBlackListRes res) {
                    processRes(res, callback);
                }
            });

        }

    }

    /**
     * Copies owner and sid under the lock the same way; kickUser passes kickAll 0 with the
     * caller's uids, and kickAll passes 1 with an empty set.
     */
    private KickUser generateKickUserReq(int tokenVer,
            String token,
            boolean isKickAll,
            int blockTime,
            Set<Long> uids) {
        final KickUser req = new KickUser();

        synchronized (this) {
            req.owner = mUid;
            req.sid = mSid;
        }
        req.blockTime = blockTime;
        req.kickAll = isKickAll ? 1 : 0;
        req.tokenVer = tokenVer;
        req.token = token;
        req.kickUids.addAll(uids);

        req.appId = mAVContext.getDeveloperInfo().getAppIdStr();

        Log.i(TAG, "Req " + mChannelName + " " + mSid + " " + "generateKickUserReq: " + req
                .toString());

        return req;
    }

    @Override
    public void kickUser(int tokenVer,
            String token,
            Set<Long> uids,
            int blockTime,
            final RoomOperateCallback callback) {
        // The uid set is not checked for emptiness here, unlike in switchToPrivateRoom.
        if (checkInRoom(callback)) {
            KickUser req = generateKickUserReq(tokenVer, token, false, blockTime, uids);
            if (!checkSid(req.sid, callback)) {
                return;
            }
            mILbs.send(req, new LbsCallback<KickUserRes>() {
                @Override
                protected void onRes(KickUserRes res) {
                    processRes(res, callback);
                }
            });
        }
    }

    @Override
    public void kickAll(int tokenVer,
            String token,
            int blockTime,
            final RoomOperateCallback callback) {
        if (checkInRoom(callback)) {
            // The uid list is empty because the kickAll flag alone selects the targets.
            KickUser req = generateKickUserReq(tokenVer, token, true, blockTime, new HashSet<Long>());
            if (!checkSid(req.sid, callback)) {
                return;
            }
            mILbs.send(req, new LbsCallback<KickUserRes>() {
                @Override
                protected void onRes(KickUserRes res) {
                    processRes(res, callback);
                }
            });
        }
    }


}
