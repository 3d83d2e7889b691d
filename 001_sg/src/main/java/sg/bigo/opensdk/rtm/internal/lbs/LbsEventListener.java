package sg.bigo.opensdk.rtm.internal.lbs;

/**
 * Reports an event code with either an int or a boolean value.
 */
public interface LbsEventListener {
    void onEvent(int event, int value);

    void onEvent(int event, boolean value);
}
