/*
 * Simulates and draws a snowy platform. Falling flakes are tested against the projected top face,
 * and those that cross it deposit snow into a SnowCover grid and leave a short-lived landing mark.
 * The surface is drawn as four projected side walls, then a vertex-coloured triangle mesh shaded
 * from neighbouring snow depths. Each frame, step should run before drawSurface and drawFlakes,
 * using the same projection and intensity so the same flakes are moved and drawn. The paint, path
 * and scratch arrays are reused by every draw call, and reset rewinds the cover, the landings and
 * the flake heights.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import com.garsavik.calmscape.core.SnowCover
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class SnowIsland(private val preview: Boolean) {
    /**
     * The grid is smallest for preview, medium below API 29, and largest otherwise.
     */
    val cover = SnowCover(
        if (preview) 30 else if (Build.VERSION.SDK_INT < 29) 40 else 60,
        if (preview) 24 else if (Build.VERSION.SDK_INT < 29) 32 else 48
    )

    /**
     * The fixed seed gives the same flake layout on every start.
     */
    private val random = Random(8617)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Scratch outputs for projection.project, reused so no arrays are allocated per frame; only
     * elements 0 and 1 are read here.
     */
    private val point = FloatArray(3)
    private val left = FloatArray(3)
    private val right = FloatArray(3)
    /**
     * Two floats per vertex. Vertex indices are computed as row * stride + column, so they must
     * fit within (columns + 1) * (rows + 1).
     */
    private val vertices = FloatArray((cover.columns + 1) * (cover.rows + 1) * 2)
    private val colors = IntArray(vertices.size / 2)
    /**
     * Each cell becomes two triangles. For cell index i they are (i, i+1, i+stride) and (i+1,
     * i+stride+1, i+stride); with i = 0 that gives 0,1,s and 1,s+1,s. Indices are Shorts, so the
     * vertex count must stay below 32768.
     */
    private val indices = ShortArray(cover.columns * cover.rows * 6).also { output ->
        var cursor = 0
        for (row in 0 until cover.rows) {
            for (column in 0 until cover.columns) {
                val index = row * cover.stride + column
                output[cursor] = index.toShort()
                output[cursor + 1] = (index + 1).toShort()
                output[cursor + 2] = (index + cover.stride).toShort()
                output[cursor + 3] = (index + 1).toShort()
                output[cursor + 4] = (index + cover.stride + 1).toShort()
                output[cursor + 5] = (index + cover.stride).toShort()
                cursor += 6
            }
        }
    }
    /**
     * v picks the top-face row the flake is tested against, and phase spans about 0 to 2π. Every
     * fifth flake (index 1, 6, 11…) is a crystal, with crystal alternating 2, 1, 2…; it is later
     * used as crystals[crystal - 1].
     */
    private val flakes = List(170) {
        Flake(
            random.nextFloat() * 440f - 20f,
            random.nextFloat() * 550f - 160f,
            0.2f + random.nextFloat() * 0.8f,
            0.02f + random.nextFloat() * 0.96f,
            random.nextFloat() * 6.28f,
            if (it % 5 == 1) 1 + it % 2 else 0
        )
    }
    private val crystals = Array(2) { crystalPath(it) }
    /**
     * Kept in birth order, which lets step expire entries from the front; holds at most 24.
     */
    private val landings = ArrayDeque<Landing>()

    /**
     * For intensity 5 this gives 24 in preview, 51 in power save and 98 otherwise. The result must
     * not exceed the 170 flakes.
     */
    private fun count(intensity: Int, powerSave: Boolean): Int {
        if (preview) return 14 + intensity * 2
        return if (powerSave) 26 + intensity * 5 else 38 + intensity * 12
    }

    fun reset() {
        cover.reset()
        landings.clear()
        // Only heights are rescattered, to between -180 and 240; x positions are kept.
        for (flake in flakes) flake.y = random.nextFloat() * 420f - 180f
    }

    fun step(dt: Float, time: Float, intensity: Int, powerSave: Boolean, projection: IslandProjection) {
        // The snow cover evolves only while the top face is visible.
        if (projection.topFacing) cover.step(dt, intensity)
        while (landings.isNotEmpty() && time - landings.first().born > 0.65f) landings.removeFirst()
        for (index in 0 until count(intensity, powerSave)) {
            val flake = flakes[index]
            val previousY = flake.y
            // For example, depth 0.5 at intensity 5 gives 21 + 14 + 9 = 44 units per second;
            // crystals fall at 0.64 of that.
            val speed = 21f + flake.depth * 28f + intensity * 1.8f
            flake.y += speed * dt * if (flake.crystal > 0) 0.64f else 1f
            // Plain flakes drift between -3.5 and 6.5 units per second, and crystals between -7.5
            // and 10.5.
            flake.x += (1.5f + sin(time * 0.6f + flake.phase) * if (flake.crystal > 0) 9f else 5f) * dt
            if (projection.topFacing) {
                // The left and right top-face edges at the flake's v are projected, and the
                // straight line between them stands in for the surface at that row.
                projection.project(0f, flake.v, cover.height(0f, flake.v), left)
                projection.project(1f, flake.v, cover.height(1f, flake.v), right)
                // An edge-on row narrower than 4 px is skipped, which avoids dividing by a
                // near-zero width.
                if (abs(right[0] - left[0]) > 4f) {
                    val u = (flake.x - left[0]) / (right[0] - left[0])
                    if (u in 0f..1f) {
                        // The surface height is linearly interpolated between the two edge points
                        // only, so snow bumps in between are not seen.
                        val surface = left[1] + (right[1] - left[1]) * u
                        // A flake lands only when it crossed the line from above during this
                        // frame.
                        if (previousY < surface && flake.y >= surface) {
                            val landing = projection.local(flake.x, surface, cover.level)
                            if (landing != null) {
                                // At intensity 5 a plain flake adds 0.09 and a crystal 0.144.
                                cover.deposit(
                                    landing[0],
                                    landing[1],
                                    (0.05f + intensity * 0.008f) * if (flake.crystal > 0) 1.6f else 1f
                                )
                                if (landings.size >= 24) landings.removeFirst()
                                landings.add(Landing(landing[0], landing[1], time))
                                respawn(flake)
                                // The flake was just respawned, so the out-of-bounds check is
                                // skipped.
                                continue
                            }
                        }
                    }
                }
            }
            // Bounds are 15 units wider than the spawn range on each side.
            if (flake.y > 530f || flake.x < -35f || flake.x > 435f) respawn(flake)
        }
    }

    private fun respawn(flake: Flake) {
        flake.x = random.nextFloat() * 440f - 20f
        // New flakes start 20 to 130 units above the top.
        flake.y = -20f - random.nextFloat() * 110f
    }

    /**
     * Maps a screen point to surface coordinates at the current snow level through
     * projection.local.
     */
    fun hit(x: Float, y: Float, projection: IslandProjection): FloatArray? = projection.local(x, y, cover.level)

    // 先画平台四周的侧面，再用堆雪网格盖住顶面。
    fun drawSurface(c: Canvas, time: Float, color: Int, projection: IslandProjection) {
        if (!projection.topFacing) return
        // Each side is a band: 25 points along the top edge at snow height, then back along the
        // base at height 0. Sides go v=0, u=1, v=1, u=0 around the rim.
        for (side in 0 until 4) {
            path.reset()
            for (step in 0..24) {
                val t = step / 24f
                val u = when (side) { 0 -> t; 1 -> 1f; 2 -> 1f - t; else -> 0f }
                val v = when (side) { 0 -> 0f; 1 -> t; 2 -> 1f; else -> 1f - t }
                projection.project(u, v, cover.height(u, v), point)
                if (step == 0) path.moveTo(point[0], point[1]) else path.lineTo(point[0], point[1])
            }
            for (step in 24 downTo 0) {
                val t = step / 24f
                val u = when (side) { 0 -> t; 1 -> 1f; 2 -> 1f - t; else -> 0f }
                val v = when (side) { 0 -> 0f; 1 -> t; 2 -> 1f; else -> 1f - t }
                projection.project(u, v, 0f, point)
                path.lineTo(point[0], point[1])
            }
            path.close()
            // Opposite sides share a shade.
            paint.color = if (side % 2 == 0) 0xFFD9E3E1.toInt() else 0xFFBACACB.toInt()
            c.drawPath(path, paint)
        }
        for (row in 0..cover.rows) for (column in 0..cover.columns) {
            val vertex = row * cover.stride + column
            val u = column.toFloat() / cover.columns
            val v = row.toFloat() / cover.rows
            // Mesh vertices use the raw depth at the vertex, while the side walls and flakes use
            // cover.height.
            projection.project(u, v, cover.depth(vertex), point)
            vertices[vertex * 2] = point[0]
            vertices[vertex * 2 + 1] = point[1]
            // At the grid border the clamped index repeats the vertex itself, giving a one-sided
            // difference. For example, a right neighbour of 2 and a left of 0 gives upslope 7.
            val upslope = (cover.depth(row * cover.stride + (column + 1).coerceAtMost(cover.columns)) -
                cover.depth(row * cover.stride + (column - 1).coerceAtLeast(0))) * 3.5f
            val lift = (cover.depth((row + 1).coerceAtMost(cover.rows) * cover.stride + column) -
                cover.depth((row - 1).coerceAtLeast(0) * cover.stride + column)) * 2.5f
            // 由相邻格的雪深差估算明暗。
            val light = (upslope + lift).coerceIn(-18f, 13f)
            val groove = cover.indentation(vertex)
            // Grooves darken red most and blue least, so indentations look bluish. The base colour
            // nudges each channel by 0.07 of its offset; a red of 255 adds about 6.
            colors[vertex] = Color.rgb(
                (241f + light - groove * 8f + (Color.red(color) - 170f) * 0.07f).toInt().coerceIn(0, 255),
                (247f + light - groove * 6.4f + (Color.green(color) - 185f) * 0.07f).toInt().coerceIn(0, 255),
                (246f + light - groove * 4.3f + (Color.blue(color) - 190f) * 0.07f).toInt().coerceIn(0, 255)
            )
        }
        paint.color = Color.WHITE
        // The shader is cleared so drawVertices takes its colours from the per-vertex colours.
        paint.shader = null
        // Android 9 及以下的硬件加速画布上，逐个三角形以三顶点平均色填充，代替顶点着色绘制。
        if (Build.VERSION.SDK_INT < 29 && c.isHardwareAccelerated) {
            // Antialiasing is off while filling, so shared edges of adjacent triangles do not
            // blend into faint seams.
            paint.isAntiAlias = false
            for (index in indices.indices step 3) {
                val first = indices[index].toInt()
                val second = indices[index + 1].toInt()
                val third = indices[index + 2].toInt()
                paint.color = Color.rgb(
                    (Color.red(colors[first]) + Color.red(colors[second]) + Color.red(colors[third])) / 3,
                    (Color.green(colors[first]) + Color.green(colors[second]) + Color.green(colors[third])) / 3,
                    (Color.blue(colors[first]) + Color.blue(colors[second]) + Color.blue(colors[third])) / 3
                )
                path.reset()
                path.moveTo(vertices[first * 2], vertices[first * 2 + 1])
                path.lineTo(vertices[second * 2], vertices[second * 2 + 1])
                path.lineTo(vertices[third * 2], vertices[third * 2 + 1])
                path.close()
                c.drawPath(path, paint)
            }
            // Antialiasing is restored because the landing marks and flakes use the same paint.
            paint.isAntiAlias = true
        } else {
            c.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.size, vertices, 0, null, 0, colors, 0, indices, 0, indices.size, paint)
        }
        for (landing in landings) {
            // progress runs from 0 to 1 over 0.65 s. At 0.325 s the alpha is 50 and the radius is
            // 1.7 times zoom.
            val progress = (time - landing.born) / 0.65f
            projection.project(landing.u, landing.v, cover.height(landing.u, landing.v) + 0.3f, point)
            paint.color = Color.argb(((1f - progress) * 100f).toInt().coerceIn(0, 255), 255, 255, 253)
            c.drawCircle(point[0], point[1], (0.7f + progress * 2f) * projection.zoom, paint)
        }
    }

    fun drawFlakes(c: Canvas, time: Float, intensity: Int, powerSave: Boolean) {
        // This uses the same count as step, so only the moved flakes are drawn.
        val count = count(intensity, powerSave)
        for (index in 0 until count) {
            val flake = flakes[index]
            if (flake.crystal > 0) {
                // Crystal radius ranges from about 4.3 to 7.3 units for depths 0.2 to 1.
                val size = 3.5f + flake.depth * 3.8f
                c.save()
                c.translate(flake.x, flake.y)
                // 晶体缓慢旋转，横向缩放随时间轻微起伏。
                c.rotate(time * (7f + flake.depth * 9f) + flake.phase * 57.3f)
                // The horizontal scale ranges from 0.5 to 1.0.
                val breathing = 0.75f + cos(time * 0.7f + flake.phase) * 0.25f
                c.scale(size * breathing, size)
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                // 深色描边与白色主骨架构成双层轮廓。
                paint.color = 0x74273F50
                // Stroke widths are in unit path space and are multiplied by size through the
                // scale.
                paint.strokeWidth = 0.2f
                c.drawPath(crystals[flake.crystal - 1], paint)
                paint.color = Color.argb((210 + flake.depth * 45f).toInt(), 251, 255, 255)
                paint.strokeWidth = 0.085f
                c.drawPath(crystals[flake.crystal - 1], paint)
                // Resetting the style to FILL also leaves the paint filled for later circles.
                paint.style = Paint.Style.FILL
                c.drawCircle(0f, 0f, 0.1f, paint)
                c.restore()
            } else {
                val size = 0.55f + flake.depth * 1.3f
                // The dark disc, offset and slightly larger, acts as a shadow under the white
                // flake.
                paint.color = Color.argb((80 + flake.depth * 55f).toInt(), 39, 63, 80)
                c.drawCircle(flake.x + 0.2f, flake.y + 0.35f, size + 0.3f, paint)
                paint.color = Color.argb((195 + flake.depth * 60f).toInt(), 250, 255, 255)
                c.drawCircle(flake.x, flake.y, size, paint)
            }
        }
    }

    /**
     * Builds a unit-radius hexagonal crystal whose path is scaled at draw time.
     */
    private fun crystalPath(variant: Int): Path {
        val result = Path()
        fun arm(angle: Float) {
            result.moveTo(0f, 0f)
            result.lineTo(cos(angle), sin(angle))
            // The exact float comparison holds because level iterates these same literals.
            for (level in floatArrayOf(0.43f, 0.72f)) {
                val length = if (level == 0.43f) 0.28f else 0.2f
                for (side in intArrayOf(-1, 1)) {
                    // Each side branch leaves its arm at ±60°, giving pairs at 0.43 (length 0.28)
                    // and 0.72 (length 0.2).
                    val branch = angle + side * PI.toFloat() / 3f
                    result.moveTo(cos(angle) * level, sin(angle) * level)
                    result.lineTo(cos(angle) * level + cos(branch) * length, sin(angle) * level + sin(branch) * length)
                }
            }
        }
        for (step in 0 until 6) arm(step * PI.toFloat() / 3f)
        // Variant 1 adds a hexagon ring of radius 0.38; the seventh point closes it back at angle
        // 0.
        if (variant == 1) for (point in 0 until 7) {
            val angle = point * PI.toFloat() / 3f
            val x = cos(angle) * 0.38f
            val y = sin(angle) * 0.38f
            if (point == 0) result.moveTo(x, y) else result.lineTo(x, y)
        }
        return result
    }

    /**
     * Only x and y change; depth sets the speed, size and alpha of the flake.
     */
    private class Flake(var x: Float, var y: Float, val depth: Float, val v: Float, val phase: Float, val crystal: Int)
    /**
     * u and v are surface coordinates, and born is the step time used for fading.
     */
    private data class Landing(val u: Float, val v: Float, val born: Float)
}
