/*
 * Defines the abstract entry point of the real-time messaging transport, and create() always
 * returns an LbsImpl built from the context, config provider and stat reporter. Callers set the
 * link and proxy listeners, check connection and login state, read session stats, send
 * request/response exchanges and close. When the class is first loaded, a static block registers
 * how the key exchange loads its native libraries and then warms that component up.
 */
package sg.bigo.opensdk.rtm.internal;

import android.content.Context;

import sg.bigo.common.annotation.NonNull;
import sg.bigo.opensdk.proto.ProtoMessage;
import sg.bigo.opensdk.rtm.internal.lbs.LbsEventListener;
import sg.bigo.opensdk.rtm.internal.lbs.LbsImpl;
import sg.bigo.opensdk.rtm.internal.lbs.LbsLinkListener;
import sg.bigo.opensdk.rtm.internal.stat.SessionStatManager;
import sg.bigo.opensdk.rtm.internal.stat.StatReporter;
import sg.bigo.opensdk.rtm.rtmexchangekey.ExchangeKeyConfig;
import sg.bigo.opensdk.rtm.rtmexchangekey.TcpNativeExchangeKeyImpl;

public abstract class RtmTransport {
    public static RtmTransport create(
            Context context,
            SdkConfigProvider provider,
            StatReporter reporter
    ) {
        return new LbsImpl(context, provider, reporter);
    }

    public abstract void setLbsConfig(LbsLinkListener handler);

    public abstract void setProxyConfig(LbsEventListener listener);

    public abstract boolean isConnected();

    public abstract boolean isLoggedIn();

    @NonNull
    public abstract SessionStatManager getStatus();

    public abstract <Req extends ProtoMessage, Res extends ProtoMessage>
    boolean send(Exchange<Req, Res> exchange);

    public abstract void close();

    // Registers the loader for the key exchange's native libraries.
    static {
        ExchangeKeyConfig.setListener(new ExchangeKeyConfig.LibraryLoader() {
            @Override
            public void load(String[] libraryNames) {
                // Loads only the first two names in the array, so the array passed in must hold at
                // least two entries.
                for (int i = 0; i < 2; i++) {
                    System.loadLibrary(libraryNames[i]);
                }
            }
        });
        // Runs after setListener so that the loader is already in place if warm-up loads native
        // libraries.
        TcpNativeExchangeKeyImpl.warmUp();
    }
}
