/*
 * Parses an axis-aligned rectangle from JSON and tests points against it.
 */
package io.github.gartarix.tingyu.chrome

import org.json.JSONObject

data class SettingRect(val x: Float, val y: Float, val w: Float, val h: Float) {
    companion object {
        fun parse(v: JSONObject) = SettingRect(
            v.f("x"),
            v.f("y"),
            v.f("w").coerceIn(0f, 30000f),
            v.f("h").coerceIn(0f, 30000f),
        )
    }
    /**
     * Edges are inclusive, so a point on the border counts as inside.
     */
    fun contains(px: Float, py: Float) = px >= x && px <= x + w && py >= y && py <= y + h
}
