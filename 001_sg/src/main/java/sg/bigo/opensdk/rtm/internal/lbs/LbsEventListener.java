package sg.bigo.opensdk.rtm.internal.lbs;

/**
 * Reports each request sent (uri, size) and each response or timeout (uri, timed out).
 */
public interface LbsEventListener {
    void onRequest(int uri, int length);

    void onResponse(int uri, boolean timeout);
}
