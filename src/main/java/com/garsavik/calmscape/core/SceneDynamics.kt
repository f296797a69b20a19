/*
 * Computes animation poses from time alone, so callers can evaluate any moment without stored
 * state. birdPose moves each of three bird slots through arriving, perching with three hops, and
 * departing, and a startle time overrides that cycle with a fly-off. logPose carries a log into a
 * hearth slot, then chars and shrinks it. waveRush gives a 7.6-second wave envelope between 0 and
 * 1.
 */
package com.garsavik.calmscape.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * For non-negative time the default startle of -100 puts since above 3.1, so neither startle
 * branch applies.
 */
fun birdPose(time: Float, index: Int, startle: Float = -100f): BirdPose {
    val slot = index.coerceIn(0, 2)
    val baseX = floatArrayOf(124f, 234f, 309f)[slot]
    val baseY = floatArrayOf(281f, 252f, 225f)[slot]
    val since = time - startle
    val cycle = 25f + slot * 4f
    val returningAt = cycle - 5f
    // After a startle, the cycle restarts 3.1 s later with a per-slot offset, so the bird comes
    // back arriving; for example, slot 1 at since 3.1 gets local 0.35.
    val local = if (startle >= 0f && since > 3.1f) {
        since - 3.1f + slot * 0.35f
    } else {
        time + slot * 7.3f
    }
    val phase = ((local % cycle) + cycle) % cycle
    // Startled: fly off from wherever the bird was at the moment of the startle.
    if (since in 0f..3.1f) {
        // The recursive call uses the default startle, so it takes the normal cycle branches and
        // cannot recurse again.
        val perch = birdPose(startle, slot)
        // The flight takes 2.1 s; from 2.1 to 3.1 s, p stays at 1 and the pose reports AWAY.
        val p = (since / 2.1f).coerceIn(0f, 1f)
        val side = if (slot % 2 == 0) 370f else -450f
        return BirdPose(
            x = perch.x + side * p,
            y = perch.y - 280f * p - sin(p * PI).toFloat() * 35f,
            facing = if (slot % 2 == 0) 1f else -1f,
            flight = 1f,
            landing = 0f,
            action = if (p < 1f) BirdAction.DEPARTING else BirdAction.AWAY,
        )
    }
    // Phases run as arriving from 0 to 3.1 s, perching until cycle minus 5, then a 2.4 s
    // departure; slot 0, with a 25 s cycle, departs at 20.
    return if (phase < 3.1f) {
        val p = phase / 3.1f
        // The cubic ease-out slows the approach as p nears 1 and lands exactly on the base perch.
        val eased = 1f - (1f - p).pow(3)
        val side = if (slot % 2 == 0) -350f else 380f
        BirdPose(
            x = baseX + side * (1f - eased),
            y = baseY - (1f - eased) * 235f - sin(p * PI).toFloat() * 36f,
            facing = if (slot % 2 == 0) 1f else -1f,
            flight = sqrt(1f - p),
            landing = sin(p * PI).toFloat() * 0.2f,
            action = BirdAction.ARRIVING,
        )
    } else if (phase > returningAt) {
        val p = ((phase - returningAt) / 2.4f).coerceIn(0f, 1f)
        val side = if (slot % 2 == 0) 380f else -430f
        // The departure starts at baseX + 27 and baseY - 7.83, where the three hops leave the bird
        // (27 × 0.29 = 7.83).
        BirdPose(
            x = baseX + 27f + side * p,
            y = baseY - 7.83f - 290f * p - sin(p * PI).toFloat() * 25f,
            facing = if (slot % 2 == 0) 1f else -1f,
            flight = 1f,
            landing = 0f,
            action = if (p < 1f) BirdAction.DEPARTING else BirdAction.AWAY,
        )
    } else {
        val hopStart = 7f + slot * 0.3f
        // The three hops take 0.7 s each from hopStart, so hopClock runs from 0 to 3 across them.
        val hopClock = (phase - hopStart) / 0.7f
        val hopping = hopClock in 0f..3f
        val lift = if (hopping) sin(hopClock % 1f * PI).toFloat() else 0f
        // forward is hopClock × 9 and reaches 27 after the last hop; for example, hopClock 1.5
        // gives 13.5.
        val forward = if (hopping) (hopClock.toInt() + hopClock % 1f) * 9f
            else if (phase > hopStart + 2.1f) 27f else 0f
        // The landing wobble is a half sine over the first 0.5 s after arrival at phase 3.1.
        val settle = phase - 3.1f
        BirdPose(
            x = baseX + forward,
            y = baseY - forward * 0.29f - 16f * lift,
            facing = if ((phase % 9f) < 4.5f) 1f else -1f,
            flight = lift * 0.25f,
            landing = if (settle < 0.5f) {
                sin(settle * PI * 2).toFloat() * 0.13f
            } else {
                0f
            },
            action = if (hopping) BirdAction.HOPPING else BirdAction.PERCHED,
        )
    }
}

/**
 * The log flies for 0.85 s on a smoothstep path with a 42-unit arc, chars between 3 and 38 s, then
 * turns to ash and shrinks to 45% between 49 and 67 s.
 */
fun logPose(log: HearthLog, time: Float, hearthY: Float): LogPose {
    val local = (time - log.born).coerceAtLeast(0f)
    val raw = (local / 0.85f).coerceIn(0f, 1f)
    val p = raw * raw * (3f - 2f * raw)
    // slot % 3 picks one of three landing spots, 18 units apart in x and 10 higher at each step.
    val landX = 182f + 18f * (log.slot % 3)
    val landY = hearthY - 10f * (log.slot % 3)
    // ember follows sin(fade·π), which peaks at fade 0.5, that is, 20.5 s after born.
    val fade = ((local - 3f) / 35f).coerceIn(0f, 1f)
    return LogPose(
        x = log.startX + (landX - log.startX) * p,
        y = log.startY + (landY - log.startY) * p - sin(raw * PI).toFloat() * 42f,
        angle = -24f + 20f * (log.slot % 3) + (1f - p) * 155f,
        charred = fade,
        ember = sin(fade * PI).toFloat().coerceAtLeast(0f),
        ash = ((local - 49f) / 18f).coerceIn(0f, 1f),
        scale = 1f - 0.55f * ((local - 49f) / 18f).coerceIn(0f, 1f),
    )
}

/**
 * The value rises by a quarter sine over the first 27% of each cycle, then falls back to 0 by a
 * half cosine; time 1.026 gives progress 0.135 and about 0.71.
 */
fun waveRush(time: Float): Float {
    val cycle = 7.6f
    val progress = ((time % cycle) + cycle) % cycle / cycle
    return if (progress < 0.27f) {
        sin(progress / 0.27f * PI / 2).toFloat()
    } else {
        (0.5 + cos((progress - 0.27f) / 0.73f * PI) * 0.5).toFloat()
    }
}
