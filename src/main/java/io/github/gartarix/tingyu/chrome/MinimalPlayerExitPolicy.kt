package io.github.gartarix.tingyu.chrome

/** Pure decisions for the minimal player's exit journeys. */
object MinimalPlayerExitPolicy {
    /** Timeout for holding the exit while the cover handoff is pending. */
    const val HOLD_TIMEOUT_MS: Long = 1_200L

    /** Settle period for the cover after the handoff. */
    const val COVER_SETTLE_MS: Long = 280L

    /** Enter the cover exit only for the minimal stage → collection departure. */
    fun holdForCover(from: String, to: String, presentation: String, minimalEnabled: Boolean, collapsed: Boolean = false): Boolean =
        !collapsed && minimalEnabled && presentation == "minimal" && from == "stage" && to == "collection"

    enum class Exit { NONE, SLIDE_AND_FADE }

    /**
     * Collapsed wins over every destination.
     */
    fun exit(destination: String, covered: Boolean, collapsed: Boolean = false): Exit = when {
        collapsed -> Exit.NONE
        // Settings never gets the slide-and-fade.
        destination == "settings" -> Exit.NONE
        // Collection skips the slide only when the cover handled the exit.
        destination == "collection" && covered -> Exit.NONE
        else -> Exit.SLIDE_AND_FADE
    }
}
