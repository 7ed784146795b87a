/*
 * Splits a CSS background value into its top-level layers, turns each layer into a radial or
 * linear Android shader sized to the SettingRect, and stacks them with SRC_OVER so the first CSS
 * layer ends up on top.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** 把 CSS 多层渐变（顶层逗号分隔）转成 Shader，首层叠在最上。 */
internal fun settingsGradient(css: String, r: SettingRect): Shader? {
    // Depth tracking keeps commas inside parentheses, such as rgba arguments, from splitting a
    // layer; "linear-gradient(rgb(0,0,0), rgb(9,9,9)), radial-gradient(...)" yields two bases.
    val bases = buildList {
        var depth = 0
        var start = 0
        css.forEachIndexed { i, ch ->
            if (ch == '(') depth++
            if (ch == ')') depth--
            if (ch == ',' && depth == 0) {
                add(css.substring(start, i))
                start = i + 1
            }
        }
        // The final layer has no trailing comma, so it is added after the loop; an empty string
        // yields one empty base.
        add(css.substring(start))
    }
    var result: Shader? = null
    // Walking from the last layer makes each earlier-listed layer the source drawn over the result
    // so far.
    for (base in bases.asReversed()) {
        // Only rgb/rgba stops count; a layer with fewer than two is skipped, and if every layer is
        // skipped the result is null.
        val stops = Regex("rgba?\\([^)]*\\)(?:\\s+([\\d.]+)%)?").findAll(base)
            .toList()
            .takeIf { it.size >= 2 }
            ?: continue
        // Cutting at the last ')' drops the optional percentage that the match includes after the
        // color.
        val colors = stops.map { settingColor(it.value.substringBeforeLast(')') + ")") }.toIntArray()
        // Stops without a percentage are spread evenly; with three stops, i / 2 gives 0, 0.5 and
        // 1.
        val positions = stops.mapIndexed { i, m ->
            m.groupValues.getOrNull(1)?.toFloatOrNull()?.div(100f)
                ?: (i / (stops.size - 1).toFloat())
        }.toFloatArray()
        val shader: Shader = if (base.contains("radial-gradient")) {
            val a = Regex("at\\s+(-?[\\d.]+)%\\s+(-?[\\d.]+)%").find(base)
            val cx = r.x + r.w * (a?.groupValues?.get(1)?.toFloatOrNull()?.div(100f) ?: 0.5f)
            val cy = r.y + r.h * (a?.groupValues?.get(2)?.toFloatOrNull()?.div(100f) ?: 0.5f)
            // The radius reaches the farthest corner; centred in a 100×60 rect it is hypot(50, 30)
            // ≈ 58.3.
            val radius = hypot(maxOf(cx - r.x, r.x + r.w - cx), maxOf(cy - r.y, r.y + r.h - cy))
                .coerceAtLeast(1f)
            RadialGradient(cx, cy, radius, colors, positions, Shader.TileMode.CLAMP)
        } else {
            val deg = Regex("linear-gradient\\(\\s*(-?[\\d.]+)deg").find(base)
                ?.groupValues?.get(1)?.toFloatOrNull() ?: 180f
            // In CSS, 0deg points up and 90deg right, and screen y grows downward, so dy is
            // negated; the default of 180 runs top to bottom.
            val rad = deg * PI / 180.0
            val dx = sin(rad).toFloat()
            val dy = -cos(rad).toFloat()
            // Half the gradient line length makes the endpoints meet the corners; 90deg on a
            // 100×60 rect gives half = 50, spanning the full width.
            val half = (abs(r.w * dx) + abs(r.h * dy)) / 2f
            val cx = r.x + r.w / 2f
            val cy = r.y + r.h / 2f
            LinearGradient(
                cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half,
                colors, positions, Shader.TileMode.CLAMP,
            )
        }
        result = result?.let { ComposeShader(it, shader, PorterDuff.Mode.SRC_OVER) } ?: shader
    }
    return result
}
