package sg.bigo.opensdk.rtm.internal;

import sg.bigo.opensdk.proto.ProtoMessage;

/**
 * Base exchange to describe a request <---> response pair.
 */
public interface Exchange<Req extends ProtoMessage, Res extends ProtoMessage> {

    /**
     * Get decisive string as identifier of a request.
     *
     * @return The request identifier
     */
    String getKey();

    /**
     * Check whether request identifier matches the given key
     *
     * @param key Request identifier
     * @return true if given key matches
     */
    boolean matchesKey(Object key);

    /**
     * The request this exchange sends; getResponse gives its reply.
     */
    Req getRequest();

    Res getResponse();

    /**
     * Handle response result if matches.
     *
     * @param res       The result to be set if exchange expects this result
     * @return true if the set operation happened
     */
    boolean handleResponse(final Res res);

    /**
     * Checks if the exchange action is completed.
     *
     * @return True if the action is completed, false otherwise
     */
    boolean isCompleted();

}
