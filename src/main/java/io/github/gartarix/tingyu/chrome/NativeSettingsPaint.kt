/*
 * Converts a CSS color to ARGB: rgb/rgba read numbers, with alpha defaulting to 1 and scaled by
 * 255, others go to Color.parseColor, and any exception returns fallback.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Color

/** CSS 颜色 → ARGB，解析失败时返回 fallback。 */
internal fun settingColor(value: String, fallback: Int = Color.TRANSPARENT): Int = try {
    when {
        value.startsWith("rgb") -> {
            val n = Regex("[\\d.]+").findAll(value).map { it.value.toFloat() }.toList()
            Color.argb(
                ((n.getOrNull(3) ?: 1f) * 255).toInt().coerceIn(0, 255),
                n[0].toInt(), n[1].toInt(), n[2].toInt(),
            )
        }
        else -> Color.parseColor(value)
    }
} catch (_: Throwable) {
    fallback
}
