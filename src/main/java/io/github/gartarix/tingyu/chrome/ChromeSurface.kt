/*
 * Turns a JSON message into an immutable snapshot of one control surface: its layout rect,
 * playback state, theme colours and text labels. parse checks the id, session and viewport width
 * strictly and throws IllegalArgumentException when they are out of range. It defaults, clamps or
 * truncates every other field so bad values never fail the parse. The parseFinite and parseSeconds
 * helpers guard every numeric read, and label gives callers text with a fallback.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

/**
 * Fields without defaults must all be supplied, so new optional fields should get a default here
 * as well as a read in parse.
 */
data class ChromeSurface(
    val id: String,
    val session: String,
    val generation: Long,
    val revision: Long,
    val rect: ChromeRect,
    val viewportWidth: Float,
    val enabled: Boolean,
    val title: String,
    val artist: String,
    val cover: String,
    val trackKey: String,
    val playing: Boolean,
    val disabled: Boolean,
    val canNext: Boolean,
    val canPrevious: Boolean,
    val duration: Double,
    val position: Double,
    val selected: Int,
    val loop: String,
    val light: Boolean,
    val reducedMotion: Boolean,
    val accent: String,
    val ink: String,
    val labels: Map<String, String>,
    val vertical: Boolean,
    /** 底部 inset（clamp 0..200）。 */
    val safeBottom: Float = 0f,
    /** 定时休眠默认档（分钟, clamp 1..1440）。 */
    val sleepPreferredMinutes: Int = 30,
    /**
     * 播放器形态过渡意图 "idle"|"to-stage"|"to-minimal"；未识别一律 idle。
     */
    val playerTransition: String = "idle",
    /** 壳层自动隐藏标记。 */
    val controlsHidden: Boolean = false
) {
    /**
     * A missing, empty or whitespace-only label uses the fallback, so a label sent as " " still
     * shows the built-in text.
     */
    fun label(key: String, fallback: String): String = labels[key]?.takeIf { it.isNotBlank() } ?: fallback

    companion object {
        fun parse(value: JSONObject): ChromeSurface {
            val id = value.optString("id")
            // An unknown or missing id fails the whole parse rather than falling back to a default
            // surface.
            require(id in setOf("nav", "mini", "stage")) { "Unknown native control surface" }
            val session = value.optString("session")
            // optString returns an empty string for a missing key, so a message without a session
            // is rejected here.
            require(session.length in 1..160)
            val viewport = parseFinite(value, "viewportWidth", 1.0).toFloat()
            // The missing-key default of 1.0 passes, but an explicit 0 or 20000 throws instead of
            // being clamped like the rect size.
            require(viewport in 1f..10_000f)
            val data = value.optJSONObject("data") ?: JSONObject()
            val labelsJson = data.optJSONObject("labels") ?: JSONObject()
            // Every label value is read as a string and cut to 120 characters; keys are kept as
            // sent.
            val labelsMap = labelsJson.keys().asSequence().associateWith { labelsJson.optString(it).take(120) }
            return ChromeSurface(
                id = id,
                session = session,
                generation = value.optLong("generation"),
                revision = value.optLong("revision"),
                rect = ChromeRect(
                    parseFinite(value, "left").toFloat(),
                    parseFinite(value, "top").toFloat(),
                    parseFinite(value, "width").coerceIn(0.0, 10_000.0).toFloat(),
                    parseFinite(value, "height").coerceIn(0.0, 10_000.0).toFloat(),
                    parseFinite(value, "alpha", 1.0).coerceIn(0.0, 1.0).toFloat()
                ),
                viewportWidth = viewport,
                enabled = value.optBoolean("enabled"),
                title = data.optString("title").take(300),
                artist = data.optString("artist").take(300),
                cover = data.optString("cover").take(200_000),
                trackKey = data.optString("trackKey").take(400),
                playing = data.optBoolean("playing"),
                disabled = data.optBoolean("disabled"),
                canNext = data.optBoolean("canNext"),
                canPrevious = data.optBoolean("canPrevious"),
                duration = parseSeconds(data, "duration"),
                position = parseSeconds(data, "position"),
                selected = data.optInt("selected", 0).coerceIn(-1, 3),
                loop = data.optString("loop", "off"),
                light = data.optBoolean("light"),
                reducedMotion = data.optBoolean("reducedMotion"),
                accent = data.optString("accent", "#86d8b8"),
                ink = data.optString("ink", "#fffdf6"),
                labels = labelsMap,
                vertical = data.optBoolean("vertical"),
                safeBottom = parseFinite(value, "safeBottom").toFloat().coerceIn(0f, 200f),
                sleepPreferredMinutes = data.optInt("sleepPreferredMinutes", 30).coerceIn(1, 1440),
                playerTransition = data.optString("playerTransition", "idle")
                    .let { if (it in setOf("idle", "to-stage", "to-minimal")) it else "idle" },
                controlsHidden = data.optBoolean("controlsHidden")
            )
        }

        /**
         * NaN, infinities, missing keys and non-numeric values all become the default, so results
         * are always finite, though not range-limited.
         */
        private fun parseFinite(obj: JSONObject, key: String, default: Double = 0.0): Double =
            obj.optDouble(key, default).takeIf { it.isFinite() } ?: default

        /**
         * Limits times to 0..604800 seconds, which is one week; for example, -5 becomes 0, 700000
         * becomes 604800, and NaN becomes 0.
         */
        private fun parseSeconds(obj: JSONObject, key: String): Double =
            obj.optDouble(key, 0.0).takeIf { it.isFinite() }?.coerceIn(0.0, 604_800.0) ?: 0.0
    }
}
