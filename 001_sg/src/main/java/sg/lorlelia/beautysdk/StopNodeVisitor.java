/*
 * Visitor that calls stop on each RenderNode passed to visit, holding the SdkRegistry given at
 * construction.
 */
package sg.lorlelia.beautysdk;

import sg.lorlelia.beautysdk.render.RenderNode;
import sg.lorlelia.beautysdk.util.TextureCache;

final class StopNodeVisitor extends TextureCache.NodeVisitor<RenderNode> {
    final SdkRegistry registry;

    StopNodeVisitor(SdkRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void visit(RenderNode node) {
        node.stop();
    }
}
