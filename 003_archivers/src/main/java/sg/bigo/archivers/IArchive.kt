/*
 * Declares a single-method contract for unpacking an archive file into a destination folder.
 */
package sg.bigo.archivers

import java.io.IOException

interface IArchive {
    /**
     * 将tar文件解压缩
     */
    @Throws(IOException::class)
    fun extract(srcFilePath: String, destFolderPath: String): Boolean
}
