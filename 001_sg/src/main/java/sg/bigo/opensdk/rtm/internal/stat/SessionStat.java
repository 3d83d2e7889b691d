/*
 * Holds one session's connection statistics: session-level fields plus a StatItem per lbs or linkd
 * attempt. The manager fills lbsItems and linkdItems by attempt key, taking lock when it adds lbs
 * items. At session end it copies them into items, lbs first, and sets the two final indexes.
 * toMap then flattens the record into string properties, and formatFlow renders the item list as
 * JSON-like text.
 */
package sg.bigo.opensdk.rtm.internal.stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionStat {

  /**
   * 自增id
   */
  public short autoIncId;

  /**
   * 网络名称
   */
  public String netName;

  /**
   * 本次session发起时间，单位秒
   */
  public int ts;

  /**
   * 本次session耗时，单位100ms
   */
  public int timeTotal;

  /**
   * 流程
   */
  public List<StatItem> items = new ArrayList<StatItem>();

  /**
   * 前台展现时间
   */
  public int timeLastOnline;

  /**
   * 最终成功的lbs索引，为空为-2，不然为-1，成功则为正常索引
   */
  public short lbsFinalIdx = -2;

  /**
   * 最终成功的linkd通道索引，为空为-2，不然为-1，成功则为正常索引
   */
  public short linkdFinalIdx = -2;

  /**
   * Default errCode of a StatItem; cancelConn compares against it to tell whether an error has
   * already been recorded.
   */
  public static byte TYPE_0 = 0; // 0;

  public static byte ERR_CONNECT_EXCEPTION = 1; // 1;

  public static byte ERR_CONNECT_ASSERTION = 2; // 2;

  public static byte ERR_NOT_CONNECTION_PENDING = 3; // 3;

  public static byte ERR_GET_CRYPT_KEY = 4; // 4;

  public static byte ERR_SERVER_CLOSED = 5; // 5;

  public static byte ERR_READ_EXCEPTION = 6; // 6;

  public static byte ERR_SEND_BUFFER_OVER_LIMIT = 7; // 7;

  public static byte ERR_SEND_EXCEPTION = 8; // 8

  public static byte ERR_SOCKS_EXCHANGE = 9; // 9;

  public static byte ERR_SOCKS_AUTH = 10; // 10;

  public static byte ERR_SOCKS_CONNECT = 11; // 11;

  public static byte ERR_READ_CRYPT_KEY = 12; // 12

  /**
   * startSession sets 19; the record built by sessionEndTask uses 6.
   */
  public byte sessionType; // 本次长连接创建事件类型

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder("SessionStat{")
        .append(",sessionType=").append(sessionType)
        .append(",autoIncId=").append(autoIncId)
        .append(",netName=").append(netName)
        .append(",ts=").append(ts)
        .append(",timeTotal=").append(timeTotal)
        .append(",flow=").append(items)
        .append(",timeLastOnline=").append(timeLastOnline)
        .append(",lbsFinalIdx=").append(lbsFinalIdx)
        .append(",linkdFinalIdx=").append(linkdFinalIdx)
        .append("}");
    return sb.toString();
  }

  /**
   * endSession subtracts this from the current elapsedRealtime to fill timeTotal in 100 ms units.
   */
  public long startRealtime = -1; // session开始时的elapsedRealtime

  public int startTs =  -1; // 创建sessionStat时记录的时间，单位秒

  /**
   * One lbs or linkd attempt. startTime is taken when the attempt starts, and timeCost is filled
   * on error, cancel or session end.
   */
  public static final class StatItem {

    /** 本次尝试的步骤 */
    byte step;

    /** host */
    String host;

    /** dns code */
    byte dnsCode = 0;

    public int ip;// ip地址

    /** 端口号: 无符号short */
    public short port;

    public int proxyIp;// 代理ip

    public byte exchangeKeyType; // 密钥交换类型

    // 错误码
    short errCode = TYPE_0;

    /**
     * 过程码
     */
    public short proc;

    /**
     * 时间戳，单位秒
     */
    int ts;

    /**
     * formatFlow appends these entries after timeCost as extra "key":"value" pairs.
     */
    public Map<String, String> extraMap = new HashMap<String, String>();

    /** 耗时，短整型，单位10ms **/
    short timeCost;

    long startTime; // 开始时的elapsedRealtime

    @Override
    public final String toString() {
      // Port is masked with 0xffff so it prints unsigned; a stored (short) -1 prints as 65535.
      final StringBuilder sb = new StringBuilder("StatItem{")
          .append("step=").append(step)
          .append(",host=").append(host)
          .append(",dnsCode=").append(dnsCode)
          .append(",ip=").append(ip)
          .append(",port=").append((port & 0xffff))
          .append(",proxyIp=").append(proxyIp)
          .append(",exchangeKeyType=").append(exchangeKeyType)
          .append(",errCode=").append(errCode)
          .append(",proc=").append(proc)
          .append(",ts=").append(ts)
          .append(",timeCost=").append(timeCost)
          .append(",extraMap=").append(extraMap)
          .append("}");
      return sb.toString();
    }
  }

  /**
   * Taken by SessionStatManager.startLbs around lbsItems.put.
   */
  public final Object lock = new Object(); // 写入lbsItems时使用的锁

  /**
   * Insertion order is kept, so items and lbsFinalIdx follow the order in which attempts started.
   */
  public LinkedHashMap<String, StatItem> lbsItems = new LinkedHashMap<String, StatItem>();
  /**
   * Key of the lbs attempt that reached proc 5; startLbs clears it when that item's step is 101 or
   * 102.
   */
  public String lbsKey;

  /**
   * Routed here by getStatItem for any key without "LBS-"; copied into items after all lbs
   * entries.
   */
  public LinkedHashMap<String, StatItem> linkdItems = new LinkedHashMap<String, StatItem>();
  public String linkdKey;

  /**
   * String.valueOf turns a null netName into "null"; flow uses formatFlow rather than
   * StatItem.toString.
   */
  public final HashMap<String, String> toMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("sessionType", String.valueOf(sessionType));
    map.put("autoIncId", String.valueOf(autoIncId));
    map.put("netName", String.valueOf(netName));
    map.put("ts", String.valueOf(ts));
    map.put("timeTotal", String.valueOf(timeTotal));
    map.put("flow", formatFlow(items));
    map.put("timeLastOnline", String.valueOf(timeLastOnline));
    map.put("lbsFinalIdx", String.valueOf(lbsFinalIdx));
    map.put("linkdFinalIdx", String.valueOf(linkdFinalIdx));

    return map;
  }

  /**
   * A null or empty list gives "[]". Values are written inside quotes exactly as their toString
   * returns them.
   */
  private static String formatFlow(List<StatItem> list) {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        // True only for the last element, which closes with "}" instead of "},".
        boolean isLast = (i >= list.size() - 1);
        StatItem item = list.get(i);
        sb.append("{");

        sb.append("\"step\":\"").append(item.step).append("\",");
        sb.append("\"host\":\"").append(item.host).append("\",");
        sb.append("\"dnsCode\":\"").append(item.dnsCode).append("\",");
        sb.append("\"ip\":\"").append(item.ip).append("\",");
        sb.append("\"port\":\"").append((item.port & 0xffff)).append("\",");
        sb.append("\"proxyIp\":\"").append(item.proxyIp).append("\",");
        sb.append("\"exchangeKeyType\":\"").append(item.exchangeKeyType).append("\",");
        sb.append("\"errCode\":\"").append(item.errCode).append("\",");
        sb.append("\"proc\":\"").append(item.proc).append("\",");
        sb.append("\"ts\":\"").append(item.ts).append("\",");
        // timeCost ends the fixed fields; a trailing comma is added only when extras follow, so an
        // item with no extras ends ...,"timeCost":"5"}.
        sb.append("\"timeCost\":\"").append(item.timeCost).append(item.extraMap.isEmpty() ? "\"" : "\",");

        int extraIndex = 0;
        for (Map.Entry<String, String> entry : item.extraMap.entrySet()) {
          // With two extras, the first ends with "\"," and the second with "\"", which keeps the
          // object free of a dangling comma.
          boolean extraEnd = (extraIndex >= item.extraMap.size() - 1);
          sb.append("\"").append(entry.getKey()).append("\":\"").append(entry.getValue())
              .append((extraEnd ? "\"" : "\","));
          extraIndex++;
        }
        sb.append(isLast ? "}" : "},");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
