/*
 * Loads a native library by trying three sources in turn: lib<name>.so in the app's native library
 * directory through System.load, then the system search path through System.loadLibrary, then a
 * copy extracted from the APK's lib/armeabi-v7a folder into the app's private lib_ext directory.
 * The extracted copy is paired with a marker file named <name>_<build number>.txt. Extraction is
 * redone when either file is missing, and older markers for the library are deleted first.
 * Failures are logged and returned as false rather than thrown.
 */
package com.ralbevan.mobile.util;

import android.content.Context;
import android.util.Log;

import com.ralbevan.mobile.audio.BuildInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class LibraryLoader {

  /**
   * Example: libName foo with build number 42 uses nativeLibraryDir/libfoo.so, then
   * lib_ext/libfoo.so with the marker foo_42.txt.
   */
  public static boolean loadLibrary(Context context, String libName) {
    File oldLibPath =
        new File(
            context.getApplicationInfo().nativeLibraryDir,
            new StringBuilder().append("lib").append(libName).append(".so").toString());
    String canloadPath = null;
    if (oldLibPath.exists()) {
      canloadPath = oldLibPath.getAbsolutePath();
    }

    if (canloadPath != null && loadFromPath(canloadPath)) {
      Logger.info("LibraryLoader", canloadPath + " loaded");
      return true;
    } else if (loadFromSystem(libName)) {
      Logger.info("LibraryLoader", canloadPath + " loaded");
      return true;
    }

    ZipFile zipFile = null;
    try {
      File libPath =
          new File(
              context.getDir("lib_ext", 0),
              new StringBuilder().append("lib").append(libName).append(".so").toString());
      File apkPath = new File(context.getApplicationInfo().sourceDir);
      File buildConfigPath =
          new File(
              context.getDir("lib_ext", 0), libName + "_" + BuildInfo.getBuildNumber() + ".txt");
      boolean needExtract = false;
      // A new build number changes the marker name, so after an upgrade no marker is found and the
      // library is extracted again over the old copy.
      if (!libPath.exists() || !buildConfigPath.exists()) {
        needExtract = true;
      }

      if (needExtract) {
        // 清除老版本的build number文件
        File[] listFiles = context.getDir("lib_ext", 0).listFiles();
        if (listFiles != null) {
          for (File file : listFiles) {
            if (file.getName().startsWith(libName) && file.getName().endsWith("txt")) {
              try {
                file.delete();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }
        }

        // The APK is opened only when extracting and is closed in the finally block on every path.
        zipFile = new ZipFile(apkPath);
        if (!extractFromZip(zipFile, libName, libPath, buildConfigPath)) {
          return false;
        }
      }

      if (loadFromPath(libPath.getAbsolutePath())) {
        Logger.info("LibraryLoader", libPath.getAbsolutePath() + " loaded");
      } else {
        Logger.error("LibraryLoader", libName + " load failed");
        return false;
      }
    } catch (Throwable ex) {
      Logger.error("LibraryLoader", "" + libName + " " + "load failed");
      return false;
    } finally {
      try {
        if (zipFile != null) {
          zipFile.close();
        }
      } catch (Throwable ex) {
      }
    }

    return true;
  }

  /**
   * System.load needs an absolute path. Any Throwable, such as UnsatisfiedLinkError, is logged and
   * mapped to false.
   */
  private static boolean loadFromPath(String string) {
    try {
      System.load(string);
    } catch (Throwable ex) {
      Logger.errorWithThrowable("LibraryLoader", "Fail to load library ", ex);
      Log.e("LibraryLoader", "Fail to load library ", ex);
      return false;
    }

    return true;
  }

  /**
   * System.loadLibrary takes the bare name and resolves lib<name>.so on the system library path
   * itself.
   */
  private static boolean loadFromSystem(String string) {
    try {
      System.loadLibrary(string);
    } catch (Throwable ex) {
      Logger.error("LibraryLoader", "Fail to load library " + ex.getMessage());
      Log.e("LibraryLoader", "Fail to load library ", ex);
      return false;
    }

    return true;
  }

  /**
   * Copies the entry in 2 KB chunks over any existing file. On a copy error both streams are
   * closed, false is returned and no marker is created, so the next call extracts again. The
   * marker is created only after a full copy; if creating it fails, the copy is still loaded but
   * the next call extracts again.
   */
  private static boolean extractFromZip(
      ZipFile zipFile, String libName, File libPath, File buildConfigPath) {
    ZipEntry zipEntry = zipFile.getEntry("lib/" + "armeabi-v7a" + "/lib" + libName + ".so");
    if (zipEntry == null) {
      return false;
    }

    if (libPath.exists()) {
      libPath.delete();
    }

    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      inputStream = zipFile.getInputStream(zipEntry);
      outputStream = new FileOutputStream(libPath);

      byte[] buffer = new byte[2048];
      while (true) {
        int len = inputStream.read(buffer);
        if (len == -1) {
          break;
        }
        outputStream.write(buffer, 0, len);
      }
    } catch (Throwable e) {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }

      try {
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }

      return false;
    }

    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (Exception e2) {
      e2.printStackTrace();
    }

    try {
      if (outputStream != null) {
        outputStream.close();
      }
    } catch (Exception e2) {
      e2.printStackTrace();
    }

    try {
      buildConfigPath.createNewFile();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }
}
