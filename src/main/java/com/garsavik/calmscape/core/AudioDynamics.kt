package com.garsavik.calmscape.core

import kotlin.math.sqrt

/**
 * Continuous flow energy crossfades creek to waterfall. The overall level
 * keeps a low floor while the water is moving.
 */
internal fun waterAudioMix(speed: Float, volume: Float): WaterAudioMix {
    // Near-still or non-finite speed is silent, not the low floor.
    if (!speed.isFinite() || speed <= 0.025f) return WaterAudioMix(0f, 0f)
    val energy = 1f - kotlin.math.exp(-speed.coerceAtMost(8f) * 1.1f)
    val overall = volume.coerceIn(0f, 1f) * (0.12f + 0.60f * energy)
    // Crossfade spans speed 0.55 to 1.95; speed 1.25 gives equal 0.71 gains.
    val linearCross = ((speed - 0.55f) / 1.40f).coerceIn(0f, 1f)
    val cross = linearCross * linearCross * (3f - 2f * linearCross)
    // Square-root gains keep summed power equal to overall squared.
    return WaterAudioMix(
        overall * sqrt(1f - cross),
        overall * sqrt(cross),
    )
}

/** One-pole transient envelope: short attacks, short fades, no expression cliff. */
internal fun audioEnvelope(
    current: Float,
    target: Float,
    elapsedMs: Long,
    timeConstantMs: Float,
): Float = target +
    (current - target) * kotlin.math.exp(-elapsedMs.coerceAtLeast(0L) / timeConstantMs)
