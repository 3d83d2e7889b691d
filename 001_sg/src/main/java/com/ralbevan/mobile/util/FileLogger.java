/*
 * Writes log lines to a timestamped text file under SdkEnvironment.debugOutputDir. start only
 * creates the singleton; the file opens lazily on the first writeLine. stop flushes, closes and
 * drops the instance, so a later start begins a new file. All static entry points are
 * synchronized, which also serializes use of the shared SimpleDateFormat objects.
 */
package com.ralbevan.mobile.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

final class FileLogger {
  public synchronized static void start() {
    if (instance == null) instance = new FileLogger();
  }

  public synchronized static void stop() {
    if (instance != null) {
      if (instance.opened) {
        try {
          instance.writer.flush();
          instance.writer.close();
        } catch (Exception e) {
          Log.w("FileLogger", "close file logger failed", e);
        }

        instance.opened = false;
      }

      instance = null;
    }
  }

  public synchronized static void writeLine(String tag, String msg) {
    if (instance == null) {
      return;
    }

    FileLogger fileLogger = instance;
    // A failed open leaves opened false, so the line that triggered it is dropped and the next
    // line retries the open.
    if (!fileLogger.opened) {
      fileLogger.openFile();
    }

    if (fileLogger.opened) {
      try {
        // Each line has the form [yyyy-MM-dd HH:mm:ss.SSS:tag]msg followed by a newline.
        fileLogger.writer.write(String.format("[%s:%s]%s\n", lineFormat.format(new Date()), tag, msg));
      } catch (Exception e) {
        Log.w("FileLogger", "write log failed", e);
      }
    }
  }

  private boolean openFile() {
    try {
      String date = fileNameFormat.format(new Date());
      FileOutputStream fos =
          new FileOutputStream(new File(SdkEnvironment.debugOutputDir, "mediasdk_" + date + ".txt"));
      writer = new OutputStreamWriter(fos);
      opened = true;
      return true;
    } catch (Exception e) {
      Log.w("FileLogger", "open file log failed", e);
      opened = false;
      return false;
    }
  }

  boolean opened = false;

  Writer writer;

  static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

  static final SimpleDateFormat lineFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private static FileLogger instance = null;
}
