/*
 * Holds an immutable snapshot of control flags and labels, with a default for every field so
 * callers set only what they know.
 */
package io.github.gartarix.tingyu.minimal

/**
 * Defaults leave likeDisabled true and light null, unlike the other flags; being a data class,
 * updates go through copy and equality compares all twenty fields.
 */
data class MinimalControls(
    val canPrevious: Boolean = false,
    val canNext: Boolean = false,
    val disabled: Boolean = false,
    val preparing: Boolean = false,
    val mode: String = "off",
    val bound: Boolean = false,
    val quality: String = "",
    val qualityLevel: String = "",
    val qualityLabelOverride: String = "",
    val queueOpen: Boolean = false,
    val qualityMode: String = "",
    val effectsOn: Boolean = false,
    val light: Boolean? = null,
    val qualityGold: Boolean = false,
    val liked: Boolean = false,
    val likeDisabled: Boolean = true,
    val detour: Boolean = false,
    val diag: Boolean = false,
    val stageMotionToken: Long = 0L,
    val stageMotionDetour: Boolean = false,
)
