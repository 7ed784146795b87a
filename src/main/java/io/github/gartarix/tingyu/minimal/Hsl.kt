package io.github.gartarix.tingyu.minimal

/** HSL 颜色。 */
data class Hsl(val h: Float, val s: Float, val l: Float)
