/*
 * Holds a pixel count together with red, green and blue float components.
 */
package io.github.gartarix.tingyu.minimal

data class Bucket(val count: Int, val r: Float, val g: Float, val b: Float)
