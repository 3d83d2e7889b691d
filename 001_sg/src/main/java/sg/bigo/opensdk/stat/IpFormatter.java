/*
 * Turns IpInfo addresses, held as ints whose lowest byte is the first octet, into dotted strings,
 * either joined with a pipe or one per list entry; a null list gives an empty result.
 */
package sg.bigo.opensdk.stat;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import sg.bigo.opensdk.rtm.IpInfo;

public final class IpFormatter {
    /**
     * Writes the int big-endian into four bytes and prints them in reverse, so 0x0100007F yields
     * 127.0.0.1.
     */
    private static String formatIp(int ip) {
        byte[] bytes = ByteBuffer.allocate(4).putInt(ip).array();
        return String.format("%d.%d.%d.%d", new Object[]{Integer.valueOf(bytes[3] & 0xFF), Integer.valueOf(bytes[2] & 0xFF), Integer.valueOf(bytes[1] & 0xFF), Integer.valueOf(bytes[0] & 0xFF)});
    }

    public static String joinIps(List<IpInfo> ips) {
        String resultStr = "";
        if (ips == null) {
            return resultStr;
        }
        for (IpInfo ip : ips) {
            // Only the first address goes in without a leading pipe.
            if (TextUtils.isEmpty(resultStr)) {
                resultStr = resultStr + formatIp(ip.ip);
            } else {
                resultStr = resultStr + "|" + formatIp(ip.ip);
            }
        }
        return resultStr;
    }

    public static List<String> toIpStrings(List<IpInfo> ips) {
        List<String> rets = new ArrayList();
        if (ips == null) {
            return rets;
        }
        for (IpInfo ip : ips) {
            rets.add(formatIp(ip.ip));
        }

        return rets;
    }


}
