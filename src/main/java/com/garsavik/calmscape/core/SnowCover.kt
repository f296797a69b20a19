/*
 * Keeps a (columns+1)×(rows+1) vertex grid of groove depths and ridge heights, plus a fixed grain
 * pattern, with surface height = level + grain + ridge − groove. `writeSegment` carves grooves
 * along a stroke given in normalized u,v and raises ridges beside it. `step` fills grooves with
 * falling snow, raises `settled` up to 12 and decays ridges. `height` samples the surface
 * bilinearly, and `deposit` fills grooves around one vertex.
 */
package com.garsavik.calmscape.core

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 连续雪层：网格记录压出的沟槽与堆起的雪脊。
 */
class SnowCover(val columns: Int = 60, val rows: Int = 48) {
    /**
     * Vertices per row; a vertex index is y * stride + x.
     */
    val stride = columns + 1
    private val grooves = FloatArray(stride * (rows + 1))
    private val ridges = FloatArray(grooves.size)
    private val grain = FloatArray(grooves.size) { kotlin.math.sin(it * .71f) * .22f }
    private var settled = 0f
    val level get() = settled + 9f

    fun reset() { grooves.fill(0f); ridges.fill(0f); settled = 0f }

    fun step(dt: Float, intensity: Int) {
        // Intensity is clamped to 1..10, giving power from 0.08 to 0.395 per second of dt, which
        // is capped at 0.08.
        val power = .045f + .035f * intensity.coerceIn(1, 10)
        val fall = dt.coerceIn(0f, .08f) * power
        // Settled grows at 20% of the fall rate and is capped at 12, so level stays within 9..21.
        settled = (settled + .20f * fall).coerceAtMost(12f)
        for (i in grooves.indices) {
            grooves[i] = (grooves[i] - fall).coerceAtLeast(0f)
            ridges[i] *= kotlin.math.exp(-dt * .12f)
        }
    }

    fun depth(index: Int) = level + grain[index] + ridges[index] - grooves[index]

    fun indentation(index: Int) = grooves[index]

    fun height(u: Float, v: Float): Float {
        val gx = u.coerceIn(0f, 1f) * columns; val gy = v.coerceIn(0f, 1f) * rows
        // Clamping to the last cell keeps i + 1 and i + stride in range; u = 1 samples that cell
        // with tx = 1.
        val x = gx.toInt().coerceAtMost(columns - 1); val y = gy.toInt().coerceAtMost(rows - 1)
        val tx = gx - x; val ty = gy - y; val i = y * stride + x
        return (depth(i) * (1f - tx) + depth(i + 1) * tx) * (1f - ty) +
            (depth(i + stride) * (1f - tx) + depth(i + stride + 1) * tx) * ty
    }

    fun writeSegment(fromU: Float, fromV: Float, toU: Float, toV: Float) {
        val dx = toU - fromU; val dy = toV - fromV
        // The 264 and 216 factors turn u and v into distance units, and stamps are at most 1.6
        // units apart; for example, dx = 0.1 gives 26.4 / 1.6 = 16.5, so 17 steps.
        val steps = (kotlin.math.ceil(hypot(dx * 264f, dy * 216f) / 1.6f).toInt()).coerceIn(1, 240)
        for (s in 0..steps) {
            val t = s.toFloat() / steps; val wx = fromU + dx * t; val wy = fromV + dy * t
            val cx = columns * wx; val cy = rows * wy
            for (y in (cy - 3f).toInt().coerceAtLeast(0)..(cy + 3f).toInt().coerceAtMost(rows))
                for (x in (cx - 3f).toInt().coerceAtLeast(0)..(cx + 3f).toInt().coerceAtMost(columns)) {
                    val d = hypot((x / columns.toFloat() - wx) * 264f, (y / rows.toFloat() - wy) * 216f)
                    val i = y * stride + x
                    // 中心挖出沟槽并压平雪脊，外圈堆起雪脊。
                    when {
                        d < 5.4f -> {
                            val edge = (1f - d / 5.4f).coerceIn(0f, 1f)
                            // A smoothstep of edge gives a cut of 6.6 at the centre that falls to
                            // 0 at 5.4; max keeps the deepest cut.
                            val cut = 6.6f * edge * edge * (3f - 2f * edge)
                            grooves[i] = max(grooves[i], cut)
                            ridges[i] *= .7f
                        }
                        // Triangular ridge peaking at 0.65 at d = 6.8 and reaching zero at 5.4 and
                        // 8.2.
                        d < 8.2f -> ridges[i] = max(ridges[i], (1f - abs(d - 5.4f - 1.4f) / 1.4f) * .65f)
                    }
                }
        }
    }

    fun deposit(u: Float, v: Float, mass: Float) {
        // Snaps to the nearest vertex and fills its 3×3 neighbourhood, with ridges capped at 1.
        val cx = (u * columns).roundToInt().coerceIn(0, columns); val cy = (v * rows).roundToInt().coerceIn(0, rows)
        for (y in (cy - 1).coerceAtLeast(0)..(cy + 1).coerceAtMost(rows))
            for (x in (cx - 1).coerceAtLeast(0)..(cx + 1).coerceAtMost(columns)) {
                val i = y * stride + x
                grooves[i] = (grooves[i] - mass).coerceAtLeast(0f)
                ridges[i] = (ridges[i] + .035f * mass).coerceAtMost(1f)
            }
    }
}
