/*
 * Maps a position in a repeating breath cycle to its phase, an eased tide level and the progress
 * within that phase.
 */
package com.garsavik.calmscape.core

import kotlin.math.PI
import kotlin.math.cos

/**
 * Cosine ease from 0 to 1, flat at both ends.
 */
private fun tideBreathEase(value: Float): Float =
    0.5f - 0.5f * cos(value * PI.toFloat())

/** Inhale 35%, hold 10%, exhale 45%, rest 10%. */
fun tideBreathPhase(cycleProgress: Float): TidePhase {
    // Wraps any value, negatives included, into 0..1; −0.25 becomes 0.75.
    val cycle = ((cycleProgress % 1f) + 1f) % 1f
    return when {
        cycle < 0.35f -> {
            val local = cycle / 0.35f
            TidePhase(TideMoment.INHALE, tideBreathEase(local), local)
        }
        cycle < 0.45f -> TidePhase(TideMoment.CREST, 1f, (cycle - 0.35f) / 0.10f)
        cycle < 0.90f -> {
            val local = (cycle - 0.45f) / 0.45f
            TidePhase(TideMoment.EXHALE, 1f - tideBreathEase(local), local)
        }
        else -> TidePhase(TideMoment.REST, 0f, (cycle - 0.9f) / 0.10f)
    }
}
