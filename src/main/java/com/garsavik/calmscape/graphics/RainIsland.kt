/*
 * Renders a box 264 wide, 23 tall and 216 deep as a turning 3D slab on a Canvas, with rain on its
 * top face. Every vertex goes through project, which combines fixed default angles with the angles
 * and zoom of orbit. draw advances orbit, paints a floor shadow, then fills and outlines the six
 * faces from farthest to nearest. It then draws seeded rain rings, tap ripples and falling
 * streaks. tap shares the hits queue and the time field with draw, so a tap is stamped with the
 * time of the last drawn frame.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import com.garsavik.calmscape.core.RainOrbit
import kotlin.collections.ArrayDeque
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Draws a perspective slab whose top face shows rain rings and tap ripples. One Paint and one Path
 * are shared by every draw step, so each step sets the style, color and shader it needs; rings
 * build their own path, so a face's outline survives the rings drawn inside it.
 */
class RainIsland {
    /**
     * Public so callers can reach it; draw steps it once per frame, its yaw, pitch and roll add to
     * the default angles, and its zoom multiplies the perspective scale.
     */
    val orbit = RainOrbit()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val ringPath = Path()
    /**
     * Each triple comes from a Random seeded by its index, so the layout is the same every run;
     * [0] places x, [1] places z and offsets the phase, [2] varies speed and line width.
     */
    private val seeds = List(110) { Random(it * 913 + 72).run { floatArrayOf(nextFloat(), nextFloat(), nextFloat()) } }
    /**
     * Each entry holds x, z on the top face and the time of the tap; entries are appended in time
     * order and capped at 32.
     */
    private val hits = ArrayDeque<FloatArray>()
    private var time = 0f; private var last = 0f
    /**
     * The first four corners sit at y 8, which is the top face, and the last four at y -15.
     */
    private val corners = arrayOf(
        floatArrayOf(-132f, 8f, -108f), floatArrayOf(132f, 8f, -108f), floatArrayOf(132f, 8f, 108f),
        floatArrayOf(-132f, 8f, 108f), floatArrayOf(-132f, -15f, -108f), floatArrayOf(132f, -15f, -108f),
        floatArrayOf(132f, -15f, 108f), floatArrayOf(-132f, -15f, 108f)
    )
    /**
     * Each entry lists corner indices in outline order: face 0 is the top, face 1 is the bottom
     * and the rest are sides.
     */
    private val faces = arrayOf(intArrayOf(0, 1, 2, 3), intArrayOf(4, 7, 6, 5), intArrayOf(0, 4, 5, 1), intArrayOf(1, 5, 6, 2), intArrayOf(2, 6, 7, 3), intArrayOf(3, 7, 4, 0))
    private val defaultYaw = 35f
    private val defaultPitch = -12f

    // Rotates by yaw, pitch and roll, then applies perspective; returns screen x, screen y and depth.
    private fun project(x: Float, y: Float, z: Float): FloatArray {
        val yaw = (defaultYaw + orbit.yaw) * Math.PI / 180
        val pitch = (defaultPitch + orbit.pitch) * Math.PI / 180
        val roll = orbit.roll * Math.PI / 180
        val x1 = x * cos(yaw) + z * sin(yaw)
        val z1 = -x * sin(yaw) + z * cos(yaw)
        val y1 = y * cos(pitch) - z1 * sin(pitch)
        val z2 = y * sin(pitch) + z1 * cos(pitch)
        val x2 = x1 * cos(roll) - y1 * sin(roll)
        val y2 = x1 * sin(roll) + y1 * cos(roll)
        // A depth of 0 at zoom 1 gives a scale of 1, so the point lands at (200 + x2, 221 - y2); a
        // depth of 640 halves its offset from that centre.
        val scale = (640.0 / (640.0 + z2)) * orbit.zoom
        return floatArrayOf((200 + x2 * scale).toFloat(), (221 - y2 * scale).toFloat(), z2.toFloat())
    }

    // Maps a screen point back onto the top face and records a ripple there.
    fun tap(x: Float, y: Float) {
        val model = Matrix(); val inverse = Matrix()
        val source = floatArrayOf(-132f, -108f, 132f, -108f, 132f, 108f, -132f, 108f)
        val destination = FloatArray(8)
        // Only the four top corners are projected, because the source quad holds their x, z
        // values.
        repeat(4) { val point = project(corners[it][0], 8f, corners[it][2]); destination[it * 2] = point[0]; destination[it * 2 + 1] = point[1] }
        // Perspective maps a plane projectively, so four corner pairs fix the map exactly; if it
        // is singular, for example with the face seen edge-on, the tap is dropped.
        if (!model.setPolyToPoly(source, 0, destination, 0, 4) || !model.invert(inverse)) return
        val mapped = floatArrayOf(x, y); inverse.mapPoints(mapped)
        if (mapped[0] !in -132f..132f || mapped[1] !in -108f..108f) return
        if (hits.size >= 32) hits.removeFirst(); hits.add(floatArrayOf(mapped[0], mapped[1], time))
    }

    fun draw(c: Canvas, t: Float, color: Int, intensity: Int, simple: Boolean, held: Boolean) {
        // The step passed to orbit is clamped, so a long pause gives at most 0.05 and a time that
        // goes backward gives 0.
        time = t; orbit.step((t - last).coerceIn(0f, .05f), held); last = t
        paint.shader = RadialGradient(205f, 316f, 140f, 0x24727D75, 0, Shader.TileMode.CLAMP)
        // Scaling y by 0.28 about the centre flattens the circle of radius 140 into an ellipse
        // about 78 pixels tall.
        c.save(); c.scale(1f, .28f, 205f, 316f); c.drawCircle(205f, 316f, 140f, paint); c.restore(); paint.shader = null
        val projected = ArrayList<FloatArray>(corners.size)
        for (corner in corners) projected.add(project(corner[0], corner[1], corner[2]))
        // Faces are sorted by summed depth, farthest first, so nearer faces paint over farther
        // ones.
        val order = faces.indices.sortedWith(Comparator { left, right -> faces[right].sumOf { projected[it][2].toDouble() }.compareTo(faces[left].sumOf { projected[it][2].toDouble() }) })
        for (face in order) {
            val points = faces[face]
            path.reset(); points.forEachIndexed { index, point -> if (index == 0) path.moveTo(projected[point][0], projected[point][1]) else path.lineTo(projected[point][0], projected[point][1]) }; path.close()
            // Side faces get slightly different shading, for example face 2 gives 0.77 and face 5
            // gives 0.845.
            val light = when (face) { 0 -> 1.12f; 1 -> .62f; else -> .72f + face * .025f }
            paint.style = Paint.Style.FILL; paint.color = shade(color, light); c.drawPath(path, paint)
            // Clipping keeps the overlays inside this face's outline, and the later restore
            // removes the clip before the outline is stroked.
            c.save(); c.clipPath(path)
            when (face) {
                0 -> {
                    paint.shader = LinearGradient(45f, 130f, 340f, 300f, 0x25FFFFFF, 0x283C737D, Shader.TileMode.CLAMP); c.drawPath(path, paint); paint.shader = null
                    seeds.take(if (simple) 20 else 58).forEachIndexed { index, seed ->
                        val age = (t * (.52f + seed[2] * .3f) + seed[1]) % 1f
                        // A ring shows for the first 55% of each cycle, so an age of 0.275 gives
                        // phase 0.5 and a radius of 9.
                        if (age < .55f) ring(c, -126f + seed[0] * 252f, -102f + seed[1] * 204f, age / .55f, 16f, color)
                        if (index % 7 == 0) { val p = project(-126f + seed[0] * 252f, 8f, -102f + seed[1] * 204f); paint.color = 0x67F5FFFC; paint.strokeWidth = .7f; c.drawLine(p[0], p[1], p[0] + 2f, p[1] - .8f, paint) }
                    }
                    // Hits are kept oldest first, so removal stops at the first one younger than 2
                    // seconds.
                    while (hits.isNotEmpty() && t - hits.first()[2] > 2f) hits.removeFirst()
                    hits.forEach { ring(c, it[0], it[1], ((t - it[2]) / 2f).coerceIn(0f, 1f), 55f, color) }
                }
                else -> repeat(11) { paint.color = 0x12899D94; paint.strokeWidth = .6f; c.drawLine(10f, 150f + it * 19f, 390f, 155f + it * 19f, paint) }
            }
            c.restore(); paint.style = Paint.Style.STROKE; paint.strokeWidth = .7f; paint.color = 0x6861776F; c.drawPath(path, paint); paint.style = Paint.Style.FILL
        }
        // With simple off, an intensity of 2 gives 42 streaks.
        repeat(if (simple) 26 else 30 + intensity * 6) { index ->
            val seed = seeds[index]; val age = (t * (.75f + seed[2] * .45f) + seed[1]) % 1f
            val point = project(-125f + seed[0] * 250f, 8f, -100f + seed[1] * 200f); val y = point[1] - 250f + age * 250f
            // return@repeat skips only this streak; its alpha climbs from 35 towards about 91 as
            // it falls 250 pixels onto its point on the top face.
            if (age >= .94f) return@repeat; paint.color = Color.argb((35 + age * 60).toInt(), 92, 132, 143); paint.strokeWidth = .65f + seed[2] * .6f; c.drawLine(5f + point[0], y, 4f + point[0], y + 10f + seed[2] * 10f, paint)
        }
    }

    private fun ring(c: Canvas, x: Float, z: Float, phase: Float, radius: Float, color: Int) {
        // The extra 1 keeps a ring of phase 0 visible, and its alpha fades to 0 as phase reaches
        // 1.
        val current = radius * phase + 1f; ringPath.reset()
        // There are 37 points at 10 degree steps, so the last point closes the circle; y 8.1 lifts
        // the ring just above the top face.
        for (i in 0..36) { val angle = Math.PI * i / 18.0; val p = project(x + cos(angle).toFloat() * current, 8.1f, z + sin(angle).toFloat() * current); if (i == 0) ringPath.moveTo(p[0], p[1]) else ringPath.lineTo(p[0], p[1]) }
        paint.color = Color.argb(((1f - phase) * 145).toInt(), 240, 255, 249); paint.style = Paint.Style.STROKE; paint.strokeWidth = .9f; c.drawPath(ringPath, paint); paint.style = Paint.Style.FILL
    }
    /**
     * Each channel is scaled and clamped, so 200 times 1.12 gives 224, and any alpha in c is
     * dropped.
     */
    private fun shade(c: Int, f: Float) = Color.rgb((Color.red(c) * f).toInt().coerceIn(0, 255), (Color.green(c) * f).toInt().coerceIn(0, 255), (Color.blue(c) * f).toInt().coerceIn(0, 255))
}
