/*
 * Tests resolveCoverWindow and CoverSkipController. The window takes current, three lookahead
 * songs and a previous song from the NativePlaylist singleton, falling back to the MinimalQueue
 * row before the current song. The controller keeps CoverStackState cards in step with each window
 * given to sync. A swipe runs onGestureLocked then onGestureCommit, which sends a command through
 * BridgeMinimalCommands and opens a transaction. A later sync confirms or fails that transaction
 * by the song actually playing, and expire fails one that playback never answers.
 */
package io.github.gartarix.tingyu.minimal

import android.app.Application
import io.github.gartarix.tingyu.minimal.cover.CoverSkipController
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.cover.DragDirection
import io.github.gartarix.tingyu.minimal.cover.SkipStage
import io.github.gartarix.tingyu.minimal.cover.resolveCoverWindow
import io.github.gartarix.tingyu.playback.NativePlaylist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cover window around the current song and the skip transaction a swipe opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoverStackSkipTest {
    /**
     * The key serves as song key, title and third field, so assertions can compare keys directly.
     */
    private fun t(k: String) = NativePlaylist.Track(k, "p", k, k, "", "", 0L, "", "")
    /**
     * The current track is built from just a key, so window("b") means "playing b".
     */
    private fun window(k: String, queue: MinimalQueue = MinimalQueue()) = resolveCoverWindow(MinimalTrack(key = k, title = k), NativePlaylist.get(), queue)

    @Before
    fun playlist() {
        // NativePlaylist is a singleton, so it is reset before each test.
        NativePlaylist.resetForTest()
        // Five songs in sequence with t("z") as the last argument; the window reports z as
        // previous of b below.
        NativePlaylist.get().replace(listOf("a", "b", "c", "d", "e").map(::t), NativePlaylist.Mode.SEQUENCE, false, 0L, "test", t("z"))
    }

    @Test
    fun windowTakesLookaheadAndHistoryThenQueue() {
        val w = window("b")
        // From b: lookahead c, d, e, and previous z rather than a.
        assertEquals(listOf("b", "c", "d", "e", "z"), listOf(w.current, w.next, w.next2, w.next3, w.previous).map { it?.songKey })
        assertTrue(w.canGoNext && w.canGoPrev)
        // e is the last song in sequence mode, so nothing follows it.
        assertFalse(window("e").canGoNext)
        // Without player history the queue's previous row stands in; the same song never does.
        NativePlaylist.get().replace(listOf("a", "b").map(::t), NativePlaylist.Mode.SEQUENCE, false, 0L, "test", t("a"))
        // Here the last argument is a, the current song itself, so previous is null.
        assertNull(window("a").previous)
        NativePlaylist.get().replace(listOf("a", "b").map(::t), NativePlaylist.Mode.SEQUENCE, false, 0L, "test")
        val queue = MinimalQueue.parse(org.json.JSONObject("""{"v":1,"items":[{"k":"q1"},{"k":"b"}]}"""))!!
        // Without that argument, q1, the queue row before b, becomes previous.
        assertEquals("q1", window("b", queue).previous?.songKey)
    }

    @Test
    fun swipeSkipWaitsForPlaybackThenConfirmsOrFails() {
        val sent = mutableListOf<String>()
        var accept = true
        // The first lambda records each action and answers with accept, so a test can flip whether
        // the bridge takes a command.
        val commands = BridgeMinimalCommands({ action, _ -> sent += action; accept }, { true })
        // With motion off a throw finishes at once; setSize gives the stack a width to throw
        // across.
        val stack = CoverStackState().apply { motionEnabled = false; setSize(300f, 1f) }
        val skip = CoverSkipController(stack, { commands })
        skip.sync(window("b"))
        // The stack shows the current song and the next two.
        assertEquals(listOf("b", "c", "d"), stack.cards.map { it.songKey })

        // A command the bridge refuses opens no transaction.
        accept = false
        skip.onGestureLocked(DragDirection.NEXT, false)
        assertFalse(skip.onGestureCommit(DragDirection.NEXT, -2000f, 0f))
        assertFalse(skip.transaction.active)
        accept = true

        skip.onGestureLocked(DragDirection.NEXT, false)
        assertTrue(skip.onGestureCommit(DragDirection.NEXT, -2000f, 0f))
        // Two "next" actions: the refused one was still sent, then the accepted one.
        assertEquals(listOf("next", "next"), sent)
        // The throw is over (no motion) but playback is still on b: the stack shows c in front.
        assertEquals(SkipStage.ANIMATION_DONE, skip.transaction.stage)
        assertEquals("c", stack.cards.first().songKey)
        // While the skip is pending, a further NEXT is not allowed.
        assertFalse(skip.canGo(DragDirection.NEXT))
        // A sync still on b leaves c in front, since the transaction waits for playback.
        skip.sync(window("b"))
        assertEquals("c", stack.cards.first().songKey)
        skip.sync(window("c"))
        assertEquals(SkipStage.CONFIRMED, skip.transaction.stage)
        assertEquals(listOf("c", "d", "e"), stack.cards.map { it.songKey })

        // Back to the player's history (z), but playback lands elsewhere: the skip fails and the
        // stack shows the live song.
        skip.onGestureLocked(DragDirection.PREV, false)
        // A positive velocity commits PREV, whose target is the history song z.
        assertTrue(skip.onGestureCommit(DragDirection.PREV, 2000f, 0f))
        assertEquals("z", skip.transaction.expectedSongKey)
        // Playback lands on a, not z, so the transaction fails and the stack follows a.
        skip.sync(window("a"))
        assertEquals(SkipStage.FAILED, skip.transaction.stage)
        assertEquals("a", stack.cards.first().songKey)

        // A skip that playback never answers expires.
        skip.onGestureLocked(DragDirection.NEXT, false)
        // Committed with zero velocity, the return value is not checked; only expire settles it.
        skip.onGestureCommit(DragDirection.NEXT, 0f, 0f)
        skip.expire(skip.transaction.requestId)
        assertEquals(SkipStage.FAILED, skip.transaction.stage)
        // After expiry the stack falls back to the live window a, b, c.
        assertEquals(listOf("a", "b", "c"), stack.cards.map { it.songKey })
    }
}
