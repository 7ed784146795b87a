/*
 * A single-method interface, so a lambda can serve as the sender for both bridges.
 */
package io.github.gartarix.tingyu.minimal

/**
 * 指令投递端：把动作名与取值发回 host。
 */
fun interface MinimalCommandSender {
  fun send(action: String, value: Double): Boolean
}
