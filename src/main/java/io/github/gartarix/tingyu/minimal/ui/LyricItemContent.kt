/*
 * Renders one lyric row of a lazy list. The row is active when its index matches indexDelegate,
 * and it gets a reporter that writes its size into the shared arrays.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import io.github.gartarix.tingyu.minimal.MinimalLyricLine
import io.github.gartarix.tingyu.minimal.MinimalPlayback
import io.github.gartarix.tingyu.minimal.isProductionCreditLine

class LyricItemContent(
    private val items: List<Any?>,
    private val indexState: State<Int>,
    private val playback: MinimalPlayback,
    private val clock: State<Long>,
    private val ink: MinimalInk,
    private val onSeek: (Long) -> Unit,
    private val heights: FloatArray,
    private val measuredSizes: FloatArray,
    private val indexDelegate: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a MinimalLyricLine, and anything else fails this cast with
        // ClassCastException.
        val item = items[index] as MinimalLyricLine
        // This is keyed on item and index, so the credit check runs again only when one of them
        // changes.
        val productionCreditLine = remember(item, index) { isProductionCreditLine(item, index) }
        // Reading indexDelegate.value during composition means this row recomposes when that state
        // changes.
        val selected = index == indexDelegate.value
        LyricLineRow(
            line = item,
            index = index,
            indexState = indexState,
            active = selected,
            producerLine = productionCreditLine,
            playback = playback,
            clock = clock,
            ink = ink,
            onSeek = onSeek,
            onPositioned = remember(index, heights, measuredSizes) {
                LineSizeReporter(index, heights, measuredSizes)
            },
        )
    }
}
