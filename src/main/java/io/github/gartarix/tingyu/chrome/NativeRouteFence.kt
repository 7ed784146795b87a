/*
 * Issues route tickets whose generation never goes back, nor their revision within one generation;
 * once closed it issues none and counts none current.
 */
package io.github.gartarix.tingyu.chrome

class NativeRouteFence {
    private var latest = NativeRouteTicket(0, 0)
    private var closed = false

    // Only tickets that are not older than the latest one are issued.
    fun request(generation: Long, revision: Long): NativeRouteTicket? {
        if (closed || generation < latest.generation ||
            generation == latest.generation && revision < latest.revision) return null
        latest = NativeRouteTicket(generation, revision)
        return latest
    }

    /**
     * Tickets compare by value, so requesting the same pair again keeps an equal ticket current.
     */
    fun current(ticket: NativeRouteTicket): Boolean = !closed && latest == ticket

    fun close() { closed = true }
}

fun webOwnsRoutePixels(route: String, overlay: Boolean, exiting: Boolean): Boolean =
    overlay || exiting || route in setOf("stage", "web", "settings")
