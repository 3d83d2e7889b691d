/*
 * Plain holder pairing a type byte with a raw byte payload.
 */
package sg.bigo.opensdk.rtm.internal.header;

public final class Payload {
    public byte type;
    public byte[] payload;
}
