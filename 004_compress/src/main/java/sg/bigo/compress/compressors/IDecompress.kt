/*
 * Contract for a decompressor named by type, working on bytes or files.
 */
package sg.bigo.compress.compressors

interface IDecompress {
    val type:String
    
    fun decompress(data:ByteArray) : ByteArray?

    fun decompress(srcFilePath:String,destFolderPath:String) : Boolean
}
