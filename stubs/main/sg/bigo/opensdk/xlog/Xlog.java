/*
 * Stand-in for the xlog library's Xlog (outside code with a native part that cannot be had; this
 * one is plain Java and loads no native library). appenderOpen opens a plain text file
 * <logDir>/<prefix>_<yyyyMMdd>.log (then _1, _2, ... once setMaxFileSize is reached) and writes
 * every line at or above the open level to it; lines are buffered until appenderFlush.
 * setMaxAliveTime deletes this prefix's files older than the given time. The console switch
 * also sends each line to android.util.Log.
 */
package sg.bigo.opensdk.xlog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog {
    private static final String SUFFIX = ".log";
    private static final String LEVELS = "VDIWEF";
    private static final Object LOCK = new Object();

    private static int sLevel = Log.LEVEL_INFO;
    private static File sLogDir;
    private static String sPrefix;
    private static boolean sConsole;
    private static long sMaxFileSize;
    private static long sMaxAliveTime;

    private static BufferedWriter sWriter;
    private static File sFile;
    private static long sFileSize;

    public Xlog() {
    }

    /**
     * mode, cacheDir and cacheDays are ignored in this stub, which appends each line as plain text
     * to a file in logDir. The xlog library uses mode to choose synchronous or asynchronous
     * appending, and uses cacheDir and cacheDays for its cache of log files.
     */
    public static void appenderOpen(int level, int mode, String cacheDir, String logDir, String prefix, int cacheDays) {
        synchronized (LOCK) {
            closeFile();
            sLevel = level;
            sLogDir = new File(logDir);
            sPrefix = prefix == null ? "" : prefix;
            sLogDir.mkdirs();
            deleteExpired();
        }
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        sConsole = isOpen;
    }

    public static void setMaxFileSize(long size) {
        synchronized (LOCK) {
            sMaxFileSize = size;
        }
    }

    public static void setMaxAliveTime(long aliveMillis) {
        synchronized (LOCK) {
            sMaxAliveTime = aliveMillis;
            deleteExpired();
        }
    }

    void flush() {
        synchronized (LOCK) {
            if (sWriter != null) {
                try {
                    sWriter.flush();
                } catch (IOException e) {
                    closeFile();
                }
            }
        }
    }

    void write(int level, String tag, String msg) {
        if (level < sLevel) {
            return;
        }
        char mark = LEVELS.charAt(Math.max(0, Math.min(level, LEVELS.length() - 1)));
        if (sConsole) {
            android.util.Log.println(android.util.Log.VERBOSE + Math.min(level, 5), tag, msg);
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + android.os.Process.myPid() + "-" + Thread.currentThread().getId()
                + " " + mark + "/" + tag + ": " + msg + "\n";
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        synchronized (LOCK) {
            if (sLogDir == null) {
                return;
            }
            try {
                if (sWriter == null || !currentName().equals(baseName(sFile))
                        || (sMaxFileSize > 0 && sFileSize > 0 && sFileSize + bytes.length > sMaxFileSize)) {
                    openNext(bytes.length);
                }
                sWriter.write(line);
                sFileSize += bytes.length;
            } catch (IOException e) {
                closeFile();
            }
        }
    }

    // today's name without the _N index
    private static String currentName() {
        return sPrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String baseName(File f) {
        String name = f.getName();
        name = name.substring(0, name.length() - SUFFIX.length());
        int idx = name.lastIndexOf('_');
        return idx > sPrefix.length() ? name.substring(0, idx) : name;
    }

    // today's last file while it has room for the line, else the next index
    private static void openNext(int needed) throws IOException {
        closeFile();
        String base = currentName();
        int i = 0;
        while (new File(sLogDir, base + "_" + (i + 1) + SUFFIX).exists()) {
            i++;
        }
        File f = new File(sLogDir, i == 0 ? base + SUFFIX : base + "_" + i + SUFFIX);
        if (sMaxFileSize > 0 && f.length() > 0 && f.length() + needed > sMaxFileSize) {
            f = new File(sLogDir, base + "_" + (i + 1) + SUFFIX);
        }
        sFile = f;
        sFileSize = f.length();
        sWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
    }

    private static void closeFile() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException ignored) {
            }
            sWriter = null;
        }
    }

    private static void deleteExpired() {
        if (sLogDir == null || sMaxAliveTime <= 0) {
            return;
        }
        File[] files = sLogDir.listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - sMaxAliveTime;
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(sPrefix) && f.getName().endsWith(SUFFIX)
                    && !f.equals(sFile) && f.lastModified() < oldest) {
                f.delete();
            }
        }
    }
}
