/*
 * Parses a small SVG document once into Android Paths, each paired with its inherited transform
 * and paint style, then replays them onto a Canvas fitted into a target rectangle. The constructor
 * walks the XML with a pull parser and keeps a stack of groups, so each start tag inherits fill,
 * stroke, opacity and transform from its enclosing element, and each end tag pops it. Only path,
 * circle, ellipse, rect, line, polyline and polygon produce geometry; other elements only pass
 * styling down. draw clips to the rect, applies the viewport placement, then fills and strokes
 * each stored path under its own matrix. If parsing throws, the vector list is emptied, so draw
 * paints nothing.
 */
package io.github.gartarix.tingyu.chrome

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.Xml
import androidx.core.graphics.PathParser
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

class NativeSettingsSvg(
    xml: String,
    private val color: String
) {
    /**
     * These defaults are what the outermost element inherits when an attribute is absent anywhere
     * up the tree.
     */
    private data class Style(
        val fill: String = "black",
        val stroke: String = "none",
        val width: Float = 1f,
        val alpha: Float = 1f,
        val fillAlpha: Float = 1f,
        val strokeAlpha: Float = 1f,
        val cap: Paint.Cap = Paint.Cap.BUTT,
        val join: Paint.Join = Paint.Join.MITER,
        val evenOdd: Boolean = false
    )

    private data class Group(val matrix: Matrix, val style: Style)

    private data class Vector(val path: Path, val group: Group)

    /**
     * This stays a 24 by 24 box unless a root svg element replaces it.
     */
    private var viewport = SettingsSvgViewport(0f, 0f, 24f, 24f)
    private val vectors = mutableListOf<Vector>()

    init {
        runCatching {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val stack = ArrayDeque<Group>()

            // Returns the first number in the attribute, or the default when the attribute is
            // missing or holds no parsable number.
            fun num(name: String, default: Float = 0f): Float {
                val raw = parser.getAttributeValue(null, name) ?: return default
                return svgNumbers(raw).firstOrNull() ?: default
            }

            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Each element inherits style and transform from its enclosing element.
                    val parent = stack.lastOrNull() ?: Group(Matrix(), Style())
                    // Opacity multiplies down the tree while fill-opacity and stroke-opacity
                    // replace the parent's value; a group with opacity 0.5 around a child with
                    // opacity 0.5 yields 0.25.
                    val ps = parent.style
                    val style = Style(
                        fill = parser.getAttributeValue(null, "fill") ?: ps.fill,
                        stroke = parser.getAttributeValue(null, "stroke") ?: ps.stroke,
                        width = num("stroke-width", ps.width),
                        alpha = ps.alpha * num("opacity", 1f),
                        fillAlpha = num("fill-opacity", ps.fillAlpha),
                        strokeAlpha = num("stroke-opacity", ps.strokeAlpha),
                        cap = when (parser.getAttributeValue(null, "stroke-linecap")) {
                            "round" -> Paint.Cap.ROUND
                            "square" -> Paint.Cap.SQUARE
                            // An absent attribute inherits from the parent, and an unrecognised
                            // value resets to BUTT rather than inheriting.
                            null -> ps.cap
                            else -> Paint.Cap.BUTT
                        },
                        join = when (parser.getAttributeValue(null, "stroke-linejoin")) {
                            "round" -> Paint.Join.ROUND
                            "bevel" -> Paint.Join.BEVEL
                            null -> ps.join
                            else -> Paint.Join.MITER
                        },
                        evenOdd = parser.getAttributeValue(null, "fill-rule")?.let {
                            // Any value other than "evenodd", such as "nonzero", gives false; only
                            // an absent attribute inherits.
                            it == "evenodd"
                        } ?: ps.evenOdd
                    )
                    // A copy is needed so the child's transform does not alter the parent's
                    // matrix, which later siblings still use.
                    val matrix = Matrix(parent.matrix)
                    parser.getAttributeValue(null, "transform")?.let {
                        // preConcat applies the child transform to coordinates before the
                        // parent's: with parent translate(10,0) and child scale(2), point (1,0)
                        // becomes (2,0), then (12,0).
                        matrix.preConcat(svgTransform(it))
                    }
                    val group = Group(matrix, style)
                    // Every start tag is pushed, shape or not, so that each end tag pops exactly
                    // its own element.
                    stack.addLast(group)

                    // Only the outermost svg sets the viewport; nested svg elements just act as
                    // groups.
                    if (parser.name == "svg" && stack.size == 1) {
                        val viewBox = parser.getAttributeValue(null, "viewBox").orEmpty()
                        viewport = SettingsSvgViewport.parse(
                            viewBox,
                            num("width", 24f),
                            num("height", 24f),
                            parser.getAttributeValue(null, "preserveAspectRatio") ?: "xMidYMid meet"
                        )
                    }

                    val path = Path()
                    when (parser.name) {
                        "path" -> parser.getAttributeValue(null, "d")
                            ?.let { PathParser.createPathFromPathData(it) }
                            ?.let(path::set)
                        "circle" -> {
                            val cx = num("cx")
                            val cy = num("cy")
                            val r = num("r")
                            path.addCircle(cx, cy, r, Path.Direction.CW)
                        }
                        "ellipse" -> {
                            val cx = num("cx")
                            val cy = num("cy")
                            val rx = num("rx")
                            val ry = num("ry")
                            path.addOval(cx - rx, cy - ry, cx + rx, cy + ry, Path.Direction.CW)
                        }
                        "rect" -> {
                            val x = num("x")
                            val y = num("y")
                            val w = num("width")
                            val h = num("height")
                            // Each corner radius falls back to the other, so rx="4" alone gives
                            // radii of 4 by 4.
                            path.addRoundRect(
                                x,
                                y,
                                x + w,
                                y + h,
                                num("rx", num("ry")),
                                num("ry", num("rx")),
                                Path.Direction.CW
                            )
                        }
                        "line" -> {
                            path.moveTo(num("x1"), num("y1"))
                            path.lineTo(num("x2"), num("y2"))
                        }
                        "polyline", "polygon" -> {
                            val numbers = svgNumbers(parser.getAttributeValue(null, "points").orEmpty())
                            // Coordinates are taken in pairs and a trailing odd number is dropped:
                            // "1 2 3 4 5" gives (1,2) and (3,4).
                            numbers.chunked(2).forEachIndexed { index, point ->
                                if (point.size == 2) {
                                    if (index == 0) path.moveTo(point[0], point[1])
                                    else path.lineTo(point[0], point[1])
                                }
                            }
                            if (parser.name == "polygon") path.close()
                        }
                    }
                    // Elements that built no geometry, such as groups, are not stored.
                    if (!path.isEmpty) {
                        path.fillType =
                            if (style.evenOdd) Path.FillType.EVEN_ODD else Path.FillType.WINDING
                        vectors += Vector(path, group)
                    }
                } else if (event == XmlPullParser.END_TAG && stack.isNotEmpty()) {
                    stack.removeLast()
                }
                event = parser.next()
            }
        }.onFailure {
            // Clearing discards shapes collected before the failure, so a malformed document draws
            // nothing rather than part of itself.
            vectors.clear()
        }
    }

    fun draw(canvas: Canvas, r: SettingRect, opacity: Float, paint: Paint) {
        canvas.save()
        canvas.clipRect(r.x, r.y, r.x + r.w, r.y + r.h)
        // Translating to the rect origin lets the placement offsets be measured from the rect's
        // corner.
        canvas.translate(r.x, r.y)
        // placement is [scaleX, scaleY, translateX, translateY] for fitting the viewBox into the rect.
        val p = viewport.placement(r.w, r.h)
        // Translating before scaling keeps the offset in rect pixels rather than viewBox units.
        canvas.translate(p[2], p[3])
        canvas.scale(p[0], p[1])
        vectors.forEach { item ->
            canvas.save()
            // The per-vector save and restore keep one vector's matrix from carrying into the
            // next.
            canvas.concat(item.group.matrix)
            val style = item.group.style
            // The caller's paint is reused, and its stroke settings are overwritten for each
            // vector.
            paint.strokeWidth = style.width
            paint.strokeCap = style.cap
            paint.strokeJoin = style.join
            // "currentColor" resolves to the color given to this icon.
            fun drawPart(value: String, alpha: Float, mode: Paint.Style) {
                if (value == "none") return
                paint.style = mode
                paint.color = settingColor(
                    if (value.equals("currentColor", true)) color else value
                )
                // Setting alpha after the color replaces the color's alpha channel with the
                // combined product: color alpha 255, opacity 0.8, style alpha 0.5 and part alpha 1
                // give 102.
                paint.alpha =
                    (Color.alpha(paint.color) * opacity * style.alpha * alpha).toInt().coerceIn(0, 255)
                canvas.drawPath(item.path, paint)
            }
            // Fill is drawn first so the stroke lies on top of it.
            drawPart(style.fill, style.fillAlpha, Paint.Style.FILL)
            drawPart(style.stroke, style.strokeAlpha, Paint.Style.STROKE)
            canvas.restore()
        }
        canvas.restore()
    }
}
