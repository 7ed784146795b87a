package io.github.gartarix.tingyu.chrome

/** Holds one startup navigation request; indexes outside 0..3 are rejected. */
class PendingStartupNavigation {
    var selected: Int? = null; private set

    fun request(index: Int): Boolean {
        if (index !in 0..3) return false
        selected = index
        return true
    }

    /**
     * Returns a pending index at most once; later calls get null until the next request.
     */
    fun take(): Int? = selected.also { selected = null }

    fun clear() {
        selected = null
    }
}
