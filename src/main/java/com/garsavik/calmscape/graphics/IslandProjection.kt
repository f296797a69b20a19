/*
 * Projects a square of terrain, addressed by (u, v) in 0..1 plus an elevation, into drawing
 * coordinates centred on x 200 and y centerY, using angles from a RainOrbit. project() reads
 * cached sines and cosines, so update() must run after every orbit change, and each public mutator
 * calls it. The projected corners are used to draw the ground slab as a depth-sorted box and to
 * build a surface outline path. They also give a Matrix that maps a 400-unit square onto the top
 * face, and the inverse mapping from screen points back to (u, v).
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import com.garsavik.calmscape.core.RainOrbit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class IslandProjection(
    private val centerY: Float = 292f,
    private val initialPitch: Float = -25f,
    private val initialYaw: Float = 42f,
    private val terrainWidth: Float = 264f,
    private val terrainDepth: Float = 216f,
) {
    val orbit = RainOrbit()
    /**
     * These are radians. The six fields below hold their cosines and sines, which update() keeps
     * in step.
     */
    private var yaw = 0.0
    private var pitch = 0.0
    private var roll = 0.0
    private var cosYaw = 1.0
    private var sinYaw = 0.0
    private var cosPitch = 1.0
    private var sinPitch = 0.0
    private var cosRoll = 1.0
    private var sinRoll = 0.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val matrix = Matrix()
    private val inverse = Matrix()
    /**
     * Unit-square corners as (u, v) pairs: (0,0), (1,0), (1,1), (0,1). They are the source polygon
     * for matrix mapping.
     */
    private val source = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
    private val target = FloatArray(8)
    /**
     * Eight projected box corners, each holding x, y and depth. Indices 0..3 are the top at
     * elevation 0, and 4..7 are the same corners 21 units lower.
     */
    private val points = Array(8) { FloatArray(3) }
    private val order = Array(6) { it }
    /**
     * Each face lists four indices into points: face 0 is the top, face 1 the bottom and faces
     * 2..5 the sides.
     */
    private val faces = arrayOf(
        intArrayOf(0, 1, 2, 3), intArrayOf(4, 7, 6, 5), intArrayOf(0, 4, 5, 1),
        intArrayOf(1, 5, 6, 2), intArrayOf(2, 6, 7, 3), intArrayOf(3, 7, 4, 0),
    )
    private val temp = FloatArray(3)
    /**
     * The top face is treated as seen from above only when pitch is below about -1.4 degrees (sin
     * = -0.025), which excludes near edge-on views.
     */
    val topFacing: Boolean get() = sinPitch < -0.025
    val zoom: Float get() = orbit.zoom

    init {
        update(0f, false)
    }

    fun update(dt: Float, held: Boolean) {
        orbit.step(dt, held)
        // With orbit.yaw at 0, yaw is 42 degrees, about 0.733 rad.
        yaw = (initialYaw + orbit.yaw) * PI / 180.0
        pitch = (initialPitch + orbit.pitch) * PI / 180.0
        roll = orbit.roll * PI / 180.0
        cosYaw = cos(yaw)
        sinYaw = sin(yaw)
        cosPitch = cos(pitch)
        sinPitch = sin(pitch)
        cosRoll = cos(roll)
        sinRoll = sin(roll)
    }

    // Rotates by yaw, pitch and roll, then applies a perspective divide; the depth goes to out[offset + 2] if there is room.
    fun project(u: Float, v: Float, elevation: Float, out: FloatArray, offset: Int = 0) {
        // Centred so that u = 0.5 maps to 0. With the default width, u = 1 gives x = 132.
        val x = (u - 0.5f) * terrainWidth
        val z = (v - 0.5f) * terrainDepth
        val x1 = x * cosYaw + z * sinYaw
        val z1 = -x * sinYaw + z * cosYaw
        val y1 = elevation * cosPitch - z1 * sinPitch
        val z2 = elevation * sinPitch + z1 * cosPitch
        // The camera sits 720 units away: depth z2 = 0 keeps scale equal to zoom, while z2 = 720
        // halves it.
        val scale = 720.0 / (z2 + 720.0) * orbit.zoom
        out[offset] = (200 + (x1 * cosRoll - y1 * sinRoll) * scale).toFloat()
        out[offset + 1] = (centerY - (x1 * sinRoll + y1 * cosRoll) * scale).toFloat()
        if (out.size > offset + 2) out[offset + 2] = z2.toFloat()
    }

    fun local(x: Float, y: Float, elevation: Float): FloatArray? {
        // Edge-on or underside views have no usable surface, so no point is returned.
        if (!topFacing) return null
        for (index in 0 until 4) {
            val source = index * 2
            project(this.source[source], this.source[source + 1], elevation, temp)
            target[source] = temp[0]
            target[source + 1] = temp[1]
        }
        // Screen-to-(u, v) is the inverse of the square-to-quad map. A degenerate quad or a
        // singular matrix returns null.
        if (!matrix.setPolyToPoly(source, 0, target, 0, 4)) return null
        if (!matrix.invert(inverse)) return null
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        // Only points that land inside the unit square count as on the surface.
        return point.takeIf { mapped ->
            mapped.all { it.isFinite() } && point[0] in 0f..1f &&
                point[1] in 0f..1f
        }
    }

    fun rotate(dx: Float, dy: Float) {
        orbit.drag(dx, dy)
        update(0f, true)
    }

    fun twist(degrees: Float, ratio: Float) {
        orbit.twist(degrees, ratio)
        update(0f, true)
    }

    fun flip() {
        orbit.flip()
        update(0f, false)
    }

    fun reset() {
        orbit.reset()
        update(0f, false)
    }

    fun surfaceMatrix(out: Matrix, elevation: Float): Boolean {
        for (index in 0 until 4) {
            val source = index * 2
            project(this.source[source], this.source[source + 1], elevation, temp)
            target[source] = temp[0]
            target[source + 1] = temp[1]
        }
        if (!out.setPolyToPoly(source, 0, target, 0, 4)) return false
        // Pre-scaling makes content drawn in 0..400 units fill the face: local (400, 400) becomes
        // (1, 1) before it maps to the far corner.
        out.preScale(1f / 400f, 1f / 400f)
        return true
    }

    fun drawGround(canvas: Canvas, color: Int, drawShadow: Boolean = true) {
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        if (drawShadow) {
            paint.shader = RadialGradient(
                200f, centerY + 42f, 175f, 0x25484F45, Color.TRANSPARENT,
                Shader.TileMode.CLAMP,
            )
            canvas.save()
            // Squashes the circle to 26% of its height, so the shadow is an ellipse beneath the
            // slab.
            canvas.scale(1f, 0.26f, 200f, centerY + 42f)
            canvas.drawCircle(200f, centerY + 42f, 175f, paint)
            canvas.restore()
            paint.shader = null
        }
        for (index in 0 until 8) {
            val vertex = index % 4 * 2
            // The bottom ring sits 21 units below the top, which gives the slab its thickness.
            val depth = if (index < 4) 0f else -21f
            project(source[vertex], source[vertex + 1], depth, points[index])
        }
        // Farthest faces first, by summed corner depth.
        order.sortByDescending { index ->
            faces[index].sumOf { point -> points[point][2].toDouble() }
        }
        for (face in order) {
            val corners = faces[face]
            path.reset()
            val start = points[corners[0]]
            path.moveTo(start[0], start[1])
            for (index in 1 until 4) {
                val point = points[corners[index]]
                path.lineTo(point[0], point[1])
            }
            path.close()
            // The top is brightened and the bottom darkened most. The sides run from 0.71 for face
            // 2 to 0.785 for face 5.
            paint.color = shade(
                color,
                when (face) {
                    0 -> 1.04f
                    1 -> 0.55f
                    else -> 0.66f + face * 0.025f
                },
            )
            canvas.drawPath(path, paint)
            // Each face gets a thin outline after its fill, and the style is set back to FILL
            // before the next face.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.7f
            paint.color = 0x46676C60
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.FILL
        }
    }

    fun surfacePath(path: Path, elevation: Float) {
        path.reset()
        for (index in 0 until 4) {
            val source = index * 2
            project(this.source[source], this.source[source + 1], elevation, temp)
            if (index == 0) path.moveTo(temp[0], temp[1]) else path.lineTo(temp[0], temp[1])
        }
        path.close()
    }

    private fun shade(color: Int, factor: Float): Int =
        Color.rgb(
            (Color.red(color) * factor).toInt().coerceIn(0, 255),
            (Color.green(color) * factor).toInt().coerceIn(0, 255),
            (Color.blue(color) * factor).toInt().coerceIn(0, 255),
        )
}
