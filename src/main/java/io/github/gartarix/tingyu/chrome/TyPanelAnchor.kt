package io.github.gartarix.tingyu.chrome

/** Anchor rectangle for a panel; [valid] when it has a positive size. */
data class TyPanelAnchor(val x: Float, val y: Float, val w: Float, val h: Float) {
    /**
     * A NaN width or height is also invalid, since comparisons with NaN are false.
     */
    val valid: Boolean get() = w > 0f && h > 0f
    companion object { val Zero = TyPanelAnchor(0f, 0f, 0f, 0f) }
}
