/*
 * Passes a cover binding from the route that selected it to the next route entered forward. It
 * also remembers each entered route's binding so that back navigation can return it. Any enter
 * call clears the pending selection, and so does an acceptAction whose source or action differ.
 */
package io.github.gartarix.tingyu.chrome

class CoverSelection {
  private data class Pending(val source: String, val action: String, val binding: CoverBinding)

  private var pending: Pending? = null
  private val destinations = linkedMapOf<String, CoverBinding?>()

  fun select(source: String, action: String, binding: CoverBinding) {
    pending = Pending(source, action, binding)
  }

  fun acceptAction(source: String, action: String) {
    if (pending?.source != source || pending?.action != action) pending = null
  }

  fun enter(route: String, back: Boolean): CoverBinding? {
    if (back) {
      pending = null
      return destinations[route]
    }
    val current = pending
    // A selection made on the route now being entered yields null.
    val binding = current?.binding?.takeIf { current.source != route }
    pending = null
    // Removing the key first moves the route to the newest position.
    destinations.remove(route)
    destinations[route] = binding
    // Keep only the 12 most recently entered routes.
    while (destinations.size > 12) destinations.remove(destinations.keys.first())
    return binding
  }
}
