/*
 * Describes one glass material and derives rendering values from it. surface picks the light or
 * dark color and scales its alpha. displacementAt gives the lens shift at a given depth along a
 * circular falloff, and visibleRim and rimToBlur estimate how much of the refraction ring remains
 * after blurring.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlin.math.sqrt

/**
 * 统一玻璃质感规格。
 */
data class ChromeGlassSpec(
    val key: String,
    /** 模糊羽化半径。 */
    val blur: Dp,
    /** 折射环高度。 */
    val lensHeight: Dp,
    /** 透镜最大位移。 */
    val lensAmount: Dp,
    val depthEffect: Boolean,
    /** 浅色模式下的玻璃面颜色。 */
    val lightSurface: Color,
    /** 深色模式下的玻璃面颜色。 */
    val darkSurface: Color,
    val highlightWidth: Dp,
    val highlightAlpha: Float,
    val innerShadowRadius: Dp,
    val innerShadowAlpha: Float,
    /** 环境光强度。 */
    val ambientAlpha: Float,
    /** 高光强度。 */
    val specularAlpha: Float,
    /** 回退渲染时的浅色/深色透明度。 */
    val fallbackLightAlpha: Float,
    val fallbackDarkAlpha: Float,
) {
    /**
     * Scales alpha by fill and clamps it to 0..1; liquid's 0.4 alpha with fill 1.12 gives 0.448.
     */
    fun surface(light: Boolean, fill: Float = 1f): Color =
        (if (light) lightSurface else darkSurface).run { copy(alpha = (alpha * fill).coerceIn(0f, 1f)) }

    /**
     * 按深度计算透镜位移：边缘处为 lensAmount，到 lensHeight 处沿圆弧曲线衰减为 0。
     */
    fun displacementAt(depth: Float): Float {
        val h = lensHeight.value
        val a = lensAmount.value
        if (h <= 0f || a <= 0f) return 0f
        if (depth <= 0f) return a
        if (depth >= h) return 0f
        // x runs from 1 at the edge to 0 at lensHeight; for liquid (24, 24) at depth 12, x is 0.5
        // and the displacement is about 24 × 0.134 ≈ 3.2.
        val x = 1f - depth / h
        return a * (1f - sqrt(1f - x * x))
    }

    /**
     * 羽化后仍可见的折射环宽度。
     */
    val visibleRim: Float
        get() {
            val a = lensAmount.value
            val h = lensHeight.value
            if (a <= 0f || h <= 0f) return 0f
            // linear is the share of lensAmount left after subtracting blur; for liquid, linear ≈
            // 0.79 and surfaceW ≈ 0.61, so visibleRim ≈ 9.3 and rimToBlur ≈ 1.87.
            val linear = (1f - blur.value / a).coerceIn(0f, 1f)
            val surfaceW = sqrt((1f - linear * linear).coerceAtLeast(0f))
            return h * (1f - surfaceW)
        }

    /** 可见折射环与羽化半径之比；blur 不为正时为无穷大。 */
    val rimToBlur: Float get() = if (blur.value <= 0f) Float.POSITIVE_INFINITY else visibleRim / blur.value
}
