/*
 * Connects the player runtime to the minimal player screen. It subscribes to the runtime's state
 * and artwork flows, so the screen recomposes whenever either one emits. Every other argument
 * passes unchanged to MinimalPlayerScreen. The only value this function works out for itself is
 * underDetour, taken from the collected state and the active flag. Page, sleep and cover-stack
 * state belong to the caller, and this function keeps none of its own.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect

import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands
import io.github.gartarix.tingyu.minimal.MinimalPlayerRuntime
import io.github.gartarix.tingyu.minimal.MinimalQueue
import io.github.gartarix.tingyu.minimal.cover.CoverStackArtwork
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.ui.MinimalPlayerScreen

@Composable
fun MinimalPlayerSurface(
    runtime: MinimalPlayerRuntime,
    commands: MinimalPlayerCommands,
    queue: MinimalQueue,
    onOpenQueue: () -> Unit,
    onOpenTools: (String) -> Unit = {},
    onOpenSleep: (() -> Unit)? = null,
    sleepActive: Boolean = false,
    sleepLabel: String = "定时关闭",
    onSleepAnchor: ((Rect) -> Unit)? = null,
    initialPage: Int = 0,
    resetToken: Int = 0,
    coverStack: CoverStackState? = null,
    coverArtwork: CoverStackArtwork? = null,
    active: Boolean = true,
    onPageChanged: (Int) -> Unit = {},
    light: Boolean,
    safeTop: Float,
    safeBottom: Float,
    onCollapse: () -> Unit,
    onOpenStage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flows are collected through collectAsState, and each new value from either one triggers
    // a recomposition of the screen below.
    val state by runtime.state.collectAsState()
    val artwork by runtime.artwork.collectAsState()
    // underDetour is true when the runtime reports a detour or when this surface is inactive. For
    // example, detour false with active false still passes true.
    MinimalPlayerScreen(
        state = state,
        artwork = artwork,
        commands = commands,
        queue = queue,
        onOpenQueue = onOpenQueue,
        onOpenTools = onOpenTools,
        onOpenSleep = onOpenSleep,
        sleepActive = sleepActive,
        sleepLabel = sleepLabel,
        onSleepAnchor = onSleepAnchor,
        initialPage = initialPage,
        resetToken = resetToken,
        coverStack = coverStack,
        coverArtwork = coverArtwork,
        onPageChanged = onPageChanged,
        light = light,
        safeTop = safeTop,
        safeBottom = safeBottom,
        underDetour = state.controls.detour || !active,
        onCollapse = onCollapse,
        onOpenStage = onOpenStage,
        modifier = modifier,
    )
}
