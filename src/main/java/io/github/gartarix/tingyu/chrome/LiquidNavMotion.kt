/*
 * Drives a four-slot navigation indicator: a spring-animated position from 0 to 3, a press depth
 * and two squash scales, with the gesture flags and target held in Compose state. While a drag is
 * active, the finger's value and velocity are read in place of the animated position. select hands
 * off from the finger to a spring that starts at that point and carries the finger's velocity. The
 * press feedback and the motion run in separate jobs, and release leaves the un-press to a
 * selection that is still moving. Getters derived from velocity stretch and flatten the indicator
 * as it moves.
 */
package io.github.gartarix.tingyu.chrome

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

class LiquidNavMotion(
    private val scope: CoroutineScope,
    initial: Int
) {
    /**
     * The position is measured in slot units, and its visibility threshold of 1e-3 matches the
     * settle check in select.
     */
    private val position = Animatable(initial.coerceIn(0, 3).toFloat(), 1e-3f)
    private val pressure = Animatable(0f, 1e-3f)
    private val horizontalScale = Animatable(1f, 1e-3f)
    private val verticalScale = Animatable(1f, 1e-3f)
    private var motionJob: Job? = null
    private var feedbackJob: Job? = null

    /**
     * These values are read only while dragging is true, and they replace position in value and
     * velocity.
     */
    private var fingerValue by mutableFloatStateOf(position.value)
    private var fingerVelocity by mutableFloatStateOf(0f)

    var dragging by mutableStateOf(false)
        private set

    var pressed by mutableStateOf(false)
        private set

    var targetIndex by mutableIntStateOf(initial.coerceIn(0, 3))
        private set

    var pointer by mutableStateOf<Offset?>(null)
        private set

    // While animating, the position may overshoot the ends slightly.
    val value: Float
        get() = if (dragging) fingerValue else position.value.coerceIn(-0.06f, 3.06f)

    val velocity: Float
        get() = if (dragging) fingerVelocity else position.velocity

    val pressProgress: Float
        get() = pressure.value.coerceIn(0f, 1f)

    val energy: Float
        get() = (abs(velocity) / 10f).coerceIn(0f, 1f)

    val opticalProgress: Float
        get() = (pressProgress + energy * 0.25f).coerceAtMost(1.25f)

    val scaleX: Float
        get() {
            // With velocity 1, deformation is 0.1, so scaleX is h / 0.925 (about 1.081h) and
            // scaleY is v * 0.95. From speed 2 upward the cap of 0.2 gives h / 0.85 and v * 0.9.
            val deformation = (abs(velocity) / 10f).coerceIn(0f, 0.2f)
            return horizontalScale.value / (1f - deformation * 0.75f)
        }

    val scaleY: Float
        get() {
            val deformation = (abs(velocity) / 10f).coerceIn(0f, 0.2f)
            return verticalScale.value * (1f - deformation * 0.5f)
        }

    // Animates the press depth and the squash of the indicator in parallel.
    private fun feedback(down: Boolean, reduced: Boolean) {
        feedbackJob?.cancel()
        feedbackJob = scope.launch {
            // With reduced set, all three values snap to rest whatever down is.
            val target = if (down && !reduced) 1f else 0f
            launch {
                if (reduced) pressure.snapTo(0f)
                else pressure.animateTo(target, spring(1f, 1000f, 1e-3f))
            }
            launch {
                if (reduced) horizontalScale.snapTo(1f)
                else horizontalScale.animateTo(1f + target * 0.055f, spring(0.60f, 250f, 1e-3f))
            }
            launch {
                if (reduced) verticalScale.snapTo(1f)
                else verticalScale.animateTo(1f + target * 0.055f, spring(0.70f, 250f, 1e-3f))
            }
        }
    }

    fun movePointer(point: Offset) { pointer = point }

    fun press(point: Offset, reduced: Boolean) {
        pressed = true
        pointer = point
        feedback(down = true, reduced = reduced)
    }

    fun release(reduced: Boolean) {
        pressed = false
        // If a selection is still animating, its job runs the release feedback when it finishes.
        if (motionJob?.isActive != true) {
            feedback(down = false, reduced = reduced)
        }
    }

    fun startDrag() {
        // The value is captured before cancelling the motion and setting dragging, so the finger
        // starts where the indicator was last drawn.
        val currentValue = value
        motionJob?.cancel()
        fingerValue = currentValue
        fingerVelocity = 0f
        dragging = true
    }

    fun dragTo(value: Float, velocity: Float) {
        fingerValue = value.coerceIn(0f, 3f)
        fingerVelocity = velocity.coerceIn(-12f, 12f)
    }

    fun nearest(): Int = value.roundToInt().coerceIn(0, 3)

    fun select(index: Int, reduced: Boolean, force: Boolean = false) {
        val target = index.coerceIn(0, 3)
        // Re-selecting the same slot is skipped while it is already moving there or is within 1e-3
        // of it. force bypasses this check.
        if (!force && !dragging && targetIndex == target &&
            (motionJob?.isActive == true || abs(value - target) < 1e-3f)
        ) {
            return
        }

        // From and speed still come from the finger here, because the job clears dragging later.
        val from = value
        val speed = velocity
        targetIndex = target
        motionJob?.cancel()
        motionJob = scope.launch {
            if (dragging) {
                // The position snaps to the finger before dragging is cleared, so value does not
                // jump back to the old animated position.
                position.snapTo(from)
                dragging = false
            }
            if (reduced) {
                position.snapTo(target.toFloat())
            } else {
                feedback(down = true, reduced = false)
                position.animateTo(target.toFloat(), spring(0.78f, 600f, 1e-3f), speed)
            }
            // If the pointer is still down, release() runs this feedback later, because by then
            // the job is no longer active.
            if (!pressed) feedback(down = false, reduced = reduced)
        }
    }

    fun cancel(index: Int, reduced: Boolean) {
        pressed = false
        // force makes the indicator spring back even when the index equals the current target.
        select(index, reduced, true)
    }
}
