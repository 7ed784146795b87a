/*
 * Pointer handler that runs tap detection with an empty tap action, so taps trigger nothing.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val MiniSleepMenuTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { }
}
