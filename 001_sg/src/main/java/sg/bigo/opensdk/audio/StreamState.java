package sg.bigo.opensdk.audio;

import java.util.concurrent.atomic.AtomicLong;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.common.annotation.Nullable;
import sg.bigo.opensdk.api.impl.Constants;
import sg.bigo.opensdk.api.struct.UserInfo;

/**
 * Streaming-media stream info.
 */
public class StreamState {

    private static final String LOG_TAG = Constants.getLogTag(StreamState.class);
    @Nullable
    public SessionInfo session;
    /**
     * state is 0 until startSession sets it to 1, and markConnected sets it to 2. Writes happen
     * under the instance lock. volatile lets reads outside the lock see the latest value.
     */
    public volatile int state = 0;
    @NonNull
    public String channelName = "";
    public long sid;
    public long uid;

    public int appId;
    public int joinTimestamp;
    public int mode = 1;
    public int role = 0;
    public boolean enabled = true;
    public boolean isMultiSdkChannel;
    public String token = "";
    public UserInfo userInfo = new UserInfo(0, "");
    private int lastError = -1;
    public volatile long sessionId;
    /**
     * This counter is static, so session ids never repeat across StreamState instances in one
     * process.
     */
    private static AtomicLong sessionCounter = new AtomicLong(0);

    public final synchronized int getState() {
        return state;
    }

    /**
     * Sets state to 1, assigns a new session id and stores the channel name.
     */
    public final synchronized void startSession(String channel) {
        state = 1;
        // incrementAndGet makes the first session id 1, so a sessionId of 0 means no session has
        // started yet.
        sessionId = sessionCounter.incrementAndGet();
        channelName = channel;
    }

    public final synchronized void markConnected() {
        state = 2;
    }

    /**
     * A sid of 0 is treated as unset.
     */
    public final boolean hasSid() {
        return sid != 0;
    }

    /**
     * role 0 is the audience and role 1 the broadcaster. Any other value counts as neither.
     */
    public final boolean isAudience() {
        return role == 0;
    }

    public final boolean isBroadcaster() {
        return role == 1;
    }

    public final synchronized SessionInfo getSession() {
        return session;
    }

    public final synchronized void setSession(SessionInfo info) {
        session = info;
    }

}
