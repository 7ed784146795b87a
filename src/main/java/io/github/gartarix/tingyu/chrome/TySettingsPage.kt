/*
 * Turns a JSON packet into an immutable settings page model. parse rejects oversized packets and
 * keeps only nodes whose kind is recognised. It cuts string fields to fixed lengths and fills in
 * defaults. It then builds the page with an optional modal page, an optional layout tree and up to
 * four header actions. Option lists go through options, and numeric fields go through
 * optFiniteFloat.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONArray
import org.json.JSONObject

data class TySettingsPage(
    val key: String,
    val title: String,
    val subtitle: String,
    val nodes: List<TySettingNode>,
    val modal: TySettingsPage? = null,
    val layout: SettingsLayoutNode? = null,
    val headerActions: List<String> = emptyList(),
) {
    companion object {
        /**
         * Allowed node kinds; any other kind, including a missing one, drops the node.
         */
        private val kinds = setOf(
            "group",
            "action",
            "switch",
            "checkbox",
            "select",
            "slider",
            "input",
            "note",
            "color",
            "preview",
            "image",
            "reorder",
        )

        fun parse(value: JSONObject): TySettingsPage {
            // The limit is measured on the serialized text of the whole packet, modal included,
            // before any node is read.
            require(value.toString().length <= 400_000) { "Settings flow packet too large" }
            val array = value.optJSONArray("nodes")
            val count = array?.length() ?: 0
            require(count <= 2_000) { "Settings flow has too many controls" }
            // Indices count raw array positions, so skipped entries still advance them: an object
            // at position 2 with no id gets node2 even when earlier entries were dropped.
            val nodes = (0 until count).mapNotNull { index ->
                val item = array?.optJSONObject(index) ?: return@mapNotNull null
                val kind = item.optString("kind")
                if (kind !in kinds) return@mapNotNull null
                val id = item.optString("id").take(120).ifEmpty { "node$index" }
                TySettingNode(
                    id = id,
                    kind = kind,
                    title = item.optString("title").let { if (kind == "note") it else it.take(1_000) },
                    hint = item.optString("hint").take(600),
                    value = item.optString("value"),
                    icon = item.optString("icon").take(60),
                    disabled = item.optBoolean("disabled"),
                    detail = item.optString("detail").take(120),
                    min = item.optFiniteFloat("min", 0f),
                    max = item.optFiniteFloat("max", 1f),
                    step = item.optFiniteFloat("step", 0f),
                    unit = item.optString("unit").take(20),
                    placeholder = item.optString("placeholder").take(200),
                    confirmLabel = item.optString("confirmLabel").take(40).ifEmpty { "确定" },
                    multiline = item.optBoolean("multiline"),
                    options = options(item.optJSONArray("options")),
                    action = item.optString("action").take(120).ifEmpty { id },
                    inputType = item.optString("inputType", "text"),
                    immediate = item.optBoolean("immediate"),
                )
            }
            // The modal is parsed from a copy with its own modal key removed, so the input is not
            // changed and nesting stops at one level.
            return TySettingsPage(
                key = value.optString("key").take(200),
                title = value.optString("title").take(200),
                subtitle = value.optString("subtitle").take(400),
                nodes = nodes,
                modal = value.optJSONObject("modal")?.let { TySettingsPage.parse(JSONObject(it.toString()).apply { remove("modal") }) },
                layout = value.optJSONObject("layout")?.let(SettingsLayoutNode::parse),
                headerActions = value.optJSONArray("headerActions")?.let { array ->
                    (0 until minOf(array.length(), 4)).map(array::optString)
                }.orEmpty(),
            )
        }

        /**
         * Returns the fallback when the key is absent, non-numeric, NaN or infinite, so min, max
         * and step are always finite.
         */
        private fun JSONObject.optFiniteFloat(name: String, fallback: Float): Float =
            optDouble(name, fallback.toDouble()).takeIf(Double::isFinite)?.toFloat() ?: fallback

        /**
         * Reads at most 300 entries and skips any that are not objects; an empty label falls back
         * to the value.
         */
        private fun options(array: JSONArray?): List<TySettingOption> =
            ((0 until minOf(array?.length() ?: 0, 300)).mapNotNull { index ->
                val item = array?.optJSONObject(index) ?: return@mapNotNull null
                val value = item.optString("value").take(200)
                TySettingOption(
                    value = value,
                    label = item.optString("label").take(200).ifEmpty { value },
                    disabled = item.optBoolean("disabled"),
                )
            })
    }
}
