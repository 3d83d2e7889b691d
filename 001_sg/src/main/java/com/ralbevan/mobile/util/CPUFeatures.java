/*
 * Reports device hardware facts: CPU architecture through a native call, core count and the
 * highest maximum clock from the sysfs cpu directory, and total RAM from ActivityManager or
 * /proc/meminfo. Each lookup keeps its result in a static field, so later calls skip the file
 * reads. getMaxCpuFreq relies on getCpuCoreCount to know how many cpuN directories to read. Both
 * file-reading helpers turn read and parse failures into -1 instead of throwing.
 */
package com.ralbevan.mobile.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class CPUFeatures {
  public static int getArchitecture() {
    return getCpuArchitecture();
  }

  /**
   * Counts entries whose whole name is cpu followed by digits, so cpu0 to cpu7 give 8 while
   * cpufreq and cpuidle are left out. A count of zero is not cached. Any exception, such as a null
   * listing, falls back to the cached value or to 1.
   */
  public static int getCpuCoreCount() {
    if (cpuCoreCount > 0) {
      return cpuCoreCount;
    }

    // Find all ./cpu[0-9]+ files in the directory "/sys/devices/system/cpu/"
    int count = 1;
    try {

      class CpuDirFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
          if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
            return true;
          } else {
            return false;
          }
        }
      }

      count = new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;

      if (count > 0) {
        cpuCoreCount = count;
      }

    } catch (Exception e) {
      Logger.warnWithThrowable("yy-media", "fail to read cpu core", e);
      count = cpuCoreCount > 0 ? cpuCoreCount : 1;
    }

    return count;
  }

  private static int cpuCoreCount = 0;

  public static int getMaxCpuFreq() {
    if (cachedMaxFreq > 0) {
      return cachedMaxFreq;
    }

    int maxFreq = -1, numOfCpuHasFreq = getCpuCoreCount();
    if (numOfCpuHasFreq > 0) {
      // Takes the largest cpuinfo_max_freq over all cores, since cores can differ: readings of
      // 1800000 and 2400000 give 2400000. An unreadable core gives -1 and never wins.
      for (int i = 0; i < numOfCpuHasFreq; ++i) {
        int freq = readIntFromFile("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
        if (freq > maxFreq) {
          maxFreq = freq;
        }
      }
    } else {
      maxFreq = readIntFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    // If every read fails, maxFreq stays -1, nothing is cached and the next call reads the files
    // again.
    if (maxFreq > cachedMaxFreq) {
      cachedMaxFreq = maxFreq;
    }

    return cachedMaxFreq;
  }

  private static int cachedMaxFreq = -1;

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static int getTotalMemoryMb(Context context) {
    if (memoryCached) {
      return totalMemoryMb;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
          .getMemoryInfo(memoryInfo);
      // totalMem is in bytes, so 4294967296 / 1024 / 1024 = 4096 MB.
      totalMemoryMb = (int) (memoryInfo.totalMem / 1024 / 1024);
    } else {
      try {
        FileInputStream meminfo = new FileInputStream("/proc/meminfo");
        try {
          // /proc/meminfo gives kB, so a line MemTotal: 3809880 kB yields 3809880 / 1024 = 3720
          // MB.
          totalMemoryMb = parseMemInfoValue("MemTotal", meminfo) / 1024;
        } finally {
          meminfo.close();
        }
      } catch (IOException e) {
      }
    }
    // Set whatever the outcome, so the first answer, including -1, is returned from then on.
    memoryCached = true;
    return totalMemoryMb;
  }

  private static boolean memoryCached = false;

  private static int totalMemoryMb = -1;

  /**
   * Looks only at what a single read of up to 1024 bytes returns, so the key must sit near the top
   * of the file. A match must begin at the start of the buffer or right after a newline. The value
   * is the first run of digits after the key on that line. Returns -1 if there is no key, no
   * digits or a read error.
   */
  private static int parseMemInfoValue(String key, FileInputStream meminfo) {
    byte[] pattern = new byte[1024];
    try {
      int len = meminfo.read(pattern);
      int i = 0;
      while (i < len) {
        // Only try to match the key at the start of a line
        if (pattern[i] == (byte) 10 || i == 0) {
          if (pattern[i] == (byte) 10) i++;
          for (int j = i; j < len; j++) {
            int k = j - i;
            if (pattern[j] != key.charAt(k)) {
              break;
            }
            if (k == (key.length() - 1)) {
              // Match found.  read until we encounter digits
              while ((j < 1024) && (pattern[j] != 10)) {
                if (Character.isDigit(pattern[j])) {

                  // Read the digits starting at start.
                  int start = j++;
                  while (j < 1024 && Character.isDigit(pattern[j])) {
                    j++;
                  }
                  // This String constructor turns each ASCII digit byte into a char whose high
                  // byte is zero.
                  return Integer.parseInt(new String(pattern, 0, start, j - start));
                }
                j++;
              }
              return -1;
            }
          }
        }
        i++;
      }
      return -1;
    } catch (IOException e) {
      return -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static int readIntFromFile(String str_path) {
    BufferedReader br = null;
    String readString = "";
    try {
      br = new BufferedReader(new FileReader(str_path));
      readString = br.readLine();
    } catch (IOException e) {
      Logger.warnWithThrowable("yy-media", "fail to read max freq", e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
          // ignored
        }
      }
    }

    int max = -1;
    // Accepts only an optional sign followed by digits, so text after the number yields -1. A null
    // line from an empty file or a failed parse also leaves -1.
    if (readString != null && Pattern.compile("^[-\\+]?[\\d]*$").matcher(readString).matches()) {
      try {
        max = Integer.parseInt(readString);
      } catch (NumberFormatException e) {
        Logger.warnWithThrowable("yy-media", "fail to parse max freq", e);
      }
    }
    return max;
  }

  private static native int getCpuArchitecture();

  private static native boolean isVFPSupported();
}
