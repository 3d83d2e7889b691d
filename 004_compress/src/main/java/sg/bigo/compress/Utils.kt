/*
 * File-size helpers used by compression-rate profiling.
 */
package sg.bigo.compress

import java.io.File

fun getFileSize(file: File): Long {
    return file.length()
}

/**
 * 获取目录文件大小
 *
 * @param dir 目录
 * @return 路径存在且是文件夹返回文件夹大小，否则返回0
 */
fun getDirSize(dir: File): Long {
    if (dir.exists()) {
        var result: Long = 0
        // listFiles returns null when the path is not a readable directory, so a plain file also
        // yields 0.
        val fileList = dir.listFiles()
        if (fileList != null) {
            for (i in fileList.indices) {
                // 递归调用继续统计
                result += if (fileList[i].isDirectory) {
                    getDirSize(fileList[i])
                } else {
                    fileList[i].length()
                }
            }
            return result
        }
        return 0
    }
    return 0
}
