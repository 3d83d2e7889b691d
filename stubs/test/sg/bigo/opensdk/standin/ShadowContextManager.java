package sg.bigo.opensdk.standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.lorlator.mobile.sharedcontext.ContextManager;

/**
 * Robolectric shadow standing in for the shared-context natives of ContextManager (the
 * sharedcontext library): each create hands out a new handle and keeps it live until it is
 * released; makeCurrent answers EGL_SUCCESS (0x3000) for a live handle and EGL_BAD_CONTEXT
 * (0x3006) for any other. The other natives stay Robolectric's no-ops.
 */
@Implements(ContextManager.class)
public class ShadowContextManager {
    private static final int EGL_SUCCESS = 0x3000;
    private static final int EGL_BAD_CONTEXT = 0x3006;
    private static final Set<Long> live = ConcurrentHashMap.newKeySet();
    private static final AtomicLong nextHandle = new AtomicLong(0);

    private static long create() {
        long handle = nextHandle.incrementAndGet();
        live.add(handle);
        return handle;
    }

    @Implementation
    protected static long native_createSharedWindowContext(Object surface) {
        return surface != null ? create() : 0L;
    }

    @Implementation
    protected static long native_createSharedPbufferContext(int width, int height) {
        return width > 0 && height > 0 ? create() : 0L;
    }

    @Implementation
    protected static long native_createSharedContext() {
        return create();
    }

    @Implementation
    protected static boolean native_releaseSharedContext(long ctxHandle) {
        return live.remove(ctxHandle);
    }

    @Implementation
    protected static int native_makeCurrent(long ctxHandle) {
        return live.contains(ctxHandle) ? EGL_SUCCESS : EGL_BAD_CONTEXT;
    }
}
