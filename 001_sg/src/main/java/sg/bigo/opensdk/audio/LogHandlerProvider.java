package sg.bigo.opensdk.audio;

import com.ralbevan.mobile.util.Logger;

import sg.bigo.opensdk.utils.Log;

/**
 * Hands the media engines one log sink: the lines their native side writes go to the SDK log.
 */
public final class LogHandlerProvider {

    private static final Logger.LogSink LOG_HANDLER = (tag, msg) -> Log.i(tag, msg);

    private LogHandlerProvider() {
    }

    public static Logger.LogSink getLogHandler() {
        return LOG_HANDLER;
    }
}
