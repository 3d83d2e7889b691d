/*
 * Static device helpers: classifying the active network by generation from subtype sets filled at
 * class load, estimating CPU max frequency and core count from sysfs, reading and writing files
 * through a .bak backup scheme, and formatting an int IPv4 address. readFileBytes and
 * writeFileBytes share the backup naming from getBackupFile and depend on each other's handling of
 * it.
 */
package com.ralbevan.mobile.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralbevan.mobile.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Target: Provide interface to get devices information.
 */
@SuppressLint("InlinedApi")
public final class DeviceUtils {
    /**
     * The sets are filled once in the static block below. getNetworkType consults only the 2G and
     * 3G sets; the 4G set is not read in this class.
     */
    public static final HashSet<Integer> gen3gSubtypes = new HashSet<Integer>();
    public static final HashSet<Integer> gen2gSubtypes = new HashSet<Integer>();
    public static final HashSet<Integer> gen4gSubtypes = new HashSet<Integer>();
    static {
        gen2gSubtypes.add(TelephonyManager.NETWORK_TYPE_GPRS);
        gen2gSubtypes.add(TelephonyManager.NETWORK_TYPE_EDGE);
        gen2gSubtypes.add(TelephonyManager.NETWORK_TYPE_CDMA);
        gen2gSubtypes.add(TelephonyManager.NETWORK_TYPE_1xRTT);
        // Subtypes are added only on SDK versions that define those constants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            gen2gSubtypes.add(TelephonyManager.NETWORK_TYPE_IDEN);
        }

        gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_UMTS);
        gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
        gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
        gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_HSDPA);
        gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_HSUPA);
        gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_HSPA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // LTE goes into the 4G set, while EHRPD, gated on the same version, counts as 3G.
            gen4gSubtypes.add(TelephonyManager.NETWORK_TYPE_LTE);
            gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_EHRPD);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            gen3gSubtypes.add(TelephonyManager.NETWORK_TYPE_HSPAP);
        }
    }

    /**
     * 1 for WIFI, 2 for 2G, 3 for 3G, 7 for any other mobile subtype,
     * 5 when there is no known active network.
     *
     * @return Network type id
     */
    public static int getNetworkType(Context context) {
        // The default of 5 stays when the connectivity service throws, when there is no active
        // network, or when the active type is neither WIFI nor MOBILE. Example: a mobile network
        // with the LTE subtype is in neither the 2G nor the 3G set, so it yields 7.
        int result = 5;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        try {
            // An exception here is logged and leaves activeNetwork null, so the method returns 5
            // instead of failing.
            activeNetwork = connMgr.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.info("yy-network",
                    "Exception thrown when getActiveNetworkInfo. " + e.getMessage());
        }

        if (activeNetwork != null) {
            int type = activeNetwork.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                result = 1;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subtype = activeNetwork.getSubtype();
                if (gen2gSubtypes.contains(subtype)) {
                    result = 2;
                } else if (gen3gSubtypes.contains(subtype)) {
                    result = 3;
                } else {
                    // The log says 4G, but the returned code for every unlisted mobile subtype is
                    // 7.
                    Logger.info(
                            "PrintUtils",
                            "[getNetworkType]unknown mobile subtype:" + subtype
                                    + ", consider as 4G.");
                    result = 7;
                }
            }
        }

        return result;
    }

    /**
     * 把 List&lt;Short&gt; 转换为 short[]
     */
    public static short[] toShortArray(List<Short> list) {
        // Each element is unboxed, so the list must hold no null entries; an empty list gives an
        // empty array.
        short[] ret = new short[list.size()];
        int i = 0;
        for (Short e : list) {
            ret[i++] = e.shortValue();
        }
        return ret;
    }

    /**
     * Returns the first line of the sysfs max-frequency file as an int, or -1 when the file cannot
     * be read, is empty, or does not parse.
     */
    public static int readMaxCpuFreq() {
        String result = "";
        BufferedReader cpuReader = null;

        try {
            cpuReader = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            result = cpuReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (cpuReader != null) {
                try {
                    cpuReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The pattern also accepts an empty string or a lone sign. Those pass the check but then
        // fail parseInt and give -1.
        Pattern integerPattern = Pattern.compile("^[-\\+]?[\\d]*$");
        if (result != null && integerPattern.matcher(result).matches()) {
            // Values over 32 characters are rejected before parsing; shorter values out of int
            // range fall into the NumberFormatException branch. Example: "1800000" returns
            // 1800000.
            if (result.length() > 32) {
                return -1;
            }
            try {
                return Integer.parseInt(result);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public static boolean isSingleCore() {
        try {
            File file = new File("/sys/devices/system/cpu/cpu1");
            if (file.exists()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Only the cpu1, cpu3 and cpu4 directories are probed, so the result is a bucket of 1, 2, 4 or
     * 8 rather than an exact count. Example: cpu0 to cpu2 present gives 2, and cpu0 to cpu5
     * present gives 8.
     */
    public static int getCpuCoreCount() {
        if (isSingleCore()) {
            return 1;
        }
        if (isDualCoreOrLess()) {
            return 2;
        }

        if (hasMoreThanFourCores()) {
            return 8;
        }

        return 4;
    }

    private static boolean isDualCoreOrLess() {
        try {
            File file = new File("/sys/devices/system/cpu/cpu3");

            if (file.exists()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
        }
        return true;
    }

    private static boolean hasMoreThanFourCores() {
        try {
            File file = new File("/sys/devices/system/cpu/cpu4");

            return file.exists();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * writeFileBytes deletes the backup only after a successful write, so a remaining backup is
     * taken as the last good content and restored over the file before reading.
     */
    public static byte[] readFileBytes(File file) {
        final File backup = getBackupFile(file);
        if (backup.exists()) {
            file.delete();
            backup.renameTo(file);
        }

        if (file.exists()) {
            final long fileSize = file.length();
            byte[] data = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The buffer is sized from the file length. Any exception during open or read
                // returns null, and a missing file also yields null.
                data = new byte[(int) fileSize];
                fis.read(data);
                return data;
            } catch (Exception e) {
                Logger.errorWithThrowable("PrintUtils", "read file " + file.getPath() + " failed", e);
                return null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.warnWithThrowable("PrintUtils", "close file " + file.getPath() + " failed", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * An existing file is moved to the backup unless a backup already exists. In that case the
     * current file is discarded and the older backup is kept, since it is the last known good
     * copy.
     */
    public static void writeFileBytes(File file, byte[] data) {
        final File backup = getBackupFile(file);
        if (file.exists()) {
            if (!backup.exists()) {
                file.renameTo(backup);
            } else {
                file.delete();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            // The backup is removed only after write and close both succeed, marking the new file
            // as complete.
            backup.delete();
        } catch (Exception e) {
            Logger.errorWithThrowable("PrintUtils", "write file " + file.getPath() + " failed", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException closeError) {
                    Logger.warnWithThrowable("PrintUtils", "close file " + file.getPath() + " failed", closeError);
                }
            }
            // On failure the partial file is deleted, leaving the backup for readFileBytes to
            // restore.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * The backup path is the original path with ".bak" appended, in the same directory.
     */
    private static File getBackupFile(File file) {
        return new File(file.getPath() + ".bak");
    }

    /**
     * 把ip变成正确的字符串。
     */
    public static String intToIp(int ip) {
        return new StringBuilder().append(ip & 0xff).append(".").append(ip >>> 8 & 0xff).append(".")
                .append(ip >>> 16 & 0xff).append(".").append(ip >>> 24 & 0xff).toString();
    }
}
// vi: sw=4 ts=4 et
