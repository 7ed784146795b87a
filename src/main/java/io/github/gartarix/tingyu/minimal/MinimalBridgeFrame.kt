/*
 * Turns a JSON payload describing playback state into an immutable frame. Strings are cut to fixed
 * lengths, seconds and tokens are bounded, and the repeat mode and palette are validated, so any
 * input produces a usable frame. parse is the entry point: it hands seconds and palette handling
 * to two private helpers and stamps the frame with the elapsed time the caller passes in. Missing
 * keys fall back to the constructor defaults, so an empty object gives a default frame apart from
 * receivedAtElapsed.
 */
package io.github.gartarix.tingyu.minimal

import android.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

internal data class MinimalBridgeFrame(
    val session: String = "",
    val trackKey: String = "",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val cover: String = "",
    val playing: Boolean = false,
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val disabled: Boolean = false,
    val preparing: Boolean = false,
    val mode: String = "off",
    val quality: String = "",
    val qualityLevel: String = "",
    val qualityLabelOverride: String = "",
    val qualityGold: Boolean = false,
    val qualityMode: String = "",
    val effectsOn: Boolean = false,
    val light: Boolean = false,
    val liked: Boolean = false,
    val likeDisabled: Boolean = true,
    val detour: Boolean = false,
    val diag: Boolean = false,
    val stageMotionToken: Long = 0L,
    val stageMotionDetour: Boolean = false,
    val palette: MinimalPalette? = null,
    val receivedAtElapsed: Long = 0L,
) {
    companion object {
        /**
         * The accepted repeat modes. parse turns any other string into "off", including a known
         * mode in a different letter case.
         */
        private val MODES = setOf("off", "all", "one", "shuffle")

        /**
         * Oversized strings are cut with take instead of rejected; for example, a 500-character
         * title keeps its first 300 characters. When stageMotionDetour is absent it takes the
         * value of detour. A negative stageMotionToken is raised to 0.
         */
        fun parse(value: JSONObject, nowElapsed: Long): MinimalBridgeFrame {
            return MinimalBridgeFrame(
                session = value.optString("session", "").take(160),
                trackKey = value.optString("trackKey", "").take(400),
                title = value.optString("title", "").take(300),
                artist = value.optString("artist", "").take(300),
                album = value.optString("album", "").take(300),
                cover = value.optString("cover", "").take(200_000),
                playing = value.optBoolean("playing", false),
                positionSec = parseSeconds(value, "position"),
                durationSec = parseSeconds(value, "duration"),
                canPrevious = value.optBoolean("canPrevious", false),
                canNext = value.optBoolean("canNext", false),
                disabled = value.optBoolean("disabled", false),
                preparing = value.optBoolean("preparing", false),
                mode = value.optString("mode", "off").takeIf { it in MODES } ?: "off",
                palette = parsePalette(value.optJSONArray("palette")),
                quality = value.optString("quality", "").take(40),
                qualityLevel = value.optString("qualityLevel", "").take(16),
                qualityLabelOverride = value.optString("qualityLabelOverride", "").take(40),
                qualityGold = value.optBoolean("qualityGold", false),
                qualityMode = value.optString("qualityMode", "").take(40),
                effectsOn = value.optBoolean("effectsOn", false),
                light = value.optBoolean("light", false),
                liked = value.optBoolean("liked", false),
                likeDisabled = value.optBoolean("likeDisabled", true),
                detour = value.optBoolean("detour", false),
                stageMotionDetour = value.optBoolean("stageMotionDetour", value.optBoolean("detour", false)),
                stageMotionToken = value.optLong("stageMotionToken", 0L).coerceAtLeast(0L),
                diag = value.optBoolean("diag", false),
                receivedAtElapsed = nowElapsed,
            )
        }

        /**
         * optDouble falls back to 0.0 when the key is missing or not numeric. NaN and infinities
         * also become 0. Finite values are clamped to 0..604,800 seconds (seven days), so -3
         * becomes 0 and 1e9 becomes 604,800.
         */
        private fun parseSeconds(value: JSONObject, key: String): Double {
            val raw = value.optDouble(key, 0.0)
            return if (raw.isFinite()) raw.coerceIn(0.0, 604_800.0) else 0.0
        }

        /**
         * At least six entries are required, and any beyond the sixth are ignored. If any one of
         * the six cannot be parsed as a colour, the lambda returns from parsePalette, so the whole
         * palette is null rather than partly filled.
         */
        private fun parsePalette(array: JSONArray?): MinimalPalette? {
            if (array == null || array.length() < 6) return null
            val colors = IntArray(6) { index ->
                try { Color.parseColor(array.optString(index, "")) }
                catch (_: IllegalArgumentException) { return null }
                catch (_: IndexOutOfBoundsException) { return null }
            }
            return MinimalPalette(
                colors[0], colors[1], colors[2],
                colors[3], colors[4], colors[5], true,
            )
        }
    }
}
