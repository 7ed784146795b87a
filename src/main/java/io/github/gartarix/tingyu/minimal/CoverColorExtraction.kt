package io.github.gartarix.tingyu.minimal

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** RGB 0..255 → HSL (h in degrees 0..360, s and l 0..1). */
fun rgbToHsl(c: Rgb): Hsl {
    val r = c.r.coerceIn(0, 255) / 255f
    val g = c.g.coerceIn(0, 255) / 255f
    val b = c.b.coerceIn(0, 255) / 255f
    val hi = max(r, max(g, b))
    val lo = min(r, min(g, b))
    val l = (hi + lo) / 2f
    val d = hi - lo
    if (d <= 0f) return Hsl(0f, 0f, l)
    val s = d / (1f - abs(2f * l - 1f))
    val h = when (hi) {
        r -> ((g - b) / d).mod(6f)
        g -> (b - r) / d + 2f
        else -> (r - g) / d + 4f
    } * 60f
    return Hsl(h, s.coerceIn(0f, 1f), l)
}

fun hslToRgb(c: Hsl): Rgb {
    val s = c.s.coerceIn(0f, 1f)
    val l = c.l.coerceIn(0f, 1f)
    val chroma = (1f - abs(2f * l - 1f)) * s
    val hp = c.h.mod(360f) / 60f
    val x = chroma * (1f - abs(hp.mod(2f) - 1f))
    val (r, g, b) = when (hp.toInt()) {
        0 -> Triple(chroma, x, 0f)
        1 -> Triple(x, chroma, 0f)
        2 -> Triple(0f, chroma, x)
        3 -> Triple(0f, x, chroma)
        4 -> Triple(x, 0f, chroma)
        else -> Triple(chroma, 0f, x)
    }
    val m = l - chroma / 2f
    fun ch(v: Float) = Math.round((v + m) * 255f).coerceIn(0, 255)
    return Rgb(ch(r), ch(g), ch(b))
}

/** Opaque ARGB int. */
fun argb(c: Rgb): Int =
    (0xFF shl 24) or (c.r.coerceIn(0, 255) shl 16) or (c.g.coerceIn(0, 255) shl 8) or c.b.coerceIn(0, 255)

private const val HUE_BUCKETS = 12
private const val SAMPLE_EDGE = 32

/**
 * Cover colours from a grid of at most 32×32 samples: the average, the two most common hue
 * buckets of the chromatic samples (primary, secondary) and the most saturated well-filled bucket
 * (accent). Near-grey, near-black and near-white samples count only toward the average; a grey
 * cover gives its average for every colour. Null for a missing, recycled or empty bitmap.
 */
fun coverColorsOf(bitmap: Bitmap?): CoverColors? {
    if (bitmap == null || bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return null
    val stepX = max(1, bitmap.width / SAMPLE_EDGE)
    val stepY = max(1, bitmap.height / SAMPLE_EDGE)
    val buckets = MutableList(HUE_BUCKETS) { Bucket(0, 0f, 0f, 0f) }
    var all = Bucket(0, 0f, 0f, 0f)
    for (y in 0 until bitmap.height step stepY) for (x in 0 until bitmap.width step stepX) {
        val p = bitmap.getPixel(x, y)
        if ((p ushr 24) < 128) continue
        val rgb = Rgb((p shr 16) and 0xFF, (p shr 8) and 0xFF, p and 0xFF)
        all = all.add(rgb)
        val hsl = rgbToHsl(rgb)
        if (hsl.s < 0.15f || hsl.l < 0.08f || hsl.l > 0.94f) continue
        val i = (hsl.h / (360f / HUE_BUCKETS)).toInt().coerceIn(0, HUE_BUCKETS - 1)
        buckets[i] = buckets[i].add(rgb)
    }
    if (all.count == 0) return null
    val average = all.hsl()
    val ranked = buckets.filter { it.count > 0 }.sortedByDescending { it.count }
    val primary = ranked.getOrNull(0)?.hsl() ?: average
    val secondary = ranked.getOrNull(1)?.hsl()
        ?: primary.copy(h = (primary.h + 30f).mod(360f), l = (primary.l * 0.8f).coerceIn(0f, 1f))
    val minCount = max(1, all.count / 20)
    val accent = ranked.filter { it.count >= minCount }.maxByOrNull { it.hsl().s }?.hsl() ?: primary
    return CoverColors(primary, secondary, accent, average)
}

private fun Bucket.add(c: Rgb) = Bucket(count + 1, r + c.r, g + c.g, b + c.b)

private fun Bucket.hsl(): Hsl =
    rgbToHsl(Rgb(Math.round(r / count), Math.round(g / count), Math.round(b / count)))

private val DARK_SCALE = Scale(
    base = 0.18f..0.45f to 0.07f..0.14f,
    primary = 0.28f..0.60f to 0.20f..0.36f,
    secondary = 0.24f..0.55f to 0.16f..0.32f,
    bloom = 0.30f..0.70f to 0.42f..0.60f,
    accent = 0.45f..0.85f to 0.60f..0.74f,
)

private val LIGHT_SCALE = Scale(
    base = 0.14f..0.40f to 0.88f..0.94f,
    primary = 0.24f..0.55f to 0.74f..0.86f,
    secondary = 0.20f..0.50f to 0.70f..0.84f,
    bloom = 0.30f..0.65f to 0.55f..0.72f,
    accent = 0.45f..0.85f to 0.32f..0.46f,
)

/** Saturation and lightness kept inside [b]; a set hue pulls the colour's hue toward it. */
private fun Hsl.within(b: Bounds): Hsl {
    val hue = b.hue?.let { target ->
        val delta = ((target - h + 540f) % 360f) - 180f
        (h + delta * b.huePull).mod(360f)
    } ?: h
    return Hsl(hue, s.coerceIn(b.s.start, b.s.endInclusive), l.coerceIn(b.l.start, b.l.endInclusive))
}

private fun Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>.bounds(hue: Float? = null) =
    Bounds(hue = hue, s = first, l = second)

/** The player's palette derived from cover colours, scaled for a light or a dark interface. */
fun paletteOf(colors: CoverColors, light: Boolean): MinimalPalette {
    val scale = if (light) LIGHT_SCALE else DARK_SCALE
    fun c(h: Hsl, range: Pair<ClosedFloatingPointRange<Float>, ClosedFloatingPointRange<Float>>, hue: Float? = null) =
        argb(hslToRgb(h.within(range.bounds(hue))))
    val accent = c(colors.accent, scale.accent)
    return MinimalPalette(
        base = c(colors.average, scale.base, colors.primary.h),
        fieldPrimary = c(colors.primary, scale.primary),
        fieldSecondary = c(colors.secondary, scale.secondary),
        bloom = c(colors.primary, scale.bloom),
        accent = accent,
        lyricAccent = accent,
        derived = true,
    )
}
