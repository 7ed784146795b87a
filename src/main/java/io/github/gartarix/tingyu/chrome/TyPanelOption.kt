package io.github.gartarix.tingyu.chrome

/** One choice of a panel select block. */
data class TyPanelOption(val value: String, val label: String)
