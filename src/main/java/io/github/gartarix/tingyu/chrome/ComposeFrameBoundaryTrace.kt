/*
 * Suspends until the next Compose frame, then emits a navigation trace.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.withFrameNanos

internal suspend fun composeFrameBoundaryTrace() {
  withFrameNanos { navigationTrace("compose-frame-boundary") }
}
