package io.github.gartarix.tingyu.minimal

/**
 * [MinimalToolActions] 的桥实现：把 send(action, value) 落到 [MinimalCommandSender.send]。
 *
 * 就绪才投递；投递抛错时返回 false。
 *
 * @param sender 指令投递端。
 * @param availability 桥是否已就绪；不就绪时不投递、返回 false。
 */
class BridgeToolActions(
  private val sender: MinimalCommandSender,
  private val availability: () -> Boolean,
) : MinimalToolActions {

  override val available: Boolean get() = availability()

  /**
   * This is the same guard as in BridgeMinimalCommands: an unready bridge or a throwing sender
   * both yield false. Action names pass through unchecked.
   */
  override fun send(action: String, value: Double): Boolean {
    if (!available) return false
    return try {
      sender.send(action, value)
    } catch (_: Throwable) {
      false
    }
  }
}
