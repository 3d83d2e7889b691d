/*
 * Plain mutable holder for packet header fields, with token preallocated as a four-byte array.
 */
package sg.bigo.opensdk.rtm.internal.header;

public final class PacketHeader {
    public byte version;
    public byte kind;
    public byte mode;
    public byte status;
    public String name;
    public byte[] token = new byte[4];
    public int seq;
}
