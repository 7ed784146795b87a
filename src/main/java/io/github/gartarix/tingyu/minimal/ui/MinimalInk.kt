package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.ui.graphics.Color

/**
 * The minimal ink palette.
 */
data class MinimalInk(
    /** Primary inks; alpha is set per use at the call site. */
    val ink: Color, val inkBright: Color,
    /** Muted text / secondary hints. */
    val muted: Color,
    /** Track neutral color. */
    val track: Color,
    /** Fill color. */
    val fill: Color,
    /** Ring/border color. */
    val line: Color,
    /** Translucent scrim color. */
    val shade: Color,
) {
    /** [ink] with its alpha set to [percent] / 100. */
    fun inkAlpha(percent: Int): Color = ink.copy(alpha = percent / 100f)

    /** [inkBright] with its alpha set to [percent] / 100. */
    fun brightAlpha(percent: Int): Color = inkBright.copy(alpha = percent / 100f)

    /** Muted text/hints: keeps the muted color's own alpha and scales it by [percent] / 100. */
    fun mutedAlpha(percent: Int): Color = muted.copy(alpha = muted.alpha * percent / 100f)
}
