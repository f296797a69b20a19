/*
 * Draws a field of grass blades that sway over a projected island ground, with the view controlled
 * by rotate, zoom, flip and reset calls that go to the shared projection. Each draw call first
 * advances the projection and paints the ground, then projects every blade root into screen space.
 * Blades are drawn in descending order of their projected third coordinate, so the blade order
 * changes as the view turns. Every blade is one filled leaf shape whose tip and bend follow a sway
 * value built from time, wind intensity and gust.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.sin
import kotlin.random.Random

/**
 * 「风」岛：在投影的地面上绘制随风摆动的草叶。
 * 摆动是两个正弦叠加的连续函数，再加上 gust 偏移。
 */
class WindIsland {
    private val projection = IslandProjection(205f, -30f, 42f, 230f, 210f)
    /**
     * The fixed seed gives every instance the same blade layout.
     */
    private val random = Random(420)

    // 每片草：x、y（0..1）、长度、明暗。
    private val blades = List(1250) {
        floatArrayOf(random.nextFloat(), random.nextFloat(), 10f + random.nextFloat() * 24f, random.nextFloat())
    }
    /**
     * Kept between frames and sorted in place, so each sort starts from the previous frame's
     * order.
     */
    private val order = Array(blades.size) { it }
    /**
     * Filled each frame with the projected root of the blade at the same index.
     */
    private val roots = Array(blades.size) { FloatArray(3) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val point = FloatArray(3)
    private val tip = FloatArray(3)
    private val control = FloatArray(3)

    /** 旋转投影视角。 */
    fun rotate(dx: Float, dy: Float) = projection.rotate(dx, dy)
    fun stop() = projection.twist(0f, 1f)
    /** 缩放，限制在 0.7..1.2。 */
    fun zoom(ratio: Float) {
        // For example, a zoom of 1.0 and a ratio of 1.5 clamps to 1.2, so 1.2 / 1.0 is passed on.
        val target = (projection.zoom * ratio).coerceIn(0.7f, 1.2f)
        projection.twist(0f, target / projection.zoom)
    }
    fun flip() = projection.flip()
    /** 投影回正。 */
    fun reset() = projection.reset()

    fun draw(c: Canvas, time: Float, dt: Float, color: Int, intensity: Int, reduced: Boolean, held: Boolean, gust: Float) {
        projection.update(dt, held)
        projection.drawGround(c, shade(color, 1.1f))
        // 只在顶面朝上时画草。
        if (!projection.topFacing) return

        val bladeCount = blades.size
        for (i in 0 until bladeCount) {
            val blade = blades[i]
            projection.project(blade[0], blade[1], 0f, roots[i])
        }
        // 按深度从远到近排序。
        if (order.size > 1) order.sortWith { a, b -> roots[b][2].compareTo(roots[a][2]) }

        // Intensity 5 gives 0.5, which sets the sway amplitude to 0.12 + 0.5 * 0.4 = 0.32.
        val windSpeed = (intensity.coerceIn(1, 10)) / 10f
        for (i in order) {
            // Reduced mode skips even indices, which halves the number of blades drawn.
            if (reduced && i % 2 == 0) continue
            val blade = blades[i]
            val root = roots[i]
            val scale = blade[2] * (0.7f + 0.3f * blade[1])
            // 两个错频风谐波：根部固定，尖端飘。
            val sway = ((sin(time * (1.1f + windSpeed) - blade[0] * 5f + blade[1] * 3f) +
                sin(time * 2.3f + blade[0] * 9f) * 0.38f) * (0.12f + windSpeed * 0.4f) + 0.15f + gust) * scale
            val lift = sin(time * 1.3f + blade[1] * 8f) * scale * 0.06f
            projection.project(blade[0] + sway / 230f, blade[1] + lift / 210f, scale, tip)
            projection.project(blade[0] + (sway * 0.12f - 1.1f) / 230f,
                blade[1] + lift * 0.3f / 210f, scale * 0.5f, control)

            // Runs from root to tip through one control point and back through a second, which
            // gives a filled blade of some width.
            path.reset()
            path.moveTo(root[0], root[1])
            path.quadTo(control[0], control[1], tip[0], tip[1])
            projection.project(blade[0] + (sway * 0.7f + 1.1f) / 230f,
                blade[1] + lift * 0.6f / 210f, scale * 0.48f, point)
            path.quadTo(point[0], point[1], root[0], root[1])
            path.close()
            paint.style = Paint.Style.FILL
            // The factor runs from 0.62 to 1.30, and shade clamps each channel to 255 on
            // brightening.
            paint.color = shade(color, 0.62f + blade[3] * 0.68f)
            c.drawPath(path, paint)
        }
    }

    private fun shade(color: Int, factor: Float) = Color.rgb(
        (Color.red(color) * factor).toInt().coerceIn(0, 255),
        (Color.green(color) * factor).toInt().coerceIn(0, 255),
        (Color.blue(color) * factor).toInt().coerceIn(0, 255),
    )
}
