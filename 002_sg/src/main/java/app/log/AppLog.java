/*
 * Sends each info, warn and error message to two dispatchers: the remote one first, swallowing any
 * exception it throws, then the local one, whose result is returned to the caller. Loading the
 * class sets up the app context and adds the XlogWriter singleton to the local dispatcher's
 * writers. configureLogLimits applies size, count and age limits only when the writer is
 * initialized, enabled and open; before initialization it starts the writer's worker instead.
 */
package app.log;

import android.util.Log;

import sg.bigo.log.RunSafelySetMaxAliveTime;
import sg.bigo.log.RunSafelySetMaxFileSize;

import app.common.AppContext;
import app.common.MainHandler;
import app.common.PackageUtils;
import shared.lib.base.util.BackgroundExecutor;

public class AppLog {

  /**
   * Both dispatchers are public, mutable statics shared by every caller of this class.
   */
  public static LogDispatcher localLogger = new LogDispatcher();
  public static LogDispatcher remoteLogger = new LogDispatcher();

  public static int info(String tag, String msg) {
    try {
        // The remote write is wrapped so that a failure there never prevents the local write
        // below.
        remoteLogger.log(Log.INFO, tag, msg, null);
    } catch (Exception ignored) {
    }
    return localLogger.log(Log.INFO, tag, msg, null);
  }

  public static int warn(String tag, String msg) {
      try {
          remoteLogger.log(Log.WARN, tag, msg, null);
      } catch (Exception ignored) {
      }
      return localLogger.log(Log.WARN, tag, msg, null);
  }

  public static int error(String tag, String msg) {
      try {
          remoteLogger.log(Log.ERROR, tag, msg, null);
      } catch (Exception ignored) {
      }
      return localLogger.log(Log.ERROR, tag, msg, null);
  }


  public static int error(String tag, String msg, Throwable tr) {
      try {
          remoteLogger.log(Log.ERROR, tag, msg, tr);
      } catch (Exception e) {
          // Intentionally left blank.
      }
      return localLogger.log(Log.ERROR, tag, msg, tr);
  }


  /**
   * Each limit is applied only when positive, so zero or a negative value leaves that limit alone;
   * for example (0, 5, 0) schedules only the file-count trimming.
   */
  public static void configureLogLimits(
        long maxFileLengthBytes,
        int maxFileCount,
        long maxAliveTimeInMillis) {
      if (XlogWriter.getInstance() != null) {
          // Before initialization this call only starts the worker, and this method does not keep
          // the limits passed in.
          if (XlogWriter.initialized) {
              if (XlogWriter.enabled && XlogWriter.isOpen()) {
                  if (maxFileLengthBytes > 0L) {
                      BackgroundExecutor.submit(0, new RunSafelySetMaxFileSize(maxFileLengthBytes), 1);
                  }
                  if (maxFileCount > 0) {
                      String logDir = XlogWriter.logDir;
                      String cacheDir = XlogWriter.cacheDir;
                      // Only the main process trims the log files.
                      if (AppContext.context.getPackageName().equalsIgnoreCase(PackageUtils.currentProcessName())) {
                          MaxFileCountTask task = new MaxFileCountTask(logDir, cacheDir, maxFileCount);
                          // Trimming is posted to the main handler to run after 10000 ms rather
                          // than immediately.
                          MainHandler.handler.postDelayed(task, 10000L);
                      }
                  }
                  if (maxAliveTimeInMillis > 0L) {
                      BackgroundExecutor.submit(0, new RunSafelySetMaxAliveTime(maxAliveTimeInMillis), 1);
                  }
              }
          } else {
              XlogWriter.getInstance().startWorker();
          }
          return;
      }
      throw null;
  }

  // Static initialization
  static {
      // Runs once when the class loads, before any logging method executes; the context is set up
      // before the writer singleton is fetched.
      AppContext.init();
      LogDispatcher dispatcher = AppLog.localLogger;
      XlogWriter writer = XlogWriter.getInstance();
      dispatcher.writers.add(writer);
  }
}
