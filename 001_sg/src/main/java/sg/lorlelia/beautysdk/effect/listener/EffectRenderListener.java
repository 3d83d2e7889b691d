package sg.lorlelia.beautysdk.effect.listener;

import sg.lorlelia.beautysdk.ParamStore;
import sg.lorlelia.beautysdk.render.RenderNode;

/**
 * An effect that sits in the render node list. The node calls map onto the effect's own:
 * supports = shouldRender, prepare = updateParams and render = process, both only while the
 * effect wants to render, and release = detachFromGl.
 */
public interface EffectRenderListener extends RenderNode {
    boolean shouldRender(ParamStore params);

    void updateParams(ParamStore params, int width, int height);

    int process(ParamStore params, int texture, int width, int height);

    void detachFromGl();

    void attach();

    @Override
    default boolean supports(ParamStore params) {
        return shouldRender(params);
    }

    @Override
    default void prepare(ParamStore params, int width, int height) {
        if (shouldRender(params)) {
            updateParams(params, width, height);
        }
    }

    @Override
    default int render(ParamStore params, int texture, int width, int height) {
        return shouldRender(params) ? process(params, texture, width, height) : texture;
    }

    @Override
    default void release() {
        detachFromGl();
    }

    @Override
    default void stop() {
    }

    @Override
    default void clearRenderState(ParamStore params) {
    }
}
