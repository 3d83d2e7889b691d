/*
 * Tracks connection-attempt statistics per session and passes finished records to a StatReporter.
 * startSession returns a "SESSION-n" key, and startLbs returns "<session>#LBS-n" keys. The mark
 * methods recover the session through getSessionKey and the item through getStatItem. endSession
 * removes the session, closes its chosen item, orders the items and reports. The fields
 * foreground, foregroundSince, pauseTime and resumeTime gate starting and reporting and feed
 * timeLastOnline. sessionEndTask reports a leave-foreground record, then resets the id sequence
 * and foregroundSince.
 */
package sg.bigo.opensdk.rtm.internal.stat;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sg.bigo.opensdk.utils.Log;
import sg.bigo.opensdk.utils.NetworkUtils;

public final class SessionStatManager {

  /**
   * Source of each session's autoIncId; endSession gives back an id for an empty session it does
   * not report, and sessionEndTask resets the sequence to 0.
   */
  AtomicInteger autoIncSeq = new AtomicInteger(0);

  Context context;

  /**
   * Open sessions keyed by their "SESSION-n" key; endSession removes the entry.
   */
  public Map<String, SessionStat> sessions = new ConcurrentHashMap<String, SessionStat>();

  public StatReporter reporter;

  /**
   * Read only by startSession's guard and in log text here.
   */
  public boolean foreground = true;

  /**
   * Must be above 0 for endSession to report and for sessionEndTask to act; sessionEndTask sets it
   * back to 0.
   */
  public long foregroundSince = 0; // 进入前台时间戳

  public SessionStatManager(Context context, StatReporter reporter) {
    Log.d(TAG, "init");
    this.context = context;
    this.reporter = reporter;
  }

  /**
   * Compared with elapsedRealtime values in sessionEndTask, so it is in milliseconds; /1000 gives
   * seconds.
   */
  long pauseTime; // 进入后台时间戳

  long resumeTime; // 恢复前台时间戳

  /**
   * 生成一个新的session，加入manager并返回key
   */
  public final String startSession() {
    // Returns "" when backgrounded with no foregroundSince; lookups with "" find no session, so
    // later mark calls log and return.
    if ((!foreground && foregroundSince <= 0)) {
      Log.d(TAG, "markSessionStart but not foreground");
      return "";
    }

    Log.d(TAG, "markSessionStart 19");
    SessionStat sessionStat = new SessionStat();
    String newKey = "SESSION-" + sessionSeq.incrementAndGet();

    sessions.put(newKey, sessionStat);
    sessionStat.sessionType = 19;
    sessionStat.startRealtime = SystemClock.elapsedRealtime();
    sessionStat.startTs = (int) (System.currentTimeMillis() / 1000);
    // The cast to short wraps after 32767.
    sessionStat.autoIncId = (short) autoIncSeq.incrementAndGet();
    sessionStat.netName = getNetName(context);

    sessionStat.ts = sessionStat.startTs;
    // Example: pauseTime 10000, foregroundSince 12000, resumeTime 42000 gives (42000 - 12000) /
    // 1000 = 30 seconds.
    if (pauseTime > 0 && resumeTime > pauseTime) { // 进入前台展现时间有值，说明是经历过后台->前台的切换

      if (resumeTime >= foregroundSince) { // 如果进入前台展现时间大于进入前台的时间戳，说明展现的部分可以被上报
        sessionStat.timeLastOnline = (int) ((resumeTime - Math.max(pauseTime, foregroundSince))
            / 1000);
      }
      pauseTime = 0l; // 已计入，重置进入后台时间
    }

    // Cleared every time, so a later session only counts a resume that happens after this point.
    resumeTime = 0l;
    return newKey;
  }

  public final void endSession(String key, int retCode) {
    SessionStat sessionStat = sessions.remove(key);

    if (sessionStat == null) {
      Log.i(TAG, "markSessionEnd got null sessionStat, key is " + key + ", fg is " + foreground);
      return;
    }

    Log.d(TAG, "markSessionEnd " + key + ", " + retCode);

    final SessionStat.StatItem lbs =
        sessionStat.lbsKey == null ? null : sessionStat.lbsItems.get(sessionStat.lbsKey);
    final SessionStat.StatItem linkd =
        sessionStat.linkdKey == null ? null : sessionStat.linkdItems.get(sessionStat.linkdKey);
    // The linkd item wins over the lbs item as the one whose timing and error are closed here.
    final SessionStat.StatItem statItem = linkd != null ? linkd : lbs;
    if (statItem != null) {
      long endRealTime = SystemClock.elapsedRealtime();
      // Elapsed milliseconds / 10; 1230 ms gives 123. The short cast wraps above 327670 ms.
      statItem.timeCost = (short) (((endRealTime - statItem.startTime) / 10));
      if (retCode > 0) {

        // A retCode above 0 is stored offset by 200 (3 becomes 203) only when no positive errCode
        // exists yet.
        if (statItem.errCode <= 0) {
          statItem.errCode = (short) (retCode + 200);
        } else {
          Log.e(TAG, "markSessionEnd with final errCode " + retCode + " but already with errCode "
                  + statItem.errCode);
        }
      }
    }

    // The cast applies before the division; 4560 ms gives 45.
    sessionStat.timeTotal = (int) (SystemClock.elapsedRealtime() - sessionStat.startRealtime)
            / 100;
    // Rebuilt as all lbs items followed by all linkd items, each in insertion order, so the
    // indexes below refer to this order.
    sessionStat.items =
        new ArrayList<SessionStat.StatItem>(sessionStat.lbsItems.size() + sessionStat.linkdItems
            .size());
    sessionStat.items.addAll(sessionStat.lbsItems.values());
    sessionStat.items.addAll(sessionStat.linkdItems.values());

    // 更新lbsFinalIdx, linkdFinalIdx
    if (sessionStat.lbsItems.size() > 0) {
      // -1 means there were attempts but none was final; it stays -1 unless the loop finds the
      // item.
      sessionStat.lbsFinalIdx = -1;
    }
    if (sessionStat.linkdItems.size() > 0) {
      sessionStat.linkdFinalIdx = -1;
    }
    // StatItem does not override equals, so the matching is by identity. Lbs items come first, so
    // the lbs index is found before the linkd one. Example: 2 lbs and 3 linkd items, with lbsKey
    // on the second lbs and linkdKey on the first linkd, gives lbsFinalIdx 1 and linkdFinalIdx 2.
    if (lbs != null || linkd != null) {
      for (int i = 0; i < sessionStat.items.size(); i++) {
        SessionStat.StatItem item = sessionStat.items.get(i);
        if (item != null && item.equals(lbs)) {
          sessionStat.lbsFinalIdx = (short) i;
          if (linkd == null) {
            break;
          }
        } else if (item != null && item.equals(linkd)) {
          sessionStat.linkdFinalIdx = (short) i;
          break;
        }
      }
    }

    // Empty sessions are not reported, and their autoIncId is returned so reported ids stay
    // consecutive.
    if (reporter != null && foregroundSince > 0) {
      if (sessionStat.items.size() == 0) {
        Log.i(TAG,
            "empty session, should be triggered while connection is still connected. NOT SENDING: " + sessionStat);
        autoIncSeq.decrementAndGet();
        return;
      }

      Log.i(TAG, "send stat " + sessionStat);
      reporter.report("1", sessionStat.toMap());
    }
  }

  /**
   * Session key后缀序号
   */
  private AtomicInteger sessionSeq = new AtomicInteger(0);

  /**
   * lbs key后缀序号
   */
  private AtomicInteger lbsSeq = new AtomicInteger(0);
  private static final String TAG = "SessionStatManager";

  /**
   * Skipped when foregroundSince is 0. While sessions are open it sends nothing, but the reset at
   * the end still runs. Otherwise it reports a type-6 record. When the app is still paused, it
   * counts from max(pauseTime, foregroundSince) to now, then moves pauseTime to now so that span
   * is not counted twice.
   */
  public Runnable sessionEndTask = new Runnable() {
    @Override
    public final void run() {
      if (foregroundSince <= 0) {
        Log.w(TAG, "since last session end, has not ever enter foreground again");
        return;
      }

      if (sessions.size() > 0) {
        Log.i(TAG, "SessionEndRunnable execute, but mSessionStat is not null, wait");
      } else {
        SessionStat stat = new SessionStat();
        stat.sessionType = 6;
        stat.netName = getNetName(context);
        stat.ts = (int) (System.currentTimeMillis() / 1000);
        if (pauseTime > 0 && resumeTime > pauseTime) { // 进入前台展现时间有值，说明是经历过后台->前台的切换

          if (resumeTime >= foregroundSince) { // 如果进入前台展现时间大于进入前台的时间戳，说明展现的部分可以被上报
            stat.timeLastOnline =
                (int) ((resumeTime - Math.max(pauseTime, foregroundSince)) / 1000);
          }
          pauseTime = 0l; // 已计入，重置进入后台时间
        } else if (pauseTime > 0) {
          long nowTime = SystemClock.elapsedRealtime(); // 方法返回系统从开机到现在的时间，包括处于睡眠模式的时间
          stat.timeLastOnline = (int) ((nowTime - Math.max(pauseTime, foregroundSince)) / 1000);
          pauseTime = nowTime;
        }
        resumeTime = 0l;
        if (reporter != null) {
          Log.i(TAG, "send stat as leave foreground" + stat);
          reporter.report("1", stat.toMap());
        }
      }
      // Runs on both branches above, so ids restart at 1 and reporting stops until foregroundSince
      // is set again.
      autoIncSeq.set(0);
      foregroundSince = 0;
    }
  };

  /**
   * Returns "" when the session key is unknown; the returned key is what the mark methods expect.
   */
  public final String startLbs(String sessionKey, byte step, String host) {
    SessionStat sessionStat = sessions.get(sessionKey);
    if (sessionStat == null) {
      Log.i(TAG,
          "markLbsStart got null sessionStat, key is " + sessionKey + ", fg is " + foreground);
      return "";
    }

    // An active lbs item whose step is 101 or 102 stops being the session's lbs item, so
    // endSession ignores it unless a later proc 5 selects it again.
    if (!TextUtils.isEmpty(sessionStat.lbsKey)) {
      SessionStat.StatItem oldItem =
          sessionStat.lbsItems.get(sessionStat.lbsKey);
      if (oldItem != null && (oldItem.step == 101 ||
          oldItem.step == 102)) {
        sessionStat.lbsKey = null;
      }
    }
    Log.d(TAG, "markLbsStart " + step + ", " + host);
    // For example "SESSION-3#LBS-7"; lbsSeq is shared by all sessions.
    String newKey = sessionKey + "#LBS-" + lbsSeq.incrementAndGet();
    SessionStat.StatItem statItem = new SessionStat.StatItem();
    statItem.step = step;
    if (host != null) {
      statItem.host = host;
    }
    statItem.ts = (int) (System.currentTimeMillis() / 1000);

    statItem.startTime = SystemClock.elapsedRealtime();
    synchronized (sessionStat.lock) {
      sessionStat.lbsItems.put(newKey, statItem);
    }
    return newKey;
  }

  /**
   * Splits on '#' and accepts exactly two parts: "SESSION-3#LBS-7" gives "SESSION-3", while a bare
   * or doubly-suffixed key gives "".
   */
  public static String getSessionKey(String key) {
    if (TextUtils.isEmpty(key)) {
      return "";
    } else {
      String[] splitString = key.split("#");
      if (splitString.length == 2) {
        return splitString[0];
      } else {
        return "";
      }
    }
  }

  /**
   * 设置dns code
   */
  public final void setLbsDnsDetail(String lbsKey, byte dnsDetail) {
    String sessionKey = getSessionKey(lbsKey);
    SessionStat sessionStat = sessions.get(sessionKey);
    if (sessionStat == null) {
      Log.i(TAG, "markLbsDnsDetail got null sessionStat, key is " + lbsKey + ", fg is " +
          foreground);
      return;
    }

    Log.d(TAG, "markLbsDnsDetail " + lbsKey + ", " + dnsDetail);
    SessionStat.StatItem lbsStatItem = sessionStat.lbsItems.get(lbsKey);
    if (lbsStatItem == null) {
      Log.e(TAG, "markLbsDnsDetail got null lbsStatItem for " + lbsKey);
      return;
    }
    lbsStatItem.dnsCode = dnsDetail;
  }

  /**
   * Proc 5 marks this attempt as the session's lbs or linkd item, which endSession closes and
   * indexes.
   */
  public final void setConnProc(String key, byte proc) {
    String sessionKey = getSessionKey(key);
    SessionStat sessionStat = sessions.get(sessionKey);
    if (sessionStat == null) {
      Log.i(TAG, "markConnProc got null sessionStat, key is " + key + ", fg is " + foreground);
      return;
    }

    Log.d(TAG, "markConnProc " + key + ", " + proc);
    SessionStat.StatItem statItem = getStatItem(sessionStat, key);

    boolean isLbs = key != null && key.contains("LBS-");// lbs or linkd
    if (statItem == null) {
      Log.e(TAG, "markConnProc got null statItem for " + key);
      return;
    }
    statItem.proc = proc;

    if (proc == 5) {
      if (isLbs) {
        sessionStat.lbsKey = key;
      } else {
        sessionStat.linkdKey = key;
      }
    }
  }

  /**
   * Overwrites any earlier errCode, unlike cancelConn and endSession.
   */
  public final void setConnError(String key, byte errCode) {
    String sessionKey = getSessionKey(key);
    SessionStat sessionStat = sessions.get(sessionKey);
    if (sessionStat == null) {
      Log.i(TAG, "markConnError got null sessionStat, key is " + key + ", fg is " + foreground);
      return;
    }

    Log.d(TAG, "markConnError " + key + ", " + errCode);
    SessionStat.StatItem statItem = getStatItem(sessionStat, key);

    if (statItem == null) {
      Log.e(TAG, "markConnError got null statItem for " + key);
      return;
    }

    statItem.timeCost = (short) ((SystemClock.elapsedRealtime() - statItem.startTime) / 10);
    statItem.errCode = errCode;
  }

  public final void cancelConn(String key) {
    String sessionKey = getSessionKey(key);
    SessionStat sessionStat = sessions.get(sessionKey);

    if (sessionStat == null) {
      Log.w(TAG, "markConnCancel got null sessionStat, key is " + key + ", fg is " + foreground);
      return;
    }

    Log.d(TAG, "markConnCancel " + key);
    SessionStat.StatItem statItem = getStatItem(sessionStat, key);
    if (statItem == null) {
      Log.e(TAG, "markConnCancel got null lbsStatItem for " + key);
      return;
    }


    // A cancel is recorded as 102 only if no error was recorded before it.
    if (statItem.errCode == SessionStat.TYPE_0) { // 尚无错误码时记为取消
      statItem.errCode = (short) (102);
      statItem.timeCost = (short) ((SystemClock.elapsedRealtime() - statItem.startTime) / 10);
    } else {
      Log.d(TAG, "markConnCancel for " + key + " while errCode is already not 0, it is "
          + statItem.errCode);
    }
  }

  /**
   * Keys containing "LBS-" go to lbsItems; every other key goes to linkdItems.
   */
  public static SessionStat.StatItem getStatItem(SessionStat sessionStat, String key) {
    if (key == null || sessionStat == null) {
      Log.e(TAG, "getStatItem stat null? " + (sessionStat == null) + ", linkKey null? "
          + (key == null));
      return null;
    }

    SessionStat.StatItem item = null;
    if (key.contains("LBS-")) {// lbs or linkd
      item = sessionStat.lbsItems.get(key);
    } else {
      item = sessionStat.linkdItems.get(key);
    }
    return item;
  }

  /**
   * Network type 1 gives "wifi(<ssid>)"; any other type gives "mobile(<operator>)".
   */
  final String getNetName(Context context) {
    StringBuilder sb = new StringBuilder();
    if (NetworkUtils.getNetworkType(context) == 1) {
      String ssid = NetworkUtils.getWifiSsid(context);
      sb.append("wifi").append("(").append(ssid).append(")");
    } else {
      String operator = NetworkUtils.getNetworkOperator2(this.context);
      sb.append("mobile").append("(").append(operator).append(")");
    }

    return sb.toString();
  }

}
