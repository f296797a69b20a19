package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import com.garsavik.calmscape.core.ChimeStyle
import kotlin.math.sin

/**
 * One hanging body per [ChimeStyle], drawn with its top at (0, 0) and hanging down +y, the way
 * ChimeCanopy places it at the end of each string. A clapper swings inside or beside the body and
 * carries a small wind sail below it.
 */
internal class ChimeShapes {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    /** Distance from the top of the body to its middle, where taps are tested and rings drawn. */
    fun center(style: ChimeStyle): Float = when (style) {
        ChimeStyle.BELL -> 17f
        ChimeStyle.GLASS -> 18f
        ChimeStyle.BAMBOO -> 24f
        ChimeStyle.TUBES -> 27f
    }

    /** Tap radius around [center]: the body's half height plus a few units of slack. */
    fun hitRadius(style: ChimeStyle): Float = when (style) {
        ChimeStyle.BELL -> 22f
        ChimeStyle.GLASS -> 21f
        ChimeStyle.BAMBOO -> 27f
        ChimeStyle.TUBES -> 30f
    }

    /**
     * [angle] is the clapper's swing relative to the body in degrees; [ringing] (0..1) makes the
     * body shiver and glow. [index] shades neighbouring chimes a little apart.
     */
    fun draw(c: Canvas, style: ChimeStyle, color: Int, time: Float, wind: Float, angle: Float, ringing: Float, index: Int) {
        // A ringing body shivers sideways by at most 0.6 units.
        val shiver = sin(time * 55f + index) * ringing * 0.6f
        val tone = 0.94f + (index % 3) * 0.05f
        val length = center(style) * 2f
        c.save()
        c.translate(shiver, 0f)
        paint.style = Paint.Style.FILL
        when (style) {
            ChimeStyle.BELL -> {
                clapper(c, angle, 30f, 3f, 46f, wind, time, index, mix(color, 0xFF6E5A3C.toInt(), 0.6f))
                paint.color = mix(color, 0xFFB08D57.toInt(), 0.62f, tone)
                c.drawCircle(0f, 2f, 2.2f, paint)
                path.reset(); path.moveTo(-5f, 4f); path.cubicTo(-6f, 14f, -9f, 22f, -14f, 29f)
                path.lineTo(14f, 29f); path.cubicTo(9f, 22f, 6f, 14f, 5f, 4f); path.close()
                c.drawPath(path, paint)
                paint.color = mix(color, 0xFF7D6440.toInt(), 0.6f, tone)
                c.drawRect(-14.5f, 28f, 14.5f, 31f, paint)
            }
            ChimeStyle.GLASS -> {
                paint.color = Color.argb(125, Color.red(color), Color.green(color), Color.blue(color))
                c.drawOval(-11f, 2f, 11f, length - 2f, paint)
                paint.color = Color.argb(150, 255, 255, 250)
                c.drawOval(-6.5f, 6f, -2.5f, 18f, paint)
                clapper(c, angle, 24f, 2.4f, 44f, wind, time, index, Color.argb(200, 226, 238, 236))
            }
            ChimeStyle.BAMBOO -> {
                clapper(c, angle, 26f, 4f, 58f, wind, time, index, mix(color, 0xFF8A6F45.toInt(), 0.7f))
                paint.color = mix(color, 0xFFB9A86A.toInt(), 0.7f, tone)
                path.reset(); path.moveTo(-5.5f, 2f); path.lineTo(5.5f, 2f); path.lineTo(5.5f, length - 5f)
                path.lineTo(-5.5f, length); path.close()
                c.drawPath(path, paint)
                paint.color = mix(color, 0xFF7F7446.toInt(), 0.7f, tone)
                c.drawRect(-6f, 16f, 6f, 18f, paint); c.drawRect(-6f, 34f, 6f, 36f, paint)
            }
            ChimeStyle.TUBES -> {
                clapper(c, angle, 31f, 4.5f, 64f, wind, time, index, mix(color, 0xFF8E8F88.toInt(), 0.6f))
                paint.color = mix(color, 0xFFB8BDBA.toInt(), 0.66f, tone)
                c.drawRoundRect(-3.8f, 1f, 3.8f, length - 1f, 3.8f, 3.8f, paint)
                paint.color = Color.argb(110, 255, 255, 255)
                c.drawRect(-2.2f, 4f, -1.2f, length - 4f, paint)
            }
        }
        if (ringing > 0.06f) {
            // The glow fades with the ring, so a struck body lights up and settles back.
            paint.color = Color.argb((ringing * 70).toInt(), 255, 250, 226)
            c.drawOval(-15f, center(style) - length * 0.5f, 15f, center(style) + length * 0.5f, paint)
        }
        c.restore()
    }

    // The clapper hangs from the top, swings by angle, strikes at strikeY and carries a sail at
    // sailY that flutters with the wind.
    private fun clapper(c: Canvas, angle: Float, strikeY: Float, radius: Float, sailY: Float, wind: Float, time: Float, index: Int, color: Int) {
        c.save()
        c.rotate(angle, 0f, 2f)
        paint.color = 0xBE8F8E79.toInt()
        paint.strokeWidth = 0.6f
        c.drawLine(0f, 2f, 0f, sailY, paint)
        paint.color = color
        c.drawCircle(0f, strikeY, radius, paint)
        c.rotate(wind * 14f + sin(time * 2.7f + index) * 5f, 0f, sailY)
        paint.color = 0xD8EDE4CF.toInt()
        c.drawRect(-3.5f, sailY, 3.5f, sailY + 11f, paint)
        c.restore()
    }

    private fun mix(a: Int, b: Int, t: Float, tone: Float = 1f): Int = Color.rgb(
        ((Color.red(a) * (1 - t) + Color.red(b) * t) * tone).toInt().coerceIn(0, 255),
        ((Color.green(a) * (1 - t) + Color.green(b) * t) * tone).toInt().coerceIn(0, 255),
        ((Color.blue(a) * (1 - t) + Color.blue(b) * t) * tone).toInt().coerceIn(0, 255),
    )
}
