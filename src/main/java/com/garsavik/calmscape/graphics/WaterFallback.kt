/*
 * Draws a simple water surface: a palette-tinted fill, a faint square grid, six drifting wave
 * lines and fading rings for points fed in through inject(). While attached and visible it reposts
 * itself every 16 ms (33 with powerSave, 80 in previews). When inactive, onDraw returns before
 * posting, and setting active back to true restarts the loop.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View
import com.garsavik.calmscape.core.SceneSettings
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.sin

internal class WaterFallback @JvmOverloads constructor(context: Context, private val preview: Boolean = false) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val wavePath = Path()
    private val waterColors = intArrayOf(0xFF69A6A7.toInt(), 0xFF81AC99.toInt(), 0xFF829FB6.toInt(), 0xFF9B94B0.toInt())
    var settings: SceneSettings = SceneSettings()
    var powerSave = false
    var active = true
        set(value) { field = value; if (value) invalidate() }
    private val ripples = ArrayDeque<FloatArray>()

    // Each ripple is stored as x, y (relative to the view size), start time and strength
    fun inject(x: Float, y: Float, strength: Float) { if (ripples.size >= 80) ripples.removeFirst(); ripples += floatArrayOf(x, y, SystemClock.uptimeMillis().toFloat(), strength); invalidate() }

    override fun onDraw(c: Canvas) {
        if (!active) return
        c.drawColor(waterColors[settings.palette])
        // Width / 7 gives 8 vertical lines, and the rows use the same square cell (only the top row
        // while the width, and with it the cell, is zero).
        val time = SceneFrameClock.nowMillis(); val cell = width / 7f; p.color = Color.argb(38, 222, 239, 219); p.strokeWidth = 1f
        for (i in 0..7) c.drawLine(i * cell, 0f, i * cell, height.toFloat(), p)
        val rows = if (cell > 0f) (height / cell).toInt() else 0; for (i in 0..rows) c.drawLine(0f, i * cell, width.toFloat(), i * cell, p)
        p.style = Paint.Style.STROKE
        repeat(6) { i ->
            val baseY = height * (.5f + i) / 6; wavePath.reset(); wavePath.moveTo(-10f, baseY)
            repeat(21) { xi -> val x = width * xi / 20f; wavePath.lineTo(x, baseY + sin(x / width * 8f + time / 3600f + i) * height * .025f) }
            p.color = Color.argb(28, 243, 255, 239); p.strokeWidth = 2f; c.drawPath(wavePath, p)
        }
        // Because ripples are kept in start order, expiry can stop at the first one younger than
        // 2200 ms.
        while (ripples.isNotEmpty() && time - ripples.first()[2] > 2200f) ripples.removeFirst()
        ripples.forEach { r ->
            val age = (time - r[2]) / 2200f; val radius = width * age * .42f; val alpha = 140 * (1f - age)
            p.color = Color.argb(alpha.toInt(), 236, 255, 242); p.strokeWidth = 1.8f; c.drawCircle(r[0] * width, r[1] * height, radius, p)
            p.color = Color.argb((55f * (1f - age)).toInt(), 43, 101, 107); c.drawCircle(r[0] * width, r[1] * height, max(0f, radius - 3), p)
        }
        p.style = Paint.Style.FILL
        if (isAttachedToWindow && windowVisibility == VISIBLE) postInvalidateDelayed(if (preview) 80L else if (powerSave) 33L else 16L)
    }
}
