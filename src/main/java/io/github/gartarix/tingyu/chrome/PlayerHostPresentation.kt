package io.github.gartarix.tingyu.chrome

/** The subset of the player state used for host presentation. */
data class PlayerHostPresentation(
    val stageMotionDetour: Boolean = false,
    val stageMotionToken: Long = 0L,
    val mode: String = "off",
    val playing: Boolean = false,
)
