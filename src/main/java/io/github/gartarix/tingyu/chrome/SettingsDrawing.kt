/*
 * Paints one SettingPaint node onto an Android canvas as text, an SVG vector or a rounded box.
 * Font, vector and gradient are built once per instance from the node, and draw resets the shared
 * Paint on each call. Every draw sits between save and restore, so the optional clip does not leak
 * to later drawing.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build

internal class SettingsDrawing(val node: SettingPaint) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val font = Typeface.create(
        when {
            node.family.contains("monospace") -> "monospace"
            // Serif is chosen only when the family does not also contain "sans", so "sans-serif"
            // falls through to sans-serif.
            node.family.contains("serif") && !node.family.contains("sans") -> "serif"
            else -> "sans-serif"
        },
        Typeface.NORMAL
    ).let { base ->
        if (Build.VERSION.SDK_INT >= 28) {
            Typeface.create(base, node.weight.coerceIn(1, 1000), node.italic)
        } else {
            Typeface.create(
                base,
                (if (node.weight >= 600) Typeface.BOLD else 0) or (if (node.italic) Typeface.ITALIC else 0)
            )
        }
    }
    private val vector = if (node.kind == "svg") NativeSettingsSvg(node.svg, node.color) else null
    private val gradient: Shader? = settingsGradient(node.gradient, node.rect)

    fun draw(canvas: Canvas) {
        canvas.save()
        node.clip?.let { canvas.clipRect(it.x, it.y, it.x + it.w, it.y + it.h) }
        val r = node.rect
        paint.reset()
        paint.isAntiAlias = true
        paint.alpha = (node.opacity * 255).toInt()
        when (node.kind) {
            "text" -> {
                paint.color = settingColor(node.color)
                // Text alpha multiplies the color's own alpha by opacity; for example, alpha 128
                // at opacity 0.5 gives 64.
                paint.alpha = (Color.alpha(paint.color) * node.opacity).toInt()
                paint.textSize = node.font
                paint.typeface = font
                val metrics = paint.fontMetrics
                // The baseline centers the glyph box vertically, and ascent is negative: with h
                // 40, ascent -20 and descent 5, the baseline sits at y + 27.5.
                val y = r.y + (r.h - metrics.descent - metrics.ascent) / 2f
                canvas.drawText(node.text, r.x, y, paint)
            }
            "svg" -> vector?.draw(canvas, r, node.opacity, paint)
            "box" -> {
                val fill = settingColor(node.background)
                paint.color = fill
                paint.alpha = (Color.alpha(fill) * node.opacity).toInt()
                if (gradient != null) {
                    paint.shader = gradient
                    // The gradient shader replaces the fill color, so alpha comes from opacity
                    // alone.
                    paint.alpha = (node.opacity * 255).toInt()
                }
                canvas.drawRoundRect(r.x, r.y, r.x + r.w, r.y + r.h, node.radius, node.radius, paint)
                // Clearing the shader makes the border strokes below use plain colors.
                paint.shader = null
                // Per-side edges are drawn only when all four are given and they differ; otherwise
                // the uniform border path is used.
                if (node.edges.size == 4 && node.edges.distinct().size > 1) {
                    // Edges are ordered top, right, bottom, left
                    node.edges.forEachIndexed { i, edge ->
                        val weight = edge.first.toFloat()
                        if (weight <= 0f) return@forEachIndexed
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = weight
                        paint.color = settingColor(edge.second)
                        paint.alpha = (Color.alpha(paint.color) * node.opacity).toInt()
                        when (i) {
                            // Each line is inset by half its weight so the stroke stays inside the
                            // rect; for example, weight 4 on the top edge draws at y + 2.
                            0 -> canvas.drawLine(r.x, r.y + weight / 2f, r.x + r.w, r.y + weight / 2f, paint)
                            1 -> canvas.drawLine(r.x + r.w - weight / 2f, r.y, r.x + r.w - weight / 2f, r.y + r.h, paint)
                            2 -> canvas.drawLine(r.x, r.y + r.h - weight / 2f, r.x + r.w, r.y + r.h - weight / 2f, paint)
                            3 -> canvas.drawLine(r.x + weight / 2f, r.y, r.x + weight / 2f, r.y + r.h, paint)
                        }
                    }
                } else if (node.borderWidth > 0f) {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = node.borderWidth
                    paint.color = settingColor(node.border)
                    paint.alpha = (Color.alpha(paint.color) * node.opacity).toInt()
                    // Insetting by half the stroke width keeps the whole border within the box
                    // bounds.
                    val half = node.borderWidth / 2f
                    canvas.drawRoundRect(r.x + half, r.y + half, r.x + r.w - half, r.y + r.h - half, node.radius, node.radius, paint)
                }
            }
        }
        canvas.restore()
    }
}
