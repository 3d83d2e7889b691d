package sg.bigo.opensdk.proto;

/**
 * <p> Interface for proto message, which can be (un)marshalled
 */
public interface ProtoMessage extends Marshallable {
    int uri();

    int seq();

    /**
     * Paired with seq(), which reads back the sequence value this sets.
     */
    void setSeq(int seq);
}
