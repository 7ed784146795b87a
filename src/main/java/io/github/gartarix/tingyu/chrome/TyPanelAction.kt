package io.github.gartarix.tingyu.chrome

/**
 * A single panel action.
 */
data class TyPanelAction(
    val id: String,
    val label: String,
    val hint: String,
    val icon: String,
    val tone: String,
    val disabled: Boolean,
    val selected: Boolean,
    val badge: String,
)
