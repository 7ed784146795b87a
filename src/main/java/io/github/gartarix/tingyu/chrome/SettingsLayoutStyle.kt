/*
 * Turns an optional JSON style object into an immutable layout description, using defaults for
 * missing keys. parse reads each key once. Numeric keys go through number, which falls back to a
 * default on non-numeric or non-finite input and otherwise clamps to zero up to a per-field
 * maximum. padding and margin go through edges, which yields either an empty list or exactly four
 * clamped values. Integer and boolean keys rely on the JSON object's own defaults, and string keys
 * are taken as given.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * 规范化后的布局样式。所有字段都先按固定范围收口,
 * 坏配置(NaN、无穷、超出范围)只能落回默认值或边界值。
 */
data class SettingsLayoutStyle(
    val gap: Float = 0f,
    val padding: List<Float> = emptyList(),
    val margin: List<Float> = emptyList(),
    val radius: Float = 0f,
    val columns: Int = 1,
    val wideColumns: Int = 0,
    val breakpoint: Float = 1024f,
    val width: Float = 0f,
    val height: Float = 0f,
    val minHeight: Float = 0f,
    val aspect: Float = 0f,
    val grow: Boolean = false,
    val align: String = "start",
    val font: Float = 0f,
    val weight: Int = 0,
    val tone: String = "",
    val border: Boolean = false,
    val fill: Boolean = false,
    val center: Boolean = false,
    val divider: Boolean = false,
    val preview: String = "",
    val overlay: String = "",
    val progress: Float = -1f,
    val stackBelow: Float = 0f,
    val maxHeight: Float = 0f,
    val scroll: Boolean = false,
    val reverse: Boolean = false,
) {
    companion object {
        /**
         * A null object gives every default; no key is required.
         */
        fun parse(v: JSONObject?): SettingsLayoutStyle {
            if (v == null) return SettingsLayoutStyle()
            val padding = edges(v, "padding")
            val margin = edges(v, "margin")
            // progress uses -1 to mean the key is absent. A present key is clamped to 0..1, so 1.5
            // becomes 1 and a non-numeric value becomes 0. columns 0 becomes 1 and 12 becomes 8.
            return SettingsLayoutStyle(
                gap = number(v, "gap", 0.0, 40f),
                padding = padding,
                margin = margin,
                radius = number(v, "radius", 0.0, 64f),
                columns = v.optInt("columns", 1).coerceIn(1, 8),
                wideColumns = v.optInt("wideColumns", 0).coerceIn(0, 8),
                breakpoint = number(v, "breakpoint", 1024.0, 1600f),
                width = number(v, "width"),
                height = number(v, "height"),
                minHeight = number(v, "minHeight"),
                aspect = number(v, "aspect", 0.0, 4f),
                grow = v.optBoolean("grow", false),
                align = v.optString("align", "start"),
                font = number(v, "font", 0.0, 40f),
                // 未设置或非正数时为 0,否则限制在 100..900
                weight = v.optInt("weight", 0).takeIf { it > 0 }?.coerceIn(100, 900) ?: 0,
                tone = v.optString("tone", ""),
                border = v.optBoolean("border", false),
                fill = v.optBoolean("fill", false),
                center = v.optBoolean("center", false),
                divider = v.optBoolean("divider", false),
                preview = v.optString("preview", ""),
                overlay = v.optString("overlay", ""),
                progress = if (v.has("progress")) number(v, "progress", 0.0, 1f) else -1f,
                stackBelow = number(v, "stackBelow"),
                maxHeight = number(v, "maxHeight"),
                scroll = v.optBoolean("scroll", false),
                reverse = v.optBoolean("reverse", false),
            )
        }

        /**
         * Non-finite or non-numeric values return the default without clamping. Finite values are
         * clamped to 0..max, so breakpoint 2000 becomes 1600 and width -5 becomes 0.
         */
        private fun number(obj: JSONObject, key: String, default: Double = 0.0, max: Float = 960f): Float {
            val value = obj.optDouble(key, default)
            if (!value.isFinite()) return default.toFloat()
            return value.toFloat().coerceIn(0f, max)
        }

        private fun edges(obj: JSONObject, key: String): List<Float> {
            val arr = obj.optJSONArray(key) ?: return emptyList()
            // When an array is present there are always four entries. Missing indexes read as NaN
            // and become 0, and extra elements are ignored, so [8, 100] gives [8, 64, 0, 0].
            return List(4) { i ->
                val value = arr.optDouble(i)
                if (!value.isFinite()) 0f else value.toFloat().coerceIn(0f, 64f)
            }
        }
    }
}
