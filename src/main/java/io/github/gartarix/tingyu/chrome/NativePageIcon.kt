/*
 * Draws a named icon from a raw JSON resource of SVG-like shape commands onto a Compose canvas.
 * The resource is parsed once into a file-level cache. Each name's commands become Android Path
 * objects, remembered per name. One remembered Paint then strokes or fills them after scaling from
 * a 24x24 box to the canvas size.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.graphics.PathParser
import io.github.gartarix.tingyu.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed resource shared by every PageIcon call; it is filled on first use and never cleared.
 */
private var definitions: JSONObject? = null

@Composable
fun PageIcon(name: String, color: Color, modifier: Modifier, filled: Boolean = false) {
    val context = LocalContext.current
    val paths = remember(name) {
        val source = definitions ?: JSONObject(
            context.resources.openRawResource(R.raw.native_page_icons).bufferedReader().use { it.readText() },
        ).also { definitions = it }
        // An unknown name yields an empty array, so nothing is drawn; each command is a
        // two-element array of shape tag and attribute object.
        val commands = source.optJSONArray(name) ?: JSONArray()
        buildList {
            repeat(commands.length()) { index ->
                val command = commands.getJSONArray(index)
                val attrs = command.getJSONObject(1)
                val path = Path()
                // An unrecognized tag leaves its path empty, but it is still added; for rect, ry
                // falls back to rx, so rx=2 alone gives 2 by 2 corners.
                when (command.getString(0)) {
                    "path" -> PathParser.createPathFromPathData(attrs.getString("d"))?.let(path::set)
                    "circle" -> path.addCircle(attrs.float("cx"), attrs.float("cy"), attrs.float("r"), Path.Direction.CW)
                    "ellipse" -> path.addOval(attrs.float("cx") - attrs.float("rx"), attrs.float("cy") - attrs.float("ry"), attrs.float("cx") + attrs.float("rx"), attrs.float("cy") + attrs.float("ry"), Path.Direction.CW)
                    "rect" -> path.addRoundRect(attrs.float("x"), attrs.float("y"), attrs.float("x") + attrs.float("width"), attrs.float("y") + attrs.float("height"), attrs.float("rx"), attrs.float("ry", attrs.optDouble("rx", 0.0)), Path.Direction.CW)
                    "line" -> {
                        path.moveTo(attrs.float("x1"), attrs.float("y1"))
                        path.lineTo(attrs.float("x2"), attrs.float("y2"))
                    }
                    "polygon", "polyline" -> {
                        // Splits on runs of spaces or commas and pairs the numbers, so "1,2 3 4 5"
                        // gives (1,2) and (3,4) and drops the unpaired 5.
                        val points = attrs.optString("points").trim().split(Regex("[ ,]+")).mapNotNull { it.toFloatOrNull() }.chunked(2).filter { it.size == 2 }
                        points.forEachIndexed { pointIndex, point ->
                            if (pointIndex == 0) path.moveTo(point[0], point[1]) else path.lineTo(point[0], point[1])
                        }
                        if (command.getString(0) == "polygon") path.close()
                    }
                }
                add(path)
            }
        }
    }
    // Kept across recompositions; color and style are set again on every draw, so changes to color
    // or filled still take effect.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
    }
    Canvas(modifier) {
        val canvas = drawContext.canvas.nativeCanvas
        paint.color = color.toArgb()
        paint.style = if (filled) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        // The save and restore pair keeps the scale from affecting later drawing on the same
        // canvas.
        canvas.save()
        // Icon coordinates are in a 24x24 space; scale them to the canvas size.
        canvas.scale(size.width / 24f, size.height / 24f)
        paths.forEach { canvas.drawPath(it, paint) }
        canvas.restore()
    }
}

/**
 * A missing or non-numeric key reads as the fallback, which is 0 unless given.
 */
private fun JSONObject.float(key: String, fallback: Double = 0.0): Float = optDouble(key, fallback).toFloat()
