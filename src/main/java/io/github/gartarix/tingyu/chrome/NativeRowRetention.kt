/*
 * Keeps row caches per key in recently-used order: get moves its key to the end and drops the
 * oldest keys beyond limit.
 */
package io.github.gartarix.tingyu.chrome

class NativeRowRetention(private val limit: Int = 6) {
    private val entries = LinkedHashMap<String, NativeRowsCache>()

    fun get(key: String): NativeRowsCache {
        val cache = entries.remove(key) ?: NativeRowsCache()
        entries[key] = cache
        while (entries.size > limit) entries.remove(entries.keys.first())
        return cache
    }
}
