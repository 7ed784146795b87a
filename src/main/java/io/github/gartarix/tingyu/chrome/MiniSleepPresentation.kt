/*
 * Derives mini player widths from the screen width and places the sleep menu above its anchor,
 * with every pixel margin multiplied by scale.
 */
package io.github.gartarix.tingyu.chrome

import kotlin.math.min

/**
 * At width 320 the narrow set leaves 320−12−30−40−42−38−34−6 = 118 for text.
 */
internal fun miniPlayerSpacing(width: Float): MiniPlayerSpacing =
    if (width < 340f) MiniPlayerSpacing(30f, 40f, queue = 38f)
    else MiniPlayerSpacing(36f, 42f, queue = 42f)

internal fun sleepMenuPlacement(
    width: Int,
    height: Int,
    top: Int,
    anchorX: Int,
    anchorTop: Int,
    advanced: Boolean,
    measuredHeight: Int = 0,
    scale: Float = 1f
): SleepMenuPlacement {
    val margin = (16f * scale).toInt()
    val clearance = (14f * scale).toInt()
    val tail = (8f * scale).toInt()
    val cap = (if (advanced) 352f else 320f) * scale
    val menuWidth = min(width - margin * 2, cap.toInt()).coerceAtLeast(1)
    // Bottom sits clearance above the anchor top, which is first clamped to at most height.
    val bottom = anchorTop.coerceIn((top + clearance).coerceAtMost(height), height) - clearance
    val menuHeight = (bottom - top - tail).coerceAtLeast(1)
    val raw = anchorX - menuWidth / 2
    val left = raw.coerceIn(
        margin.coerceAtMost(width - menuWidth),
        (width - margin - menuWidth).coerceAtLeast(margin.coerceAtMost(width - menuWidth))
    )
    // The menu grows upward from bottom by its measured height but stops tail below top.
    val outerTop = (bottom - measuredHeight).coerceAtLeast(top + tail)
    val tailX = (anchorX - tail).coerceIn(
        left + tail,
        left + menuWidth - tail * 3
    )
    return SleepMenuPlacement(left, outerTop, menuWidth, menuHeight, tailX, bottom)
}
