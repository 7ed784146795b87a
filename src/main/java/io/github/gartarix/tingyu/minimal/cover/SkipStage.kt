package io.github.gartarix.tingyu.minimal.cover

/**
 * Skip transaction state machine.
 */
enum class SkipStage {
    /**
     * Only REQUESTED and ANIMATION_DONE count as active in SkipTransaction.
     */
    NONE,
    REQUESTED,
    ANIMATION_DONE,
    CONFIRMED,
    FAILED,
}
