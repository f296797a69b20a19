/*
 * Moves a damped spring position toward a target by semi-implicit Euler sub-steps, keeping
 * position and velocity between step calls until reset.
 */
package com.garsavik.calmscape.core

import kotlin.math.abs
import kotlin.math.min

/** A damped spring for calm settling. */
class SoftSpring {
    var position = 0f
        private set
    private var velocity = 0f

    fun step(target: Float, elapsed: Float, stiffness: Float = 45f) {
        val damping = 12f
        // Elapsed time is clamped to 0–0.1 s and integrated in slices no longer than 1/120 s; zero
        // or negative time skips the loop.
        var remaining = elapsed.coerceIn(0f, 0.1f)
        while (remaining > 0f) {
            val h = min(remaining, 1f / 120f)
            val acceleration = stiffness * (target - position) - damping * velocity
            velocity += acceleration * h
            position += velocity * h
            remaining -= h
        }
        // Snaps exactly onto the target once both offset and speed fall below 0.0001.
        if (abs(position - target) < 0.0001f && abs(velocity) < 0.0001f) {
            position = target; velocity = 0f
        }
    }

    fun reset() { position = 0f; velocity = 0f }
}
