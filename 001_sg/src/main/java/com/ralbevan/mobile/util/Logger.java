/*
 * Sends tagged messages to up to two outputs: a debug file through FileLogger and the Android
 * system log. A message goes to the file only while logging is enabled, no external LogSink is set
 * and its level passes logLevel. It goes to the system log when its level passes and either
 * forceAndroidLog or Log.isLoggable allows the tag. Error levels skip the isLoggable check, and
 * wtf always reaches the system log. Each method returns the count from android.util.Log, or 0
 * when nothing was sent to the system log.
 */
package com.ralbevan.mobile.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Logger {
  public static interface LogSink {
    void write(String tag, String msg);
  }

  /**
   * Guards reads and writes of sink, apart from the class monitor that setEnabled and isEnabled
   * use.
   */
  private static final Object lock = new Object();

  private static LogSink sink = null;

  public static void clearSink() {

    synchronized (lock) {
      sink = null;
    }
  }

  // set to TRUE will output logs for debug propose
  private static boolean enabled = false;

  public static void onLogDisabled() {}

  /**
   * Acts only on a real change, so repeated calls neither restart FileLogger nor reopen the file.
   * Enabling starts FileLogger only when no sink is set. Disabling stops it and closes any open
   * file, whether or not a sink exists.
   */
  public synchronized static void setEnabled(boolean enable) {
    if (enabled != enable) {
      enabled = enable;
      if (enabled) {
        // Only log to file when no external sink is set.
        synchronized (lock) {
          if (sink == null) {
            FileLogger.start();
          }
        }
      } else {
        FileLogger.stop();
      }
    }
  }

  public synchronized static boolean isEnabled() {
    return enabled;
  }

  public static int verbose(String tag, String msg) {
    if (enabled && sink == null && logLevel <= Log.VERBOSE) {
      FileLogger.writeLine(tag, msg);
    }
    if (logLevel <= Log.VERBOSE && (forceAndroidLog || Log.isLoggable(tag, Log.VERBOSE))) {
      return Log.v(tag, msg);
    }
    return 0;
  }

  public static int info(String tag, String msg) {
    boolean hasSink;
    // Takes a snapshot of sink under the lock and decides from the copy, so the lock is not held
    // during file I/O.
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.INFO) {
      FileLogger.writeLine(tag, msg);
    }
    if (logLevel <= Log.INFO && (forceAndroidLog || Log.isLoggable(tag, Log.INFO))) {
      return Log.i(tag, msg);
    }
    return 0;
  }

  public static int info(String tag, String msg, Throwable tr) {
    // The stack trace text is added to msg so the file copy carries it; tr is also passed to
    // Log.i.
    StringWriter sw = new StringWriter();
    tr.printStackTrace(new PrintWriter(sw));
    msg += "\n" + sw.toString();
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.INFO) {
      FileLogger.writeLine(tag, msg);
    }
    if (logLevel <= Log.INFO && (forceAndroidLog || Log.isLoggable(tag, Log.INFO))) {
      return Log.i(tag, msg, tr);
    }
    return 0;
  }

  public static int debug(String tag, String msg) {
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.DEBUG) {
      FileLogger.writeLine(tag, msg);
    }
    if (logLevel <= Log.DEBUG && (forceAndroidLog || Log.isLoggable(tag, Log.DEBUG))) {
      return Log.d(tag, msg);
    }
    return 0;
  }

  public static int warn(String tag, String msg) {
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.WARN) {
      FileLogger.writeLine(tag, msg);
    }
    if (logLevel <= Log.WARN && (forceAndroidLog || Log.isLoggable(tag, Log.WARN))) {
      return Log.w(tag, msg);
    }
    return 0;
  }

  public static int warnWithThrowable(String tag, String msg, Throwable tr) {
    StringWriter sw = new StringWriter();
    tr.printStackTrace(new PrintWriter(sw));
    msg += "\n" + sw.toString();
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.WARN) {
      FileLogger.writeLine(tag, msg);
    }

    if (logLevel <= Log.WARN && (forceAndroidLog || Log.isLoggable(tag, Log.WARN))) {
      return Log.w(tag, msg, tr);
    }
    return 0;
  }

  public static int error(String tag, String msg) {
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.ERROR) {
      FileLogger.writeLine(tag, msg);
    }
    // Error messages bypass forceAndroidLog and isLoggable, so they reach the system log whenever
    // logLevel is ERROR or lower.
    if (logLevel <= Log.ERROR) {
      return Log.e(tag, msg);
    }
    return 0;
  }

  public static int errorWithThrowable(String tag, String msg, Throwable tr) {
    StringWriter sw = new StringWriter();
    tr.printStackTrace(new PrintWriter(sw));
    msg += "\n" + sw.toString();
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled && logLevel <= Log.ERROR) {
      FileLogger.writeLine(tag, msg);
    }

    if (logLevel <= Log.ERROR) {
      return Log.e(tag, msg, tr);
    }
    return 0;
  }

  public static int wtf(String tag, String msg) {
    boolean hasSink;
    synchronized (lock) {
      hasSink = sink != null;
    }
    if (!hasSink && enabled) {
      FileLogger.writeLine(tag, msg);
    }

    return Log.wtf(tag, msg);
  }

  /**
   * Minimum priority for both outputs, compared with the Log constants VERBOSE 2 up to ERROR 6. At
   * the default DEBUG (3), verbose messages are dropped.
   */
  private static int logLevel = Log.DEBUG;

  // enable Android logger even if isLoggable returns false
  private static boolean forceAndroidLog = false;
}
