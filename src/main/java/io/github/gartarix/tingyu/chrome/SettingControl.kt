/*
 * Holds one settings control as an immutable value: rectangle, kind, value, numeric bounds,
 * styling and options.
 */
package io.github.gartarix.tingyu.chrome

/**
 * Only accent and rangeFill have defaults, so constructor calls may omit them.
 */
data class SettingControl(
    val id: String,
    val rect: SettingRect,
    val kind: String,
    val area: String,
    val value: String,
    val label: String,
    val disabled: Boolean,
    val min: Float,
    val max: Float,
    val step: Float,
    val inputType: String,
    val font: Float,
    val color: String,
    val multiline: Boolean,
    val placeholder: String,
    val padding: List<Float>,
    val options: List<Pair<String, String>>,
    val accent: String = "",
    val rangeFill: Boolean = true,
)
