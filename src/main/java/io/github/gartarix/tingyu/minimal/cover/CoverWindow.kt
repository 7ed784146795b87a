/*
 * Holds the cover entries around the current one and whether skipping either way is allowed, and
 * gives the entry lists to show at rest or during a drag.
 */
package io.github.gartarix.tingyu.minimal.cover

data class CoverWindow(
    val current: CoverEntry? = null,
    val next: CoverEntry? = null,
    val next2: CoverEntry? = null,
    val next3: CoverEntry? = null,
    val previous: CoverEntry? = null,
    val canGoNext: Boolean = false,
    val canGoPrev: Boolean = false,
) {
    fun restEntries(): List<CoverEntry?> = listOf(current, next, next2)
    fun transitionEntries(direction: DragDirection): List<CoverEntry?> = when (direction) {
        DragDirection.NEXT -> listOf(current, next, next2, next3)
        // Going back shifts the four-slot list one step earlier, so previous comes first and next3
        // is dropped.
        DragDirection.PREV -> listOf(previous, current, next, next2)
    }
}
