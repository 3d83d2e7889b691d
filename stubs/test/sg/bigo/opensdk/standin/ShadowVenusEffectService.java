package sg.bigo.opensdk.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.lorlator.mobile.venus.VenusEffectService;

/**
 * Robolectric shadow standing in for VenusEffectService.requestCommInternal (the venus library's
 * resource request, which replies "<status>*<body>"): no resource server is reachable under the
 * tests, so every request is answered as one that could not be sent, status -1 with an empty
 * body. The other natives stay Robolectric's no-ops.
 */
@Implements(VenusEffectService.class)
public class ShadowVenusEffectService {
    private static final int NOT_SENT = -1;

    @Implementation
    protected static String requestCommInternal(String contentInfo) {
        return NOT_SENT + "*";
    }
}
