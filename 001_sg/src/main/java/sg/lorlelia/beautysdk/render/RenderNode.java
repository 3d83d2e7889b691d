package sg.lorlelia.beautysdk.render;

import sg.lorlelia.beautysdk.ParamStore;

/**
 * One step of the texture render chain. prepare runs for every node before any node renders;
 * render takes the previous node's output texture and returns its own output, or the input
 * unchanged when it has nothing to do. GL calls must run on the render thread.
 */
public interface RenderNode {
    boolean supports(ParamStore params);

    void prepare(ParamStore params, int width, int height);

    int render(ParamStore params, int texture, int width, int height);

    void release();

    void stop();

    void clearRenderState(ParamStore params);
}
