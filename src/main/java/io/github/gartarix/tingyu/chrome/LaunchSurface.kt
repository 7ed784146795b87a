/*
 * Gives a palette's launch colour as an ARGB int, for dark or light and any named style.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.toArgb

object LaunchSurface {
    val dark: Int get() = InterfacePalette(light = false).launch.toArgb()
    val light: Int get() = InterfacePalette(light = true).launch.toArgb()

    @JvmOverloads
    fun color(light: Boolean, style: String = "classic"): Int =
        InterfacePalette(light = light, style = style).launch.toArgb()
}
