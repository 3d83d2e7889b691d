/*
 * Answers network questions for the SDK from Android's ConnectivityManager, WifiManager and
 * TelephonyManager, plus a monotonic clock and an app-foreground check. Connectivity checks query
 * system services on each call and treat a failed lookup as not connected, logging a warning. Two
 * classifiers map the active network to codes: getNetworkType returns plain ints through the
 * subtype sets, while getNetworkTypeCode returns NetType codes from its own subtype lists. Clock
 * bases are captured once at class load and combined later, so the derived wall time follows the
 * elapsed clock rather than later wall clock changes.
 */
package sg.bigo.opensdk.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.List;

import sg.bigo.opensdk.NetType;

public class NetworkUtils {
    public static final String TAG = NetworkUtils.class.getSimpleName();
    /**
     * Mobile subtype codes, as returned by NetworkInfo.getSubtype, that getNetworkType reports as
     * 3; filled in the static block below.
     */
    public static final HashSet<Integer> threeGSubtypes = new HashSet();
    /**
     * Subtype codes reported as 2 by getNetworkType; getNetworkTypeCode does not read either set.
     */
    public static final HashSet<Integer> twoGSubtypes = new HashSet();
    /**
     * Wall clock and elapsed realtime sampled together at class load; currentTimeMillis adds the
     * elapsed time since then to this base.
     */
    public static final Long baseWallClockMillis = Long.valueOf(System.currentTimeMillis());
    static final Long baseElapsedMillis = Long.valueOf(SystemClock.elapsedRealtime());

    static {
        // Both sets are filled once here at class load, before any method can read them.
        twoGSubtypes.add(Integer.valueOf(1));
        twoGSubtypes.add(Integer.valueOf(2));
        twoGSubtypes.add(Integer.valueOf(4));
        twoGSubtypes.add(Integer.valueOf(7));
        twoGSubtypes.add(Integer.valueOf(11));
        twoGSubtypes.add(Integer.valueOf(16));

        threeGSubtypes.add(Integer.valueOf(3));
        threeGSubtypes.add(Integer.valueOf(5));
        threeGSubtypes.add(Integer.valueOf(6));
        threeGSubtypes.add(Integer.valueOf(8));
        threeGSubtypes.add(Integer.valueOf(9));
        threeGSubtypes.add(Integer.valueOf(10));
        threeGSubtypes.add(Integer.valueOf(12));
        threeGSubtypes.add(Integer.valueOf(13));
        threeGSubtypes.add(Integer.valueOf(14));
        threeGSubtypes.add(Integer.valueOf(15));
        threeGSubtypes.add(Integer.valueOf(17));
        threeGSubtypes.add(Integer.valueOf(18));
        threeGSubtypes.add(Integer.valueOf(19));
    }

    /**
     * Reads four bytes little-endian with data[0] lowest, so {1,2,3,4} gives 0x04030201; the array
     * needs at least four entries.
     */
    public static int bytesToInt(byte[] data) {
        return data[0] & 0xFF |   //补码 
                (data[1] & 0xFF) << 8 |
                (data[2] & 0xFF) << 16 |
                (data[3] & 0xFF) << 24;
    }

    public static String intToIpString(int n) {
        StringBuilder s = new StringBuilder();
        s.append(n & 0xFF);
        s.append(".");
        s.append(n >>> 8 & 0xFF);
        s.append(".");
        s.append(n >>> 16 & 0xFF);
        s.append(".");
        s.append(n >>> 24 & 0xFF);
        return s.toString();
    }

    /**
     * Connecting states count as connected. From API 21 every known network is scanned; before
     * that the type 0 and type 1 entries are checked and then the active network, each lookup
     * failure being logged and skipped.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            return isAnyNetworkConnected(connectivityManager);
        }
        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getNetworkInfo(0);
        } catch (Exception e) {
            Log.w(TAG, "get mobile network info failed", e);
        }

        // A match on the mobile entry returns at once, so the later lookups are skipped.
        if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
            return true;
        }

        networkInfo = null;
        try {
            networkInfo = connectivityManager.getNetworkInfo(1);
        } catch (Exception e) {
            Log.w(TAG, "get wifi network info failed", e);
        }

        if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
            return true;
        }

        networkInfo = null;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.w(TAG, "get active network info failed", e);
        }

        if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
            return true;
        }
        return false;
    }

    @TargetApi(21)
    private static boolean isAnyNetworkConnected(ConnectivityManager connectivityManager) {
        try {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks == null) {
                return false;
            }
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "get allNetworks network info failed", e);
        }
        return false;
    }

    /**
     * Same three lookups as the pre-21 path of isNetworkConnected on every API level, but only a
     * fully connected state counts.
     */
    public static boolean isNetworkConnectedNow(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getNetworkInfo(0);
        } catch (Exception e) {
            Log.w(TAG, "get mobile network info failed", e);
        }

        if ((networkInfo != null) && (networkInfo.isConnected())) {
            return true;
        }
        networkInfo = null;
        try {
            networkInfo = connectivityManager.getNetworkInfo(1);
        } catch (Exception e) {
            Log.w(TAG, "get wifi network info failed", e);
        }

        if ((networkInfo != null) && (networkInfo.isConnected())) {
            return true;
        }
        networkInfo = null;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.w(TAG, "get active network info failed", e);
        }

        if ((networkInfo != null) && (networkInfo.isConnected())) {
            return true;
        }

        return false;
    }

    /**
     * Returns 1 for type 1, 2 or 3 for type 0 with a subtype in the matching set, and 5 for
     * everything else, including a missing service, no active network or a failed lookup.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 5;
        }
        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            Log.w(TAG, "get active network info failed", e);
        }
        if (networkInfo == null) {
            return 5;
        }
        // getWifiSsid relies on this method returning 1 for type 1.
        int type = networkInfo.getType();
        if (type == 1) {
            return 1;
        }
        if (type == 0) {
            int subType = networkInfo.getSubtype();
            if (twoGSubtypes.contains(Integer.valueOf(subType))) {
                return 2;
            }
            if (threeGSubtypes.contains(Integer.valueOf(subType))) {
                return 3;
            }
        }
        return 5;
    }

    /**
     * Starts from Unavailable and keeps it when there is no service or active network, the type is
     * neither 0 nor 1, or any exception is thrown.
     */
    public static Short getNetworkTypeCode(Context context) {
        Short netType = NetType.Unavailable.getType();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return netType;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return netType;
            }
            switch (networkInfo.getType()) {
                case 1:
                    netType = NetType.Wifi.getType();
                    break;
                case 0:
                    int subType = networkInfo.getSubtype();
                    // Subtypes are tested in this order; one in no list falls to the last branch,
                    // so for example 19 yields the 4G code.
                    if ((subType == 1) || (subType == 2) || (subType == 4) || (subType == 7) || (subType == 11) || (subType == 16)) {
                        netType = NetType._2G.getType();
                    } else if (subType == 13) {
                        netType = NetType._4G.getType();
                    } else if ((subType == 3) || (subType == 5) || (subType == 6) || (subType == 8) || (subType == 9) || (subType == 10) || (subType == 12) || (subType == 14) || (subType == 15) || (subType == 17)) {
                        netType = NetType._3G.getType();
                    } else if (subType == 20) {
                        netType = NetType._5G.getType();
                    } else {
                        netType = NetType._4G.getType();
                    }
            }
        } catch (Exception e) {
            Log.w(TAG, "get active network info failed", e);
        }
        return netType;
    }

    /**
     * Empty string when the service is missing or the call throws; the failure is logged, unlike
     * the synchronized DeviceUtils.getNetworkOperatorName, which prints the stack trace.
     */
    public static String getNetworkOperator2(Context context) {
        String info = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info = tm.getNetworkOperator();
        } catch (Exception e) {
            Log.w(TAG, "get network operator failed", e);
        }
        return info;
    }

    /**
     * Null unless getNetworkType reports 1; any throwable from the Wi-Fi lookup, or a null
     * connection info, also gives null.
     */
    public static String getWifiSsid(Context context) {
        if (getNetworkType(context) != 1) {
            return null;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wifiManager.getConnectionInfo();
            if (wi != null) {
                return wi.getSSID();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * With a base of 1,000,000 taken when elapsed was 500, a later elapsed of 2,500 gives
     * 1,002,000.
     */
    public static Long currentTimeMillis() {
        return Long.valueOf(baseWallClockMillis + getElapsedMillis());
    }

    /**
     * Milliseconds since class load from the elapsed clock, which keeps counting in deep sleep and
     * ignores wall clock changes.
     */
    public static Long getElapsedMillis() {
        return Long.valueOf(SystemClock.elapsedRealtime() - baseElapsedMillis);
    }

    /**
     * The first running process whose name equals this package decides the result: true unless it
     * is in the foreground. A null list, or no match, gives false.
     */
    public static Boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (!appProcess.processName.equals(context.getPackageName())) continue;
            return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }

        return false;
    }
}
