/*
 * Plain holder for a two-byte header made of subType and type.
 */
package sg.bigo.opensdk.rtm.internal.header;

public final class SmallHeader {
    public byte subType;
    public byte type;
}
