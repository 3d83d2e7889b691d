/*
 * Contract for sending a proto request whose reply reaches an LbsCallback, plus close.
 */
package sg.bigo.opensdk.lbs.endpoint;

import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.ProtoMessage;

public interface LbsSender {
    <Req extends ProtoMessage, Res extends BaseResponse> void send(Req request, LbsCallback<Res> responseCallback);

    void close();
}
