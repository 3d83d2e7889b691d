package sg.bigo.opensdk.lbs.proto;

/**
 * Bits of SDKJoinChannel.flag: the role the client joins as, and the platform it runs on.
 */
public enum ChannelFlag {
    owner((short) 0x01),
    audience((short) 0x02),
    flag_audience_can_open_room((short) 0x04),
    iOSAndroidFlag((short) 0x10);

    public final short value;

    ChannelFlag(short value) {
        this.value = value;
    }
}
