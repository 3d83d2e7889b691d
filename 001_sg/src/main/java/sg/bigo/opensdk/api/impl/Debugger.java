/*
 * Backs the SDK's debug interface. enableDebug sets the global debug flag and installs a logging
 * adapter that forwards to Logger, or installs null when disabled. It then syncs Logger's own
 * enabled state. setLogger and getLoger pass straight through to Log. printDebugInfo builds a
 * line-per-field text dump of the stream state, statistics and audio and video versions, and
 * getDeveloperMock returns the DeveloperMock built once in the constructor.
 */
package sg.bigo.opensdk.api.impl;

import android.content.Context;
import android.text.TextUtils;

import com.ralbevan.mobile.util.Logger;

import sg.bigo.opensdk.api.IAVContext;
import sg.bigo.opensdk.api.IDebuggerEx;
import sg.bigo.opensdk.api.IDeveloperMock;
import sg.bigo.opensdk.api.IStatisticsManager;
import sg.bigo.opensdk.api.struct.UserInfo;
import sg.bigo.opensdk.audio.AudioService;
import sg.bigo.opensdk.audio.SessionInfo;
import sg.bigo.opensdk.audio.StreamState;
import sg.bigo.opensdk.audio.VideoService;
import sg.bigo.opensdk.utils.Log;

/**
 * Debugger
 * 辅助开发的工具类
 */
public class Debugger implements IDebuggerEx {

    private static final String TAG = "Debugger";

    private final IAVContext mAvContext;
    private final DeveloperMock mDeveloperMock;

    /**
     * The DeveloperMock shares this object's context and lives as long as this object does.
     */
    Debugger(IAVContext avContext, Context context) {
        mAvContext = avContext;
        mDeveloperMock = new DeveloperMock(avContext, context);
    }

    /**
     * 是否打开debug信息输出
     *
     * @param enable ：是否启动debug信息输出
     */
    @Override
    public void enableDebug(final boolean enable) {
        Constants.DEBUG_ENABLED = enable;

        // Stays null when debug is off, so null is what gets installed as the logger below.
        Log.ILog i = null;
        if (Constants.DEBUG_ENABLED) {
            i = new Log.ILog() {

                @Override
                public void v(String tag, String msg) {
                    // Tags of 23 or more characters are cut to their first 22. For example,
                    // "AV_SDK_ChannelUserManager" (25) becomes "AV_SDK_ChannelUserMana". Every
                    // method of this adapter applies the same rule.
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.verbose(tag, msg);
                }

                @Override
                public void v(String tag, String msg, Throwable tr) {
                    // The overloads that take a Throwable forward only the tag and message to
                    // Logger.
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.verbose(tag, msg);
                }

                @Override
                public void i(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.info(tag, msg);
                }

                @Override
                public void i(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.info(tag, msg);
                }

                @Override
                public void d(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.debug(tag, msg);
                }

                @Override
                public void d(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.debug(tag, msg);
                }

                @Override
                public void w(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.warn(tag, msg);
                }

                @Override
                public void w(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.warn(tag, msg);
                }

                @Override
                public void e(String tag, String msg) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.error(tag, msg);
                }

                @Override
                public void e(String tag, String msg, Throwable tr) {
                    if (tag.length() >= 23) {
                        tag = tag.substring(0, 22);
                    }
                    Logger.error(tag, msg);
                }
            };
        }
        // The adapter is installed before reInitTobLogIfNeed switches Logger on or off.
        mAvContext.getDebugger().setLogger(i);
        reInitTobLogIfNeed();


    }

    @Override
    public void reInitTobLogIfNeed() {
        // Mirrors Constants.DEBUG_ENABLED into Logger, so calling it after the flag changes keeps
        // both in step.
        Logger.setEnabled(Constants.DEBUG_ENABLED);
    }

    @Override
    public void setLogger(Log.ILog loger) {
        Log.setLog(loger);
    }

    @Override
    public Log.ILog getLoger() {
        return Log.getLoger();
    }

    @Override
    public String printDebugInfo() {
        StreamState state = mAvContext.getMediaSdkState();
        AudioService audioService = mAvContext.getAudioService();
        VideoService videoService = mAvContext.getVideoService();
        UserInfo userInfo = state.userInfo;
        StringBuilder sb = new StringBuilder();
        // userInfo may be null, and then the account line is omitted; the remaining fields are
        // always written.
        if (userInfo != null) {
            sb.append("UserAccount ").append(userInfo.userAccount).append("\n");
        }
        sb.append("ownerUid ").append(state.uid).append("\n");
        sb.append("ChannelName ").append(state.channelName).append("\n");
        sb.append("Sid ").append(state.sid).append("\n");

        SessionInfo pkInfo = state.getSession();
        // PK lines appear only when a session exists and its sessionKey is non-empty.
        if (pkInfo != null && !TextUtils.isEmpty(pkInfo.sessionKey)) {
            sb.append("PKChannelName ").append(pkInfo.sessionKey).append("\n");
            sb.append("PKSid ").append(pkInfo.endTime).append("\n");
        }
        IStatisticsManager statisticsManager = mAvContext.getStatisticsManager();
        // The statistics manager appends into the same builder. The audio and then the video
        // version strings follow, with no separator added here.
        statisticsManager.dump(sb);
        String audioVersion = audioService.getAudioVersion();
        sb.append(audioVersion);
        String videoVersion = videoService.getVideoVersion();
        sb.append(videoVersion);
        return sb.toString();
    }

    @Override
    public IDeveloperMock getDeveloperMock() {
        return mDeveloperMock;
    }
}
