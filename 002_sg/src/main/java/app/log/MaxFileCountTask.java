package app.log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the newest count files (by last modified time) in the log dir and in the cache dir, and
 * deletes the older ones.
 */
public class MaxFileCountTask implements Runnable {

    private final String logDir;
    private final String cacheDir;
    private final int count;

    public MaxFileCountTask(String logDir, String cacheDir, int count) {
        this.logDir = logDir;
        this.cacheDir = cacheDir;
        this.count = count;
    }

    @Override
    public void run() {
        trim(logDir);
        trim(cacheDir);
    }

    private void trim(String dir) {
        if (dir == null) {
            return;
        }
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null || files.length <= count) {
            return;
        }
        // times are read once, so a file written during the sort cannot upset it
        Map<File, Long> times = new HashMap<>();
        for (File f : files) {
            times.put(f, f.lastModified());
        }
        Arrays.sort(files, Comparator.comparingLong((File f) -> times.get(f)).reversed());
        for (int i = Math.max(count, 0); i < files.length; i++) {
            files[i].delete();
        }
    }
}
