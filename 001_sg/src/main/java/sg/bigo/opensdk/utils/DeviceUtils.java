/*
 * Reads device facts used by the SDK: a country code, the network operator string, and whether the
 * CPU and memory meet a capability level. The country lookup falls back from the network ISO code
 * to the SIM ISO code to the configured locale and finally to US, logging each stage. CPU core
 * count and maximum frequency are read once at class load, while total memory is read on the first
 * capability check.
 */
package sg.bigo.opensdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralbevan.mobile.util.CPUFeatures;

import java.util.Locale;

public final class DeviceUtils {
    /**
     * The result is never null or empty, since the last fallback is the US country, and it is
     * upper-cased at every exit.
     */
    public static String getCountryCode(Context ctx) {
        String countryCode = null;

        if (ctx != null) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String networkCountryCode = tm.getNetworkCountryIso();
                if (!TextUtils.isEmpty(networkCountryCode)) {
                    countryCode = networkCountryCode.toUpperCase();
                }
            }
        }

        Log.d("DeviceUtils", "network,countryCode=" + countryCode);
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode.toUpperCase();
        }

        if (ctx != null) {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simCountryCode = tm.getSimCountryIso();
                if (!TextUtils.isEmpty(simCountryCode)) {
                    countryCode = simCountryCode;
                }
            }
        }

        Log.d("DeviceUtils", "sim,countryCode=" + countryCode);
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode.toUpperCase();
        }

        if (ctx != null) {
            Resources res = ctx.getResources();
            if (res != null) {
                Locale locale = res.getConfiguration().locale;
                if (locale != null) {
                    countryCode = locale.getCountry();
                }
            }
        }
        // An empty locale country is treated like null and falls back to US.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = Locale.US.getCountry();
        }

        Log.d("DeviceUtils", "system,countryCode=" + countryCode);
        if (!TextUtils.isEmpty(countryCode)) {
            return countryCode.toUpperCase();
        }
        return countryCode;
    }

    /**
     * A null context or missing telephony service is caught and gives an empty string.
     */
    public static synchronized String getNetworkOperatorName(Context context) {
        String operator = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getNetworkOperator();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return operator;
    }

    private static int cpuCount = CPUFeatures.getCpuCoreCount();
    private static int cpuMaxFreq = CPUFeatures.getMaxCpuFreq();
    private static int totalMemoryMb = -1;

    /**
     * Level 0 or 1 needs only the frequency threshold, 2 adds a core-count rule, 3 also needs
     * totalMemoryMb above 1536, and any other level is reported as supported. A negative frequency
     * passes every frequency test.
     */
    public static boolean isSupportedLevel(Context act, int level) {
        if (totalMemoryMb == -1) {
            totalMemoryMb = CPUFeatures.getTotalMemoryMb(act);
        }

        boolean low = (cpuMaxFreq >= 1000000) || (cpuMaxFreq < 0);
        // For example 4 cores at 1400000 fail both middle rules, since three or more cores need
        // 1500000 and the 1200000 threshold applies only from six cores.
        boolean middle = ((cpuCount >= 3) && ((cpuMaxFreq >= 1500000) || (cpuMaxFreq < 0))) || ((cpuCount >= 6) && ((cpuMaxFreq >= 1200000) || (cpuMaxFreq < 0)));
        boolean high = middle && (totalMemoryMb > 1536.0D);

        boolean isSupported = true;

        switch (level) {
            case 1:
                isSupported = low;
                break;
            case 2:
                isSupported = middle;
                break;
            case 3:
                isSupported = high;
                break;
            case 0:
                isSupported = low;
        }

        return isSupported;
    }
}
