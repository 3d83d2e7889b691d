/*
 * Singleton holding a shared ParamStore and a list of render nodes. The nested Holder class
 * creates INSTANCE on first access, and the private constructor blocks other instances.
 */
package sg.lorlelia.beautysdk;

import java.util.List;

import sg.lorlelia.beautysdk.render.RenderNode;

public final class SdkRegistry {
    ParamStore store = new ParamStore();
    List<RenderNode> renderers;

    /**
     * Goes through ParamStore.put, which takes the store's write lock.
     */
    public final void setValue(final String key, final Object value) {
        store.put(key, value);
    }

    private SdkRegistry() {
    }

    static final class Holder {
        static final SdkRegistry INSTANCE = new SdkRegistry();
    }
}
