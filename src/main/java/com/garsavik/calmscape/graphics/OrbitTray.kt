package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Matrix
import com.garsavik.calmscape.core.RainOrbit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The 400 x 270 tray that RelaxationView's fire and snow surfaces are drawn on. [orbit] turns it
 * the way IslandProjection turns an island (yaw, then pitch, then roll, then the same 720-unit
 * perspective), and draw and toLocal share one surface-to-world map, so toLocal is its inverse.
 */
internal class OrbitTray {
    val orbit = RainOrbit()
    private val matrix = Matrix()
    /**
     * Row-major 3 x 3 map from surface units to world units, w * (x, y, 1) = map * (u, v, 1). draw
     * hands it to the canvas through [matrix]; toLocal solves it directly.
     */
    private val map = FloatArray(9)

    fun advance(dt: Float, held: Boolean) = orbit.step(dt, held)

    fun flip() = orbit.flip()

    fun reset() = orbit.reset()

    /**
     * Draws [surface] in surface units. Both faces show it, so a flipped tray reads upside down.
     * [clip] keeps what the surface throws past its edges (snow sprays) on the tray.
     */
    fun draw(canvas: Canvas, worldHeight: Float, clip: Boolean, surface: (Canvas) -> Unit) {
        place(worldHeight)
        matrix.setValues(map)
        canvas.save()
        canvas.concat(matrix)
        if (clip) canvas.clipRect(0f, 0f, 400f, 270f)
        surface(canvas)
        canvas.restore()
    }

    /**
     * Maps a world point back to surface units, or null when it lies off the tray or the tray is
     * seen edge-on.
     */
    fun toLocal(x: Float, y: Float, worldHeight: Float): FloatArray? {
        place(worldHeight)
        // Solves map * (u, v, 1) = w * (x, y, 1) for u and v by Cramer's rule.
        val a = map[0] - x * map[6]; val b = map[1] - x * map[7]; val e = x * map[8] - map[2]
        val c = map[3] - y * map[6]; val d = map[4] - y * map[7]; val f = y * map[8] - map[5]
        val det = a * d - b * c
        val point = floatArrayOf((e * d - b * f) / det, (a * f - e * c) / det)
        return point.takeIf { it.all(Float::isFinite) && it[0] in 0f..400f && it[1] in 0f..270f }
    }

    private fun place(worldHeight: Float) {
        val yaw = orbit.yaw * PI.toFloat() / 180f
        // At rest the tray leans back 18 degrees, its far edge at the top.
        val pitch = (18f + orbit.pitch) * PI.toFloat() / 180f
        val roll = orbit.roll * PI.toFloat() / 180f
        // Where one unit along the surface's x and y axes lands: screen x, screen y (down) and
        // depth (farther is larger).
        val turnedY = -sin(yaw) * sin(pitch)
        val ax = cos(yaw) * cos(roll) + turnedY * sin(roll)
        val ay = -cos(yaw) * sin(roll) + turnedY * cos(roll)
        val az = -sin(yaw) * cos(pitch)
        val bx = cos(pitch) * sin(roll)
        val by = cos(pitch) * cos(roll)
        val bz = -sin(pitch)
        // The tray's centre sits at x 200 and 46% of the world height, where the fire's hearth is.
        val centerY = worldHeight * .46f
        row(0, 200f * az / 720f + orbit.zoom * ax, 200f * bz / 720f + orbit.zoom * bx, 200f)
        row(3, centerY * az / 720f + orbit.zoom * ay, centerY * bz / 720f + orbit.zoom * by, centerY)
        row(6, az / 720f, bz / 720f, 1f)
    }

    /**
     * Writes one row for p * X + q * Y + constant, where X and Y are the surface point measured
     * from the tray's centre (200, 135) at 92% size.
     */
    private fun row(offset: Int, p: Float, q: Float, constant: Float) {
        map[offset] = p * .92f
        map[offset + 1] = q * .92f
        map[offset + 2] = constant - .92f * (200f * p + 135f * q)
    }
}
