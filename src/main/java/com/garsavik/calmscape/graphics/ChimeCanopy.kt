/*
 * Simulates and draws a canopy of one to six hanging chimes, with drifting leaves and breeze
 * strokes. step advances a shared wind value, made of a slow sum of sines plus a decaying push
 * from push. It then integrates each chime body and its clapper as damped pendulums, calls onRing
 * when a clapper strikes hard enough, and moves the leaves. draw reads the angles that step
 * produced and records each chime's on-screen center, and tap hit-tests against those recorded
 * centers. Every drawing routine shares one Paint, so each sets the style, color and alpha it
 * needs and resets style or alpha where it changes them.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.garsavik.calmscape.core.ChimeStyle
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * When preview is true, leafCount returns 7 whatever reduced says.
 */
class ChimeCanopy(private val preview: Boolean) {
    private var count = 0
    /**
     * Wind added by push, kept within ±2 and decayed by exp(-1.25·dt) on each step.
     */
    private var pushedWind = 0f
    private var wind = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val leafPath = Path().apply {
        moveTo(0f, 1f)
        cubicTo(-.9f, .35f, -.75f, -.5f, 0f, -1f)
        cubicTo(.9f, -.45f, .7f, .45f, 0f, 1f)
        close()
    }
    private val anchor = FloatArray(3)
    private val edge = FloatArray(3)
    private val shapes = ChimeShapes()
    private var style: ChimeStyle = ChimeStyle.BELL

    /**
     * Per-chime state sized for the maximum of six chimes; only the first count entries are read.
     */
    private val angle = FloatArray(6)
    private val velocity = FloatArray(6)
    private val clapper = FloatArray(6)
    private val clapperVelocity = FloatArray(6)
    private val ringing = FloatArray(6)
    private val contact = BooleanArray(6)
    /**
     * Starting at -100 keeps the 1.25 s per-chime cooldown from blocking the first strikes.
     */
    private val lastRing = FloatArray(6) { -100f }
    private val centerX = FloatArray(6)
    private val centerY = FloatArray(6)
    /**
     * Time of the last ring from any chime, which enforces a 0.24 s gap between wind-driven rings.
     */
    private var lastSound = -10f

    private class Leaf(
        var x: Float,
        var y: Float,
        val depth: Float,
        var turn: Float,
        val phase: Float,
    )

    /**
     * The fixed seed gives the same starting leaf layout every time, and the same generator also
     * places respawned leaves.
     */
    private val random = Random(58109)
    private val leaves = ArrayList<Leaf>(24).apply {
        repeat(24) {
            add(
                Leaf(
                    random.nextFloat() * 440 - 20,
                    random.nextFloat() * 530 - 30,
                    0.2f + random.nextFloat() * 0.8f,
                    random.nextFloat() * 360,
                    random.nextFloat() * 6.28f,
                ),
            )
        }
    }

    fun push(dx: Float) {
        // For example, dx = 50 adds 1.4, and repeated pushes saturate at ±2.
        pushedWind = (pushedWind + dx * 0.028f).coerceIn(-2f, 2f)
    }

    fun step(
        dt: Float,
        time: Float,
        requestedCount: Int,
        requestedStyle: ChimeStyle,
        reduced: Boolean,
        onRing: (Int, Float) -> Unit,
    ) {
        if (style != requestedStyle) {
            style = requestedStyle
            repeat(count) { i ->
                clapper[i] = angle[i]
                clapperVelocity[i] = velocity[i]
                contact[i] = false
                ringing[i] = 0f
                // Setting lastRing to time - 0.9 means another wind ring needs 0.35 s more, since
                // the check requires more than 1.25 s.
                lastRing[i] = time - 0.9f
            }
        }
        val targetCount = requestedCount.coerceIn(1, 6)
        if (targetCount != count) {
            // Only newly added indices are reset, so shrinking and regrowing keeps earlier state
            // for surviving chimes.
            for (i in count until targetCount) {
                angle[i] = sin(i * 1.3f) * 0.025f
                velocity[i] = 0f
                clapper[i] = 0f
                clapperVelocity[i] = 0f
                // time - lastRing starts at 1.5 - 0.12·i: chimes 0–2 exceed 1.25 s and may ring at
                // once, while later ones wait briefly.
                lastRing[i] = time - 1.5f + i * 0.12f
                contact[i] = false
                ringing[i] = 0f
            }
            count = targetCount
        }

        pushedWind *= exp(-dt * 1.25f)
        // The first factor swings between 0.5 and 0.9, so the target stays within about ±1.17.
        val target = (sin(time * 0.18f) * 0.2f + 0.7f) * sin(time * 0.61f + 0.3f) + sin(time * 1.17f) * 0.27f
        wind = target + pushedWind

        // Sub-step the pendulum simulation so large frame times stay stable.
        val subSteps = ceil(dt / 0.025f).toInt().coerceIn(1, 4)
        // For example, dt = 0.06 gives ceil(2.4) = 3 sub-steps of 0.02; any dt over 0.1 is capped
        // at 4 sub-steps, each longer than 0.025.
        val subDt = dt / subSteps
        repeat(subSteps) {
            for (i in 0 until count) {
                val base = when (style) {
                    ChimeStyle.BELL -> 2.2f
                    ChimeStyle.GLASS -> 1.95f
                    ChimeStyle.BAMBOO -> 2.6f
                    ChimeStyle.TUBES -> 2.4f
                }
                val omega = base + i * 0.11f
                val drag = if (style == ChimeStyle.BAMBOO) 0.95f else 0.75f
                // Semi-implicit Euler: velocity is updated first, then angle uses the new
                // velocity. Later chimes get slightly higher frequency and wind load.
                velocity[i] += (-omega * omega * angle[i] - drag * velocity[i] - wind * (0.86f + i * 0.035f)) * subDt
                // The clamp bounds the swing but leaves velocity as it is.
                angle[i] = (angle[i] + velocity[i] * subDt).coerceIn(-0.38f, 0.38f)

                val clapOmega = 3.7f + i * 0.14f
                clapperVelocity[i] += (
                    -clapOmega * clapOmega * clapper[i] -
                        0.85f * clapperVelocity[i] -
                        wind * 1.15f
                    ) * subDt
                clapper[i] += clapperVelocity[i] * subDt

                val relative = clapper[i] - angle[i]
                val relativeVelocity = clapperVelocity[i] - velocity[i]
                // The allowed clapper offset from the body, e.g. 0.055 rad for chime 0 unless the
                // style is GLASS.
                val limit = (if (style == ChimeStyle.GLASS) 0.045f else 0.055f) + i * 0.002f
                // The clapper hits the body: ring on a fresh contact, then bounce back inside the limit.
                if (abs(relative) > limit) {
                    // A ring needs a fresh contact, a relative speed above 0.045, 1.25 s since
                    // this chime rang and 0.24 s since any chime rang.
                    if (!contact[i] && abs(relativeVelocity) > 0.045f && time - lastRing[i] > 1.25f && time - lastSound > 0.24f) {
                        ringing[i] = 1f
                        lastRing[i] = time
                        lastSound = time
                        // The volume for relative speed 0.5 is 0.2 + 0.325 = 0.525, clamped to
                        // 0.18–0.72; the index folds chimes onto three voices.
                        onRing(i % 3, (0.2f + abs(relativeVelocity) * 0.65f).coerceIn(0.18f, 0.72f))
                    }
                    // The clapper is put back on the boundary, and the relative velocity becomes
                    // -0.4 times its old value, a partial bounce.
                    clapper[i] = angle[i] + sign(relative) * limit
                    clapperVelocity[i] = velocity[i] - relativeVelocity * 0.4f
                    contact[i] = true
                } else if (abs(relative) < limit * 0.7f) {
                    contact[i] = false
                }
            }
        }
        // Decay is per frame, not per sub-step; after one second ringing is about 0.1.
        repeat(count) { i -> ringing[i] *= exp(-dt * 2.3f) }

        // This local count shadows the chime count; at most 22 of the 24 leaves move.
        val count = leafCount(reduced)
        repeat(count) { i ->
            val leaf = leaves[i]
            leaf.x += (wind * (9f + leaf.depth * 15f) + sin(time * 0.6f + leaf.phase) * 4f) * dt
            leaf.y += dt * (9f + leaf.depth * 15f)
            leaf.turn += (12f + wind * 18f + leaf.depth * 13f) * dt
            // A leaf that falls out of view respawns just above the top.
            if (leaf.y > 535f || leaf.x < -65f || leaf.x > 465f) {
                leaf.x = random.nextFloat() * 420 - 10
                leaf.y = -20f - random.nextFloat() * 65f
            }
        }
    }

    fun tap(x: Float, y: Float, time: Float, onRing: (Int, Float) -> Unit) {
        // Returns without effect when there are no chimes.
        val nearest = (0 until count).minByOrNull { distanceTo(x, y, it) } ?: return
        val d = distanceTo(x, y, nearest)
        // A tap needs to land within the style's hit radius and has a 0.5 s per-chime cooldown. It
        // ignores the global gap but still sets lastSound, which delays wind rings.
        if (d > shapes.hitRadius(style) || time - lastRing[nearest] < 0.5f) return
        velocity[nearest] += 0.6f
        clapperVelocity[nearest] -= 0.55f
        ringing[nearest] = 1f
        lastRing[nearest] = time
        lastSound = time
        onRing(nearest % 3, 0.6f)
    }

    private fun distanceTo(x: Float, y: Float, i: Int): Float =
        hypot((x - centerX[i]).toDouble(), (y - centerY[i]).toDouble()).toFloat()

    fun drawSupport(c: Canvas, projection: IslandProjection) {
        paint.color = 0x709C9D84.toInt()
        paint.strokeWidth = 0.9f
        repeat(2) { i ->
            projection.project(0.20f + i * 0.60f, 0.22f, 1f, anchor)
            // Each support runs from above the canvas top down to a projected anchor.
            c.drawLine(anchor[0], -30f, anchor[0], anchor[1], paint)
        }
    }

    fun draw(c: Canvas, time: Float, color: Int, reduced: Boolean, projection: IslandProjection) {
        paint.color = 0x458F7F61
        paint.strokeWidth = 0.65f
        repeat(5) { i ->
            val t = (i + 1f) / 6f
            projection.project(0f, t, -21.2f, anchor)
            projection.project(1f, t, -21.2f, edge)
            c.drawLine(anchor[0], anchor[1], edge[0], edge[1], paint)
        }
        drawBreeze(c, time)

        // Bodies and strings shrink to 84% when more than four chimes are shown.
        val compact = if (count > 4) 0.84f else 1f
        repeat(count) { i ->
            projection.project(0.08f + ((i + 0.5f) / count) * 0.84f, 0.53f, -23f, anchor)
            val requestedStringLength = 54f + (i % 3) * 15f
            val stringLength = requestedStringLength * compact
            // This is the body center in canvas coordinates, the unrotated point (0, L) turned by
            // angle, and matches the rotate below. tap relies on it.
            centerX[i] = anchor[0] - sin(angle[i]) * (stringLength + shapes.center(style) * compact)
            centerY[i] = anchor[1] + cos(angle[i]) * (stringLength + shapes.center(style) * compact)
            c.save()
            c.translate(anchor[0], anchor[1])
            c.rotate(angle[i] * 180f / 3.1415927f)
            c.scale(compact, compact)
            // Lengths are divided by compact because the canvas is already scaled.
            c.drawStringToBody(stringLength / compact)
            c.save()
            c.translate(0f, stringLength / compact)
            // The clapper angle is passed relative to the body, in degrees.
            shapes.draw(c, style, color, time, wind, (clapper[i] - angle[i]) * 180f / 3.1415927f, ringing[i], i)
            c.restore()
            if (ringing[i] > 0.06f) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0.55f
                paint.color = Color.argb((ringing[i] * 55).toInt(), 120, 139, 119)
                val y = stringLength / compact + shapes.center(style)
                c.drawArc(-24f, y - 18f, 24f, y + 18f, 195f, 42f, false, paint)
                c.drawArc(-28f, y - 22f, 28f, y + 22f, -45f, 40f, false, paint)
                paint.style = Paint.Style.FILL
            }
            c.restore()
        }

        val count = leafCount(reduced)
        repeat(count) { i ->
            val leaf = leaves[i]
            val size = 2.7f + leaf.depth * 4.6f
            c.save()
            c.translate(leaf.x, leaf.y)
            c.rotate(leaf.turn)
            // The cosine in the x scale narrows and flips the leaf, making it tumble.
            c.scale(cos(time * 0.8f + leaf.phase) * size, size)
            paint.color = mix(color, if (i % 3 == 0) 0xFFC9AE79.toInt() else 0xFF839F7C.toInt(), 0.55f)
            // Alpha is set after color because setting color also replaces alpha; depth 0.2–1
            // gives 145–245.
            paint.alpha = (120 + leaf.depth * 125).toInt()
            c.drawPath(leafPath, paint)
            paint.color = 0x8B71856B.toInt()
            paint.strokeWidth = 0.10f
            c.drawLine(0f, -0.85f, 0f, 1.2f, paint)
            c.restore()
        }
        paint.alpha = 255
    }

    private fun drawBreeze(c: Canvas, time: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.65f
        // Breeze strokes grow more opaque with wind strength, capped at alpha 65.
        paint.color = Color.argb((abs(wind) * 28).toInt().coerceIn(0, 65), 130, 151, 133)
        repeat(3) { i ->
            val t = (time * 0.08f + i * 0.33f) % 1f
            // The strokes travel in the direction of the wind's sign and wrap every 12.5 s.
            val x = if (wind >= 0f) -60f + t * 510f else 460f - t * 510f
            val y = 205f + i * 58f
            path.reset()
            path.moveTo(x, y)
            path.cubicTo(x + 14f, y - 5f, x + 34f, y + 5f, x + 48f, y)
            c.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
    }

    private fun Canvas.drawStringToBody(length: Float) {
        paint.color = 0xBE8F8E79.toInt()
        paint.strokeWidth = 0.75f
        drawLine(0f, 0f, 0f, length, paint)
    }

    private fun leafCount(reduced: Boolean) =
        when {
            preview -> 7
            reduced -> 12
            else -> 22
        }

    /**
     * Blends each RGB channel linearly, with t = 0 giving a; the result is opaque.
     */
    private fun mix(a: Int, b: Int, t: Float): Int =
        Color.rgb(
            (Color.red(a) * (1 - t) + Color.red(b) * t).toInt(),
            (Color.green(a) * (1 - t) + Color.green(b) * t).toInt(),
            (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt(),
        )
}
