/*
 * Holds the stack's visual and gesture parameters: per-card offsets, rotations and scales, which
 * buildSlotFrames turns into slot frames, plus the distance and fling thresholds for committing a
 * drag. Instance fields can differ per copy, while the companion values are fixed.
 */
package io.github.gartarix.tingyu.minimal.cover

/**
 * 叠牌视觉参数.
 */
data class CoverStackSpec(
    val rotSecond: Float = -4.0f,
    val rotThird: Float = 4.0f,
    val offsetSecondX: Float = -13f,
    val offsetSecondY: Float = -5f,
    val offsetThirdX: Float = 11f,
    val offsetThirdY: Float = -7f,
    val scaleSecond: Float = 0.975f,
    val scaleThird: Float = 0.943f,

    /** 提交拖拽的距离阈值 */
    val commitDistance: Float = 0.25f,
    /** 甩动速度阈值 */
    val flingVelocity: Float = 850f,
    /** 甩动提交的最小距离 */
    val flingMinDistance: Float = 0.10f,

    val inertia: Float = 1f,
    /** 退出动画时长 (ms). */
    val exitDurationMs: Float = 200f,
    /** 顶牌升层时长 (ms). */
    val promoteDurationMs: Float = 500f,

    // dragTilt: 拖拽倾角. trail: 拖拽尾景等级.
    val dragTilt: Float = 0f,
    val trail: CoverTrailLevel = CoverTrailLevel.SOFT,
    /** 尾景强度系数. */
    val trailStrength: Float = 1f,
) {
    /**
     * These are compile-time constants, so copy() cannot change them.
     */
    companion object {
        /** 手势判定阈值 (dp). */
        const val GESTURE_SLOP_DP = 8f

        /** 轴向判定比例. */
        const val AXIS_RATIO = 0.7f

        /** 拖拽进度上限. */
        const val DRAG_PROGRESS_LIMIT = 0.34f

        /** 拖拽距离与 progress 的换算比例. */
        const val DRAG_SPAN_RATIO = 0.45f
    }
}
