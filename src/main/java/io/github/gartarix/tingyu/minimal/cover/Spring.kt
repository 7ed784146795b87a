/*
 * Moves a value toward a target like a damped spring, using four semi-implicit Euler substeps per
 * frame, and reports it settled once both distance and speed fall under thresholds.
 */
package io.github.gartarix.tingyu.minimal.cover

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

internal class Spring(var value: Float, var velocity: Float = 0f) {
    fun step(target: Float, dt: Float, stiffness: Float = 340f, dampingRatio: Float = 0.90f) {
        // dt is in milliseconds and is capped, so dt = 100 becomes 0.032 s and each substep gets h
        // = 0.008 s.
        val safeDt = min(0.032f, dt / 1000f)
        val steps = 4
        val h = safeDt / steps
        // 2·ζ·√k is critical-damping scaling for unit mass, so 0.9 leaves slight overshoot.
        val damping = 2f * dampingRatio * sqrt(stiffness)
        repeat(steps) {
            val accel = -stiffness * (value - target) - damping * velocity
            velocity += accel * h
            value += velocity * h
        }
    }

    fun settled(target: Float, epsilon: Float = 0.35f, velocityEpsilon: Float = 6f): Boolean {
        return abs(value - target) < epsilon && abs(velocity) < velocityEpsilon
    }
}
