/*
 * Simulates a closed ring of `count` points that springs toward a rest outline centred on x = 200
 * and `centerY`, and is deformed by pointer grips. `grab` starts a grip and a dent only when the
 * point lies inside the ring, `drag` moves the grip, and `release` ends it and returns how far it
 * was dragged. `step` first builds a target position for each point from the weighted grip
 * displacements and the pressure spring. It then integrates velocities in substeps of at most
 * 1/120 s, with a bending term between neighbours. `revision` increments on reset and on every
 * grip change.
 */
package com.garsavik.calmscape.core

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/** 可抓取、拖动的软体环，静止时以 x = 200 为中心。 */
class SlimeBody(val count: Int = 80) {
    val x = FloatArray(count)
    val y = FloatArray(count)
    private val vx = FloatArray(count)
    private val vy = FloatArray(count)
    private val restX = FloatArray(count)
    private val restY = FloatArray(count)
    private val tx = FloatArray(count)
    private val ty = FloatArray(count)
    val grips: MutableMap<Int, Grip> = linkedMapOf()
    val dents = ArrayDeque<Dent>()
    private val press = SoftSpring()
    var centerY = 260f; private set
    var stretch = 0f; private set
    var revision = 0; private set

    init { reset(260f) }

    data class Grip(val id: Int, val startX: Float, val startY: Float, var x: Float, var y: Float)
    data class Dent(val id: Int, var x: Float, var y: Float, val depth: SoftSpring = SoftSpring(), var held: Boolean = true)

    fun reset(cy: Float = centerY) {
        centerY = cy; grips.clear(); dents.clear(); press.reset(); stretch = 0f
        /**
         * Rest shape uses angle a = 2πi/count and radii 145 by 153, scaled by a three-lobed ±2.5%
         * wave; for i = 0, a = 0, so restX = 145 and restY = 0.
         */
        repeat(count) { i ->
            val a = 2f * PI.toFloat() * i / count
            val wave = 1f + 0.025f * sin(3f * a)
            restX[i] = cos(a) * 145f * wave; restY[i] = sin(a) * 153f * wave
            x[i] = 200f + restX[i]; y[i] = cy + restY[i]; vx[i] = 0f; vy[i] = 0f
        }
        revision++
    }

    fun resize(cy: Float) {
        // The ring moves only when the centre shifts by more than 0.1; points and dents are
        // translated, and velocities are kept.
        if (kotlin.math.abs(cy - centerY) > 0.1f) {
            val d = cy - centerY
            for (i in y.indices) y[i] += d
            dents.forEach { it.y += d }
            centerY = cy
        }
    }

    fun contains(px: Float, py: Float): Boolean {
        var inside = false; var j = count - 1
        for (i in 0 until count) {
            // Even-odd ray cast: inside flips for each edge crossing a horizontal ray to the right
            // of the point, with j as the previous vertex so the closing edge runs from count−1 to
            // 0.
            if ((y[i] > py) != (y[j] > py) && px < (x[j] - x[i]) * (py - y[i]) / (y[j] - y[i]) + x[i]) inside = !inside
            j = i
        }
        return inside
    }

    fun grab(id: Int, px: Float, py: Float): Boolean {
        if (!contains(px, py)) return false
        grips[id] = Grip(id, px, py, px, py)
        // At most 10 dents are kept; the oldest is dropped first.
        if (dents.size >= 10) dents.removeFirst()
        dents.addLast(Dent(id, px, py))
        revision++
        return true
    }

    fun drag(id: Int, px: Float, py: Float) {
        grips[id]?.let {
            it.x = px.coerceIn(-70f, 470f)
            it.y = py.coerceIn(centerY - 300f, centerY + 300f)
            // Only the newest held dent with this id follows the clamped grip.
            dents.lastOrNull { d -> d.id == id && d.held }?.let { d -> d.x = it.x; d.y = it.y }
            revision++
        }
    }

    /**
     * Returns the straight distance from the grip start to its last clamped position, or 0 for an
     * unknown id.
     */
    fun release(id: Int): Float {
        val g = grips.remove(id) ?: return 0f
        dents.filter { it.id == id }.forEach { it.held = false }
        revision++
        return hypot(g.x - g.startX, g.y - g.startY)
    }

    /**
     * Keys are copied because `release` removes entries from the map.
     */
    fun releaseAll() { grips.keys.toList().forEach(::release) }

    fun step(elapsed: Float, softness: Int) {
        // Softness is clamped to 0..2 and selects the stiffness and damping pair.
        val k = floatArrayOf(24f, 43f, 75f)[softness.coerceIn(0, 2)]
        val damp = floatArrayOf(5.5f, 7.2f, 10f)[softness.coerceIn(0, 2)]
        press.step(if (grips.isEmpty()) 0f else 1f, elapsed, 42f)
        dents.forEach { it.depth.step(if (it.held) 1f else 0f, elapsed, if (it.held) 65f else 25f) }
        dents.removeAll { !it.held && kotlin.math.abs(it.depth.position) < 0.003f }
        // Elapsed time is capped at 0.1, so one call runs at most 12 substeps.
        var left = elapsed.coerceIn(0f, 0.1f); val pressure = press.position.coerceIn(0f, 1.25f)
        for (i in 0 until count) {
            var sx = 0f; var sy = 0f; var weight = 0f
            for (g in grips.values) {
                val d = hypot(200f + restX[i] - g.startX, centerY + restY[i] - g.startY)
                // Baseline 0.18 plus a Gaussian falloff: w = 1.13 at d = 0 and about 0.53 at d =
                // 164.
                val w = 0.18f + 0.95f * exp(-(d * d) / 27000f)
                sx += (g.x - g.startX) * w; sy += (g.y - g.startY) * w; weight += w
            }
            // The floor of 1 keeps a single nearby grip from amplifying much: with w = 1.13, den =
            // 1, so a point moves 1.13 times the drag, clamped to ±175 or ±190.
            val den = maxOf(1f, weight * 0.75f)
            // At pressure 1 the target ring is 11% wider and 10.5% shorter.
            tx[i] = 200f + restX[i] * (1f + 0.11f * pressure) + (sx / den).coerceIn(-175f, 175f)
            ty[i] = centerY + restY[i] * (1f - 0.105f * pressure) + (sy / den).coerceIn(-190f, 190f)
        }
        while (left > 0f) {
            val h = min(left, 1f / 120f)
            for (i in 0 until count) {
                val a = (i + count - 1) % count; val b = (i + 1) % count
                // This is the neighbour Laplacian minus the rest shape's Laplacian, so the
                // undeformed ring feels no bending force.
                val bx = x[a] + x[b] - 2f * x[i] - (restX[a] + restX[b] - 2f * restX[i])
                val by = y[a] + y[b] - 2f * y[i] - (restY[a] + restY[b] - 2f * restY[i])
                // All velocities are updated before any position, so each point uses its
                // neighbours' old positions.
                vx[i] += (bx * 45f + (tx[i] - x[i]) * k - vx[i] * damp) * h
                vy[i] += (by * 45f + (ty[i] - y[i]) * k - vy[i] * damp) * h
            }
            for (i in 0 until count) {
                x[i] = (x[i] + vx[i] * h).coerceIn(-70f, 470f)
                y[i] = (y[i] + vy[i] * h).coerceIn(centerY - 350f, centerY + 350f)
            }
            left -= h
        }
        // Stretch is the largest distance of any point from its rest position.
        stretch = x.indices.first().let { i0 -> var m = hypot(x[i0] - (200f + restX[i0]), y[i0] - (centerY + restY[i0])); for (i in 1 until count) m = maxOf(m, hypot(x[i] - (200f + restX[i]), y[i] - (centerY + restY[i]))); m }
    }
}
