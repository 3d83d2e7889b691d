/*
 * Adapts one request and its LbsCallback to the Exchange interface under a string key. Fetching
 * the request starts the callback's timer. A response of any kind is forwarded to the callback.
 * isCompleted reports a failure by sending a fresh response with code -1.
 */
package sg.bigo.opensdk.lbs.endpoint;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.proto.BaseResponse;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.rtm.internal.Exchange;

public final class LbsRequest<Req extends ProtoMessage, Res extends BaseResponse> implements Exchange {
    @NonNull
    private final Req request;
    @NonNull
    private final LbsCallback<Res> callback;
    @NonNull
    private final String key;

    LbsRequest(@NonNull String key, @NonNull Req request, @NonNull LbsCallback<Res> callback) {
        this.request = request;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public boolean matchesKey(Object o) {
        // Always returns false, so matching by object never selects this exchange.
        return false;
    }

    @Override
    public Req getRequest() {
        // The start time is reset on every fetch, so the elapsed time counts from the most recent
        // call.
        callback.markStart();
        return this.request;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleResponse(ProtoMessage res) {
        ((LbsCallback) this.callback).onResponse((BaseResponse) res);
        return true;
    }

    @SuppressWarnings("unchecked")
    private Res newResponse() {
        // The response object comes from the callback's getNewInstance. The unchecked cast assumes
        // it has the type Res.
        return (Res) this.callback.getNewInstance();
    }

    @Override
    public ProtoMessage getResponse() {
        return newResponse();
    }

    // delivers an empty response with code -1 to the callback
    @Override
    public boolean isCompleted() {
        Res res = newResponse();
        res.code = -1;
        this.callback.onResponse(res);
        // Each call creates and delivers another response.
        return true;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
