/*
 * Exposes the sleep menu's colours from an InterfacePalette built for light or dark mode, adding
 * faint ink and accent fills for controls and selection.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color

internal class SleepMenuColors(private val palette: InterfacePalette) {
    constructor(light: Boolean) : this(InterfacePalette(light))

    val ink: Color get() = palette.ink
    val muted: Color get() = palette.muted
    val accent: Color get() = palette.accent
    val tint: Color get() = palette.sleepTint
    val arrowTint: Color get() = palette.sleepArrow
    val line: Color get() = palette.sleepLine
    /**
     * Colours are read from the palette on each access, never cached.
     */
    val control: Color get() = ink.copy(alpha = .045f)
    val selected: Color get() = accent.copy(alpha = .14f)
}
