/*
 * Keeps a registry of decompressors keyed by their type string. addDecompressor fills it, and
 * getDecompressor returns null for a type that was never registered.
 */
package sg.bigo.compress

import sg.bigo.compress.compressors.IDecompress

enum class CompressFactory {
    INSTANCE;

    private var decompressMap: MutableMap<String, IDecompress> = HashMap()

    fun getDecompressor(fileType: String): IDecompress? {
        return decompressMap[fileType]
    }

    fun addDecompressor(decompress: IDecompress) {
        // Registering the same type twice throws rather than replacing the first entry.
        if (decompressMap.containsKey(decompress.type)) {
            throw RuntimeException("The value(${decompress.type}) repeat.")
        }
        decompressMap[decompress.type] = decompress
        SDKLog.d("compressFactory add decompressor: ${decompress.type}")
    }
}
