package sg.bigo.opensdk.lbs.proto.room;

/**
 * Kind of room a client joins, sent as SDKJoinChannel.roomType.
 */
public enum RoomType {
    COMMOM_ROOM(0);

    private final int value;

    RoomType(int i) {
        value = i;
    }

    public final int val() {
        return value;
    }
}
