/*
 * Turns needed/not-needed updates into acquire and release calls; a release waits two frames so a
 * quick re-request cancels it, and close releases at once.
 */
package io.github.gartarix.tingyu.chrome

internal class WebSamplingLease(
    private val acquire: () -> Unit,
    private val release: () -> Unit,
    private val afterFrame: (() -> Unit) -> Unit,
) {
    private var requested = false
    private var generation = 0
    private var closed = false

    fun update(needed: Boolean) {
        if (closed || needed == requested) return
        requested = needed
        // Bumping generation invalidates any release still pending from an earlier update.
        val current = ++generation
        if (needed) {
            acquire()
        } else {
            // Release only after two frames, and only if nothing re-requested or closed in between.
            afterFrame { afterFrame { if (!closed && !requested && generation == current) release() } }
        }
    }

    fun close() {
        if (closed) return
        closed = true
        generation++
        release()
    }
}
