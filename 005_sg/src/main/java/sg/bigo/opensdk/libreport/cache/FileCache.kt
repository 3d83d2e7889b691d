/*
 * Stores SDKReportInfo objects as files in one directory, one file per key, with the file name
 * taken from the key's hash code. Objects are marshalled little-endian through ByteBuffer. save
 * and load store a single object as raw bytes, while saveArr, instert and loadArr store a sequence
 * of records, each with a 4-byte length prefix. The inner FileManager maps keys to files and keeps
 * a synchronized map of last-use times; put refreshes that map and the file's modification time
 * after every write. Reads treat a file as expired, and delete it, once its modification time is
 * at least vaildTime old.
 */
package sg.bigo.opensdk.libreport.cache

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.HashMap

import sg.bigo.opensdk.libreport.proto.SDKReportInfo

class FileCache(cachePath: String, max_size: Long, max_count: Int) : ICache<SDKReportInfo> {

    /**
     * Expiry age in milliseconds, compared with the time since a file was last written through
     * put.
     */
    private var vaildTime: Int = 0
    protected var cachePath: String = ""

    private val fileManager: FileManager

    init {
        this.cachePath = cachePath

        // cached entries expire after 15 days
        this.vaildTime = 15 * 24 * 3600 * 1000

        val file = File(this.cachePath)
        if (!file.exists()) {
            // mkdirs also creates missing parents; throwing here stops construction, so later
            // writes don't target a missing directory.
            if (!file.mkdirs()) {
                throw RuntimeException("can't make dirs in " + this.cachePath)
            }
        }

        this.fileManager = FileManager(File(this.cachePath))
    }


    /**
     * Reads the whole file as one record, so it matches files written by save, not the
     * length-prefixed files from saveArr or instert. Returns null when the file is missing,
     * expired or fails to parse; errors are printed, not thrown.
     */
    override fun load(key: String): SDKReportInfo? {
        var ret: SDKReportInfo? = null
        var expire = false
        var file: RandomAccessFile? = null
        try {
            val f = fileManager.get(key)
            if (!f.exists()) {
                return null
            }
            file = RandomAccessFile(f, "r")
            val data = ByteArray(file.length().toInt())
            file.read(data)
            // Age counts from the last write, because load itself never calls put and so never
            // refreshes lastModified.
            val delta = System.currentTimeMillis() - f.lastModified()
            if (delta >= vaildTime) {
                expire = true
            } else {
                val item = SDKReportInfo()
                val bb = ByteBuffer.wrap(data)
                bb.order(ByteOrder.LITTLE_ENDIAN)

                bb.rewind()
                item.unmarshall(bb)
                ret = item
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (file != null) {
                try {
                    file.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // The expired file is deleted in finally, after its handle has been closed.
            if (expire) {
                fileManager.remove(key)
            }
        }

        return ret
    }

    /**
     * A null value deletes the key's file and returns 0; otherwise returns the marshalled size, or
     * 0 if writing failed.
     */
    override fun save(key: String, value: SDKReportInfo?): Int {
        if (value == null) {
            fileManager.remove(key)
            return  0
        }

        var ret = 0
        val file = fileManager.newFile(key)
        var fos: FileOutputStream? = null
        val size = value.size()
        try {
            // FileOutputStream truncates existing content, so an earlier save or saveArr under the
            // same key is replaced.
            fos = FileOutputStream(file)
            // The buffer is sized exactly by value.size(), so marshall must not write more than
            // that; an overflow lands in the catch below.
            val bb = ByteBuffer.allocate(size)
            bb.order(ByteOrder.LITTLE_ENDIAN)

            value.marshall(bb)

            bb.rewind()
            val data = ByteArray(bb.remaining())
            bb.get(data)

            fos.write(data)
            ret = size
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (fos != null) {
                try {
                    fos.flush()
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Runs even when writing failed, so the timestamp and usage entry are refreshed either
            // way.
            fileManager.put(file)
        }
        return ret
    }

    /**
     * Reads length-prefixed records, then deletes the file whether or not reading succeeded, so
     * each batch is handed out once. Returns null only for a missing file; an expired file yields
     * an empty array.
     */
    override fun loadArr(key: String): Array<SDKReportInfo>? {
        val dataList = ArrayList<SDKReportInfo>()
        var file: RandomAccessFile? = null
        try {
            val f = fileManager.get(key)
            if (!f.exists()) {
                return null
            }
            file = RandomAccessFile(f, "r")
            val delta = System.currentTimeMillis() - f.lastModified()
            // readInt is big-endian, matching writeInt in saveArr and instert; only the record
            // payload is little-endian.
            var intLength = file.readInt()
            var expire = false
            if (delta >= vaildTime) {
                expire = true
            }
            // each record is a length prefix followed by the marshalled bytes
            while (intLength > 0) {
                // Records of 10 and 20 bytes occupy 4+10+4+20 = 38 bytes. The loop usually ends
                // when readInt reaches end of file and throws EOFException, which the catch
                // absorbs while keeping the records read so far.
                val data = ByteArray(intLength)
                file.read(data)
                if (!expire) {
                    val item = SDKReportInfo()
                    val bb = ByteBuffer.wrap(data)
                    bb.order(ByteOrder.LITTLE_ENDIAN)

                    bb.rewind()
                    item.unmarshall(bb)
                    dataList.add(item)
                }
                intLength = file.readInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Error) {
            e.printStackTrace()
        } finally {
            if (file != null) {
                try {
                    file.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }

        fileManager.remove(key)

        return dataList.toTypedArray<SDKReportInfo>()
    }

    /**
     * Overwrites the key's file with all records; a null or empty array deletes the file instead
     * and returns 0. The result sums payload sizes without the 4-byte prefixes: sizes 10 and 20
     * return 30 for a 38-byte file.
     */
    override fun saveArr(key: String, value: Array<SDKReportInfo>?): Int {
        var ret = 0
        if (value != null && value.size != 0) {
            val file = fileManager.newFile(key)
            var raf: RandomAccessFile? = null

            try {
                raf = RandomAccessFile(file, "rw")
                // Opening in rw mode keeps old bytes, so setLength(0) is what drops a previous
                // batch.
                raf.setLength(0)
                for (item in value) {
                    val size = item.size()
                    raf!!.writeInt(size)

                    val data = ByteArray(size)
                    val bb = ByteBuffer.allocate(size)
                    bb.order(ByteOrder.LITTLE_ENDIAN)

                    item.marshall(bb)

                    bb.rewind()
                    bb.get(data)
                    raf.write(data)
                    ret += size
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (raf != null) {
                    try {
                        raf.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
                fileManager.put(file)
            }

        } else {
            fileManager.remove(key)
        }

        return ret
    }

    /**
     * Appends one length-prefixed record at the end, creating the file if absent, so the file
     * stays in the format that loadArr reads.
     */
    override fun instert(key: String, value: SDKReportInfo) {
        val file = fileManager.newFile(key)
        var raf: RandomAccessFile? = null
        try {
            raf = RandomAccessFile(file, "rw")
            raf.seek(raf.length())

            val size = value.size()
            raf.writeInt(size)

            val data = ByteArray(size)
            val bb = ByteBuffer.allocate(size)
            bb.order(ByteOrder.LITTLE_ENDIAN)

            value.marshall(bb)

            bb.rewind()
            bb.get(data)
            raf.write(data)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (raf != null) {
                try {
                    raf.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            // Refreshing the timestamp restarts expiry for the whole file, since all of its
            // records share one modification time.
            fileManager.put(file)
        }
    }

    /**
     * Returns 0 for a missing file, as File.lastModified does; going through get also records a
     * usage time.
     */
    override fun getLastModifyTime(key: String): Long {
        val file = fileManager.get(key)

        return file.lastModified()
    }

    /**
     * Maps keys to files in cacheDir and tracks a last-use time for each file.
     */
    inner class FileManager(cacheDir: File) {
        protected var cacheDir: File

        /**
         * Iterating this synchronized map's entries still needs an explicit lock, which removeNext
         * takes.
         */
        protected val lastUsageDates: MutableMap<File, Long> = Collections.synchronizedMap(HashMap())

        init {

            this.cacheDir = cacheDir
            // Seeds usage times from modification times, so files already in the directory are
            // tracked.
            val files = this.cacheDir.listFiles()
            if (files != null) {
                for (f in files) {
                    lastUsageDates[f] = f.lastModified()
                }
            }

        }

        fun put(file: File) {
            val curTime = System.currentTimeMillis()
            file.setLastModified(curTime)
            lastUsageDates[file] = curTime
        }

        /**
         * Only records a usage time; it changes neither the disk nor the file's modification time.
         */
        operator fun get(key: String): File {
            val file = newFile(key)
            val curTime = System.currentTimeMillis()
            lastUsageDates[file] = curTime
            return file
        }

        fun newFile(key: String): File {
            return newFile(key, false)
        }

        fun newFile(key: String, empty: Boolean): File {
            // The name is the decimal hash code: key "a" maps to file "97". Keys with equal hash
            // codes share one file, and negative hashes give names starting with '-'.
            val file = File(cacheDir, key.hashCode().toString())
            if (empty) {
                // createNewFile does nothing when the file already exists.
                file.createNewFile()
            }
            return file
        }


        fun remove(key: String): Boolean {
            // Returns false when the file is missing; the usage entry added by get stays in the
            // map.
            return get(key).delete()
        }

        /**
         * Deletes only the direct entries of cacheDir; File.delete fails on a non-empty
         * subdirectory, so one would remain.
         */
        fun clear() {
            lastUsageDates.clear()
            val files = cacheDir.listFiles()
            if (files != null) {
                for (f in files) {
                    f.delete()
                }
            }
        }

        /**
         * Deletes the file with the smallest recorded usage time and drops its entry only if the
         * delete succeeded.
         */
        protected fun removeNext() {
            if (lastUsageDates.isEmpty()) {
                return
            }
            var file: File? = null
            var minData: Long? = null
            val entries = lastUsageDates.entries
            // find the least recently used file
            synchronized(lastUsageDates) {
                for (entry in entries) {
                    val lastUsage = entry.value
                    if (file == null) {
                        file = entry.key
                        minData = lastUsage
                    } else if (lastUsage < minData!!) {
                        file = entry.key
                        minData = lastUsage
                    }
                }
            }
            if (file!!.delete()) {
                lastUsageDates.remove(file!!)
            }
        }
    }
}
