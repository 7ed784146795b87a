/*
 * Holds three named glass presets and maps stored keys back to one of them. Every preset is built
 * through spec, which turns plain floats into Dp and always sets depthEffect to false. byKey is
 * the lookup path: the legacy proportional key, null and unknown keys all resolve to liquid, and
 * active currently always returns liquid.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ChromeGlassPresets {
    /** 官方厚边：保留为对照而非默认。 */
    val official = spec(
        key = "official", blur = 8f, height = 24f, amount = 24f,
        light = gray(0xFFFAFAFA, 0.4f), dark = gray(0xFF121212, 0.4f),
        rim = 0.5f, rimAlpha = 1.0f, shadow = 8f, shadowAlpha = 0.35f,
        ambient = 0.06f, specular = 0.10f, fallbackLight = 0.86f, fallbackDark = 0.9f,
    )

    /** 折中默认：羽化 5dp，保留 24dp 位移。 */
    val liquid = spec(
        key = "liquid", blur = 5f, height = 24f, amount = 24f,
        light = gray(0xFFFAFAFA, 0.4f), dark = gray(0xFF121212, 0.4f),
        rim = 0.7f, rimAlpha = 1.0f, shadow = 9f, shadowAlpha = 0.40f,
        ambient = 0.075f, specular = 0.11f, fallbackLight = 0.86f, fallbackDark = 0.9f,
    )

    /** 对照选项：尺寸小于官方。 */
    val crisp = spec(
        key = "crisp", blur = 6f, height = 16f, amount = 14f,
        light = gray(0xFFF7F7F7, 0.46f), dark = gray(0xFF141414, 0.46f),
        rim = 0.6f, rimAlpha = 0.9f, shadow = 6f, shadowAlpha = 0.30f,
        ambient = 0.06f, specular = 0.09f, fallbackLight = 0.88f, fallbackDark = 0.92f,
    )

    val all: List<ChromeGlassSpec> = listOf(official, liquid, crisp)
    val default: ChromeGlassSpec = liquid

    fun byKey(key: String?): ChromeGlassSpec {
        // 旧的 proportional key 映射到 liquid
        if (key == "proportional") return liquid
        // Null or unmatched keys return default; for example "crisp" matches the third entry,
        // while "unknown" yields liquid.
        return all.firstOrNull { it.key == key } ?: default
    }

    /** 当前固定使用 liquid 规格。 */
    fun active(): ChromeGlassSpec = byKey("liquid")

    /**
     * Replaces the color's alpha rather than multiplying it, so 0xFFFAFAFA with 0.4f gives an
     * alpha of exactly 0.4.
     */
    private fun gray(argb: Long, alpha: Float): Color = Color(argb).copy(alpha = alpha)

    /**
     * Parameters map one-to-one onto ChromeGlassSpec fields: height and amount become lensHeight
     * and lensAmount, rim becomes highlightWidth, shadow becomes innerShadowRadius, and all four
     * are converted to dp.
     */
    private fun spec(
        key: String,
        blur: Float,
        height: Float,
        amount: Float,
        light: Color,
        dark: Color,
        rim: Float,
        rimAlpha: Float,
        shadow: Float,
        shadowAlpha: Float,
        ambient: Float,
        specular: Float,
        fallbackLight: Float,
        fallbackDark: Float,
    ): ChromeGlassSpec = ChromeGlassSpec(
        key = key,
        blur = blur.dp,
        lensHeight = height.dp,
        lensAmount = amount.dp,
        depthEffect = false,
        lightSurface = light,
        darkSurface = dark,
        highlightWidth = rim.dp,
        highlightAlpha = rimAlpha,
        innerShadowRadius = shadow.dp,
        innerShadowAlpha = shadowAlpha,
        ambientAlpha = ambient,
        specularAlpha = specular,
        fallbackLightAlpha = fallbackLight,
        fallbackDarkAlpha = fallbackDark,
    )

    const val NavFill = 1.0f
    const val MiniFill = 1.12f
}
