/*
 * Parses a JSON tools snapshot into one MinimalTools value that groups the quality, effects,
 * lyrics and lx sub-states. The top level is strict: a non-negative "v" and all four sub-objects
 * must be present, or parse returns null. Inside the sub-objects everything is lenient, and absent
 * fields fall back to defaults. Effect gains and effect values are padded or cut to fixed lengths.
 * Lyrics sources and lx scripts keep only the entries that are JSON objects.
 */
package io.github.gartarix.tingyu.minimal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class MinimalTools(
    val version: Long = -1L,
    val page: String = "",
    val quality: MinimalQualityState = MinimalQualityState(),
    val effects: MinimalEffectsState = MinimalEffectsState(),
    val lyrics: MinimalLyricsState = MinimalLyricsState(),
    val lx: MinimalLxState = MinimalLxState(),
) {
    companion object {
        /**
         * Index i of effectValues holds the value for EFFECT_KEYS[i]. parse reads exactly nine
         * entries, so the array size and that count must stay in step: an extra key here would be
         * ignored, and a missing one would throw an index error.
         */
        val EFFECT_KEYS = arrayOf(
            "highpass", "lowpass", "drive", "crush", "wow",
            "noise", "width", "space", "punch",
        )

        /**
         * The declared JSONException covers the org.json put and get calls on the intermediate
         * arrays built below.
         */
        @Throws(JSONException::class)
        fun parse(value: JSONObject?): MinimalTools? {
            value ?: return null
            // A missing, non-numeric or negative "v" rejects the snapshot, while version 0 is
            // accepted.
            val version = value.optLong("v", -1L).takeIf { it >= 0L } ?: return null
            // Each of the four sub-objects is required on its own; one missing returns null even
            // when the other three are present.
            val quality = value.optJSONObject("quality") ?: return null
            val effects = value.optJSONObject("effects") ?: return null
            val lyrics = value.optJSONObject("lyrics") ?: return null
            val lx = value.optJSONObject("lx") ?: return null
            // No field inside the sub-objects is required. Strings default to empty except preset
            // and activeName, booleans default to false, and offsetMs defaults to 0. For gains,
            // [3, 5] becomes [3, 5, 0, 0, 0, 0, 0, 0, 0, 0], and entries past the tenth are
            // dropped.
            return MinimalTools(
                version = version,
                page = value.optString("page", ""),
                quality = MinimalQualityState(
                    current = quality.optString("current", ""),
                    currentLabel = quality.optString("currentLabel", ""),
                    actual = quality.optString("actual", ""),
                    switching = quality.optBoolean("switching", false),
                    error = quality.optString("error", ""),
                    local = quality.optBoolean("local", false),
                ),
                effects = MinimalEffectsState(
                    enabled = effects.optBoolean("enabled", false),
                    preset = effects.optString("preset", "flat"),
                    // Always 10 band gains, missing ones read as 0.
                    gains = JSONArray().also { array ->
                        repeat(10) { index ->
                            array.put(effects.optJSONArray("gains")?.optInt(index, 0) ?: 0)
                        }
                    }.let { array -> List(10) { array.getInt(it) } },
                    // One value per entry of EFFECT_KEYS, missing ones read as 0.
                    effectValues = JSONArray().also { array ->
                        val objectValue = effects.optJSONObject("effects")
                        // Values are stored as Float, read back as Double and narrowed again. A
                        // missing "wow" yields 0.0f at index 4, and a missing "effects" object
                        // yields nine zeros.
                        repeat(9) { index ->
                            array.put((objectValue?.optDouble(EFFECT_KEYS[index], 0.0) ?: 0.0).toFloat())
                        }
                    }.let { array -> List(9) { array.getDouble(it).toFloat() } },
                ),
                lyrics = MinimalLyricsState(
                    title = lyrics.optString("title", ""),
                    artist = lyrics.optString("artist", ""),
                    local = lyrics.optBoolean("local", false),
                    navi = lyrics.optBoolean("navi", false),
                    sources = buildList {
                        // An absent "sources" array gives an empty list. Each kept entry becomes
                        // an id-to-label pair, with missing fields as empty strings.
                        val array = lyrics.optJSONArray("sources")
                        if (array != null) {
                            for (index in 0 until array.length()) {
                                // Because non-object entries are skipped, positions in the result
                                // can differ from positions in the JSON array.
                                val item = array.optJSONObject(index) ?: continue
                                add(item.optString("id", "") to item.optString("label", ""))
                            }
                        }
                    },
                    selected = lyrics.optString("selected", ""),
                    offsetMs = lyrics.optInt("offsetMs", 0),
                    busy = lyrics.optBoolean("busy", false),
                    message = lyrics.optString("message", ""),
                    hasOnlineOverride = lyrics.optBoolean("hasOnlineOverride", false),
                ),
                lx = MinimalLxState(
                    activeName = lx.optString("activeName", "平台原音源"),
                    scripts = buildList {
                        // An absent "scripts" array gives an empty list, and non-object entries
                        // are skipped as with sources.
                        val array = lx.optJSONArray("scripts")
                        if (array != null) {
                            for (index in 0 until array.length()) {
                                val item = array.optJSONObject(index) ?: continue
                                add(
                                    MinimalLxScript(
                                        id = item.optString("id", ""),
                                        name = item.optString("name", ""),
                                        meta = item.optString("meta", ""),
                                        active = item.optBoolean("active", false),
                                        caps = buildList {
                                            // The labelled return ends only this caps list, so a
                                            // script without "caps" is still added, just with no
                                            // caps.
                                            val caps = item.optJSONArray("caps") ?: return@buildList
                                            for (capIndex in 0 until caps.length()) {
                                                val cap = caps.optJSONObject(capIndex) ?: continue
                                                // Each cap pairs its name with the raw "qualitys"
                                                // string exactly as sent, without splitting it.
                                                add(cap.optString("name", "") to cap.optString("qualitys", ""))
                                            }
                                        },
                                    )
                                )
                            }
                        }
                    },
                    busy = lx.optBoolean("busy", false),
                    message = lx.optString("message", ""),
                    failed = lx.optBoolean("failed", false),
                ),
            )
        }
    }
}
