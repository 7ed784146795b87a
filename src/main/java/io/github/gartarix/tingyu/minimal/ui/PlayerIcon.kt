package io.github.gartarix.tingyu.minimal.ui

/** A resolution-independent icon: strokes/fills in a 24x24 coordinate space. */
data class PlayerIcon(
    val fill: List<String> = emptyList(),
    val stroke: List<StrokeRun> = emptyList(),
)
