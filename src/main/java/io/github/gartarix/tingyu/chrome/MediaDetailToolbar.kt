/*
 * Switches the media detail toolbar between the caller's normal content and a search row, using an
 * animated fade and slide. The search row shows only while searching is true and a section is
 * present. A LaunchedEffect records that searching was turned on. When searching later turns off,
 * it waits out the exit, then resets and calls onClosed.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
internal fun MediaDetailToolbar(
    identity: String,
    searching: Boolean,
    section: NativePageSection?,
    action: (String, String, Double) -> Unit,
    onRequestClose: () -> Unit,
    onClosed: () -> Unit,
    normal: @Composable () -> Unit,
) {
    // Keyed on identity, so a new identity starts closed and reports no close until it has seen
    // searching become true.
    var opened by remember(identity) { mutableStateOf(false) }
    // Keeps the latest onClosed, so the effect keyed only on searching calls the current callback
    // after its delay.
    val closedState = rememberUpdatedState(onClosed)
    val density = LocalDensity.current
    val gapPx = with(density) { 4.dp.roundToPx() }
    // When searching ends after having opened, wait 220 ms before resetting and reporting the close.
    LaunchedEffect(searching) {
        // Each change of searching restarts the effect and cancels a pending delay, so turning
        // searching back on within 220 ms skips the close report.
        if (searching) opened = true else if (opened) {
            delay(220)
            opened = false
            closedState.value()
        }
    }
    // With searching true but section null, the normal content stays.
    val showSearch = searching && section != null
    // The old content fades out over 80 ms. The new content waits 80 ms, then fades in and slides
    // up 4 dp over 140 ms. A null size transform is used. The spec is remembered per gapPx.
    val transitionSpec: (AnimatedContentTransitionScope<Boolean>).() -> ContentTransform = remember(gapPx) {
        {
            (
                (
                    fadeIn(tween(140, delayMillis = 80), initialAlpha = 0f) +
                        slideInVertically(tween(140, delayMillis = 80)) { gapPx }
                    ) togetherWith fadeOut(tween(80, delayMillis = 0), targetAlpha = 0f)
                ) using null
        }
    }
    AnimatedContent(
        targetState = showSearch,
        modifier = Modifier.fillMaxWidth().height(NativeSearchBarHeight),
        transitionSpec = transitionSpec,
        label = "media-toolbar-search",
    ) { target ->
        if (target && section != null) {
            // Remembered inside the search branch, so each time the search row enters it gets a
            // new requester.
            val requester = remember { FocusRequester() }
            Box(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
                // The close label falls back to a fixed string when moreLabel is blank.
                NativeSearchBarRow(
                    section,
                    action,
                    requester,
                    searching,
                    onRequestClose,
                    section.moreLabel.ifBlank { "取消" },
                )
            }
        } else {
            normal()
        }
    }
}
