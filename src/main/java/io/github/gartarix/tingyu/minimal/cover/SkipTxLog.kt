package io.github.gartarix.tingyu.minimal.cover

import android.os.SystemClock
import android.util.Log
import kotlin.jvm.Volatile

/**
 * SkipTx structured logger. Grep-able single line per event, written to
 * logcat under the `TingyuSkipTx` tag while `enabled` is set.
 */
object SkipTxLog {
    /**
     * Volatile so that the switch-off in log's failure path is seen by callers on any thread.
     */
    @Volatile var enabled: Boolean = true

    @JvmStatic
    fun gestureRelease(requestId: Long, direction: DragDirection, fromKey: String) {
        // Directions are lowercased in the output, e.g. dir=next.
        log("GESTURE_RELEASE", requestId,
            "dir=${direction.name.lowercase()} from=${short(fromKey)}")
    }

    @JvmStatic
    fun skipRequest(requestId: Long, direction: DragDirection, fromKey: String, toKey: String) {
        log("SKIP_REQUEST", requestId,
            "dir=${direction.name.lowercase()} from=${short(fromKey)} to=${short(toKey)}")
    }

    @JvmStatic
    fun coverAnimationDone(requestId: Long, expectedKey: String, confirmed: Boolean) {
        log("COVER_ANIMATION_DONE", requestId,
            "expected=${short(expectedKey)} playbackConfirmed=$confirmed")
    }

    @JvmStatic
    fun uiTrackConfirmed(requestId: Long, songKey: String, leadMs: Long) {
        log("UI_TRACK_CONFIRMED", requestId,
            "song=${short(songKey)} animationLeadMs=$leadMs")
    }

    @JvmStatic
    fun skipFailed(requestId: Long, expectedKey: String, liveKey: String) {
        log("SKIP_FAILED", requestId,
            "expected=${short(expectedKey)} live=${short(liveKey)}")
    }

    /** UI-observed track change. Not engine truth. */
    @JvmStatic
    fun externalTrackChange(fromKey: String, toKey: String) {
        // This shares the event name with the engine variant; the ui-observed detail tells them
        // apart. Id -1 marks events tied to no request.
        log("ENGINE_TRACK_CHANGED", -1L,
            "ui-observed from=${short(fromKey)} to=${short(toKey)}")
    }

    /** Engine-observed track change. */
    @JvmStatic
    fun engineTrackChangedInternal(fromKey: String, toKey: String) {
        log("ENGINE_TRACK_CHANGED", -1L,
            "engine from=${short(fromKey)} to=${short(toKey)}")
    }

    @JvmStatic
    fun engineBuffering(songKey: String, value: Boolean) {
        // One method emits both events: true logs ENGINE_BUFFERING, false logs ENGINE_READY.
        log(if (value) "ENGINE_BUFFERING" else "ENGINE_READY", -1L,
            "song=${short(songKey)}")
    }

    /** Engine-observed audible start. */
    @JvmStatic
    fun engineAudioPlaying(songKey: String) {
        log("AUDIO_PLAYING", -1L, "song=${short(songKey)} channel=engine")
    }

    /**
     * Generic stage breadcrumb for events that don't fit a typed logger
     * above.
     */
    @JvmStatic
    fun stage(requestId: Long, songKey: String, note: String) {
        log("STAGE", requestId, "song=${short(songKey)} $note")
    }

    private fun log(event: String, requestId: Long, detail: String) {
        if (!enabled) return
        // Logging must never crash the caller, so any Throwable is caught.
        try {
            // Both clocks are recorded because uptime pauses during deep sleep and elapsedRealtime
            // does not.
            val uptime = SystemClock.uptimeMillis()
            val elapsed = SystemClock.elapsedRealtime()
            // The tag is fixed, so every event can be filtered with a single logcat tag.
            Log.i("TingyuSkipTx", "$event id=$requestId $detail atUptime=$uptime atElapsed=$elapsed")
        } catch (_: Throwable) {
            // Turn logging off so the same failure isn't retried on every call.
            enabled = false
        }
    }

    /**
     * Keys over 12 characters keep their first 12 plus "..", so a 20-character key prints as 14.
     */
    internal fun short(key: String): String =
        if (key.length <= 12) key else key.take(12) + ".."
}
