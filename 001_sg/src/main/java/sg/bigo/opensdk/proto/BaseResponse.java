/*
 * Treats a response as successful when its code is 200 or 0.
 */
package sg.bigo.opensdk.proto;

public abstract class BaseResponse implements ProtoMessage {
    public int code;

    public final boolean isSuccess() {
        return 200 == code || 0 == code;
    }
}
