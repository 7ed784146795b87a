/*
 * Drives vertical slide animations for a player surface with Animatable progress values from 0 to
 * 1. Progress times height becomes a translationY offset through graphicsLayer, or is returned as
 * State for the caller to use. When reduced is set, progress jumps or animates with zero duration
 * instead of easing.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun Modifier.playerEntryTransform(
    enter: Boolean,
    reduced: Boolean,
    height: Float,
): Modifier {
    // Keyed on enter, so toggling it creates a new Animatable; entering starts one full height
    // below and the effect eases it to 0 over 420 ms.
    val progress = remember(enter) { Animatable(if (enter && !reduced) 1f else 0f) }
    LaunchedEffect(enter, reduced) {
        progress.animateTo(
            0f,
            tween(
                durationMillis = if (reduced) 0 else 420,
                easing = TingYuMotion.StageEnter,
            ),
        )
    }
    return graphicsLayer { translationY = height * progress.value }
}

/**
 * Translates the player for a detour phase change:
 * expansion rises from below; minimizing falls back down.
 */
@Composable
fun Modifier.playerDetourTransform(
    phase: String,
    reduced: Boolean,
    height: Float,
): Modifier {
    val progress = remember { Animatable(if (phase == "to-stage" && !reduced) 1f else 0f) }
    // Holds the phase from the previous effect run, so the effect can tell where a transition
    // started.
    val previousPhase = remember { mutableStateOf(phase) }
    LaunchedEffect(phase, reduced) {
        val previous = previousPhase.value
        previousPhase.value = phase
        if (reduced || phase == "idle") {
            progress.snapTo(0f)
            return@LaunchedEffect
        }
        // Only a jump from idle to to-stage snaps to 1 first, so the player rises from below;
        // to-minimal animates toward 1, falling down.
        if (phase == "to-stage" && previous == "idle") progress.snapTo(1f)
        progress.animateTo(
            if (phase == "to-minimal") 1f else 0f,
            tween(
                durationMillis = if (reduced) 0 else 360,
                easing = if (phase == "to-minimal") TingYuMotion.collapse
                else TingYuMotion.StageEnter,
            ),
        )
    }
    return graphicsLayer { translationY = height * progress.value }
}

/**
 * Animates the detour progress and, when enabled, reports the detour flag and token
 * to [onSettled] once the transition has finished.
 */
@Composable
fun rememberPlayerDetourProgress(
    enabled: Boolean,
    detour: Boolean,
    reduced: Boolean,
    token: Long = 0L,
    onSettled: (detour: Boolean, token: Long) -> Unit = { _, _ -> },
): State<Float> {
    // The effect calls the latest callback without restarting when the lambda changes.
    val settled by rememberUpdatedState(onSettled)
    val progress = remember(enabled) {
        Animatable(if (enabled && !detour) 1f else 0f)
    }
    LaunchedEffect(enabled, detour, reduced, token) {
        val target = if (enabled && !detour) 1f else 0f
        // With enabled true and detour false, the target is 1; disabled always yields 0.
        if (reduced || !enabled) progress.snapTo(target)
        else progress.animateTo(
            target,
            tween(360, easing = if (detour) TingYuMotion.StageEnter else TingYuMotion.collapse),
        )
        // Changing a key mid-animation cancels this run, so settled fires only for transitions
        // that finish.
        if (enabled) settled(detour, token)
    }
    return progress.asState()
}
