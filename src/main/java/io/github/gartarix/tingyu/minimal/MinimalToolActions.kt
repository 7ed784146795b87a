/*
 * Contract for sending named tool actions with a numeric value, reporting each result as a
 * Boolean.
 */
package io.github.gartarix.tingyu.minimal

internal interface MinimalToolActions {
    val available: Boolean
    fun send(action: String, value: Double): Boolean
}
