/*
 * Keeps at most one panel snapshot in Compose state, so anything reading panel recomposes when it
 * changes. Snapshots enter through update, which orders them by session and revision. The dismiss,
 * remove and clear paths only empty the slot, and dispatch forwards actions for whichever panel is
 * shown.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.mutableStateOf

/** Holds the currently shown panel and forwards its actions and dismissals. */
class TyPanelHost {
    var onAction: ((String, String, String, String, String, Double) -> Unit)? = null
    var onDismiss: ((String, String, String) -> Unit)? = null

    private val panelState = mutableStateOf<TyPanel?>(null)
    private var session = ""
    private var revision = 0L

    private fun setPanel(panel: TyPanel?) {
        panelState.value = panel
    }

    val panel: TyPanel? get() = panelState.value

    /** Applies a snapshot in revision order. Stale updates within a session are ignored. */
    fun update(next: TyPanel): Boolean {
        // Same session with a lower revision is stale: a held session "a" at revision 5 rejects an
        // "a" snapshot at revision 3.
        if (next.revision < revision && next.session == session) return false
        if (!next.enabled) {
            // A disabled snapshot only clears the panel of its own session (or when none is held).
            if (next.session == session || session.isEmpty()) {
                session = next.session
                revision = next.revision
                setPanel(null)
            }
            // A disabled snapshot from another session, while one is held, changes nothing yet
            // still reports true.
            return true
        }
        // A new session replaces the panel whatever its revision and restarts ordering from there,
        // so "b" at revision 1 is shown after "a" at revision 5.
        if (next.session != session) {
            session = next.session
            revision = next.revision
            setPanel(next)
        } else {
            if (next.revision < revision) return false
            revision = next.revision
            setPanel(next)
        }
        return true
    }

    fun dismissFromUser() {
        val current = panel ?: return
        // The panel is cleared before onDismiss runs, so the callback already sees panel as null.
        setPanel(null)
        onDismiss?.invoke(current.id, current.session, current.id)
    }

    fun dismissFromHost() {
        val current = panel ?: return
        setPanel(null)
        onDismiss?.invoke(current.id, current.session, current.id)
    }

    fun remove(id: String, session: String) {
        val current = panel ?: return
        // An empty session matches whichever session is held.
        if (current.id != id || (session.isNotEmpty() && session != current.session)) return
        setPanel(null)
    }

    fun clear() {
        setPanel(null)
        session = ""
        revision = 0L
    }

    fun dispatch(action: String, text: String, value: Double) {
        val current = panel ?: return
        onAction?.invoke(current.id, current.session, current.id, action, text, value)
    }
}
