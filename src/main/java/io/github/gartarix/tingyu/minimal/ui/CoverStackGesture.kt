/*
 * Turns one-finger horizontal drags into cover-stack moves. Each gesture tracks the first pointer
 * until it passes the slop, then locks a direction. On every later move it consumes the change,
 * records velocity and lets applyDrag set offset and progress on the state. On release, thresholds
 * from state.spec choose between commit and spring, and the finally block cancels any drag still
 * left in StackPhase.DRAG.
 */
package io.github.gartarix.tingyu.minimal.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.github.gartarix.tingyu.minimal.cover.CoverStackController
import io.github.gartarix.tingyu.minimal.cover.CoverStackState
import io.github.gartarix.tingyu.minimal.cover.DragDirection
import io.github.gartarix.tingyu.minimal.cover.ReleaseVelocity
import io.github.gartarix.tingyu.minimal.cover.StackPhase
import io.github.gartarix.tingyu.minimal.cover.rubberBand
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 叠层封面的拖拽手势：按下 → 超过触摸阈值后方向锁定 → 松手按位移或速度阈值提交，否则回弹；
 * 多指时取消。
 */
internal fun Modifier.coverStackDrag(state: CoverStackState, controller: CoverStackController): Modifier =
    pointerInput(state, controller) {
        val slop = 8.dp.toPx()
        try {
            awaitEachGesture {
                // With requireUnconsumed = false, tracking still starts on a press that a child
                // has already consumed.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
                val pointerId = down.id
                val originX = down.position.x
                val originY = down.position.y
                val velocityTracker = ReleaseVelocity()
                velocityTracker.add(down.uptimeMillis, originX, originY)
                var direction = DragDirection.NEXT
                var blocked = false
                var locked = false

                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    val change = event.changes.firstOrNull { it.id == pointerId }
                    // When the tracked pointer drops out of the event, a locked drag is cancelled
                    // and an unlocked one just ends.
                    if (change == null) {
                        if (locked) controller.onGestureCancel()
                        break
                    }
                    val dx = change.position.x - originX
                    val dy = change.position.y - originY

                    // Before lock, a lift, a consumed change or a second finger ends the gesture
                    // without calling the controller.
                    if (!locked && (!change.pressed || change.isConsumed || event.changes.size > 1)) break
                    if (locked || max(abs(dx), abs(dy)) >= slop) {
                        if (!locked) {
                            // 方向锁定：水平优势不足 0.7 即视为纵向手势，不劫持。
                            if (abs(dx) < abs(dy) * 0.7f) break
                            // Leftward motion means NEXT: dx = -20, dy = 10 passes the 0.7 test
                            // (20 >= 7) and locks NEXT.
                            direction = if (dx < 0f) DragDirection.NEXT else DragDirection.PREV
                            // 不能前往该方向时仍可拖动，但以阻尼方式跟随。
                            blocked = !controller.canGo(direction)
                            controller.onGestureLocked(direction, blocked)
                            locked = true
                        }
                        if (event.changes.size > 1) {
                            controller.onGestureCancel()
                            break
                        }
                        if (!change.pressed) {
                            // 松手：按位移或速度判断是否提交。
                            val (velXRight, velYDown) = velocityTracker.velocity(change.uptimeMillis)
                            // 归一为正值表示前进方向。
                            val rightX = if (direction == DragDirection.NEXT) -dx else dx
                            // Velocity is flipped the same way, so a leftward -1500 on NEXT gives
                            // releaseDx = 1500.
                            val releaseDx = if (direction == DragDirection.NEXT) -velXRight else velXRight
                            val s = state.spec
                            val w = state.width
                            // With zero width neither test passes, so the release springs back.
                            val enoughByDistance = w > 0f && rightX >= w * s.commitDistance

                            // 速度够快且带了最小位移即提交。
                            val enoughByFling = w > 0f && releaseDx >= s.flingVelocity && rightX >= w * s.flingMinDistance
                            // A blocked drag never commits, and onGestureCommit returning false
                            // also falls back to a spring.
                            if (blocked || (!enoughByDistance && !enoughByFling) ||
                                !controller.onGestureCommit(direction, velXRight, velYDown)
                            ) {
                                controller.onGestureSpring()
                            }
                            break
                        }
                        change.consume()
                        velocityTracker.add(change.uptimeMillis, change.position.x, change.position.y)
                        applyDrag(state, blocked, direction, dx, dy)
                    }
                }
            }
        } finally {
            // 手势结束或被取消时，仍处于拖拽阶段则取消。
            if (state.phase == StackPhase.DRAG) controller.onGestureCancel()
        }
    }

/** 按锁定方向把位移换算为拖拽偏移与进度。 */
private fun applyDrag(state: CoverStackState, blocked: Boolean, direction: DragDirection, dx: Float, dy: Float) {
    val w = state.width
    // Without a measured width nothing can be scaled, so the move is ignored.
    if (w <= 0f) return
    if (blocked) {
        // 不可前往：以橡皮筋阻尼拖动，上限为 min(宽/320×64, 宽×0.2)。
        val scale = w / 320f
        // Because 64/320 equals 0.2, both bounds match; for example, w = 1080 gives 216.
        val maxTx = min(64f * scale, w * 0.2f)
        state.drag(rubberBand(dx, maxTx), rubberBand(dy, maxTx), 0f)
        return
    }
    val nextDirection = direction == DragDirection.NEXT
    val range = w * 0.45f
    // PREV starts one width to the left, with tx = -w at dx = 0, and moves toward 0 as the finger
    // goes right.
    val tx = if (nextDirection) {
        if (dx <= 0f) dx else dx * 0.3f  // 顺方向全跟随，反方向按 0.3 阻尼
    } else {
        (if (dx >= 0f) dx else dx * 0.3f) - w
    }
    // Vertical motion is damped only while dragging against the locked direction.
    val backward = if (nextDirection) dx > 0f else dx < 0f
    val ty = if (backward) dy * 0.3f else dy
    // Forward travel is clamped to [0, 0.45w] and mapped to [0, 0.34]: w = 1000 and dx = -225 on
    // NEXT give 225/450 × 0.34 = 0.17.
    val progress = ((if (nextDirection) -dx else dx).coerceIn(0f, range) / range) * 0.34f
    state.drag(tx, ty, progress)
}
