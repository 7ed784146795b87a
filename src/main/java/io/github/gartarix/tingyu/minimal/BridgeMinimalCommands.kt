/*
 * Turns each player command into one call on the command sender, pairing an action name from
 * MinimalActions with a Double value. Every method goes through the private send, which checks
 * availability on each call and turns any thrown error into false. Callers therefore see only a
 * Boolean. Commands that carry an index, page or request id convert it to Double. queueReorder
 * packs three numbers into a single value.
 */
package io.github.gartarix.tingyu.minimal

/**
 * [MinimalPlayerCommands] 的桥实现：把每个指令落成一个 [MinimalCommandSender.send] 调用。
 * "未就绪→false"在 [send] 一处兜底，各方法只管动作名与取值。
 *
 * @param sender 指令投递端（[MinimalCommandSender]）。
 * @param availability 桥是否已就绪；不就绪时所有方法返回 false、不投递。
 */
class BridgeMinimalCommands(
  private val sender: MinimalCommandSender,
  private val availability: () -> Boolean,
) : MinimalPlayerCommands {

  /**
   * Evaluated anew on every read, so readiness can change between calls without rebuilding the
   * bridge.
   */
  override val available: Boolean get() = availability()

  override fun toggle(): Boolean = send(MinimalActions.TOGGLE, 0.0)
  override fun play(): Boolean = send(MinimalActions.PLAY, 0.0)
  override fun pause(): Boolean = send(MinimalActions.PAUSE, 0.0)
  /**
   * The request id travels as a Double, so Long values beyond 2^53 lose precision in this
   * conversion.
   */
  override fun previous(requestId: Long): Boolean =
    send(MinimalActions.PREVIOUS, requestId.toDouble())
  override fun next(requestId: Long): Boolean =
    send(MinimalActions.NEXT, requestId.toDouble())
  /**
   * NaN and infinities are refused without sending, and negative times are clamped. For example,
   * seekTo(-3.5) sends SEEK with 0.0.
   */
  override fun seekTo(seconds: Double): Boolean =
    if (seconds.isFinite()) send(MinimalActions.SEEK, seconds.coerceAtLeast(0.0))
    else false
  override fun cycleMode(): Boolean = send(MinimalActions.LOOP, 0.0)

  override fun openQueue(): Boolean = send(MinimalActions.QUEUE, 0.0)
  override fun collapse(): Boolean = send(MinimalActions.COLLAPSE, 0.0)
  override fun like(): Boolean = send(MinimalActions.LIKE, 0.0)

  override fun openStage(): Boolean = send(MinimalActions.OPEN_STAGE, 0.0)
  override fun openAudioQuality(): Boolean = send(MinimalActions.AUDIO_QUALITY, 0.0)
  override fun openAudioEffects(): Boolean = send(MinimalActions.AUDIO_EFFECTS, 0.0)
  override fun openLyricsPanel(): Boolean = send(MinimalActions.LYRICS_PANEL, 0.0)
  override fun openPlaybackSettings(): Boolean = send(MinimalActions.PLAYBACK_SETTINGS, 0.0)

  override fun requestQueue(): Boolean = send(MinimalActions.QUEUE_OPEN, 0.0)
  override fun closeQueue(): Boolean = send(MinimalActions.QUEUE_CLOSE, 0.0)
  override fun queuePlay(index: Int): Boolean = send(MinimalActions.QUEUE_PLAY, index.toDouble())
  override fun queueRemove(index: Int): Boolean =
    send(MinimalActions.QUEUE_REMOVE, index.toDouble())
  override fun queueMoveNext(index: Int): Boolean =
    send(MinimalActions.QUEUE_NEXT, index.toDouble())
  override fun queueMoveEnd(index: Int): Boolean =
    send(MinimalActions.QUEUE_END, index.toDouble())

  override fun toggleDiagBadge(): Boolean = send(MinimalActions.DIAG_BADGE, 0.0)
  override fun togglePlaybackMode(): Boolean = send(MinimalActions.PLAYBACK_MODE, 0.0)
  override fun notifyToolsOpened(page: Int): Boolean = send(MinimalActions.TOOLS_OPEN, page.toDouble())
  override fun notifyToolsClosed(): Boolean = send(MinimalActions.TOOLS_CLOSE, 0.0)
  override fun openArtist(index: Int): Boolean = send(MinimalActions.ARTIST_OPEN, index.toDouble())

  /**
   * 队列拖拽排序投递。value 编码为 `version * 1.0e8 + from * 10000 + to`。
   * 任一负索引直接 false。
   */
  override fun queueReorder(from: Int, to: Int, version: Long): Boolean {
    // Rejected before packing, so a negative index never reaches the sender.
    if (from < 0 || to < 0) return false
    // The sum is computed in Double, so a large version cannot overflow a Long here. For example,
    // version 2, from 3 and to 7 give 200000000 + 30000 + 7 = 200030007.0.
    val value = version * 1.0e8 + from * 10000.0 + to
    return send(MinimalActions.QUEUE_REORDER, value)
  }

  /** 未就绪不投递；投递抛错时返回 false。 */
  private fun send(action: String, value: Double): Boolean {
    // Checked before the sender is touched, so an unready bridge never sends anything.
    if (!available) return false
    // Catching Throwable means any failure inside the sender, errors included, comes back as false
    // instead of propagating.
    return try {
      sender.send(action, value)
    } catch (_: Throwable) {
      false
    }
  }
}
