/*
 * Plain holder pairing a one-byte code with host and path strings.
 */
package sg.bigo.opensdk.rtm.internal.header;

public final class AddressedMessage {
    public byte code;
    public String host;
    public String path;
}
