/*
 * Plain mutable holder for two byte fields, major and minor.
 */
package sg.bigo.opensdk.rtm.internal.header;

public final class ByteFlags {
    public byte major;
    public byte minor;
}
