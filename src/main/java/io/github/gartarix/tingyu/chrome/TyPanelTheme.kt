package io.github.gartarix.tingyu.chrome

import androidx.compose.ui.graphics.Color

/** Resolved panel palette for one snapshot, including the toggle `knob` colour. */
data class TyPanelTheme(
    val surface: Color,
    val card: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val line: Color,
    val scrim: Float,
    val danger: Color,
    val knob: Color = Color.White,
) {
    /**
     * from() always sets knob from the palette, so the White default applies only to direct
     * construction.
     */
    companion object {
        /**
         * Scrim alpha depends only on light, never on style.
         */
        internal fun of(light: Boolean, style: String = "classic"): TyPanelTheme =
            from(InterfacePalette(light, style))

        /** Maps the `panel*` colours of [InterfacePalette] onto a panel theme. */
        internal fun from(p: InterfacePalette): TyPanelTheme =
            TyPanelTheme(
                surface = p.panelSurface,
                card = p.panelCard,
                text = p.panelInk,
                muted = p.panelMuted,
                accent = p.panelAccent,
                line = p.panelLine,
                scrim = if (p.light) 0.28f else 0.55f,
                danger = p.panelDanger,
                knob = p.toggleKnob,
            )
    }
}
