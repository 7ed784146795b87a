/*
 * Keeps at most one pending reply per id, each waiting for a draw with a matching session and
 * revision. A call to drawn answers true only on an exact match. A replacing await, cancel or
 * clear answers false. Each reply is removed from the map when it is invoked, so it runs at most
 * once.
 */
package io.github.gartarix.tingyu.chrome

class ChromeDrawGate {
  private data class Pending(val session: String, val revision: Long, val reply: (Boolean) -> Unit)
  private val pending = mutableMapOf<String, Pending>()

  fun await(id: String, session: String, revision: Long, reply: (Boolean) -> Unit): Unit {
    // A replaced waiter for the same id is answered with false.
    pending.put(id, Pending(session, revision, reply))?.reply?.invoke(false)
  }

  fun waiting(id: String, session: String, revision: Long): Boolean {
    val p = pending[id] ?: return false
    return p.session == session && p.revision == revision
  }

  fun drawn(id: String, session: String, revision: Long): Unit {
    if (!waiting(id, session, revision)) return
    pending.remove(id)?.reply?.invoke(true)
  }

  fun cancel(id: String, session: String? = null): Unit {
    // When a session is given, a missing entry or a different session leaves the waiter in place.
    if (session != null && pending[id]?.session != session) return
    pending.remove(id)?.reply?.invoke(false)
  }

  fun clear(): Unit {
    // The keys are copied first because cancel removes entries from the map being iterated.
    pending.keys.toList().forEach { cancel(it) }
  }
}
