package io.github.gartarix.tingyu.chrome

class NativeRouteMotion {
    private val trail = ArrayList<String>()

    // Returns true when the key was already in the trail, i.e. the visit goes back.
    fun visit(key: String): Boolean {
        // Revisiting the current key is not counted as going back.
        if (trail.lastOrNull() == key) return false
        val back = trail.indexOfLast { it == key }
        // Going back drops every key after the earlier visit.
        if (back >= 0) while (trail.size > back + 1) trail.removeAt(trail.lastIndex) else {
            trail.add(key)
            // Keeps at most 24 keys, dropping the oldest.
            if (trail.size > 24) trail.removeAt(0)
        }
        return back >= 0
    }
}
