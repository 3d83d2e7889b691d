/*
 * Declares the keyed cache operations FileCache implements: single and array load and save,
 * append, and modification time.
 */
package sg.bigo.opensdk.libreport.cache

import sg.bigo.opensdk.proto.x

interface ICache<T : x> {
    fun load(key: String): T?
    fun loadArr(key: String): Array<T>?
    fun save(key: String, value: T?): Int
    fun saveArr(key: String, value: Array<T>?): Int
    fun getLastModifyTime(key: String): Long
    fun instert(key: String, value: T)
}
