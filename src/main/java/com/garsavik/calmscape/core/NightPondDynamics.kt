/*
 * Simulates an animated night pond in 0..1 coordinates. Fish wander and can be drawn toward a
 * tapped point, frogs alternate between resting, swimming and hopping between water and bank,
 * dragonflies fly loops out from fixed leaves and back, and ripples expire. The caller passes
 * frame time to step, which advances the shared clock in small sub-steps, updates fish, frogs and
 * dragonflies in that order, then drops old ripples. The touch methods only set response pulses,
 * lure state or next actions, and later step calls produce the motion. One seeded Random drives
 * every random choice, so the same sequence of calls replays identically.
 */
package com.garsavik.calmscape.core

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

internal class NightPondDynamics {
    val leaves = listOf(
        PondLeaf(0.240f, 0.250f, 0.058f, -22f),
        PondLeaf(0.720f, 0.270f, 0.067f, 26f),
        PondLeaf(0.570f, 0.630f, 0.055f, -68f),
        PondLeaf(0.270f, 0.750f, 0.063f, 62f),
        PondLeaf(0.770f, 0.730f, 0.048f, -8f),
    )
    /**
     * This must be declared before fish, because property initializers run top to bottom and fish
     * draws from it; the init block then continues the same sequence for frogs 1 and 2.
     */
    private val random = Random(8116)
    /**
     * Each fish starts with u in 0.25..0.75, v in 0.24..0.76 and a heading in 0..2π.
     */
    val fish = List(7) { PondFish(it, 0.25f + random.nextFloat() * 0.50f, 0.24f + random.nextFloat() * 0.52f, random.nextFloat() * PI.toFloat() * 2f) }
    val frogs = listOf(PondFrog(0, 0.075f, 0.300f), PondFrog(1, 0.400f, 0.540f), PondFrog(2, 0.690f, 0.470f), PondFrog(3, 0.925f, 0.690f))
    val dragonflies = listOf(PondDragonfly(0), PondDragonfly(1), PondDragonfly(3))
    /**
     * Ripples are appended with nondecreasing birth time, so the oldest is always at the front,
     * and both step and ripple trim from there.
     */
    val ripples = ArrayDeque<PondRipple>()

    var time = 0f
        private set
    private var lureU = 0.5f
    private var lureV = 0.5f
    /**
     * A value of -1 keeps the lure inactive from the start, since time begins at 0.
     */
    private var lureUntil = -1f

    init {
        dragonflies.forEach { it.u = leaves[it.leaf].u; it.v = leaves[it.leaf].v }
        chooseSwim(frogs[1])
        chooseSwim(frogs[2])
    }

    /**
     * A touch interrupts a swim or rest with a new hop; a frog already mid-hop only gets the
     * response pulse.
     */
    fun touchFrog(index: Int) { frogs[index].response = 1f; if (frogs[index].action != PondFrogAction.HOP) chooseHop(frogs[index]) }

    /**
     * Setting flight above zero makes a resting dragonfly take off on the next step.
     */
    fun touchDragonfly(index: Int) { dragonflies[index].response = 1f; if (dragonflies[index].resting) dragonflies[index].flight = 0.001f }

    /**
     * A tap counts only within 0.0625 of the square 0.185..0.815. For example, u=0.85 clips to
     * 0.815, 0.035 away, and is accepted, while u=0.9 is 0.085 away and rejected. An accepted tap
     * sets a 3.8 s lure clamped to 0.22..0.78 and adds a full-size ripple at the raw point.
     */
    fun touchWater(u: Float, v: Float): Boolean {
        if (!u.isFinite() || !v.isFinite()) return false
        val clippedU = u.coerceIn(0.185f, 0.815f)
        val clippedV = v.coerceIn(0.185f, 0.815f)
        val atLeaf = hypot(u - clippedU, v - clippedV) <= 0.0625f
        if (!atLeaf) return false
        lureU = u.coerceIn(0.22f, 0.78f); lureV = v.coerceIn(0.22f, 0.78f); lureUntil = time + 3.8f; ripple(u, v, 1f); return true
    }

    fun step(elapsed: Float) {
        if (!elapsed.isFinite() || elapsed <= 0f) return
        // Clamping to 0.1 s caps the work after a long pause at six sub-steps, and an elapsed of
        // 0.05 s runs three.
        var remaining = elapsed.coerceAtMost(0.10f)
        // Advance in fixed sub-steps of at most 1/60 s
        while (remaining > 0f) {
            val dt = minOf(remaining, 0.016666668f)
            time += dt
            swimFish(dt)
            frogs.forEach { advanceFrog(it, dt) }
            dragonflies.forEach { advanceDragonfly(it, dt) }
            remaining -= dt
        }
        // Ripples older than 2.8 s are removed once per call, after all sub-steps have run.
        while (ripples.isNotEmpty() && time - ripples.first().born > 2.8f) ripples.removeFirst()
    }

    fun ripple(u: Float, v: Float, size: Float) {
        // The queue holds at most 18 ripples, dropping the oldest first.
        if (ripples.size >= 18) ripples.removeFirst()
        ripples.addLast(PondRipple(u, v, time, size))
    }

    private fun swimFish(dt: Float) {
        fish.forEach { current ->
            val patrol = sin(time * 0.37f + current.index * 1.93f) * 0.30f + sin(time * 0.81f + current.index) * 0.13f
            val outsidePond = current.u !in 0.22f..0.78f || current.v !in 0.22f..0.78f
            val lureActive = time < lureUntil
            // Steer towards the lure while it is active, otherwise back to the centre when straying out
            val targetU = if (lureActive) lureU + sin(current.index * 2f) * 0.045f else if (outsidePond) 0.5f else Float.NaN
            val targetV = if (lureActive) lureV + cos(current.index * 2f) * 0.045f else if (outsidePond) 0.5f else Float.NaN
            val turn = if (!targetU.isNaN()) {
                val desired = atan2(targetV - current.v, targetU - current.u)
                var angleDelta = desired - current.heading
                // Wrap into [-PI, PI]
                while (angleDelta > PI) angleDelta -= 2f * PI.toFloat()
                while (angleDelta < -PI) angleDelta += 2f * PI.toFloat()
                // For example, a fish outside the zone facing 2.0 rad away from its target clamps
                // to 1.5 and turns at 4.05 rad/s, compared with 1.65 rad/s when inside and chasing
                // a lure.
                angleDelta.coerceIn(-1.5f, 1.5f) * if (outsidePond) 2.7f else 1.1f
            } else 0f
            current.heading += (patrol + turn) * dt
            // The 0.16..0.84 clamp is wider than the 0.22..0.78 zone, so fish can stray past the
            // zone and are then steered back.
            current.u = (current.u + cos(current.heading) * current.speed * dt).coerceIn(0.16f, 0.84f)
            current.v = (current.v + sin(current.heading) * current.speed * dt).coerceIn(0.16f, 0.84f)
            current.tail += (5.5f + current.index * 0.3f) * dt
        }
    }

    /**
     * A swim heads to a random point in 0.2..0.8 on both axes and lasts 7..13 s.
     */
    private fun chooseSwim(target: PondFrog) = start(target, PondFrogAction.SWIM, 0.20f + random.nextFloat() * 0.60f, 0.20f + random.nextFloat() * 0.60f, 7f + random.nextFloat() * 6f)
    private fun chooseHop(target: PondFrog) {
        // On land the bank is tested as left, right, then top, else bottom. With a 48% chance the
        // frog hops into the water at 0.2 or 0.8, otherwise along the bank at 0.075 or 0.925,
        // shifted sideways by up to ±0.2 within 0.17..0.82.
        val destination = if (!target.inWater) {
            val intoWater = random.nextFloat() < 0.48f
            when {
                target.u < 0.135f -> (if (intoWater) 0.2f else 0.075f) to (target.v + (random.nextFloat() - 0.5f) * 0.4f).coerceIn(0.17f, 0.82f)
                target.u > 0.865f -> (if (intoWater) 0.8f else 0.925f) to (target.v + (random.nextFloat() - 0.5f) * 0.4f).coerceIn(0.17f, 0.82f)
                target.v < 0.135f -> (target.u + (random.nextFloat() - 0.5f) * 0.4f).coerceIn(0.17f, 0.82f) to (if (intoWater) 0.2f else 0.075f)
                else -> (target.u + (random.nextFloat() - 0.5f) * 0.4f).coerceIn(0.17f, 0.82f) to (if (intoWater) 0.8f else 0.925f)
            }
        } else {
            // Distance to the nearest bank
            val edge = minOf(target.u, target.v, 1f - target.u, 1f - target.v)
            // Within 0.25 of a bank, 65% of hops land on that bank; edge always equals one of the
            // four compared values, and a tie takes the first match. Otherwise the frog hops up to
            // ±0.13 per axis inside 0.18..0.82.
            if (edge < 0.25f && random.nextFloat() < 0.65f) when (edge) {
                target.u -> 0.075f to target.v
                target.v -> target.u to 0.075f
                (1f - target.u) -> 0.925f to target.v
                else -> target.u to 0.925f
            } else {
                (target.u + (random.nextFloat() - 0.5f) * 0.26f).coerceIn(0.18f, 0.82f) to (target.v + (random.nextFloat() - 0.5f) * 0.26f).coerceIn(0.18f, 0.82f)
            }
        }
        // A hop lasts 0.65..0.9 s.
        start(target, PondFrogAction.HOP, destination.first, destination.second, 0.65f + random.nextFloat() * 0.25f)
    }
    /**
     * advanceFrog interpolates from the stored start point and the zeroed elapsed time.
     */
    private fun start(target: PondFrog, action: PondFrogAction, u: Float, v: Float, length: Float) { target.action = action; target.fromU = target.u; target.fromV = target.v; target.toU = u; target.toV = v; target.heading = atan2(v - target.v, u - target.u); target.elapsed = 0f; target.duration = length }

    private fun advanceFrog(target: PondFrog, dt: Float) {
        // The response decays at 1.5 per second, so a touch pulse fades in about 0.67 s.
        target.response = (target.response - dt * 1.5f).coerceAtLeast(0f)
        // When rest runs out, a frog in water swims 65% of the time and hops otherwise.
        if (target.action == PondFrogAction.REST) { target.rest -= dt; if (target.rest <= 0f) if (target.inWater && random.nextFloat() < 0.65f) chooseSwim(target) else chooseHop(target); return }
        target.elapsed += dt
        // Easing example: raw 0.25 gives a progress of 0.15625, so moves start and end slowly.
        val raw = (target.elapsed / target.duration).coerceIn(0f, 1f)
        // Smoothstep easing
        val progress = raw * raw * (3f - 2f * raw)
        target.u = target.fromU + (target.toU - target.fromU) * progress
        target.v = target.fromV + (target.toV - target.fromV) * progress
        target.phase = target.elapsed * if (target.action == PondFrogAction.SWIM) 4f else 7f
        // Hop lift follows a half sine over raw time and peaks at 24 halfway through.
        target.lift = if (target.action == PondFrogAction.HOP) sin(raw * PI).toFloat() * 24f else 0f
        if (raw >= 1f) {
            // The ripple size is read before action becomes REST: 0.7 after a hop, 0.3 after a
            // swim, and only if the frog is in water. The frog then rests 2.5..7.5 s.
            if (target.inWater) ripple(target.u, target.v, if (target.action == PondFrogAction.HOP) 0.7f else 0.3f)
            target.action = PondFrogAction.REST; target.lift = 0f; target.rest = 2.5f + random.nextFloat() * 5f
        }
    }

    private fun advanceDragonfly(target: PondDragonfly, dt: Float) {
        target.response = (target.response - dt * 1.2f).coerceAtLeast(0f)
        val leaf = leaves[target.leaf]
        if (target.resting) { target.remaining -= dt; if (target.remaining <= 0f) target.flight = 0.001f; return }
        // A full flight takes 5.8 s. A fresh touch (response 1) multiplies the rate by 2.6, about
        // 2.2 s, and the boost decays at 1.2 per second.
        target.flight += dt / 5.8f * (1f + target.response * 1.6f)
        val progress = target.flight.coerceIn(0f, 1f)
        val phase = progress * PI
        // arc is zero at progress 0 and 1, so the offsets and lift vanish at both ends and each
        // loop starts and ends on the leaf.
        val arc = sin(phase).toFloat()
        target.u = leaf.u + sin(progress * 2 * PI).toFloat() * 0.130f * arc
        target.v = leaf.v + sin(3 * phase).toFloat() * 0.085f * arc
        target.lift = arc * (sin(phase * 4).toFloat() * 4f + 20f)
        // On landing the dragonfly snaps to its leaf and rests 15..33 s.
        if (target.flight >= 1f) { target.flight = 0f; target.u = leaf.u; target.v = leaf.v; target.lift = 0f; target.remaining = 15f + random.nextFloat() * 18f }
    }
}
