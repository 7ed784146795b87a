/*
 * Parses a JSON lyrics payload into an immutable model for one song and answers which line is
 * active at a playback time. fromRows maps missing or unparseable input to LOADING and a songKey
 * mismatch to STALE. An explicit "none" state, or rows with no usable line, give NONE; anything
 * else gives READY with the parsed lines and their word timings. The starts array feeds the binary
 * search in activeIndex, which lineAt wraps. That search expects start times in ascending order,
 * while fromRows keeps the rows in input order.
 */
package io.github.gartarix.tingyu.minimal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Immutable, song-scoped lyrics model.
 */
data class MinimalLyrics(
    val songKey: String = "",
    val epoch: String = "",
    val version: String = "",
    val status: MinimalLyricsStatus = MinimalLyricsStatus.LOADING,
    val lines: List<MinimalLyricLine> = emptyList(),
    val wordByWord: Boolean = false,
) {
    /**
     * Built once at construction, index for index with lines, so lookups never touch the line
     * objects.
     */
    private val starts = DoubleArray(lines.size) { index -> lines[index].startSec }

    val ready: Boolean
        get() = status == MinimalLyricsStatus.READY && lines.isNotEmpty()

    /**
     * Returns the last line whose start is at or before atSec. Example: starts [0, 5, 9] and atSec
     * 7 give mid 1 (5 ≤ 7, result 1, low 2), then mid 2 (9 > 7, high 1), so the result is 1. A
     * line stays active until the next one starts, even past its endSec. NaN, infinite or
     * too-early times give -1.
     */
    fun activeIndex(atSec: Double): Int {
        if (starts.isEmpty() || !atSec.isFinite() || atSec < starts[0]) return -1
        var low = 0
        var high = starts.lastIndex
        var result = 0
        while (low <= high) {
            val mid = (low + high) shr 1
            if (starts[mid] <= atSec) {
                result = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return result
    }

    /**
     * An index of -1 yields null through getOrNull.
     */
    fun lineAt(atSec: Double): MinimalLyricLine? = lines.getOrNull(activeIndex(atSec))

    companion object {
        // Caps on the number of parsed lines and the length of each line's text.
        private const val MAX_LINES = 4_000
        private const val MAX_TEXT = 600

        fun fromRows(
            json: String?,
            songKey: String,
            epoch: String,
            version: String,
        ): MinimalLyrics {
            if (json.isNullOrBlank()) {
                return MinimalLyrics(songKey, epoch, version, MinimalLyricsStatus.LOADING)
            }

            val root = try {
                JSONObject(json)
            } catch (_: Exception) {
                // Unparseable rows are treated as still loading.
                return MinimalLyrics(songKey, epoch, version, MinimalLyricsStatus.LOADING)
            }
            // A row stored for a different song is stale.
            val persistedKey = root.optString("songKey", "")
            // If either key is empty, the check is skipped.
            if (persistedKey.isNotEmpty() && songKey.isNotEmpty() && persistedKey != songKey) {
                return MinimalLyrics(songKey, epoch, version, MinimalLyricsStatus.STALE)
            }
            val state = root.optString("state", "loading")
            val array = root.optJSONArray("lines") ?: JSONArray()
            // An empty lines array under any other state counts as LOADING. A "loading" state that
            // comes with lines is still parsed to READY.
            if (state == "none" || array.length() == 0) {
                val farewellState = if (state == "none") MinimalLyricsStatus.NONE else MinimalLyricsStatus.LOADING
                return MinimalLyrics(songKey, epoch, version, farewellState)
            }

            val output = ArrayList<MinimalLyricLine>(array.length().coerceAtMost(MAX_LINES))
            // Only the first 4,000 rows are read, and skipped rows still count toward that cap.
            for (index in 0..<array.length().coerceAtMost(MAX_LINES)) {
                val row = array.optJSONObject(index) ?: continue
                val text = row.optString("fullText", "").take(MAX_TEXT)
                if (text.isBlank()) continue
                val start = row.optDouble("startTime", 0.0).finite()
                // The end defaults to the start. A missing or non-increasing end becomes start +
                // 0.5, so a start of 12.0 with an end of 12.0 yields 12.5.
                val end = row.optDouble("endTime", start).finite().let {
                    if (it > start) it else start + 0.5
                }
                output += MinimalLyricLine(
                    startSec = start,
                    endSec = end,
                    text = text,
                    translation = row.optString("translation", "").ifBlank { null },
                    words = row.optJSONArray("words").words(),
                )
            }
            // If every row was skipped, the result is NONE rather than LOADING.
            return if (output.isEmpty()) {
                MinimalLyrics(songKey, epoch, version, MinimalLyricsStatus.NONE)
            } else {
                MinimalLyrics(
                    songKey,
                    epoch,
                    version,
                    MinimalLyricsStatus.READY,
                    output,
                    root.optBoolean("isWordByWord", false),
                )
            }
        }

        private fun JSONArray?.words(): List<MinimalLyricWord> {
            if (this == null || length() == 0) return emptyList()
            val output = ArrayList<MinimalLyricWord>(length())
            // At most 400 words are kept per line. Unlike lines, a word may have zero length: an
            // end before its start collapses to the start.
            for (index in 0..<length().coerceAtMost(400)) {
                val row = optJSONObject(index) ?: continue
                val text = row.optString("text", "")
                if (text.isEmpty()) continue
                val start = row.optDouble("startTime", 0.0).finite()
                val end = row.optDouble("endTime", start).finite().let {
                    if (it >= start) it else start
                }
                output += MinimalLyricWord(text, start, end)
            }
            return output
        }

        // NaN and infinities become 0, and other values are clamped to the range 0 through 604800.
        private fun Double.finite(): Double = if (isFinite()) coerceIn(0.0, 604_800.0) else 0.0
    }
}
