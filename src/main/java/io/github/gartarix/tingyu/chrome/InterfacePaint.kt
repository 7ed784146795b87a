/*
 * Carries the interface palette to other colour consumers: a chrome surface gets the palette's ink
 * and accent as hex strings, and a Material colour scheme gets its roles from palette fields.
 * LocalInterfacePalette passes the palette through composition and defaults to a dark classic
 * palette.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.toArgb

val LocalInterfacePalette = staticCompositionLocalOf { InterfacePalette() }

/** Classic dark chrome keeps the surface's own colours; otherwise the palette's ink and accent are applied. */
fun ChromeSurface.interfacePaint(palette: InterfacePalette): ChromeSurface {
    // The surface with id stage is returned unchanged, as is any dark surface under a dark classic
    // palette.
    if (id != "stage" &&
        (palette.light || InterfaceThemes.resolve(palette.style) != "classic" || light)
    ) {
        // Inside this branch, keepOwn holds only for a light surface under a dark classic palette;
        // that surface keeps its own ink and accent.
        val keepOwn = !palette.light && InterfaceThemes.resolve(palette.style) == "classic"
        val ink = if (keepOwn) {
            ink
        } else {
            // Masking with 0xffffff drops the alpha byte so exactly six hex digits remain; opaque
            // white gives #ffffff.
            String.format("#%06x", palette.ink.toArgb() and 0xffffff)
        }
        val accent = if (!palette.light && InterfaceThemes.resolve(palette.style) == "classic") {
            accent
        } else {
            String.format("#%06x", palette.accent.toArgb() and 0xffffff)
        }
        // light always takes the palette's value, so a light surface under a dark classic palette
        // becomes dark while keeping its own colours.
        return copy(light = palette.light, accent = accent, ink = ink)
    }
    return this
}

/** Material components on native pages take their colours from the interface palette. */
fun interfaceMaterialScheme(palette: InterfacePalette, base: ColorScheme): ColorScheme = base.copy(
    primary = palette.accent, onPrimary = palette.onAccent, primaryContainer = palette.selected,
    onPrimaryContainer = palette.ink, secondary = palette.accent, onSecondary = palette.onAccent,
    background = palette.surface, onBackground = palette.ink, surface = palette.surface, onSurface = palette.ink,
    surfaceVariant = palette.subtle, onSurfaceVariant = palette.muted, outline = palette.border,
    outlineVariant = palette.divider, error = palette.panelDanger,
)
