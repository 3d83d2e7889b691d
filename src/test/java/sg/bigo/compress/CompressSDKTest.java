/*
 * Exercises decompression of tar.zst archives through the CompressSDK singleton, and tar handling
 * through TarZstdDecompressor and TarArchiver called directly. Helpers build archives in a
 * TemporaryFolder from alternating entry names and contents, optionally wrapped in a zstd stream,
 * and read extracted files back as UTF-8. registerTarZst must run before any test that goes
 * through CompressSDK, because the singleton keeps its decompressors for the whole process and
 * refuses a second one of the same type. Asynchronous tasks report through BaseTask.Callback, and
 * the test waits for those reports while idling the main looper.
 */
package sg.bigo.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.bigo.archivers.TarArchiver;
import sg.bigo.compress.task.BaseTask;
import sg.bigo.compress.task.DecompressTask;
import sg.bigo.compress.zstd.TarZstdDecompressor;

@RunWith(RobolectricTestRunner.class)
public class CompressSDKTest {
    /**
     * Each test gets a fresh root, so output folders with the same name never collide between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The factory is a process-wide singleton: the tar.zst decompressor is registered once. */
    private static void registerTarZst() {
        // Only the first call in the process succeeds, and later ones throw "The value(tar.zst)
        // repeat."; that exception is swallowed so the order of the tests does not matter.
        try {
            CompressSDK.INSTANCE.setupDecompressor(new TarZstdDecompressor());
        } catch (RuntimeException alreadyRegistered) {
            // registered by an earlier test
        }
    }

    /**
     * Arguments alternate name and content, so ("a.txt", "alpha", "dir/b.txt", "beta") gives two
     * entries; an odd count fails at i + 1 with an index error.
     */
    private static void writeTar(OutputStream out, String... namesAndContents) throws IOException {
        // Closing the tar stream finishes the archive and closes the stream it wraps, so a zstd
        // stream passed in is complete when writeTar returns.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(namesAndContents[i]);
                // The tar header records the size, so it is set from the encoded bytes before the
                // entry is opened; for non-ASCII text the byte count, not the string length, is
                // what matters.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
    }

    private File tarZst(String name, String... namesAndContents) throws IOException {
        File file = new File(tmp.getRoot(), name);
        writeTar(new ZstdOutputStream(new FileOutputStream(file)), namesAndContents);
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void doDecompressExtractsTarZst() throws IOException {
        registerTarZst();
        File src = tarZst("res.tar.zst", "a.txt", "alpha", "dir/b.txt", "beta");
        File out = new File(tmp.getRoot(), "out");
        // build requires the source and target paths (see builderRefusesEmptyPaths), while the id
        // and tag are optional, as the next test leaves the id out.
        DecompressTask task = new DecompressTask.Builder().taskId(1).taskTag("res")
                .srcFilePath(src.getPath()).targetFolderPath(out.getPath()).build();

        // doDecompress runs synchronously and returns true on success, creating subfolders such as
        // dir for nested entries.
        assertTrue(CompressSDK.INSTANCE.doDecompress(task));
        assertEquals("alpha", read(new File(out, "a.txt")));
        assertEquals("beta", read(new File(out, "dir/b.txt")));
    }

    @Test
    public void aTagWithAPercentSignIsLoggedAndProfiled() throws IOException {
        registerTarZst();
        File src = tarZst("pct.tar.zst", "p.txt", "pi");
        File out = new File(tmp.getRoot(), "pct");
        // The case under test is a tag holding a percent sign: it must pass through logging and
        // profiling without breaking the decompression.
        DecompressTask task = new DecompressTask.Builder().taskTag("100%")
                .srcFilePath(src.getPath()).targetFolderPath(out.getPath()).build();
        // Profiling is switched on only around this call and switched off in finally, so a failure
        // cannot leave it on for later tests.
        CompressSDK.INSTANCE.setupProfiler(true, false);
        try {
            assertTrue(CompressSDK.INSTANCE.doDecompress(task));
        } finally {
            CompressSDK.INSTANCE.setupProfiler(false, false);
        }
        assertEquals("pi", read(new File(out, "p.txt")));
    }

    @Test
    public void doDecompressAsynReportsThroughCallbacks() throws Exception {
        registerTarZst();
        File src = tarZst("async.tar.zst", "c.txt", "gamma");
        File out = new File(tmp.getRoot(), "async");
        List<String> events = new ArrayList<>();
        BaseTask.Callback callback = new BaseTask.Callback() {
            @Override public void onPrepare() { events.add("prepare"); }
            @Override public void onComplete() { events.add("complete"); }
            @Override public void onFail() { events.add("fail"); }
            @Override public void onCancel() { events.add("cancel"); }
        };
        CompressSDK.INSTANCE.doDecompressAsyn((DecompressTask) new DecompressTask.Builder()
                .srcFilePath(src.getPath()).targetFolderPath(out.getPath()).build().setCallback(callback));
        // an unsupported type fails through the same callbacks
        File zip = new File(tmp.getRoot(), "x.zip");
        // No decompressor for zip is registered, so this second task must end in onFail rather
        // than throw.
        Files.write(zip.toPath(), new byte[] {1});
        CompressSDK.INSTANCE.doDecompressAsyn((DecompressTask) new DecompressTask.Builder()
                .srcFilePath(zip.getPath()).targetFolderPath(out.getPath()).build().setCallback(callback));

        long end = System.currentTimeMillis() + 10_000;
        // Waits for all four events or 10 s, idling the main looper each round so that callbacks
        // queued there run.
        while (events.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected order puts both events of the first task before the second task's prepare,
        // so the tasks must run one after the other in submission order.
        assertEquals(List.of("prepare", "complete", "prepare", "fail"), events);
        assertEquals("gamma", read(new File(out, "c.txt")));
    }

    @Test
    public void builderRefusesEmptyPaths() {
        // An empty source path and a missing target path are each refused at build time.
        assertThrows(IllegalArgumentException.class,
                () -> new DecompressTask.Builder().srcFilePath("").targetFolderPath("/tmp/x").build());
        assertThrows(IllegalArgumentException.class,
                () -> new DecompressTask.Builder().srcFilePath("a.tar.zst").build());
    }

    @Test
    public void entryEscapingTargetIsSkipped() throws IOException {
        // "../escaped.txt" would resolve to the temporary root, outside out; it must be skipped
        // while the rest still extracts and the call still returns true.
        File src = tarZst("evil.tar.zst", "../escaped.txt", "no", "ok.txt", "yes");
        File out = new File(tmp.getRoot(), "guarded");

        assertTrue(new TarZstdDecompressor().decompress(src.getPath(), out.getPath()));
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
        assertEquals("yes", read(new File(out, "ok.txt")));
    }

    @Test
    public void secondDecompressorOfSameTypeIsRefused() {
        registerTarZst();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> CompressSDK.INSTANCE.setupDecompressor(new TarZstdDecompressor()));
        // The refusal message names the type that was registered twice.
        assertEquals("The value(tar.zst) repeat.", e.getMessage());
    }

    @Test
    public void tarArchiverUnpacksTar() throws IOException {
        File src = new File(tmp.getRoot(), "plain.tar");
        // A plain tar with no zstd layer, so TarArchiver is checked on its own.
        writeTar(new FileOutputStream(src), "d/e.txt", "delta");
        File out = new File(tmp.getRoot(), "tarout");

        assertTrue(new TarArchiver().extract(src.getPath(), out.getPath()));
        assertEquals("delta", read(new File(out, "d/e.txt")));
    }
}
