/*
 * Simulates a spinning surface as a mass with drag: nudge adds an impulse, drive pulls velocity
 * toward the finger's speed, and step applies drag and advances the angle, wrapped into 0..2π. A
 * weight of 0–2 picks the inertia that divides every change in speed.
 */
package com.garsavik.calmscape.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sign

/**
 * The rotating surface is treated as an inertia with drag, not as a lagging tween.
 * Heavier weights resist changes in speed and lose it more slowly.
 */
class SpinnerBody {
    var angle = 0f; private set
    var velocity = 0f; private set
    val moving: Boolean get() = abs(velocity) > 0.015f

    /**
     * Weights outside 0–2 clamp to the nearest end.
     */
    private fun inertia(weight: Int): Float = when (weight.coerceIn(0, 2)) {
        0 -> 0.80f
        1 -> 1.15f
        else -> 1.60f
    }

    fun nudge(direction: Float, weight: Int) {
        // Direction is clamped to ±1, so a full nudge at weight 1 adds 18 / 1.15 ≈ 15.7.
        velocity += direction.coerceIn(-1f, 1f) * 18f / inertia(weight)
        velocity = velocity.coerceIn(-80f, 80f)
    }

    fun drive(fingerVelocity: Float, elapsed: Float, leverage: Float, weight: Int) {
        if (!fingerVelocity.isFinite() || !elapsed.isFinite()) return
        val cleanDt = elapsed.coerceIn(0.001f, 0.05f)
        val target = fingerVelocity.coerceIn(-90f, 90f)
        // The push is proportional to the speed gap, capped at ±380, and scaled by leverage 0–1;
        // leverage 0 leaves velocity unchanged.
        val acceleration = ((target - velocity) * 24f).coerceIn(-380f, 380f)
        velocity += acceleration * cleanDt * leverage.coerceIn(0f, 1f) / inertia(weight)
        velocity = velocity.coerceIn(-80f, 80f)
    }

    fun step(elapsed: Float, weight: Int, braking: Boolean) {
        if (!elapsed.isFinite() || elapsed <= 0f) return
        val cleanDt = elapsed.coerceAtMost(0.08f)
        // Sub-steps last at most about 1/120 s, so 0.08 s runs as ten.
        val substeps = ceil((cleanDt * 120f).toDouble()).toFloat().toInt().coerceAtLeast(1)
        val h = cleanDt / substeps
        repeat(substeps) {
            val speed = abs(velocity)
            val flowDrag = 0.0012f * speed * speed
            val frictionDrag = if (braking) 46f + 3f * speed else 0f
            val nextSpeed = (speed - (0.10f + frictionDrag + 0.028f * speed + flowDrag) / inertia(weight) * h).coerceAtLeast(0f)
            // Averaging old and new speed advances the angle by the trapezoid rule; velocity keeps
            // its sign and stops below 0.015.
            angle += velocity.sign * (speed + nextSpeed) * 0.5f * h
            angle = ((angle % TWO_PI) + TWO_PI) % TWO_PI
            velocity = if (nextSpeed < 0.015f) 0f else velocity.sign * nextSpeed
        }
    }

    fun reset() {
        angle = 0f
        velocity = 0f
    }

    private companion object {
        const val TWO_PI = 6.2831855f
    }
}
