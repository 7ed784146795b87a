/*
 * Sets the settled flag only after the next frame callback runs, not at the moment it is called.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/** 等待下一帧后把布局标记为已收敛。 */
internal suspend fun settleAfterFrame(settledDelegate: MutableState<Boolean>) {
    withFrameNanos { }
    settledDelegate.value = true
}
