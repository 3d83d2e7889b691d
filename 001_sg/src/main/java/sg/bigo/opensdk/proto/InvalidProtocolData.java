package sg.bigo.opensdk.proto;

/**
 * Thrown when a buffer cannot be read back into a proto message.
 */
public class InvalidProtocolData extends Exception {
    public InvalidProtocolData(Throwable cause) {
        super(cause);
    }
}
