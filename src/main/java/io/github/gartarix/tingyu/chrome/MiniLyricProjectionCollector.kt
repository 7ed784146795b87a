/*
 * Converts each player state in a flow into a projection that holds only its playback and lyrics.
 */
package io.github.gartarix.tingyu.chrome

import io.github.gartarix.tingyu.minimal.MinimalPlayerState
import kotlinx.coroutines.flow.FlowCollector

private class MiniLyricProjectionCollector<T>(
    private val collector: FlowCollector<MiniLyricProjection>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a MinimalPlayerState makes this cast throw.
        val state = value as MinimalPlayerState
        collector.emit(MiniLyricProjection(state.playback, state.lyrics))
    }
}
