/*
 * Parses a JSON object into an immutable settings document made of paint items, interactive
 * controls, scrollable areas, live rectangles and an optional flow page. All the work happens in
 * one pass in the companion's parse. Each array is read with objects(), which treats a missing
 * array as empty and skips entries that are not objects. Every element's rectangle then goes
 * through SettingRect.parse, and its other fields are read with defaults through f(). Size caps
 * and clamps reject or bound oversized input.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONException
import org.json.JSONObject

data class NativeSettingsDocument(
    val paints: List<SettingPaint>,
    val controls: List<SettingControl>,
    val areas: List<SettingArea>,
    val live: List<SettingRect>,
    val flow: TySettingsPage? = null,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(v: JSONObject): NativeSettingsDocument {
            // A present, non-null "flow" that is not an object fails here with
            // IllegalArgumentException, instead of being silently dropped by the optJSONObject
            // read below.
            if (v.has("flow") && !v.isNull("flow") && v.optJSONObject("flow") == null) throw IllegalArgumentException("Invalid settings flow")
            val paints = v.optJSONArray("paints").objects()
            // require throws IllegalArgumentException when a cap is exceeded, for example at 14001
            // paints; only object entries count, because objects() has already filtered the rest.
            require(paints.size <= 14000)
            val controls = v.optJSONArray("controls").objects()
            require(controls.size <= 3000)
            val areas = v.optJSONArray("areas").objects()
            require(areas.size <= 100)
            // In areas, contentHeight is clamped to 0..2,000,000 and a negative offset becomes 0.
            return NativeSettingsDocument(
                paints.map {
                    // Opacity defaults to 1 and is clamped to 0..1, font defaults to 14 and weight
                    // to 400; each edges object becomes a width and color pair.
                    SettingPaint(
                        SettingRect.parse(it), it.optString("kind"), it.optString("area"),
                        it.optJSONObject("clip")?.let(SettingRect::parse), it.optString("color"), it.optString("background"),
                        it.optString("border"), it.f("borderWidth"), it.f("radius"),
                        it.f("opacity", 1.0).coerceIn(0f, 1f),
                        it.optString("text"), it.f("font", 14.0), it.optInt("weight", 400),
                        it.optString("family"), it.optBoolean("italic"), it.optString("image"), it.optString("svg"),
                        it.optString("gradient"),
                        it.optJSONArray("edges").objects().map { edge -> edge.f("width") to edge.optString("color") },
                    )
                },
                controls.map {
                    // id, kind and each option's value and label use getString, so a missing one
                    // throws JSONException. Padding always has four floats, all zero when the
                    // array is absent. max defaults to 100 and step to 1.
                    SettingControl(
                        it.getString("id"), SettingRect.parse(it), it.getString("kind"), it.optString("area"), it.optString("value"),
                        it.optString("label"), it.optBoolean("disabled"), it.f("min"), it.f("max", 100.0),
                        it.f("step", 1.0), it.optString("inputType"), it.f("font", 14.0),
                        it.optString("color"), it.optBoolean("multiline"), it.optString("placeholder"),
                        it.optJSONArray("padding").let { pad -> (0..3).map { index -> if (pad == null) 0f else pad.optDouble(index, 0.0).toFloat() } },
                        it.optJSONArray("options").objects().map { option -> option.getString("value") to option.getString("label") },
                        it.optString("accent"),
                        it.optBoolean("rangeFill", true),
                    )
                },
                areas.map { SettingArea(it.getString("id"), SettingRect.parse(it), it.f("contentHeight").coerceIn(0f, 2_000_000f), it.optInt("offset").coerceAtLeast(0)) },
                v.optJSONArray("live").objects().map(SettingRect::parse),
                v.optJSONObject("flow")?.let(TySettingsPage::parse),
            )
        }
    }
}
