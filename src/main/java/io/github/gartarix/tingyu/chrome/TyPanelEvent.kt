package io.github.gartarix.tingyu.chrome

/**
 * Event ids sent back from the panel; each id is a prefix naming the event kind followed by
 * the id of the row or block it concerns.
 */
object TyPanelEvent {
    /** Event id for closing the panel. */
    const val DISMISS = "dismiss"
    /**
     * Prefixes end in a colon, e.g. action("save") gives "act:save"; select uses "set:". DISMISS
     * carries no id.
     */
    fun action(rowId: String) = "act:$rowId"
    fun select(blockId: String) = "set:$blockId"
    fun toggle(blockId: String) = "toggle:$blockId"
    fun submit(blockId: String) = "submit:$blockId"
    fun confirm(blockId: String) = "confirm:$blockId"
}
