package sg.lorlelia.beautysdk.render;

import java.util.List;

/**
 * A node made of other nodes; TextureCache.visitAll also visits its children.
 */
public abstract class RenderGroup implements RenderNode {
    public abstract List<RenderNode> getChildren();
}
