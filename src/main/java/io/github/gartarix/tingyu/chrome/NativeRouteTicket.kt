/*
 * The fence compares generation before revision when ordering tickets.
 */
package io.github.gartarix.tingyu.chrome

data class NativeRouteTicket(val generation: Long, val revision: Long)
