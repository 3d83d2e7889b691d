package sg.bigo.opensdk.rtm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import sg.bigo.opensdk.proto.ProtoUtils;
import sg.bigo.opensdk.utils.NetworkUtils;

/**
 * Network Information Utility
 */
public class NetworkInfoUtil {
    public static final String TAG = NetworkInfoUtil.class.getSimpleName();

    public static String getCountryCode(Context context) {
        String countryCode = "";
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() != 4) {
                countryCode = tm.getNetworkCountryIso();
            }
        }

        if (TextUtils.isEmpty(countryCode) && tm != null) {
            countryCode = tm.getSimCountryIso();
        }

        if (TextUtils.isEmpty(countryCode)) {
            countryCode = context.getResources().getConfiguration().locale
                    .getCountry();
        }

        return countryCode.toUpperCase();
    }

    public static String getDeviceName(Context context) {
        return NetworkUtils.getNetworkOperator2(context);
    }

    public static String getNetworkTag(Context context) {
        return buildNetworkTag(context, NetworkUtils.getNetworkType(context),
                NetworkUtils.getNetworkOperator2(context));
    }

    public static String buildNetworkTag(Context context, int networkType, String operator) {
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            String ssid = null;
            if (!TextUtils.isEmpty(ssid = getWifiSsid(context))) {
                return "Wifi" + ssid;
            }
        } else {
            return "Operator" + operator;
        }
        return null;
    }

    private static String getWifiSsid(Context c) {
        String ssid = null;
        if (NetworkUtils.getNetworkType(c) == ConnectivityManager.TYPE_WIFI) {
            try {
                WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    ssid = wi.getSSID();
                }
            } catch (Throwable t) {
                // ignored, no SSID
            }
        }
        return ssid;
    }

    /**
     * Get operator type, 0: unknown, 1: china mobile, 2: china unicom, 3:
     * china telecom
     */
    public static int getOperatorType(String operator) {
        if (TextUtils.isEmpty(operator)) {
            return 0;
        }

        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
            return 1;
        } else if (operator.equals("46001") || operator.equals("46006")) {
            return 2;
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")
                || operator.equals("46099")) {
            return 3;
        }

        return 0;
    }

    /**
     * Reads a little-endian int from the first four bytes.
     */
    public static int bytesToInt(byte[] res) {
        return (res[0] & 0xFF) | (res[1] & 0xFF) << 8 | (res[2] & 0xFF) << 16 | (res[3] & 0xFF) << 24;
    }

    /**
     * 检测是否为私有地址
     */
    public static boolean isPrivateAddress(byte[] addr) {
        boolean res = false;
        byte b0 = addr[0];
        byte b1 = addr[1];
        switch (b0) {
        case 10:
            // 10.0.0.0
            res = true;
            break;
        case -84:
            if (b1 >= 16 && b1 <= 31) {
                // 172.16.0.0 to 172.31.255.255
                res = true;
            }
            break;
        case -64:
            switch (b1) {
            case -88:
                // 192.168.0.0 to 192.168.255.255
                res = true;
                break;
            }
            break;
        }
        return res;
    }

    /**
     * Pick an IP from ipList that is in neither otherIpList nor preferIpList.
     * If there is none, pick from preferIpList, then from otherIpList.
     * The picked IP is removed from ipList if it holds at least two IPs.
     * NO IP will be picked up if ipList is null or empty.
     */
    public static final InetAddress pickAddress(ArrayList<InetAddress> ipList,
            List<InetAddress> preferIpList, List<InetAddress> otherIpList) {
        if (ipList == null || ipList.isEmpty()) {
            return null;
        }
        List<InetAddress> remaining = new ArrayList<InetAddress>(ipList);
        remaining.removeAll(otherIpList);
        if (preferIpList != null) {
            remaining.removeAll(preferIpList);
        }
        if (remaining.isEmpty()) {
            if (preferIpList != null) {
                remaining.addAll(preferIpList);
            }
        }

        if (remaining.isEmpty()) {
            remaining.addAll(otherIpList);
        }
        InetAddress address = null;
        // poll
        if (remaining.size() == 1) {
            address = remaining.get(0);
        } else if (remaining.size() == 2) {
            address = remaining.get(0);
        } else {
            address = remaining.get(new Random(System.currentTimeMillis()).nextInt(remaining.size()));
        }
        // remove
        if (ipList.size() >= 2) {
            ipList.remove(address);
        }
        return address;
    }

    /**
     * Pick an IP from ipList. A single IP stays in the list, otherwise the
     * picked IP is removed.
     */
    public static InetAddress pollAddress(ArrayList<InetAddress> ipList) {
        if (ipList == null || ipList.isEmpty()) {
            return null;
        }
        if (ipList.size() == 1) {
            return ipList.get(0);
        } else if (ipList.size() == 2) {
            return ipList.remove(0);
        }
        Random rand = new Random(System.currentTimeMillis());
        return ipList.remove(rand.nextInt(ipList.size()));
    }

    private static <E> List<E> pickRandomSubset(List<E> list, int max) {
        LinkedList<E> sublist = new LinkedList<E>();
        if (list == null || list.isEmpty() || max <= 0) {
            return sublist;
        }
        int n = Math.min(list.size(), max);
        Random rand = new Random(System.currentTimeMillis());
        int i = rand.nextInt(list.size());
        for (int count = 0; count < n; count++) {
            sublist.add(list.get((i + count) % list.size()));
        }
        return sublist;
    }

    /**
     * Merge sub-lists of the given lists into one aim list of objCount elements.
     * 1. Each list contributes at most the still missing count of elements,
     * taken from a random starting position; duplicates are dropped.
     * 2. If the aim list can not reach the required size even if each list be
     * visited, then its elements are repeated.
     */
    public static <E> List<E> mergeSubsets(List<E> sublist[], int objCount, boolean remove) {
        if (sublist == null || sublist.length == 0 || objCount <= 0) {
            return new ArrayList<E>();
        }
        int remainder = objCount;
        Set<E> aimSet = new HashSet<E>();
        for (List<E> list : sublist) {
            aimSet.addAll(pickRandomSubset(list, remainder));
            remainder = objCount - aimSet.size();
            if (remainder <= 0) {
                break;
            }
        }
        List<E> aimList = new ArrayList<E>(aimSet);
        // check to reach the objCount for aim list
        if (remainder > 0 && aimList.size() > 0) {
            int size = aimList.size();
            for (int i = 0; aimList.size() < objCount; i = (i + 1) % size) {
                aimList.add(aimList.get(i));
            }
        }
        return aimList;
    }

    public static String parseBufferString(ByteBuffer buffer){
        int versionInt = ProtoUtils.readVersion(buffer);
        return formatVersion(versionInt);
    }

    public static String formatVersion(int protoVersion) {
        int versionRight = 0xff & protoVersion; //low byte
        long versionLeft = protoVersion >>> 8 & 0xFFFFFFFFL ; //upper bits, unsigned
        return versionLeft + "|" +versionRight;
    }

    public static int getTimezoneOffsetHours(){
        TimeZone tz = TimeZone.getDefault();
        int rawOffset = tz.getRawOffset();
        int offsetTimeHour = rawOffset / 1000 / 60 /60;
        return offsetTimeHour;
    }

}
