/*
 * Per-id stale-frame gate: accept keeps the last accepted session, generation and revision for
 * each id, and retire flags that stamp when the session matches, so later frames of that
 * generation are refused until a higher generation arrives.
 */
package io.github.gartarix.tingyu.chrome

/**
 * 按 id 跟踪会话、世代与修订号的轻量帧过期闸门：拒绝旧世代、已退役、会话不符或修订号倒退的帧。
 */
class ChromeFrameOrder {
    fun accept(id: String, session: String, generation: Long, revision: Long): Boolean {
        val current = stamps[id]
        if (current != null) {
            if (generation < current.generation) return false
            // Within one generation an equal revision still passes, while a higher generation
            // skips these checks and overwrites the stamp, which clears the retired flag.
            if (generation == current.generation && (current.retired || session != current.session || revision < current.revision)) return false
        }
        stamps[id] = Stamp(session, generation, revision)
        return true
    }

    fun retire(id: String, session: String) {
        stamps[id]?.takeIf { it.session == session }?.let { stamps[id] = it.copy(retired = true) }
    }

    private val stamps = mutableMapOf<String, Stamp>()

    private data class Stamp(val session: String, val generation: Long, val revision: Long, val retired: Boolean = false)
}
