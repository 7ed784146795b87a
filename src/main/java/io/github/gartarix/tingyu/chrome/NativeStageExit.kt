/*
 * Tracks one exit transition as Compose state and holds reply callbacks until finish runs them.
 * The first begin records the target page and minimal flag. Later calls only queue their replies,
 * or run them at once after completion. clear resets everything for the next exit.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NativeStageExit {
    var active by mutableStateOf(false)
        private set
    var completed by mutableStateOf(false)
        private set
    var returning: NativePage? = null
        private set
    var minimal: Boolean = false
        private set
    var suppressReturnMotion: Boolean = false

    private val replies = mutableListOf<() -> Unit>()

    fun begin(page: NativePage?, minimal: Boolean = false, reply: () -> Unit) {
        // Once finished, a new reply runs immediately instead of waiting for another finish.
        if (completed) {
            reply()
            return
        }
        replies += reply
        // Calls made while already active keep the first page and flags.
        if (active) return
        returning = page
        this.minimal = minimal
        completed = false
        active = true
        // This flag can be written from outside, and clear does not reset it.
        suppressReturnMotion = true
    }

    fun finish() {
        completed = true
        // Taking a snapshot and clearing first means a reply that calls begin or finish never
        // changes the list being iterated.
        val pending = replies.toList()
        replies.clear()
        pending.forEach { it() }
    }

    fun clear() {
        // Flushing here ensures no queued caller is left waiting when the state is reset.
        if (replies.isNotEmpty()) finish()
        active = false
        completed = false
        returning = null
        minimal = false
    }
}
