/*
 * Checks that lines logged through AppLog end up in the files XlogWriter keeps under its log
 * directory, with their level letter and tag. Each test logs first, then calls waitForLogs, which
 * flushes the writer and rereads every file in that directory until an expected line shows up,
 * because the text may reach disk only some time after the call. The tests cover where the files
 * live and how they are named, which priorities are written and how they appear, and how
 * configureLogLimits splits output by size and later trims the file count.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.common.AppContext;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void infoWarnErrorLinesLandInTheAppsLogFiles() throws Exception {
        // Each level call returns 1 here, while a priority with no mapping returns 0, as the next
        // test shows.
        assertEquals(1, AppLog.info("AppLogTest", "job info line"));
        assertEquals(1, AppLog.warn("AppLogTest", "job warn line"));
        assertEquals(1, AppLog.error("AppLogTest", "job error line"));

        // the app's external files dir as it was when the writer opened (Robolectric gives each test its own)
        File dir = new File(XlogWriter.logDir);
        assertEquals("xlog", dir.getName());
        // Waits only for the error line, the last of the three written; the info and warn checks
        // rely on the earlier lines being readable by then.
        String text = waitForLogs(dir, "job error line");
        assertTrue(text.contains("I/AppLogTest: job info line"));
        assertTrue(text.contains("W/AppLogTest: job warn line"));
        assertTrue(text.contains("E/AppLogTest: job error line"));
        File[] files = dir.listFiles();
        // Only the first listed file is checked, and its name must start with the app's package
        // name followed by an underscore.
        assertTrue(files[0].getName().startsWith(AppContext.context.getPackageName() + "_"));
    }

    @Test
    public void levelsMapOntoTheWriterAndLinesBelowInfoAreNotWritten() throws Exception {
        // VERBOSE and DEBUG sit below INFO and must leave no text, while ASSERT is written under
        // the error letter, as "E/Levels: assert line".
        AppLog.localLogger.log(Log.VERBOSE, "Levels", "verbose line", null);
        AppLog.localLogger.log(Log.DEBUG, "Levels", "debug line", null);
        AppLog.localLogger.log(Log.ASSERT, "Levels", "assert line", null);
        // The throwable goes into the same entry, on the next line, as its class name and message;
        // the match below includes the newline.
        AppLog.error("Levels", "error with cause", new IllegalStateException("the cause"));
        AppLog.info("Levels", "last line");
        String text = waitForLogs(new File(XlogWriter.logDir), "last line");
        assertFalse(text.contains("verbose line"));
        assertFalse(text.contains("debug line"));
        assertTrue(text.contains("E/Levels: assert line"));
        assertTrue(text.contains("E/Levels: error with cause\njava.lang.IllegalStateException: the cause"));
        // 42 matches none of the Log priority constants (2 to 7), so it is not mapped and the call
        // returns 0.
        assertEquals(0, AppLog.localLogger.log(42, "Levels", "no such priority", null));
    }

    @Test
    public void configureLogLimitsSplitsFilesBySizeAndTrimsTheirCount() throws Exception {
        AppLog.info("Limits", "before limits");
        File dir = new File(XlogWriter.logDir);
        waitForLogs(dir, "before limits");
        // Files present before the limits change are set aside, so only the files written under
        // the new limits are measured.
        List<File> before = Arrays.asList(dir.listFiles());
        // With 300 bytes per file and 2 files kept, twenty lines of over twenty bytes each exceed
        // 300 bytes in total, so they must spill into at least two files, none larger than 300
        // bytes.
        AppLog.configureLogLimits(300, 2, 0);
        for (int i = 0; i < 20; i++) {
            AppLog.info("Limits", "limit line " + i);
        }
        waitForLogs(dir, "limit line 19");
        List<File> added = new ArrayList<>(Arrays.asList(dir.listFiles()));
        added.removeAll(before);
        assertTrue(added.size() >= 2);
        for (File f : added) {
            assertTrue(f.length() <= 300);
        }

        // MaxFileCountTask runs on the main handler 10 s later
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // After the trim the whole directory holds exactly 2 files, counting the files from before
        // the change.
        assertEquals(2, dir.listFiles().length);
    }

    private static String waitForLogs(File dir, String expected) throws Exception {
        // Gives the writer 10 seconds of real time; each round forces a flush, waits 50 ms, then
        // reads everything again.
        long end = System.currentTimeMillis() + 10000;
        String text = "";
        while (System.currentTimeMillis() < end) {
            XlogWriter.getInstance().flush();
            Thread.sleep(50);
            text = readAll(dir);
            if (text.contains(expected)) {
                return text;
            }
        }
        // The failure message carries everything that was read, which shows which lines did
        // arrive.
        throw new AssertionError("\"" + expected + "\" not in " + dir + ":\n" + text);
    }

    private static String readAll(File dir) throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles();
        // listFiles returns null while the directory does not exist yet, and that case reads as
        // empty text.
        if (files != null) {
            for (File f : files) {
                sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
