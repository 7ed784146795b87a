/*
 * Waits for one frame before clearing the resume-pending flag; if the coroutine is cancelled
 * before that frame, the flag stays pending.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.withFrameNanos

/** 最小播放层接管且恢复待定时，等待一帧后清除待定标记。 */
internal suspend fun minimalResumeReset(minimalOwns: Boolean, host: ComposeChromeHost) {
    if (!minimalOwns || !host.minimalResumePending) return
    withFrameNanos { }
    host.minimalResumePending = false
}
