/*
 * Hides the placeholder at once, then shows it again only if the same top-level destination holds
 * for the whole delay with no presented page or web overlay.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 占位兜底超时：停在顶级页面 1.5s 仍无 presented 页面和网页浮层时才显示占位。 */
internal suspend fun pageFallbackDelay(host: ComposeChromeHost, pageFallbackDelegate: MutableState<Boolean>) {
    val q = host.destination
    val topLevel = setOf("home", "collection", "search", "settings").contains(q)
    pageFallbackDelegate.value = false
    if (!topLevel || host.presented != null || host.webOverlay) return
    delay(1500L)
    // Checking destination == q again after the delay stops a stale timer from showing the
    // placeholder after navigating away.
    if (host.presented == null && host.destination == q && !host.webOverlay) {
        pageFallbackDelegate.value = true
    }
}
