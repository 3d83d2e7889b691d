/*
 * Single callback through which finished session statistics are sent, keyed by event id.
 */
package sg.bigo.opensdk.rtm.internal.stat;

import java.util.HashMap;

/**
 * 消息上报接口, 如果未设置, 则消息统计无效
 */
public interface StatReporter {

  void report(String eventId, HashMap<String, String> properties);
}
