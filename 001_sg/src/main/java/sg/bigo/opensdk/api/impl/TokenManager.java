/*
 * Schedules two one-shot tasks on the RTM handler from a token lifetime given in seconds: a
 * warning that fires MIN_TOKEN_EXPIRE_TIME seconds before expiry, and an expiry task that fires at
 * expiry. Each reschedule, verify error or stop first removes both pending tasks, so only the most
 * recent schedule can fire. The warning reports onTokenPrivilegeWillExpire. The expiry task
 * requests a new token, records a statistics event and leaves the channel.
 */
package sg.bigo.opensdk.api.impl;

import sg.bigo.opensdk.api.ITokenManager;
import sg.bigo.opensdk.stat.device.UserEvent;
import sg.bigo.opensdk.utils.HandlerHolder;

public class TokenManager implements ITokenManager {
    /**
     * The number of seconds before expiry at which the warning fires; it is also passed as the
     * value of the warning's statistics event.
     */
    public static final int MIN_TOKEN_EXPIRE_TIME = 30;
    private final TokenTimer mTokenWillExpireTask;
    private final TokenTimer mTokenExpireTask;
    private AVContext mAvContext;

    public TokenManager(AVContext avContext) {
        mAvContext = avContext;
        mTokenWillExpireTask = new TokenTimer(true, "", mAvContext);
        mTokenExpireTask = new TokenTimer(false, "", mAvContext);
    }

    @Override
    public void onTokenVerifyError(String token) {
        HandlerHolder.getRtmHandler().removeCallbacks(mTokenWillExpireTask);
        HandlerHolder.getRtmHandler().removeCallbacks(mTokenExpireTask);

        mTokenWillExpireTask.setToken(token);
        mTokenExpireTask.setToken(token);
    }


    @Override
    public void updateTokenExpireTask(String token, int expiry) {
        HandlerHolder.getRtmHandler().removeCallbacks(mTokenWillExpireTask);
        HandlerHolder.getRtmHandler().removeCallbacks(mTokenExpireTask);

        mTokenExpireTask.setToken(token);
        mTokenWillExpireTask.setToken(token);

        // For example, with expiry 120 the warning is posted at (120-30)*1000 = 90000 ms and the
        // expiry task at 120000 ms.
        HandlerHolder.getRtmHandler().postDelayed(mTokenWillExpireTask, (expiry - MIN_TOKEN_EXPIRE_TIME) * 1000);
        HandlerHolder.getRtmHandler().postDelayed(mTokenExpireTask, expiry * 1000);
    }

    @Override
    public void stopCheckTask() {
        HandlerHolder.getRtmHandler().removeCallbacks(mTokenWillExpireTask);
        HandlerHolder.getRtmHandler().removeCallbacks(mTokenExpireTask);

    }

    /**
     * A single Runnable per role is reused across schedules; keeping the same instance is what
     * lets removeCallbacks cancel it, and setToken only changes which token it reports.
     */
    public final static class TokenTimer implements Runnable {
        private boolean mIsWarning;
        private String mToken;
        private AVContext mAvContext;

        public TokenTimer(boolean isWarning, String token, AVContext avContext) {
            mIsWarning = isWarning;
            mToken = token;
            mAvContext = avContext;
        }

        public final void setToken(String newToken) {
            mToken = newToken;
        }

        @Override
        public final void run() {
            if (mIsWarning) {
                mAvContext.getAVEngineCallback().onTokenPrivilegeWillExpire(mToken);
                mAvContext.getStatisticsManager().notifyEvent(UserEvent.factory
                        .createEvent(mToken, (short) 3, TokenManager
                                .MIN_TOKEN_EXPIRE_TIME));
            } else {
                mAvContext.getAVEngineCallback().onRequestToken();
                mAvContext.getStatisticsManager()
                        .notifyEvent(UserEvent.factory
                                .createEvent(mToken, (short) 2, 0));
                //Leave the channel when the token expires.
                mAvContext.getChannelManager().leaveChannel();
            }

        }
    }

}
