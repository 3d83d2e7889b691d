package sg.bigo.archivers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.utils.IOUtils

class TarArchiver : IArchive {


    override fun extract(srcFilePath: String, destFolderPath: String): Boolean {
        try {
            TarArchiveInputStream(FileInputStream(srcFilePath)).use { fin ->
                var entry: TarArchiveEntry? = null
                while ((fin.nextTarEntry?.also { entry = it }) != null) {
                    if (entry!!.isDirectory) {
                        continue
                    }

                    val curfile = File(destFolderPath, entry!!.name)
                    val parent = curfile.parentFile
                    if (!parent.exists()) {
                        parent.mkdirs()
                    }
                    // 将 TarArchiveInputStream 中的当前点文件复制到输出流
                    IOUtils.copy(fin, FileOutputStream(curfile))
                }
            }
            return true


        } catch (e: IOException) {
            println("TarArchiver IOException: ${e.message}")
            return false
        }
    }

}
