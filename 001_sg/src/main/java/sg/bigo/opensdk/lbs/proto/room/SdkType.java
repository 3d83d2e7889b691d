package sg.bigo.opensdk.lbs.proto.room;

/**
 * Lists the SDK kinds, each with a fixed numeric code.
 */
public enum SdkType {
    LIVE_CDN(1),
    AV_SDK(2),
    SMS(3),
    VOICE_ROOM_SDK(4),
    RTC(5),
    RTM(6);

    private final int value;

    SdkType(int i) {
        value = i;
    }

    /**
     * Narrows the code to a byte; the values 1 through 6 fit unchanged.
     */
    public final byte val() {
        return (byte) value;
    }
}
