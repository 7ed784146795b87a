package io.github.gartarix.tingyu.chrome

/** Structural dimensions for the panel (shapes, insets). */
object TyPanelDims {
    /**
     * The panel corner radius is 22 and DialogRadius is 20; changing one leaves the other
     * unchanged.
     */
    const val TopRadius = 22f

    // Horizontal padding for the panel content.
    const val HorizontalPadding = 20f
    const val BottomPadding = 22f

    // Default vertical size of the panel as a fraction.
    const val DefaultHeightFraction = 0.86f
    const val DialogRadius = 20f
    const val ActionRowMinHeight = 48f
}
