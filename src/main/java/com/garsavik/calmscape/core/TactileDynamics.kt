/*
 * Pure functions for touch feedback: bubbleBurst turns a pop's age into animation fractions, and
 * sandAudioMix turns drag speed into gentle and active gains.
 */
package com.garsavik.calmscape.core

import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

/** Animation fractions of a bubble pop at the given age; the settle term only applies over water. */
fun bubbleBurst(ageMs: Long, water: Boolean): BubbleBurst {
    val age = ageMs.coerceAtLeast(0L).toFloat()
    val pop = (age / 95f).coerceIn(0f, 1f)
    val flash = (1f - age / 140f).coerceIn(0f, 1f)
    // The ring starts 35 ms in and expands over 460 ms, and its alpha falls quadratically.
    val ring = ((age - 35f) / 460f).coerceIn(0f, 1f)
    val ringAlpha = if (age < 35f) 0f else (1f - ring).pow(2)
    // Settle runs from 900 to 1500 ms through smoothstep, so 1200 ms gives 0.5.
    val settle = ((age - 900f) / 600f).coerceIn(0f, 1f)
    return BubbleBurst(
        pop,
        flash,
        ring,
        ringAlpha,
        if (water) (3f - 2f * settle) * (settle * settle) else 0f
    )
}

fun sandAudioMix(speed: Float, volume: Float): WaterAudioMix {
    if (!speed.isFinite() || speed <= 0.012f) return WaterAudioMix(0f, 0f)

    // Intensity saturates with speed; gain keeps a 0.1 floor, and grind crossfades between speeds
    // 0.32 and 1.57.
    val intensity = 1f - exp(-speed.coerceAtMost(6f) * 1.65f)
    val gain = volume.coerceIn(0f, 1f) * (intensity * 0.54f + 0.1f)
    val grind = ((speed - 0.32f) / 1.25f).coerceIn(0f, 1f)

    return WaterAudioMix(
        gentle = sqrt(1f - grind) * gain,
        active = gain * sqrt(grind)
    )
}
