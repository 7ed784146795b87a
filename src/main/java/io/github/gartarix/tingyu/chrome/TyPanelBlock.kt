/*
 * Defines the closed set of block kinds a panel can hold, as immutable data classes sharing an id,
 * so a `when` over them covers every kind.
 */
package io.github.gartarix.tingyu.chrome

/**
 * Discrete UI elements a panel renders, in order: notes, selects, toggles, text inputs,
 * action row menus and confirmations.
 */
sealed interface TyPanelBlock {
    /**
     * This id is the value that TyPanelEvent's select, toggle, submit and confirm functions append
     * to their prefixes.
     */
    val id: String

    data class Note(override val id: String, val text: String, val tone: String) : TyPanelBlock
    /**
     * Only Select gives a field a default: placeholder is empty unless passed.
     */
    data class Select(
        override val id: String,
        val label: String,
        val value: String,
        val options: List<TyPanelOption>,
        val disabled: Boolean,
        val placeholder: String = "",
    ) : TyPanelBlock

    data class Toggle(
        override val id: String,
        val label: String,
        val hint: String,
        val value: Boolean,
        val disabled: Boolean,
    ) : TyPanelBlock

    data class Input(
        override val id: String,
        val label: String,
        val value: String,
        val placeholder: String,
        val confirmLabel: String,
        val multiline: Boolean,
        val danger: Boolean,
    ) : TyPanelBlock

    /**
     * Each item in `items` is a TyPanelAction.
     */
    data class Actions(
        override val id: String,
        val label: String,
        val items: List<TyPanelAction>,
    ) : TyPanelBlock

    data class Confirm(
        override val id: String,
        val label: String,
        val message: String,
        val confirmLabel: String,
        val cancelLabel: String,
        val danger: Boolean,
    ) : TyPanelBlock
}
