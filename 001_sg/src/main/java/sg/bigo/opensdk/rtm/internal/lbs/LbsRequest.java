package sg.bigo.opensdk.rtm.internal.lbs;

import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.rtm.internal.Exchange;
import sg.bigo.opensdk.rtm.internal.RequestCallback;

/**
 * One queued exchange of LbsImpl. Running it sends the request over the LBS link; its response,
 * or the timeout, goes back to the exchange.
 */
final class LbsRequest<Req extends ProtoMessage, Res extends ProtoMessage> implements Runnable, Exchange<Req, Res> {
    /**
     * The stat session the request was sent under; a connect started for it uses the same label.
     */
    final String label;
    private final LbsImpl impl;
    private final Exchange<Req, Res> exchange;

    LbsRequest(String key, LbsImpl impl, Exchange<Req, Res> exchange) {
        this.label = key;
        this.impl = impl;
        this.exchange = exchange;
    }

    @Override
    public void run() {
        final Req request = exchange.getRequest();
        if (impl.callback != null) {
            impl.callback.onRequest(request.uri(), request.size());
        }
        impl.sendMessage(request, new RequestCallback<Res>() {
            @Override
            protected Res createNewInstance() {
                return exchange.getResponse();
            }

            @Override
            public void onResponse(Res res) {
                if (impl.callback != null) {
                    impl.callback.onResponse(res.uri(), false);
                }
                exchange.handleResponse(res);
            }

            @Override
            public void onTimeout() {
                if (impl.callback != null) {
                    impl.callback.onResponse(getResUri(), true);
                }
                exchange.isCompleted();
            }
        });
    }

    /**
     * A request dropped before it was sent ends the way a timed-out one does.
     */
    void onFinished(boolean success) {
        if (!success) {
            exchange.isCompleted();
        }
    }

    @Override
    public String getKey() {
        return exchange.getKey();
    }

    @Override
    public boolean matchesKey(Object key) {
        return exchange.matchesKey(key);
    }

    @Override
    public Req getRequest() {
        return exchange.getRequest();
    }

    @Override
    public Res getResponse() {
        return exchange.getResponse();
    }

    @Override
    public boolean handleResponse(Res res) {
        return exchange.handleResponse(res);
    }

    @Override
    public boolean isCompleted() {
        return exchange.isCompleted();
    }

    @Override
    public String toString() {
        return "LbsRequest{label=" + label + ", key=" + getKey() + "}";
    }
}
