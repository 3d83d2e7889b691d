package sg.bigo.compress.zstd

import com.github.luben.zstd.ZstdInputStream

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.utils.IOUtils
import sg.bigo.compress.SDKLog
import sg.bigo.compress.compressors.IDecompress

/**
 * Extracts a zstd-compressed tar archive file into a folder; only the file-path overload does any
 * work.
 */
internal class TarZstdDecompressor : IDecompress {
    override val type: String
        get() = "tar.zst"

    /**
     * In-memory input is not handled here; this always returns null.
     */
    override fun decompress(data: ByteArray): ByteArray? {
        return null
    }

    override fun decompress(srcFilePath: String, destFolderPath: String): Boolean {
        try {
            TarArchiveInputStream(ZstdInputStream(FileInputStream(srcFilePath))).use { tarInputStream ->
                val destDir = File(destFolderPath, "")
                while (true) {
                    val entry: TarArchiveEntry = tarInputStream.getNextTarEntry() ?: break
                    // Directory entries are skipped; the folders a file needs are created from its
                    // parent path instead.
                    if (entry.isDirectory) {
                        continue
                    }
                    val extractedFile = File(destFolderPath, entry.name)
                    // Entries whose resolved path leaves the destination, such as "../x", are
                    // logged and skipped.
                    if (!isInsideFolder(destDir, extractedFile)) {
                        SDKLog.e("skip entry outside destination folder: " + entry.name)
                        continue
                    }
                    val parent: File = extractedFile.getParentFile()
                    if (!parent.exists()) {
                        parent.mkdirs()
                    }
                    // copyStream closes the output stream and only logs a copy failure, so the
                    // loop goes on and the method still returns true.
                    copyStream(tarInputStream, FileOutputStream(extractedFile))
                }
            }
            return true
        } catch (e: IOException) {
            SDKLog.e("IOException: " + e.message)
            return false
        }
    }

    private fun isInsideFolder(folder: File, file: File): Boolean {
        val folderPath = folder.canonicalPath
        // The trailing separator keeps a sibling such as "/out2" from matching the folder "/out".
        val prefix = if (folderPath.endsWith(File.separator)) folderPath else folderPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun copyStream(fin: TarArchiveInputStream, fileOutputStream: FileOutputStream) {
        try {
            IOUtils.copy(fin, fileOutputStream)
        } catch (e: IOException) {
            SDKLog.e("copyStream IOException: " + e.message)
        } finally {
            fileOutputStream.close()
        }
    }
}
