/*
 * Suspends for a delay and then clears the host's cover hold; if the coroutine is cancelled during
 * the delay, the hold stays set.
 */
package io.github.gartarix.tingyu.chrome

import kotlinx.coroutines.delay

/** 覆盖 hold 自动解除：无页面时 1200ms、有页面时 280ms 后解除覆盖。 */
internal suspend fun minimalCoverHoldReset(host: ComposeChromeHost, page: NativePage?) {
    if (!host.minimalCoverHold) return
    delay(if (page == null) 1200L else 280L)
    host.minimalCoverHold = false
}
