/*
 * A render-chain node that passes the incoming texture through a lookup-table image into an
 * offscreen framebuffer. prepare loads the table texture when the store's path changes and creates
 * the effect. render then draws at strength/100 into a FrameBuffer2 it keeps and resizes, and
 * returns that buffer's texture, or returns the input when anything is missing. stop and
 * clearRenderState only forget the path, so the next prepare reloads the image into the same
 * texture id.
 */
package sg.lorlelia.beautysdk.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import sg.lorlelia.beautysdk.ParamStore;
import sg.lorlelia.beautysdk.buffer.FrameBuffer2;
import sg.lorlelia.beautysdk.filter.LutEffect;
import sg.lorlelia.beautysdk.util.BitmapTextureLoader;
import sg.lorlelia.beautysdk.util.EncryptedBitmapLoader;
import sg.lorlelia.beautysdk.util.Logger;

/**
 * Applies one LUT, whitening or filter, as the store's "<kind>_lut_image_path" and
 * "<kind>_strength" (0..100) keys set it. It works only while the path is set, the strength is
 * above zero and the LUT image loaded.
 */
public final class LorleliaFilterRender implements RenderNode {
    private static final String TAG = "LorleliaFilterRender";

    /**
     * The prefix forms both store keys; for example, WHITENING reads whitening_lut_image_path and
     * whitening_strength.
     */
    public enum lutType {
        FILTER("filter"), WHITENING("whitening");

        final String prefix;

        lutType(String prefix) {
            this.prefix = prefix;
        }
    }

    private final lutType type;
    private final String pathKey;
    private final String strengthKey;
    /**
     * The path last tried, whether it loaded or not. Empty means nothing has been tried, which
     * forces a load because supports rejects an empty path.
     */
    private String loadedPath = "";
    /**
     * -1 means there is no table texture. This node owns the texture and deletes it on a failed
     * load and on release.
     */
    private int lutTexture = -1;
    private LutEffect effect;
    private FrameBuffer2 output;
    private int outputWidth;
    private int outputHeight;

    public LorleliaFilterRender(lutType type) {
        this.type = type;
        this.pathKey = type.prefix + "_lut_image_path";
        this.strengthKey = type.prefix + "_strength";
    }

    @Override
    public boolean supports(ParamStore params) {
        String path = params.getOrDefault(pathKey, "");
        int strength = params.getOrDefault(strengthKey, 0);
        // For example, a set path with strength 0 gives false, so prepare loads nothing and render
        // passes its input through.
        return path != null && !path.isEmpty() && strength > 0;
    }

    /**
     * Loads the LUT when its path changed; a path that fails to load is not tried again until it
     * changes.
     */
    @Override
    public void prepare(ParamStore params, int width, int height) {
        if (!supports(params)) {
            return;
        }
        String path = params.getOrDefault(pathKey, "");
        // loadedPath is updated before the load, so a path that fails is recorded and not retried
        // on every frame.
        if (!path.equals(loadedPath)) {
            loadedPath = path;
            Bitmap bitmap = EncryptedBitmapLoader.decodeBitmap(path);
            // Passing the current id makes a new image reuse the texture. When an upload into an
            // existing id fails, the loader leaves that texture in place, so deleteLut removes it.
            int texture = BitmapTextureLoader.uploadBitmap(bitmap, lutTexture);
            if (texture == -1) {
                Logger.error(TAG, type + " lut load failed: " + path);
                deleteLut();
            } else {
                lutTexture = texture;
            }
        }
        // The effect is created only once a table texture exists, and is created again if it is no
        // longer initialized.
        if (lutTexture != -1 && (effect == null || !effect.isInitialized())) {
            effect = new LutEffect();
            effect.init();
        }
    }

    @Override
    public int render(ParamStore params, int texture, int width, int height) {
        if (!supports(params) || lutTexture == -1 || effect == null || !effect.isInitialized()) {
            return texture;
        }
        // A size change drops the old buffer, so the output always matches the input size.
        if (output != null && (outputWidth != width || outputHeight != height)) {
            output.release();
            output = null;
        }
        if (output == null) {
            output = new FrameBuffer2();
            output.init(width, height);
            // If the framebuffer cannot be made, this frame passes through unfiltered and the next
            // render tries again.
            if (!output.isInitialized()) {
                output = null;
                return texture;
            }
            outputWidth = width;
            outputHeight = height;
        }
        int strength = params.getOrDefault(strengthKey, 0);
        output.bind();
        effect.begin();
        // Strength is capped at 100 and scaled to 0..1: 150 draws at 1.0 and 40 at 0.4.
        effect.draw(texture, lutTexture, Math.min(strength, 100) / 100f);
        effect.end();
        output.unbind();
        return output.getTexture();
    }

    @Override
    public void release() {
        deleteLut();
        loadedPath = "";
        if (effect != null) {
            effect.release();
            effect = null;
        }
        if (output != null) {
            output.release();
            output = null;
        }
    }

    @Override
    public void stop() {
        // Only the path is forgotten; the texture and effect stay, and the next prepare reloads
        // the image into the existing texture.
        loadedPath = "";
    }

    @Override
    public void clearRenderState(ParamStore params) {
        loadedPath = "";
    }

    private void deleteLut() {
        if (lutTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{lutTexture}, 0);
            lutTexture = -1;
        }
    }

    @Override
    public String toString() {
        return "LorleliaFilterRender{" + type + "}";
    }
}
