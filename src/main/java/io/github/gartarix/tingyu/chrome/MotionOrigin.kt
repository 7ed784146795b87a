/*
 * Keeps the last start rectangle of a motion, stamped with uptime so that it goes stale by itself.
 */
package io.github.gartarix.tingyu.chrome

import android.os.SystemClock

import androidx.compose.ui.geometry.Rect

/**
 * 记录一个起点矩形及其记录时间；recent() 只在记录后 1500 毫秒内返回它，过期则返回 null。
 */
internal class MotionOrigin {
    var bounds: Rect? = null
    private var recorded = 0L

    fun record(rect: Rect?) {
        bounds = rect
        recorded = SystemClock.uptimeMillis()
    }

    fun recent(): Rect? =
        bounds?.takeIf { SystemClock.uptimeMillis() - recorded < 1500 }
}
