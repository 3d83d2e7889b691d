/*
 * Tests FileCache in a report_cache folder under the app cache dir: instert adds records to a
 * key's list, save stores one record, and loadArr and load read them back. Each key's file is
 * named by key.hashCode(), which age uses to backdate its modification time. The second test saves
 * in a separate JVM, so what the parent loads must come from disk.
 */
package sg.bigo.opensdk.libreport.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import sg.bigo.opensdk.libreport.proto.SDKReportInfo

@RunWith(RobolectricTestRunner::class)
class FileCacheTest {
    private val dir = File(RuntimeEnvironment.getApplication().cacheDir, "report_cache")

    private fun record(uid: Long) = SDKReportInfo().apply { this.uid = uid }

    private fun age(key: String, days: Long) {
        // days is a Long, so the product stays Long: 16 days is 1,382,400,000 ms.
        File(dir, key.hashCode().toString()).setLastModified(System.currentTimeMillis() - days * 24 * 3600 * 1000)
    }

    @Test
    fun recordsOlderThanFifteenDaysAreDropped() {
        val cache = FileCache(dir.path, 100000L, 500)
        cache.instert("recent", record(1L))
        cache.instert("recent", record(2L))
        cache.instert("stale", record(3L))
        cache.save("session", record(4L))
        cache.save("stale-session", record(5L))
        // 14 days is kept and 16 is dropped, so the age limit lies between them.
        age("recent", 14)
        age("stale", 16)
        age("stale-session", 16)

        assertEquals(listOf(1L, 2L), cache.loadArr("recent")!!.map { it.uid })
        assertEquals(4L, cache.load("session")!!.uid)
        // An expired list loads as empty, not null, while an expired single record loads as null.
        assertEquals(0, cache.loadArr("stale")!!.size)
        assertNull(cache.load("stale-session"))
        assertFalse(File(dir, "stale".hashCode().toString()).exists())
        assertFalse(File(dir, "stale-session".hashCode().toString()).exists())
    }

    @Test
    fun recordsStayAfterTheProcessExits() {
        // Another process saves the key twice, so the second save finds the file, and exits.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // A child JVM on the same classpath; inheritIO shows its output in the test log.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SaveAndExit::class.java.name, dir.path)
            .inheritIO().start()
        // Exit code 0 means main threw nothing.
        assertEquals(0, process.waitFor())

        // The second save replaced the first, so a fresh cache reads uid 2.
        assertEquals(2L, FileCache(dir.path, 100000L, 500).load("kept")!!.uid)
    }

    object SaveAndExit {
        @JvmStatic
        fun main(args: Array<String>) {
            val cache = FileCache(args[0], 100000L, 500)
            cache.save("kept", SDKReportInfo().apply { uid = 1L })
            cache.save("kept", SDKReportInfo().apply { uid = 2L })
        }
    }
}
