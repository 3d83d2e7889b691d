/*
 * Static helpers for a shared map of integer lists keyed by size, and for walking render trees.
 * cacheTexture appends a value under a "WxHx4" key, and releaseAll passes every stored value to
 * glDeleteTextures before clearing the map, so it must run on a thread with the GL context
 * current. visitAll walks RenderNode lists depth first, descending into RenderGroup children.
 */
package sg.lorlelia.beautysdk.util;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.render.RenderGroup;
import sg.lorlelia.beautysdk.render.RenderNode;

public final class TextureCache {

    private static HashMap<String, List<Integer>> textureIdsBySize = new HashMap();
    private static final HashMap<String, List<FrameBuffer2>> cachedTextures = new HashMap();

    public static void cacheTexture(int width, int height, int size) {
        // The last part of the key is always 4, so 720 by 1280 maps to "720x1280x4".
        String key = width + "x" + height + "x" + 4;
        List textures = textureIdsBySize.get(key);

        if (textures == null) {
            textures = new ArrayList();
        }

        // The size argument itself is stored in the list, and duplicates are kept.
        textures.add(size);
        textureIdsBySize.put(key, textures);
    }

    /**
     * Null or empty lists are skipped; the map is cleared only after every list has been visited.
     */
    public static void releaseAll() {
        Iterator iterator = textureIdsBySize.values().iterator();

        while (true) {
            List textures;

            do {
                if (!iterator.hasNext()) {
                    textureIdsBySize.clear();
                    return;
                }

                textures = (List) iterator.next();
            } while (isNullOrEmpty(textures));

            Iterator textureIterator = textures.iterator();

            while (textureIterator.hasNext()) {
                int textureId = ((Integer) textureIterator.next()).intValue();
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
        }
    }

    /**
     * Pre-order: each node is visited before its children, and nested groups recurse.
     */
    public static <T extends RenderNode> void visitAll(List<T> renderNodes, TextureCache.NodeVisitor<T> visitor) {
        if (!isNullOrEmpty(renderNodes)) {
            Iterator iterator = renderNodes.iterator();

            while (iterator.hasNext()) {
                RenderNode renderNode = (RenderNode) iterator.next();
                ((NodeVisitor) visitor).visit(renderNode);
                if (renderNode instanceof RenderGroup) {
                    visitAll(((RenderGroup) renderNode).getChildren(), (NodeVisitor) visitor);
                }
            }

        }
    }

    /**
     * Null and empty count alike, so callers need no separate null check.
     */
    public static <T> boolean isNullOrEmpty(List<T> list) {
        return list == null || list.size() == 0;
    }

    public abstract static class NodeVisitor<T extends RenderNode> {
        public abstract void visit(T node);
    }
}
