/*
 * Parses a JSON queue snapshot into an immutable MinimalQueue, or returns null when the snapshot
 * as a whole is invalid. Items are read from the "items" array in order, and each becomes a
 * MinimalQueueItem. Any bad entry rejects the whole snapshot instead of being skipped. Optional
 * top-level fields are clamped or blanked rather than causing a failure.
 */
package io.github.gartarix.tingyu.minimal

import org.json.JSONObject

data class MinimalQueue(
    val version: Long = -1L,
    val currentIndex: Int = -1,
    val currentKey: String = "",
    val mode: String = "",
    val total: Int = 0,
    val items: List<MinimalQueueItem> = emptyList(),
) {
    val isEmpty: Boolean get() = items.isEmpty()

    companion object {
        private val MODES = setOf("off", "all", "one", "shuffle")

        // Returns null for any of these: null input, a missing "items" array, a missing or
        // negative "v", a count mismatch, a non-object entry, or an entry with an empty "k". The
        // returns inside buildList leave parse itself, since buildList is inline.
        fun parse(value: JSONObject?): MinimalQueue? {
            value ?: return null
            val array = value.optJSONArray("items") ?: return null
            val version = value.optLong("v", -1L).takeIf { it >= 0L } ?: return null
            // "n" falls back to the array length, so an absent count always passes; n=3 with two
            // items returns null.
            val declaredTotal = value.optInt("n", array.length())
            if (array.length() != declaredTotal) return null
            val items = buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: return null
                    val key = item.optString("k", "").also { if (it.isEmpty()) return null }
                    // Without an explicit uid, the key and position make one.
                    val uid = item.optString("u", "").ifEmpty { "$key#$index" }
                    add(
                        MinimalQueueItem(
                            uid = uid,
                            songKey = key,
                            title = item.optString("t", ""),
                            artist = item.optString("a", ""),
                        )
                    )
                }
            }
            // An out-of-range index becomes -1; i=5 with three items gives -1, and an empty queue
            // always gives -1.
            val currentIndex = value.optInt("i", -1).takeIf { it in items.indices } ?: -1
            return MinimalQueue(
                version = version,
                currentIndex = currentIndex,
                currentKey = value.optString("ck", ""),
                mode = value.optString("mode", "").takeIf { it in MODES }.orEmpty(),
                total = declaredTotal,
                items = items,
            )
        }
    }
}
