/*
 * Describes one paint item as an immutable value: rectangle, optional clip, colors, border,
 * opacity, text styling, image, svg and gradient.
 */
package io.github.gartarix.tingyu.chrome

/**
 * No field has a default, so all must be supplied.
 */
data class SettingPaint(
    val rect: SettingRect,
    val kind: String,
    val area: String,
    // Optional clip rectangle; null when none applies.
    val clip: SettingRect?,
    val color: String,
    val background: String,
    val border: String,
    val borderWidth: Float,
    val radius: Float,
    val opacity: Float,
    val text: String,
    val font: Float,
    val weight: Int,
    val family: String,
    val italic: Boolean,
    val image: String,
    val svg: String,
    val gradient: String,
    val edges: List<Pair<Float, String>>,
)
