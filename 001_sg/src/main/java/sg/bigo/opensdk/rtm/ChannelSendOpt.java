package sg.bigo.opensdk.rtm;

/**
 * How a request goes out: over the TCP link, or ensured (resent until answered).
 */
public enum ChannelSendOpt {
    CHANNEL_TCP_SEND,
    CHANNEL_ENSURE_SEND
}
