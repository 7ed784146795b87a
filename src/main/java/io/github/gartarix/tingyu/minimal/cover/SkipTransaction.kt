package io.github.gartarix.tingyu.minimal.cover

/**
 * An in-flight skip: its direction, the song it leaves, the song it
 * expects to reach and its current stage.
 */
data class SkipTransaction(
    val requestId: Long = 0L,
    val direction: DragDirection = DragDirection.NEXT,
    val fromSongKey: String = "",
    val expectedSongKey: String = "",
    val stage: SkipStage = SkipStage.NONE,
    val startedAtUptime: Long = 0L,
) {
    /**
     * CONFIRMED, FAILED and NONE all read as inactive, so a new skip is only blocked mid-flight.
     */
    val active: Boolean
        get() = stage == SkipStage.REQUESTED || stage == SkipStage.ANIMATION_DONE
}
