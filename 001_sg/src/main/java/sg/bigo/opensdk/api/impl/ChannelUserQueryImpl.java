/*
 * Serves paged requests for the channel's user list, running at most one request at a time through
 * the audio or video service. query files the callback under its page index, and tryDoPendingQuery
 * starts the oldest pending page once either service is connected. handleResult or handleTimeout
 * then completes that page's callbacks and starts the next. Connection changes from both services
 * also retry the queue, and leaving the channel fails everything pending. Every entry point is
 * synchronized on this object, and callbacks run while that lock is held.
 */
package sg.bigo.opensdk.api.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IChannelCallback;
import sg.bigo.opensdk.api.callback.OnChannelUsersCallback;
import sg.bigo.opensdk.utils.Log;

class ChannelUserQueryImpl {

    private static final String TAG = "ChannelUserQueryImpl";

    /**
     * Marks that no request is in flight. It is also the error code passed to onFailed on a
     * timeout or a leave.
     */
    private static final int PAGE_NONE = -1;

    private IAVContext mIAVContext;

    /**
     * Map of pending query task<pageIdx, callbacks>
     */
    private Map<Integer, List<OnChannelUsersCallback>> mPendingQuery = new LinkedHashMap<>();

    private boolean mMSConnected;
    private boolean mVSConnected;

    /**
     * Page whose request is in flight; while it is not PAGE_NONE, no new request is started.
     */
    private int mQueryingPageIdx = PAGE_NONE;

    ChannelUserQueryImpl(ChannelManager channelManager, IAVContext context) {
        mIAVContext = context;
        channelManager.addChannelCallback(new IChannelCallback.Simple() {
            @Override
            public void onLeaveChannel() {
                ChannelUserQueryImpl.this.handleLeaveChannel();
            }
        });

        context.getAudioService().setConnectListener(this::onMSConnectedStateChanged);
        context.getVideoService().setConnectListener(this::onVSConnectedStateChanged);
    }

    synchronized void query(int pageIdx, @NonNull OnChannelUsersCallback callback) {
        Log.i(TAG, "query: " + pageIdx);

        List<OnChannelUsersCallback> callbacks = mPendingQuery.get(pageIdx);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mPendingQuery.put(pageIdx, callbacks);
        }
        callbacks.add(callback);

        tryDoPendingQuery();
    }

    private void doQuery(int pageIdx) {
        long sid = mIAVContext.getMediaSdkState().sid;
        Log.i(TAG, "doQuery: " + pageIdx);

        // The audio connection is preferred. If neither service is connected, nothing is sent and
        // the page stays pending until a connect change retries.
        if (mMSConnected) {
            mIAVContext.getAudioService().setUserLevel(sid, pageIdx);
            mQueryingPageIdx = pageIdx;
        } else if (mVSConnected) {
            mIAVContext.getVideoService().setUserLevel(sid, pageIdx);
            mQueryingPageIdx = pageIdx;
        }
    }

    /**
     * result format:
     * s - sid
     * l - page_index
     * l - total_page
     * l - res_code
     * l list - response uids
     *
     * @param result
     */
    synchronized void handleResult(long[] result) {
        // Cleared first, so any result, even a rejected one, ends the in-flight state and a later
        // query or connect change can send again.
        mQueryingPageIdx = PAGE_NONE;

        if (result == null || result.length < 4) {
            Log.e(TAG, "handleResult params invalid: " + Arrays.toString(result));
            return;
        }

        long sid = result[0];
        int pageIdx = (int) result[1];
        int totalPage = (int) result[2];
        int resCode = (int) result[3];
        Log.i(TAG, "handleResult, sid: " + sid + ","
                + "pageIdx: " + pageIdx + ","
                + "totalPage: " + totalPage + ","
                + "resCode: " + resCode + ","
                + "size: " + (result.length - 4));
        // A result for another sid fails and drops every pending callback through
        // handleLeaveChannel, not just this page's.
        if (sid != mIAVContext.getMediaSdkState().sid) {
            Log.e(TAG, "sid not equal, "
                    + "result sid: " + sid
                    + ", current sid: " + mIAVContext.getMediaSdkState().sid);
            handleLeaveChannel();
            return;
        }

        // A page missing here, for example one already failed by a timeout, is ignored and the
        // next pending page is tried.
        List<OnChannelUsersCallback> callbacks = mPendingQuery.remove(pageIdx);
        if (callbacks == null) {
            Log.e(TAG, "can not find pending callback for page: " + pageIdx);
            tryDoPendingQuery();
            return;
        }

        // Example: result {sid, 0, 3, 200, 11, 12} calls onSuccess(0, 3, [11, 12]) on every
        // callback for page 0. Any other resCode goes to onFailed unchanged.
        if (resCode == 200) {
            List<Long> uids = new ArrayList<>();
            for (int i = 4; i < result.length; i++) {
                uids.add(result[i]);
            }
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onSuccess(pageIdx, totalPage, uids);
            }
        } else {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(resCode);
            }
        }

        tryDoPendingQuery();
    }

    synchronized void handleTimeout(long[] uri) {
        Log.e(TAG, "handleTimeout: " + Arrays.toString(uri) + ", querying page: " + mQueryingPageIdx);

        // The uri array is only logged; the timeout always applies to the page currently in
        // flight.
        if (mQueryingPageIdx == PAGE_NONE) {
            return;
        }

        List<OnChannelUsersCallback> callbacks = mPendingQuery.remove(mQueryingPageIdx);
        if (callbacks != null) {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(PAGE_NONE);
            }
        }
        mQueryingPageIdx = PAGE_NONE;

        tryDoPendingQuery();
    }

    private synchronized void onMSConnectedStateChanged(boolean connected) {
        mMSConnected = connected;
        tryDoPendingQuery();
    }

    private synchronized void onVSConnectedStateChanged(boolean connected) {
        mVSConnected = connected;
        tryDoPendingQuery();
    }

    /**
     * Not synchronized itself, but each caller is a synchronized method, so it runs under the same
     * lock.
     */
    private void tryDoPendingQuery() {
        if (mQueryingPageIdx == PAGE_NONE && !mPendingQuery.isEmpty()) {
            if (mVSConnected || mMSConnected) {
                Iterator<Map.Entry<Integer, List<OnChannelUsersCallback>>> it =
                        mPendingQuery.entrySet().iterator();
                if (it.hasNext()) {
                    Map.Entry<Integer, List<OnChannelUsersCallback>> first = it.next();
                    doQuery(first.getKey());
                }
            }
        }
    }

    private synchronized void handleLeaveChannel() {
        for (List<OnChannelUsersCallback> callbacks : mPendingQuery.values()) {
            for (OnChannelUsersCallback callback : callbacks) {
                callback.onFailed(PAGE_NONE);
            }
        }

        mPendingQuery.clear();
        mQueryingPageIdx = PAGE_NONE;
    }
}
