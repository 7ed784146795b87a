package io.github.gartarix.tingyu.chrome

import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * Immutable node of a settings layout tree read from JSON, with child nodes nested to form the
 * tree.
 */
data class SettingsLayoutNode(
    val id: String,
    val kind: String,
    val style: SettingsLayoutStyle,
    val ref: String,
    val text: String,
    val icon: String,
    val children: List<SettingsLayoutNode>,
    val svg: String = "",
) {
    companion object {
        private val kinds = setOf("column", "row", "wrap", "grid", "card", "segment", "text", "icon", "control", "spacer", "break", "vector")
        @Throws(JSONException::class)
        fun parse(value: JSONObject): SettingsLayoutNode { val visited = Ref.IntRef(); return read(visited, value, 0) }
        // Caps nesting depth and total node count across the whole tree.
        private fun read(visited: Ref.IntRef, json: JSONObject, depth: Int): SettingsLayoutNode {
            // The counter rises before the check and the root is depth 0, so 33 levels fit;
            // breaking a limit throws IllegalArgumentException, not JSONException.
            require(depth <= 32 && ++visited.element <= 6_000) { "Settings layout exceeds limits" }
            val kind = json.getString("kind"); require(kind in kinds) { "Unknown settings layout" }
            val childArray = json.optJSONArray("children")
            // Children are read in order, depth first; a missing "children" array gives an empty
            // list.
            val children = List(childArray?.length() ?: 0) { read(visited, childArray!!.getJSONObject(it), depth + 1) }
            // Missing string fields become empty; id, ref, icon and svg are truncated, but text is
            // not.
            return SettingsLayoutNode(json.optString("id").take(160), kind, SettingsLayoutStyle.parse(json.optJSONObject("style")), json.optString("ref").take(120), json.optString("text"), json.optString("icon").take(60), children, json.optString("svg").take(40_000))
        }
    }
}
