/*
 * Constants for the top frosted-glass band: the blur radius, the height of the fade band, a tint
 * alpha for each theme, and a precomputed fade curve sampled at 33 evenly spaced positions.
 */
package io.github.gartarix.tingyu.chrome

object TyTopGlass {
    const val BlurDp = 14
    const val TailDp = 32       // 渐变带高

    // 模糊渗入处顶部色不透明度
    const val TintAlphaDark = 0.55f
    const val TintAlphaLight = 0.68f

    // 衰减分段数
    const val DecaySteps = 32

    val DecayPositions = List(DecaySteps + 1) { i -> i / DecaySteps.toFloat() }

    // 各位置的不透明度：1 - smoothstep(p)，从 1 平滑衰减到 0
    val DecayAlphas = listOf(
        1.0f, 0.997131f, 0.98877f, 0.975281f, 0.957031f, 0.934387f,
        0.907715f, 0.87738f, 0.84375f, 0.80719f, 0.768066f, 0.726746f,
        0.683594f, 0.638977f, 0.593262f, 0.546814f, 0.5f, 0.453186f,
        0.406738f, 0.361023f, 0.316406f, 0.273254f, 0.231934f, 0.19281f,
        0.15625f, 0.12262f, 0.092285f, 0.065613f, 0.042969f, 0.024719f,
        0.01123f, 0.002869f, 0f,
    )

    /**
     * Smoothstep on a clamped input: 0.5 gives 0.25 × 2 = 0.5, and 1.5 clamps to 1 and gives 1.
     */
    fun ease(t: Float): Float {
        val tt = t.coerceIn(0f, 1f)
        return tt * tt * (3 - 2 * tt)
    }
}
