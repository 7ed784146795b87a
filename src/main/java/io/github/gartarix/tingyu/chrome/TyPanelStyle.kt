/*
 * Draws a full-screen black backdrop that animates in and out with visible and closes the panel
 * when tapped. Its alpha comes from the panel theme, 0.28 in the light palette and 0.55 in the
 * dark one. When LocalLiquidReduced is set, both transitions become None and the scrim appears and
 * vanishes at once.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Dismissal scrim; tapping it closes the panel. */
@Composable
fun TyPanelScrim(visible: Boolean, light: Boolean, onClose: () -> Unit, modifier: Modifier = Modifier) {
    val reduced = LocalLiquidReduced.current
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduced) EnterTransition.None else TyPanelMotion.scrimEnter,
        exit = if (reduced) ExitTransition.None else TyPanelMotion.scrimExit,
    ) {
        // No indication on the backdrop.
        val source = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = TyPanelTheme.of(light).scrim))
                .clickable(interactionSource = source, indication = null) {
                    // During the exit animation visible is already false but the box still
                    // receives taps; this check keeps those taps from calling onClose again.
                    if (visible) onClose()
                },
        )
    }
}
