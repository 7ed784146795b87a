package io.github.gartarix.tingyu.minimal.cover

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.gartarix.tingyu.minimal.MinimalPlayerCommands

/**
 * The player's side of the cover stack: a committed swipe sends next/previous under a request id
 * and opens a [SkipTransaction]; when the throw ends, the stack rests on the expected song until
 * playback reaches it (CONFIRMED), moves elsewhere or times out (FAILED, the stack returns to the
 * live window).
 */
class CoverSkipController(
    private val stack: CoverStackState,
    private val commands: () -> MinimalPlayerCommands,
    private val prime: (List<CoverEntry?>) -> Unit = {},
) : CoverStackController {
    var transaction by mutableStateOf(SkipTransaction())
        private set
    var window: CoverWindow = CoverWindow()
        private set
    private var requestSerial = 0L
    private var animationDoneAt = 0L
    private var entering = false

    init {
        stack.onCommitDone = ::commitDone
        stack.onSpringDone = { stack.rest(restCards(window)) }
    }

    private val liveKey get() = window.current?.songKey.orEmpty()

    /** The live window changed (track, playlist or queue). */
    fun sync(next: CoverWindow) {
        val from = liveKey
        window = next
        prime(next.transitionEntries(DragDirection.NEXT) + next.previous)
        val tx = transaction
        val key = liveKey
        when {
            tx.active && key == tx.expectedSongKey -> {
                if (tx.stage == SkipStage.ANIMATION_DONE) {
                    SkipTxLog.uiTrackConfirmed(tx.requestId, key, SystemClock.uptimeMillis() - animationDoneAt)
                    transaction = tx.copy(stage = SkipStage.CONFIRMED)
                    stack.rest(restCards(next))
                }
                // While the throw still runs, commitDone finds the live key and confirms.
                return
            }
            tx.active && key != tx.fromSongKey -> fail(tx)
            tx.active -> return
            from != key && from.isNotEmpty() -> SkipTxLog.externalTrackChange(from, key)
        }
        if (!stack.animating) stack.rest(restCards(next))
    }

    /** Gives up a skip that playback never confirmed; a newer transaction is left alone. */
    fun expire(requestId: Long) {
        val tx = transaction
        if (tx.active && tx.requestId == requestId) fail(tx)
    }

    private fun fail(tx: SkipTransaction) {
        SkipTxLog.skipFailed(tx.requestId, tx.expectedSongKey, liveKey)
        transaction = tx.copy(stage = SkipStage.FAILED)
        if (tx.stage == SkipStage.REQUESTED) stack.cancel()
        stack.rest(restCards(window))
    }

    override fun canGo(direction: DragDirection): Boolean =
        !transaction.active && commands().available &&
            if (direction == DragDirection.NEXT) window.canGoNext else window.canGoPrev

    override fun onGestureLocked(direction: DragDirection, blocked: Boolean) {
        entering = direction == DragDirection.PREV && !blocked
        // A blocked drag moves only the front card, rubber-banded; an open one lays out the flight.
        stack.applyCards(
            if (blocked) restCards(window).mapIndexed { i, c -> if (i == 0) c.copy(moving = true) else c }
            else transitionCards(direction, window),
        )
    }

    override fun onGestureCancel() {
        stack.cancel()
        stack.rest(restCards(window))
    }

    override fun onGestureCommit(direction: DragDirection, vx: Float, vy: Float): Boolean {
        val target = (if (direction == DragDirection.NEXT) window.next else window.previous) ?: return false
        val from = liveKey
        val id = ++requestSerial
        SkipTxLog.gestureRelease(id, direction, from)
        val sent = if (direction == DragDirection.NEXT) commands().next(id) else commands().previous(id)
        if (!sent) return false
        SkipTxLog.skipRequest(id, direction, from, target.songKey)
        transaction = SkipTransaction(id, direction, from, target.songKey, SkipStage.REQUESTED, SystemClock.uptimeMillis())
        stack.beginCommit(direction, stack.progress, stack.edgeX, stack.edgeY, vx, vy)
        return true
    }

    override fun onGestureSpring() {
        // The stack springs its edge to 0, which would bring an entering previous card all the
        // way in: that one is put back at once instead.
        if (entering) onGestureCancel() else stack.springBack()
    }

    private fun commitDone() {
        val tx = transaction
        if (tx.stage != SkipStage.REQUESTED) return
        val confirmed = liveKey == tx.expectedSongKey
        SkipTxLog.coverAnimationDone(tx.requestId, tx.expectedSongKey, confirmed)
        if (confirmed) {
            SkipTxLog.uiTrackConfirmed(tx.requestId, liveKey, 0L)
            transaction = tx.copy(stage = SkipStage.CONFIRMED)
            stack.rest(restCards(window))
            return
        }
        animationDoneAt = SystemClock.uptimeMillis()
        transaction = tx.copy(stage = SkipStage.ANIMATION_DONE)
        // The stack rests one step on: the expected song in front until playback catches up.
        val landed = window.transitionEntries(tx.direction)
        stack.rest(buildCards(if (tx.direction == DragDirection.NEXT) landed.drop(1) else landed.take(3)))
    }
}
