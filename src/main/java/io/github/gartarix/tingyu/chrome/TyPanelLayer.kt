/*
 * Shows a modal panel overlay for the host's current panel and keeps it drawn while it animates
 * out. TyPanelLayer remembers the last non-null panel and renders it inside TyPanelOverlay, which
 * animates a progress value and exposes it to the content through LocalPanelProgress. Callbacks
 * from the drawn panel reach the host only while the host's current panel has the same session.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

@Composable
fun TyPanelLayer(
    host: TyPanelHost,
    light: Boolean,
    modifier: Modifier = Modifier,
) {
    val panel = host.panel
    // Keeps the last shown panel so its content stays rendered while the overlay animates out.
    val lastPanel = remember { mutableStateOf<TyPanel?>(null) }
    // A null panel is skipped here, so lastPanel keeps the outgoing panel for the exit animation.
    LaunchedEffect(panel) {
        if (panel != null) lastPanel.value = panel
    }
    TyPanelOverlay(
        visible = panel != null,
        light = light,
        modifier = modifier,
        onClose = { host.dismissFromUser() },
    ) {
        (panel ?: lastPanel.value)?.let { activePanel ->
            TyPanelHostView(
                activePanel,
                light,
                { action, text, id ->
                    if (host.panel?.session == activePanel.session) host.dispatch(action, text, id)
                },
                {
                    // The session check drops a close from a panel that has been replaced or is
                    // exiting.
                    if (host.panel?.session == activePanel.session) host.dismissFromUser()
                },
            )
        }
    }
}

@Composable
fun TyPanelOverlay(
    visible: Boolean,
    light: Boolean,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    val reduced = LocalLiquidReduced.current
    val progress = remember { Animatable(if (visible) 1f else 0f) }
    val keepMounted = remember { mutableStateOf(visible) }
    // The effect restarts when visibility or reduced motion changes, cancelling any running
    // animation. On hide, keepMounted is cleared only after the exit finishes.
    LaunchedEffect(visible, reduced) {
        if (!visible) {
            if (reduced) progress.snapTo(0f) else progress.animateTo(0f, tween(TingYuMotion.PanelExitMs, easing = TingYuMotion.stageExit))
            keepMounted.value = false
            return@LaunchedEffect
        }
        keepMounted.value = true
        if (reduced) {
            progress.snapTo(1f)
        } else {
            // A near-zero leftover is snapped to exactly 0, so the spring enters from fully
            // hidden.
            if (progress.value <= 0.001f) progress.snapTo(0f)
            progress.animateTo(1f, spring(dampingRatio = TingYuMotion.PanelDamping, stiffness = TingYuMotion.PanelStiffness))
        }
    }
    val overlayProgress = remember(reduced, visible) {
        derivedStateOf {
            when {
                // With reduced motion, progress is simply 0 or 1 from visible, ignoring the
                // animatable.
                reduced -> if (visible) 1f else 0f
                else -> progress.value
            }
        }
    }
    Box(modifier.fillMaxSize().zIndex(9f)) {
        TyPanelScrim(visible, light, onClose)
        // Content stays composed while visible, while the exit is still running, or while progress
        // is above the threshold.
        if (visible || keepMounted.value || overlayProgress.value > 0.001f) {
            CompositionLocalProvider(LocalPanelProgress provides overlayProgress) {
                Box(Modifier.fillMaxSize().zIndex(1f)) { content() }
            }
        }
    }
}
