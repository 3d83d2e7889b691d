package app.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MaxFileCountTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTheNewestFilesInBothDirs() throws Exception {
        File logDir = tmp.newFolder("log");
        File cacheDir = tmp.newFolder("cache");
        // written newest first, so the names' order is not the age order
        for (int i = 0; i < 5; i++) {
            File f = new File(logDir, "app_" + i + ".log");
            f.createNewFile();
            f.setLastModified(1_000_000_000_000L - i * 60_000L);
        }
        for (int i = 0; i < 3; i++) {
            File f = new File(cacheDir, "c" + i);
            f.createNewFile();
            f.setLastModified(1_000_000_000_000L + i * 60_000L);
        }

        new MaxFileCountTask(logDir.getPath(), cacheDir.getPath(), 2).run();

        assertEquals(new TreeSet<>(Arrays.asList("app_0.log", "app_1.log")), names(logDir));
        assertEquals(new TreeSet<>(Arrays.asList("c1", "c2")), names(cacheDir));
    }

    private static Set<String> names(File dir) {
        return new TreeSet<>(Arrays.asList(dir.list()));
    }
}
