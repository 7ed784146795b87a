/*
 * Suspends until the next Compose frame, then records a timing mark.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.withFrameNanos

internal suspend fun cachedShellFrameBoundary() =
  withFrameNanos { NavigationTiming.mark("cached-shell-frame-boundary") }
