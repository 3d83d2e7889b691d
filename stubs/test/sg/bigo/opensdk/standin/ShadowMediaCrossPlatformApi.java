package sg.bigo.opensdk.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;

import com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi;

/**
 * Robolectric shadow standing in for the native factory of MediaCrossPlatformApi (the media
 * engine library): instance() hands out one proxy object built around a non-zero handle, so the
 * Java calls behind it run; the proxy's own natives stay Robolectric's no-ops.
 */
@Implements(className = "com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi$CppProxy")
public class ShadowMediaCrossPlatformApi {
    private static final long NATIVE_HANDLE = 1L;
    private static MediaCrossPlatformApi proxy;

    @Implementation
    protected static synchronized MediaCrossPlatformApi instance() throws Exception {
        if (proxy == null) {
            Class<?> proxyClass =
                    Class.forName("com.ralbevan.mobile.mediasdk.MediaCrossPlatformApi$CppProxy");
            Constructor<?> constructor = proxyClass.getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            proxy = (MediaCrossPlatformApi) constructor.newInstance(NATIVE_HANDLE);
        }
        return proxy;
    }
}
