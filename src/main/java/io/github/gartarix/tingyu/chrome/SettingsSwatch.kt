/*
 * Clips the modifier to a rounded shape and paints a setting's colour text behind it, as a linear
 * gradient when the text mentions gradient. Blank text leaves the modifier unchanged.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

fun Modifier.settingsSwatch(value: String, radius: Float): Modifier {
    if (value.isBlank()) return this
    val shape = RoundedCornerShape(radius.dp)
    val colors = Regex("#[0-9a-fA-F]{3,8}\\b|rgba?\\([^)]*\\)")
        .findAll(value)
        .map { Color(settingColor(it.value)) }
        .toList()
    // A gradient needs at least two hex or rgb/rgba colours in the text; otherwise the whole value
    // goes to settingColor as one solid colour.
    return if (value.contains("gradient") && colors.size >= 2) {
        clip(shape).background(Brush.linearGradient(colors))
    } else {
        clip(shape).background(Color(settingColor(value)))
    }
}
