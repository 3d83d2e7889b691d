/*
 * Describes one archive to unpack from a source file path into a target folder, with an optional
 * id and tag. Instances come only from Builder, whose build checks the paths.
 */
package sg.bigo.compress.task

class DecompressTask private constructor(
    var taskId: Int = -1,
    var taskTag: String = "",
    val srcFilePath: String,
    val targetFolderPath: String
) : BaseTask() {

    override fun toString(): String {
        return "DecompressTask(taskId=$taskId, taskTag='$taskTag', srcFilePath='$srcFilePath', targetFolderPath='$targetFolderPath')"
    }

    data class Builder(var taskId: Int = -1,
                       var taskTag: String? = null,
                       var srcFilePath: String? = null,
                       var targetFolderPath: String? = null) {
        fun taskId(taskId: Int) = apply { this.taskId = taskId }

        fun taskTag(taskTag: String) = apply { this.taskTag = taskTag }

        fun srcFilePath(srcFilePath: String) = apply { this.srcFilePath = srcFilePath }

        fun targetFolderPath(targetFolderPath: String) = apply { this.targetFolderPath = targetFolderPath }

        @Throws(IllegalArgumentException::class)
        fun build(): DecompressTask {
            // Null or empty paths are rejected before construction; for example, a builder with
            // only srcFilePath set throws IllegalArgumentException.
            if (srcFilePath.isNullOrEmpty() || targetFolderPath.isNullOrEmpty()) {
                throw IllegalArgumentException("Decompress task builder param error")
            }
            // A missing tag becomes an empty string, and the !! calls cannot fail because both
            // paths passed the check above.
            return DecompressTask(taskId, taskTag ?: "", srcFilePath!!, targetFolderPath!!)
        }
    }
}
