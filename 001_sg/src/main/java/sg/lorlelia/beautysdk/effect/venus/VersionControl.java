/*
 * Installs a versioned resource bundle from assets into the app's files directory. It compares the
 * first line of the asset's version file with the copy kept under filesDir/subPath. If the two
 * differ or the copy is missing, it clears that folder, copies the compressed bundle out of
 * assets, decompresses it there with CompressSDK, deletes the bundle and writes the version line
 * last. The method is static synchronized, so concurrent installs run one at a time, and
 * sVenusResPaths is updated under that lock.
 */
package sg.lorlelia.beautysdk.effect.venus;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import sg.lorlelia.beautysdk.util.Logger;
import sg.bigo.compress.CompressSDK;
import sg.bigo.compress.task.DecompressTask;

public final class VersionControl {

  /**
   * the sub paths that have been copied
   */
  static ArrayList<String> sVenusResPaths = new ArrayList<>();

  /**
   * copy all resource from asset to cache
   *
   * @param context used for the files directory
   * @param assetManager the asset manager to read from
   * @param subPath the path to copy
   * @param VersionFileName the version file name
   * @param bundleName the compressed bundle name
   * @return true if all files had been copied.
   */
  public static synchronized boolean initVenusResource(Context context,
                                                       AssetManager assetManager,
                                                       String subPath,
                                                       String VersionFileName,
                                                       String bundleName) {
    // Start time, used only for the cost logged at the end.
    long time = System.currentTimeMillis();
    Logger.error("VersionControl", "[copy] begin! Thread: "+Thread.currentThread().getName());
    // A subPath that an earlier successful call in this process recorded returns true at once,
    // without reading either version file.
    if (sVenusResPaths.contains(subPath)) {
      Logger.error("VersionControl", "[init] end ! copy before");
      return true;
    }
    boolean versionChanged = false;

    // read version from asset
    InputStream inputStream = null;
    BufferedReader br = null;
    String line;
    try {
      // Only the first line counts as the version, and it is compared exactly, with no trimming.
      inputStream = assetManager.open(subPath + File.separator + VersionFileName);
      br = new BufferedReader(new InputStreamReader(inputStream));
      line = br.readLine();
    } catch (IOException e) {
      Logger.debug("VersionControl", " [init] IOException " + e.getMessage(), e);
      e.printStackTrace();
      // A missing or unreadable asset version file returns false before anything is copied.
      return false;
    } finally {
      try{
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }

      try{
        if (br != null) {
          br.close();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    // An empty asset version file makes readLine return null, and the install is refused.
    if (line == null) {
      Logger.error("VersionControl", " [init] asset of venus is null");
      return false;
    }

    String filesDir = context.getFilesDir().getPath();
    String versionPath = filesDir + File.separator + subPath;

    // read version from cache
    File versionDir = new File(versionPath);
    if (versionDir.exists()) {
      if (versionDir.isDirectory()) {
        BufferedReader bufferedReader = null;
        try {
          bufferedReader = new BufferedReader(new FileReader(versionPath + File.separator + VersionFileName));
          String line1 = bufferedReader.readLine();
          // Any mismatch forces a reinstall: for example, asset "3" against cached "2", or an
          // empty cached file.
          if (line1 == null || !line1.equals(line)) {
            versionChanged = true;
          }
        } catch (FileNotFoundException e) {
          Logger.warn("VersionControl", "[init] FileNotFoundException " + e.getMessage());
          versionChanged = true;
        } catch (IOException e) {
          Logger.warn("VersionControl", "[init] IOException " + e.getMessage());
          versionChanged = true;
        } finally {
          try{
            if (bufferedReader != null) {
              bufferedReader.close();
            }
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }

        // Deletes the old tree before extracting, so files from the previous version cannot linger
        // next to the new ones.
        if (versionChanged) {
          // delete  recursively
          FileCopier.deleteRecursively(versionDir);
        }
      } else {
        // A plain file sitting at the folder path is removed so the directory can be created.
        versionDir.delete();
        versionChanged = true;
      }
    } else {
      versionChanged = true;
    }

    // copy all resource from asset to cache
    if (versionChanged) {
      new File(versionPath).mkdir();
      try {
        Logger.error("VersionControl", "[init] copy begin");

        // A bundle left over from an earlier run is deleted before the fresh copy is made.
        File zipFile = new File(filesDir + File.separator + bundleName);
        if (zipFile.exists()) {
          zipFile.delete();
        }
        // Copies assets/subPath/bundleName to filesDir/bundleName, the file the decompress task
        // reads.
        if (!FileCopier.copyAsset(assetManager, subPath + File.separator + bundleName, filesDir, bundleName)) {
          Logger.error("VersionControl", "[init] copy zip from asset fail");
          return false;
        }

        // ZSTD UNZIP
        CompressConfig.setup();
        final String tarBallFile = filesDir + File.separator + bundleName;
        DecompressTask task = new DecompressTask.Builder().taskTag("venusroot").srcFilePath(tarBallFile)
            .targetFolderPath(versionPath).build();
        boolean unzipped;
        // On failure the bundle is deleted and false is returned; with no version file written,
        // the next call tries again.
        if (!CompressSDK.INSTANCE.doDecompress(task)) {
          Logger.error("ZstCompress", "[init] unzip fail");
          zipFile = new File(tarBallFile);
          if (zipFile.exists()) {
            zipFile.delete();
          }
          unzipped = false;
        } else {
          unzipped = true;
        }
        if (!unzipped) {
          Logger.error("VersionControl", "[init] unzip fail");
          return false;
        }

        // After a successful extraction the bundle is removed, leaving only the extracted tree.
        zipFile = new File(filesDir + File.separator + bundleName);
        if (zipFile.exists()) {
          zipFile.delete();
        }
        Logger.error("VersionControl", "[init] copy end");
      } catch (Exception e) {
        Logger.debug("VersionControl", "[init] copy fail " + e.getMessage(), e);
        e.printStackTrace();
        return false;
      }

      // Writing the version last marks the install complete for later comparisons.
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter(versionPath + File.separator + VersionFileName));
        // The line is written without a trailing newline; readLine still returns it intact on the
        // next check.
        writer.write(line);
      } catch (Exception e) {
        Logger.debug("VersionControl", "[init] write version fail " + e.getMessage(), e);
        e.printStackTrace();
        return false;
      } finally {
        try {
          if (writer != null) {
            writer.close();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    // Records the subPath so later calls in this process return early.
    sVenusResPaths.add(subPath);
    Logger.error("VersionControl", "[copy] copy done!  cost = " + (System.currentTimeMillis() - time));
    return true;
  }
}
