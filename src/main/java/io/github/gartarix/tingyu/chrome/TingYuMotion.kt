/*
 * Holds the app-wide animation tokens: durations in milliseconds, spring damping and stiffness,
 * and cubic-Bezier easing curves. All are fixed values with no state, so no call order applies.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.CubicBezierEasing

/** 全局动效令牌。 */
object TingYuMotion {
    // 时长 ms
    const val CoverMs = 480
    const val TabInMs = 200
    const val TabOutMs = 180
    const val PushMs = 240
    const val SheetInMs = 260
    const val PopupExitMs = 160
    const val PlayerMorphMs = 520
    // 情绪主题色渐变时长
    const val ThemeMs = 320

    // 底栏面板弹簧参数与退出时长
    const val PanelDamping = 0.92f
    const val PanelStiffness = 420f
    const val PanelExitMs = 190
    // 无回弹 Spring
    const val SpringDamping = 1f
    const val SpringStiffness = 520f

    // 沉浸阶段逐层递入/递出曲线
    val StageEnter = CubicBezierEasing(.2f, .72f, .16f, 1f)
    /**
     * An ease-in curve, the reverse of StageEnter: it starts slowly and speeds up near the end, so
     * layers accelerate as they leave.
     */
    val stageExit = CubicBezierEasing(.42f, 0f, .74f, .3f)

    // 沉浸展开/消失的折叠时长（经典/极简分档）与曲线
    const val StageCollapseClassicMs = 280
    /**
     * The minimal collapse runs 80 ms longer than the classic one (360 vs 280).
     */
    const val StageCollapseMinimalMs = 360
    val collapse = CubicBezierEasing(.4f, 0f, .7f, .3f)
    val sheetIn = CubicBezierEasing(.2f, .7f, .2f, 1f)

    // 极简迷你条进入/淡入/退出时长
    const val MinimalEnterMs = 360
    const val MinimalFadeMs = 200
    const val MinimalExitMs = 300

    // cubic-bezier(0.16, 1, 0.3, 1)
    val emphasized = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
}
