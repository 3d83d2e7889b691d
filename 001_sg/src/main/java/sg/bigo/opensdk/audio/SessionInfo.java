/*
 * A plain holder for a session key given at construction, with start and end times that callers
 * set.
 */
package sg.bigo.opensdk.audio;

public final class SessionInfo {
    public long startTime;
    public long endTime;
    public String sessionKey;

    public SessionInfo(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
