/*
 * Turns collected per-uri response statistics into a string map that StatManager hands to its
 * reporter. StatManager fills one ProtoStatReport per finished stat window, adding one ProtoStat
 * per uri with its request count and, for each of four response-time buckets, a response count and
 * an average time. toMap produces the reported form, with the stat list serialized into a
 * JSON-like array string. toString produces a multi-line readable dump for logs.
 */
package sg.bigo.opensdk.rtm.internal.linkmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sg.bigo.opensdk.utils.NetworkUtils;

public final class ProtoStatReport {
    public long uid;
    public int clientVersionCode;
    public byte netType;
    public int clientIp;
    public List<ProtoStat> protoStats = new ArrayList<>();

    /**
     * Every field becomes a string value. The per-uri stats go under the single key "proto" as one
     * encoded string, so the receiver gets a flat map.
     */
    public final HashMap<String, String> toMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("uid", String.valueOf(this.uid));
        hashMap.put("clientVersionCode", String.valueOf(this.clientVersionCode));
        hashMap.put("netType", String.valueOf(this.netType));
        hashMap.put("clientIp", String.valueOf(this.clientIp));
        hashMap.put("proto", encodeProtoList(this.protoStats));
        return hashMap;
    }

    /**
     * Builds the array by hand, quoting every value, including the numbers, as a string. For
     * example, one stat with uri 7, countTotal 3 and all buckets zero gives
     * [{"uri":"7","countTotal":"3","countDistA":"0",...,"avgTimeDistD":"0"}]. An empty list gives
     * [].
     */
    private static String encodeProtoList(List<ProtoStat> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < list.size(); i++) {
            sb.append("{");
            StringBuilder sb2 = new StringBuilder("\"uri\":\"");
            sb2.append(list.get(i).uri);
            sb2.append("\",");
            sb.append(sb2.toString());
            StringBuilder sb3 = new StringBuilder("\"countTotal\":\"");
            sb3.append(list.get(i).countTotal);
            sb3.append("\",");
            sb.append(sb3.toString());
            StringBuilder sb4 = new StringBuilder("\"countDistA\":\"");
            sb4.append(list.get(i).countDistA);
            sb4.append("\",");
            sb.append(sb4.toString());
            StringBuilder sb5 = new StringBuilder("\"countDistB\":\"");
            sb5.append(list.get(i).countDistB);
            sb5.append("\",");
            sb.append(sb5.toString());
            StringBuilder sb6 = new StringBuilder("\"countDistC\":\"");
            sb6.append(list.get(i).countDistC);
            sb6.append("\",");
            sb.append(sb6.toString());
            StringBuilder sb7 = new StringBuilder("\"countDistD\":\"");
            sb7.append(list.get(i).countDistD);
            sb7.append("\",");
            sb.append(sb7.toString());
            StringBuilder sb8 = new StringBuilder("\"avgTimeDistA\":\"");
            sb8.append(list.get(i).avgTimeDistA);
            sb8.append("\",");
            sb.append(sb8.toString());
            StringBuilder sb9 = new StringBuilder("\"avgTimeDistB\":\"");
            sb9.append(list.get(i).avgTimeDistB);
            sb9.append("\",");
            sb.append(sb9.toString());
            StringBuilder sb10 = new StringBuilder("\"avgTimeDistC\":\"");
            sb10.append(list.get(i).avgTimeDistC);
            sb10.append("\",");
            sb.append(sb10.toString());
            StringBuilder sb11 = new StringBuilder("\"avgTimeDistD\":\"");
            sb11.append(list.get(i).avgTimeDistD);
            sb11.append("\"");
            sb.append(sb11.toString());
            // Only the last object omits its trailing comma, so the array never ends with ",]".
            if (i == list.size() - 1) {
                sb.append("}");
            } else {
                sb.append("},");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final String toString() {
        // Unlike toMap, this leaves out uid and clientVersionCode and shows clientIp as a dotted
        // address rather than a raw int.
        StringBuilder sb = new StringBuilder("------ PProtoStatReport ------");
        sb.append("\nnetType:");
        sb.append(this.netType);
        sb.append("\nclientIp:");
        sb.append(NetworkUtils.intToIpString(this.clientIp));
        sb.append("\n-- proto list --");
        for (ProtoStat protoStat : this.protoStats) {
            sb.append("\n  ");
            StringBuilder sb2 = new StringBuilder("(");
            sb2.append(protoStat.uri);
            sb2.append(")");
            sb.append(sb2.toString());
            sb.append(" -> ");
            sb.append(protoStat);
        }
        return sb.toString();
    }

    /**
     * Per-uri result of one stat window. countTotal comes from the uri's counter count. The A to D
     * pairs hold the count and integer average of response times that StatManager placed in its
     * >0–200, 201–500, 501–2000 and >2000 ms buckets. A bucket with no responses keeps count 0 and
     * average 0.
     */
    public static final class ProtoStat {
        public int uri;
        public int countTotal;
        public int countDistA;
        public int countDistB;
        public int countDistC;
        public int countDistD;
        public short avgTimeDistA;
        public short avgTimeDistB;
        public short avgTimeDistC;
        public short avgTimeDistD;

        public ProtoStat(int i) {
            this.uri = i;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("uri:");
            sb.append(this.uri);
            sb.append(",reqCnt:");
            sb.append(this.countTotal);
            sb.append(",resCntDist:(");
            sb.append(this.countDistA);
            sb.append("|");
            sb.append(this.countDistB);
            sb.append("|");
            sb.append(this.countDistC);
            sb.append("|");
            sb.append(this.countDistD);
            sb.append("),timeDist:(");
            sb.append(this.avgTimeDistA);
            sb.append("|");
            sb.append(this.avgTimeDistB);
            sb.append("|");
            sb.append(this.avgTimeDistC);
            sb.append("|");
            sb.append(this.avgTimeDistD);
            sb.append(")");
            return sb.toString();
        }
    }
}
