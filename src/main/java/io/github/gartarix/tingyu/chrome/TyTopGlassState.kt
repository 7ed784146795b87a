/*
 * Tracks the measured header and origin positions, which arrive through reportHeader and
 * reportOrigin, together with page height and density. From these it derives the header bottom in
 * dp, relative to the origin. Until both positions and the density are known, it falls back to the
 * estimate. Each field is Compose snapshot state, so code reading headerBottomDp or contentTop
 * picks up the new values after each report.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeState

// 顶部毛玻璃的跟随状态：记录 header 底边与参考原点的几何位置
class TyTopGlassState(
    val hazeState: HazeState,
    estimateHeaderBottomDp: Float,
) {
    // header 块底边窗口坐标（px）。NaN 表示未测量
    var headerBottomWindowPx by mutableFloatStateOf(Float.NaN)

    // 参考原点的窗口坐标（px），originTopPx 为 NaN 表示未测量
    var originTopPx by mutableFloatStateOf(Float.NaN)
    var originLeftPx by mutableFloatStateOf(0f)

    // 页面总高度（px），用于给 header 底边设上限
    var pageHeightPx by mutableFloatStateOf(0f)

    // 每 dp 的像素数，0 表示未知
    var pxPerDp by mutableFloatStateOf(0f)

    // 未测得 header 位置时使用的估计值（dp）
    var headerBottomEstimateDp by mutableFloatStateOf(estimateHeaderBottomDp)

    // header 底边相对原点的 dp：未测量时用估计值；超过页面高度 60% 时改用封顶后的估计值
    val headerBottomDp: Float
        get() {
            if (headerBottomWindowPx.isNaN()) return headerBottomEstimateDp
            if (originTopPx.isNaN() || pxPerDp <= 0f) return headerBottomEstimateDp
            // Example: a header bottom at 300 px, an origin at 60 px and 2 px per dp give 120 dp.
            // With a 1000 px page the cap is 300 dp, so 120 stands.
            val real = ((headerBottomWindowPx - originTopPx) / pxPerDp).coerceAtLeast(0f)
            val ceilPx = if (pageHeightPx > 0f) (pageHeightPx / pxPerDp) * 0.6f else Float.MAX_VALUE
            return if (real > ceilPx) headerBottomEstimateDp.coerceAtMost(ceilPx) else real
        }

    // 内容区顶部：header 底边再加渐变带高
    val contentTop: Dp get() = Dp(headerBottomDp + TyTopGlass.TailDp)

    fun reportHeader(windowY: Float, height: Int) {
        headerBottomWindowPx = windowY + height
    }

    fun reportOrigin(windowY: Float, windowX: Float = 0f) {
        originTopPx = windowY
        originLeftPx = windowX
    }
}
