/*
 * Small color and unit helpers: palettes are blended entry by entry, and sizes are clamped before
 * being turned into sp or dp.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Element-wise blend; the shorter list sets the length. */
fun lerpPalette(from: List<Color>, to: List<Color>, fraction: Float): List<Color> =
    from.zip(to) { a, b -> lerp(a, b, fraction.coerceIn(0f, 1f)) }

/**
 * The value is clamped into min..max before the sp unit is applied.
 */
fun clampSp(min: Float, value: Float, max: Float): TextUnit = value.coerceIn(min, max).sp

fun clampDp(min: Float, value: Float, max: Float): Dp = value.coerceIn(min, max).dp
