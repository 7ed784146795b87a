/*
 * Groups four HSL colors: primary, secondary, accent and average.
 */
package io.github.gartarix.tingyu.minimal

data class CoverColors(val primary: Hsl, val secondary: Hsl, val accent: Hsl, val average: Hsl)
