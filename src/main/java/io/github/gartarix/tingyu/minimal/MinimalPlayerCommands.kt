/*
 * Declares the player, queue, panel and tool actions a UI can trigger, each reporting a Boolean
 * result. available is exposed separately from those per-call results.
 */
package io.github.gartarix.tingyu.minimal

interface MinimalPlayerCommands {
    val available: Boolean
    fun play(): Boolean
    fun pause(): Boolean
    fun toggle(): Boolean
    fun next(requestId: Long = 0L): Boolean
    fun previous(requestId: Long = 0L): Boolean
    fun seekTo(seconds: Double): Boolean
    fun cycleMode(): Boolean
    fun collapse(): Boolean
    fun openStage(): Boolean
    fun openQueue(): Boolean
    fun closeQueue(): Boolean
    fun requestQueue(): Boolean
    fun queuePlay(index: Int): Boolean
    fun queueRemove(index: Int): Boolean
    fun queueMoveNext(index: Int): Boolean
    fun queueMoveEnd(index: Int): Boolean
    /**
     * Reorder carries a version alongside both indices, unlike the single-index queue actions.
     */
    fun queueReorder(from: Int, to: Int, version: Long): Boolean
    fun openLyricsPanel(): Boolean
    fun openArtist(index: Int): Boolean
    fun like(): Boolean
    fun openAudioQuality(): Boolean
    fun openAudioEffects(): Boolean
    fun togglePlaybackMode(): Boolean
    fun openPlaybackSettings(): Boolean
    fun toggleDiagBadge(): Boolean
    fun notifyToolsOpened(page: Int): Boolean
    fun notifyToolsClosed(): Boolean
}
