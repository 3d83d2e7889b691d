package sg.lorlelia.beautysdk.render;

import java.util.List;

import sg.lorlelia.beautysdk.ParamStore;

/**
 * Head of a node list that holds the list itself. It draws nothing: the input texture passes
 * through it to the nodes after it, and it supports a store only when one of them does.
 */
public final class RenderChain implements RenderNode {
    private final List<RenderNode> nodes;

    public RenderChain(List<RenderNode> nodes) {
        this.nodes = nodes;
    }

    @Override
    public boolean supports(ParamStore params) {
        for (RenderNode node : nodes) {
            if (node != this && node.supports(params)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void prepare(ParamStore params, int width, int height) {
    }

    @Override
    public int render(ParamStore params, int texture, int width, int height) {
        return texture;
    }

    @Override
    public void release() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void clearRenderState(ParamStore params) {
    }

    @Override
    public String toString() {
        return "RenderChain{size=" + nodes.size() + "}";
    }
}
