/*
 * Turns a JSON packet describing a native page into an immutable NativePage, rejecting malformed
 * packets and bounding every count, length and size on the way. parse checks the packet size,
 * route id, session and viewport width, then walks model.sections and each section's items,
 * skipping unknown layouts. It also caps collection sizes, truncates strings and clamps numbers
 * before building the sections and items. Geometry fields go through the private number helper,
 * which replaces non-finite values with a default.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

/**
 * Immutable snapshot of one parsed page; document is only set when the model carries a "document"
 * object.
 */
data class NativePage(
    val id: String,
    val session: String,
    val generation: Long,
    val revision: Long,
    val enabled: Boolean,
    val rect: ChromeRect,
    val viewport: Float,
    val safeTop: Float,
    val safeBottom: Float,
    val key: String,
    val title: String,
    val subtitle: String,
    val leading: String,
    val trailing: String,
    val trailingLabel: String,
    val trailingIcon: String,
    val home: Boolean,
    val bottomClearance: Float,
    val topPadding: Float,
    val sections: List<NativePageSection>,
    internal val document: NativeSettingsDocument? = null
) {
    /**
     * Fixed ranking by route: settings 4, search 3, collection 2, and 1 for any other id, which
     * after parse can only be home.
     */
    val priority: Int get() = when (id) {
        "settings" -> 4
        "search" -> 3
        "collection" -> 2
        else -> 1
    }

    companion object {
        /**
         * Throws IllegalArgumentException when a require fails and JSONException when model,
         * model.key or a non-object section or item entry is hit, so callers get either a fully
         * bounded page or an exception.
         */
        fun parse(value: JSONObject): NativePage {
            // Serializes the whole packet once to measure it, so an oversized packet is rejected
            // before any field is read.
            require(value.toString().length <= 1_500_000) { "Native page packet too large" }
            val routeId = value.optString("id")
            require(routeId in setOf("home", "collection", "search", "settings"))
            val sessionId = value.optString("session")
            require(sessionId.length in 1..160)
            // A missing or non-finite width falls back to 1f, which still passes the range check
            // below.
            val width = value.number("viewportWidth", 1.0)
            require(width in 1f..10_000f)
            val model = value.getJSONObject("model")
            val sectionArray = model.optJSONArray("sections")
            // The cap of 60 is applied to raw array positions, so sections skipped for an unknown
            // layout still use up slots.
            val sectionCount = minOf(sectionArray?.length() ?: 0, 60)
            val sections = ArrayList<NativePageSection>(sectionCount)
            for (sectionIndex in 0 until sectionCount) {
                val section = sectionArray!!.getJSONObject(sectionIndex)
                val itemArray = section.optJSONArray("items")
                val layout = section.optString("layout")
                // A section whose layout is not in this set is dropped entirely, items included,
                // rather than failing the parse.
                if (layout !in setOf(
                        "rows", "cards", "hero", "chips", "input", "message", "quickLinks", "discoverCards"
                    )
                ) continue
                // At most 3,000 items per section are read; later entries are ignored.
                val itemCount = minOf(itemArray?.length() ?: 0, 3_000)
                val items = ArrayList<NativePageItem>(itemCount)
                for (itemIndex in 0 until itemCount) {
                    val item = itemArray!!.getJSONObject(itemIndex)
                    val audioArray = item.optJSONArray("audioSpecs")
                    // Only the first two entries are examined, and each must be a string. For ["",
                    // "FLAC", "MP3"] the empty string is dropped as blank and "MP3" is never
                    // reached, giving ["FLAC"].
                    val audioCount = minOf(audioArray?.length() ?: 0, 2)
                    val audioSpecs = ArrayList<String>(audioCount)
                    for (specIndex in 0 until audioCount) {
                        val spec = audioArray?.opt(specIndex) as? String
                            ?: continue
                        val audioSpec = spec.take(16)
                        if (audioSpec.isNotBlank()) audioSpecs += audioSpec
                    }
                    items += NativePageItem(
                        id = item.optString("id").take(600),
                        title = item.optString("title").take(500),
                        subtitle = item.optString("subtitle").take(1_000),
                        image = item.optString("image").take(200_000),
                        action = item.optString("action").take(800),
                        secondary = item.optString("secondary").take(800),
                        secondaryLabel = item.optString("secondaryLabel", ""),
                        disabled = item.optBoolean("disabled"),
                        selected = item.optBoolean("selected"),
                        number = item.optString("number"),
                        duration = item.optString("duration"),
                        audioSpecs = audioSpecs,
                        audioSpecsLabel = item.optString("audioSpecsLabel")
                            .take(240)
                    )
                }
                sections += NativePageSection(
                    id = section.optString("id"),
                    title = section.optString("title"),
                    layout = layout,
                    items = items,
                    text = section.optString("text"),
                    value = section.optString("value"),
                    placeholder = section.optString("placeholder"),
                    action = section.optString("action"),
                    submit = section.optString("submit"),
                    more = section.optString("more"),
                    moreLabel = section.optString("moreLabel", "加载更多"),
                    busy = section.optBoolean("busy"),
                    total = section.optInt("total", items.size).coerceIn(0, 1_000_000),
                    offset = section.optInt("offset").coerceAtLeast(0),
                    request = section.optString("request"),
                    dataKey = section.optString("key"),
                    image = section.optString("image"),
                    description = section.optString("description"),
                    creator = section.optString("creator"),
                    creatorImage = section.optString("creatorImage"),
                    activeKey = section.optString("activeKey"),
                    playing = section.optBoolean("playing"),
                    activeIndex = section.optInt("activeIndex", -1),
                    locateRevision = section.optLong("locateRevision"),
                    expanded = section.optBoolean("expanded"),
                    pendingKey = section.optString("pendingKey")
                )
            }
            return NativePage(
                id = routeId,
                session = sessionId,
                generation = value.optLong("generation"),
                revision = value.optLong("revision"),
                enabled = value.optBoolean("enabled"),
                rect = ChromeRect(
                    value.number("left"),
                    value.number("top"),
                    value.number("width").coerceIn(0f, 10_000f),
                    value.number("height").coerceIn(0f, 10_000f),
                    1f
                ),
                viewport = width,
                safeTop = value.number("safeTop").coerceIn(0f, 200f),
                safeBottom = value.number("safeBottom").coerceIn(0f, 200f),
                key = model.getString("key"),
                title = model.optString("title"),
                subtitle = model.optString("subtitle"),
                leading = model.optString("leading"),
                trailing = model.optString("trailing"),
                trailingLabel = model.optString("trailingLabel"),
                trailingIcon = model.optString("trailingIcon"),
                home = model.optString("background") == "home",
                bottomClearance = model.number("bottomClearance", 20.0).coerceIn(0f, 1_000f),
                topPadding = model.number("topPadding", 18.0).coerceIn(0f, 1_000f),
                sections = sections,
                document = model.optJSONObject("document")?.let { NativeSettingsDocument.parse(it) }
            )
        }

        /**
         * optDouble yields the default when the key is missing or unparsable. takeIf then also
         * maps NaN or infinity to the default, so every caller receives a finite Float before any
         * coerceIn runs.
         */
        private fun JSONObject.number(key: String, default: Double = 0.0): Float =
            optDouble(key, default).takeIf(Double::isFinite)?.toFloat() ?: default.toFloat()
    }
}
