/*
 * Turns spinner speed and volume into gentle and active gains; non-finite speeds or speeds below
 * 0.008 are silent.
 */
package com.garsavik.calmscape.core

import kotlin.math.sqrt

fun spinnerAudioMix(speed: Float, volume: Float): WaterAudioMix {
    if (!speed.isFinite() || speed < 0.008f) return WaterAudioMix(0f, 0f)

    val normalized = speed.coerceIn(0f, 1f)
    val carrier = sqrt(normalized.toDouble()).toFloat()

    val gain = volume.coerceIn(0f, 1f) * carrier * 0.48f

    // Equal-power crossfade: speed 0.25 gives carrier 0.5 and grind 1/3.
    val grind = ((carrier - 0.25f) / 0.75f).coerceIn(0f, 1f)

    return WaterAudioMix(
        gentle = sqrt((1f - grind).toDouble()).toFloat() * gain,
        active = sqrt(grind.toDouble()).toFloat() * gain
    )
}
