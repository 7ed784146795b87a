/*
 * Projects the full player state onto the four fields that host presentation needs, so collectors
 * of the flow only see a new value when one of those fields changes.
 */
@file:JvmName("PlayerHostPresentationKt")

package io.github.gartarix.tingyu.chrome

import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

fun MinimalPlayerState.hostPresentation() = PlayerHostPresentation(
    stageMotionDetour = controls.stageMotionDetour,
    stageMotionToken = controls.stageMotionToken,
    mode = controls.mode,
    playing = playback.playing,
)

fun Flow<MinimalPlayerState>.hostPresentations(): Flow<PlayerHostPresentation> =
    map { it.hostPresentation() }.distinctUntilChanged()
