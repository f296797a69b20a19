/*
 * Pure helpers that keep no state: an eased breathing cycle, evenly spaced points between two
 * surface points, and a slowly oscillating shoreline height.
 */
package com.garsavik.calmscape.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

fun breathPhase(elapsedSeconds: Float, cycleSeconds: Int): BreathPhase {
    val duration = cycleSeconds.coerceIn(6, 12).toFloat()
    // The double modulo keeps progress in [0,1) for negative time; for example, -1 s with a 10 s
    // cycle gives 0.9.
    val progress = ((elapsedSeconds % duration) + duration) % duration / duration
    val eased = (0.5 - cos(2f * progress * PI) * 0.5).toFloat()
    return BreathPhase(eased, progress < 0.5f)
}

fun interpolateSurface(
    from: SurfacePoint,
    to: SurfacePoint,
    spacing: Float = 4f,
): List<SurfacePoint> {
    val dx = to.x - from.x
    val dy = to.y - from.y
    val distance = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
    // The count is at least 1 and at most 512; the list leaves out from and ends exactly at to.
    val count = ceil(distance / spacing.coerceAtLeast(0.5f)).toInt().coerceIn(1, 512)
    return List(count) { index ->
        val progress = (index + 1f) / count
        SurfacePoint(from.x + dx * progress, from.y + dy * progress)
    }
}

fun shorelineHeight(height: Float, timeSeconds: Float, intensity: Int): Float {
    val wash = intensity.coerceIn(1, 10)
    return height * (0.66f + sin(timeSeconds * 0.24f) * (0.055f + wash * 0.002f))
}
