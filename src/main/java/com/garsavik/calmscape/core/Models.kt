/*
 * Small helpers for default scene settings, sound tier labels, timer fade and countdown, a segment
 * hit test and the timer-cancel rule.
 */
package com.garsavik.calmscape.core

import kotlin.math.ceil
import kotlin.math.pow

/** 场景的默认设置。 */
fun defaultSettings(scene: SceneId) = SceneSettings(
    sound = scene.group != SceneGroup.RHYTHM,
    intensity = if (scene == SceneId.TIDE_BREATH) 12 else 8,
)

/**
 * Clamped first, so 0 reads soft and 15 strong.
 */
fun soundTier(intensity: Int): String = when (intensity.coerceIn(1, 10)) {
    in 1..3 -> "soft"
    in 4..7 -> "mid"
    else -> "strong"
}

/**
 * Fades over the last 5 s: 2500 ms left gives 0.5.
 */
internal fun timerGain(deadline: Long?, now: Long): Float =
    if (deadline == null) 1f else ((deadline - now) / 5_000f).coerceIn(0f, 1f)

/**
 * Rounds up, so 1001 ms shows 2; past deadlines show 0.
 */
internal fun timerRemaining(deadline: Long?, now: Long): Int? =
    if (deadline == null) null else ceil((deadline - now).coerceAtLeast(0) / 1_000.0).toInt()

internal fun segmentHits(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float, radius: Float): Boolean {
    val abx = bx - ax; val aby = by - ay
    // Projects c onto segment ab, clamped to its ends; a near-zero segment uses a.
    val p = if (abx * abx + aby * aby < 1e-5f) 0f
        else (((cx - ax) * abx + (cy - ay) * aby) / (abx * abx + aby * aby)).coerceIn(0f, 1f)
    return (cx - ax - p * abx).pow(2) + (cy - ay - p * aby).pow(2) <= radius * radius
}

internal fun shouldCancelTimer(current: SceneId?, next: SceneId): Boolean = current != next
