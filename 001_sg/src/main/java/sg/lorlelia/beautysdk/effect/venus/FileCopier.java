package sg.lorlelia.beautysdk.effect.venus;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sg.lorlelia.beautysdk.util.Logger;

/**
 * File copies for the Venus resources and libraries.
 */
final class FileCopier {

    static void copyFileImpl(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
        dst.setLastModified(src.lastModified());
    }

    /**
     * Copies the asset to dir/name. Returns false when the asset is missing or the copy fails.
     */
    static boolean copyAsset(AssetManager assetManager, String assetPath, String dir, String name) {
        File target = new File(dir, name);
        try (InputStream in = assetManager.open(assetPath); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.error("FileCopier", "[copyAsset] " + assetPath + " fail: " + e.getMessage());
            target.delete();
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with everything under it.
     */
    static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
