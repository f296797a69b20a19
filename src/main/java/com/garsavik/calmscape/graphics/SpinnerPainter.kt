/*
 * Draws one frame of a spinner toy: a three-lobed body, three bearings that spin with it, a hub,
 * shadows and motion ghosts, and a status caption below. The two top-level helpers give the scale
 * and hub height, which SpinnerView reuses to map touches into the same coordinate space. `draw`
 * works in a unit space centred on the hub. It shares one Paint across all steps, so each step
 * sets shader, style, colour and alpha before drawing. Metal gradients are cached per palette
 * index and rebuilt only when the index changes.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface

import com.garsavik.calmscape.R

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

internal val spinnerPalettes = intArrayOf(0xFF719D91.toInt(), 0xFF819AB4.toInt(), 0xFFB78F98.toInt(), 0xFFB8A176.toInt())

/**
 * Fits a 360-wide design into the view. The design is 370 units tall, or 270 in preview. For
 * example, 1080×1920 gives min(3, 5.19) = 3.
 */
internal fun spinnerScale(w: Int, h: Int, preview: Boolean): Float = minOf(w / 360f, h / if (preview) 270f else 370f)

internal fun spinnerCenterY(h: Int, preview: Boolean): Float = h * if (preview) .53f else .47f

internal class SpinnerPainter(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val body = Path()
    private val matrix = Matrix()
    private lateinit var metal: LinearGradient
    private lateinit var bevel: LinearGradient
    private var palette = -1

    /**
     * Builds the outline once in unit space. There are 181 points in 2° steps, and the last point
     * repeats the first. The radius is 84 + 30·sin(3a), so it ranges from 54 to 114, with lobes at
     * 30°, 150° and 270°.
     */
    init {
        // Three-lobed outline: radius 84 ± 30 around the hub.
        for (i in 0..180) {
            val a = i * PI.toFloat() / 90f
            val rr = 84f + 30f * cos(3f * (a + PI.toFloat() / 2f))
            val x = cos(a.toDouble()).toFloat() * rr
            val y = rr * sin(a.toDouble()).toFloat()
            if (i == 0) {
                body.moveTo(x, y)
            } else {
                body.lineTo(x, y)
            }
        }
        body.close()
    }

    /**
     * Mixes each RGB channel linearly, where t = 0 gives a and t = 1 gives b. The result is always
     * opaque, because the alpha of both inputs is dropped.
     */
    private fun blend(a: Int, b: Int, t: Float): Int {
        val u = 1 - t
        return Color.rgb(
            (Color.red(a) * u + Color.red(b) * t).toInt(),
            (Color.green(a) * u + Color.green(b) * t).toInt(),
            (Color.blue(a) * u + Color.blue(b) * t).toInt(),
        )
    }

    /**
     * `spin` is in radians. `velocity` sets the blur and the caption. `paletteIndex` is clamped
     * into the palette, so out-of-range values reuse the first or last colour.
     */
    fun draw(canvas: Canvas, w: Int, h: Int, paletteIndex: Int, spin: Float, velocity: Float, braking: Boolean, preview: Boolean) {
        val index = paletteIndex.coerceIn(0, spinnerPalettes.lastIndex)
        val base = spinnerPalettes[index]
        // `palette` starts at -1, so the first call always builds `metal` and `bevel` before they
        // are read.
        if (palette != index) {
            palette = index
            metal = LinearGradient(
                -90f, -110f, 105f, 105f,
                intArrayOf(
                    blend(base, 0xFFFFFFFF.toInt(), 0.70f),
                    blend(base, 0xFFFFFFFF.toInt(), 0.22f),
                    base,
                    blend(base, 0xFF000000.toInt(), 0.27f),
                ),
                floatArrayOf(0f, .36f, .62f, 1f), Shader.TileMode.CLAMP,
            )
            bevel = LinearGradient(
                -90f, -110f, 95f, 110f,
                intArrayOf(0xFFF9FFFD.toInt(), blend(base, 0xFFFFFFFF.toInt(), 0.10f), blend(base, 0xFF000000.toInt(), 0.42f)),
                null, Shader.TileMode.CLAMP,
            )
        }
        // The background is painted before the scale check, so a zero-sized view still gets its
        // fill.
        canvas.drawColor(blend(base, 0xFFF6F3EC.toInt(), 0.92f))
        val scale = spinnerScale(w, h, preview)
        if (scale <= 0f) return
        val cx = w * 0.5f
        val cy = spinnerCenterY(h, preview)
        val deg = spin * 180f / PI.toFloat()
        canvas.save()
        canvas.translate(cx, cy)
        // From here on, coordinates are spinner units with the hub at (0,0).
        canvas.scale(scale, scale)

        paint.shader = RadialGradient(0f, 12f, 155f, intArrayOf(0x1490A091, 0x00899D8F), null, Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        canvas.drawCircle(0f, 12f, 155f, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = .6f
        paint.color = blend(base, 0xFFFFFFFF.toInt(), 0.5f)
        paint.alpha = 70
        canvas.drawCircle(0f, 0f, 135f, paint)
        canvas.drawCircle(0f, 0f, 139f, paint)

        // Ghosts appear only above 8 rad/s. At velocity 40, blur is 0.5, and the ghosts trail 15°,
        // 10° and 5° behind the spin direction with alphas 5, 10 and 15, so the farthest one is
        // faintest.
        val blur = (abs(velocity) / 80f).coerceIn(0f, 1f)
        if (blur > .1f) {
            for (i in 3 downTo 1) {
                canvas.save()
                canvas.rotate(deg - sign(velocity) * blur * 10f * i)
                drawBody(canvas, base, ((4 - i) * blur * 10f).toInt())
                canvas.restore()
            }
        }
        // The translation happens before the rotation, so the shadow stays below the body whatever
        // the angle. The four copies sit 9.4 to 4.6 units down, and the closer ones are darker
        // (alpha 8 up to 17).
        for (i in 4 downTo 1) {
            canvas.save()
            canvas.translate(1.5f, 3f + i * 1.6f)
            canvas.rotate(deg)
            drawBody(canvas, 0xFF35473F.toInt(), 8 + (4 - i) * 3)
            canvas.restore()
        }

        canvas.save()
        canvas.rotate(deg)
        // The gradients are counter-rotated by the same angle, so the light direction stays fixed
        // while the shape turns.
        matrix.setRotate(-deg)
        metal.setLocalMatrix(matrix)
        bevel.setLocalMatrix(matrix)
        paint.alpha = 255
        paint.style = Paint.Style.FILL
        // The full-size bevel is drawn first, and the metal at 97.1% size is drawn over it,
        // leaving a thin bevel rim.
        paint.shader = bevel
        canvas.drawPath(body, paint)
        canvas.save()
        canvas.scale(.971f, .971f)
        paint.shader = metal
        canvas.drawPath(body, paint)
        canvas.restore()
        paint.shader = null
        // Setting a colour also resets the alpha, so every alpha assignment in this method follows
        // its colour.
        paint.color = 0xFFFFFFFF.toInt()
        paint.alpha = 50
        paint.strokeWidth = .55f
        paint.style = Paint.Style.STROKE
        canvas.save()
        canvas.scale(.955f, .955f)
        canvas.drawPath(body, paint)
        canvas.restore()
        paint.color = 0xFF3B6557.toInt()
        paint.alpha = 20
        // Draws faint rings at radii 38, 41, … 59, eight in all, since 62 exceeds the limit.
        var radius = 38f
        while (radius <= 61f) {
            canvas.drawCircle(0f, 0f, radius, paint)
            radius += 3f
        }
        // The bearings and hub are drawn in the unrotated frame. The bearings get their positions
        // from `spin` directly.
        canvas.restore()

        for (i in 0 until 3) {
            // At spin 0, the first bearing is at the top (-90°) and the others are at 30° and
            // 150°, which places one in each lobe of the outline.
            val a = spin - PI.toFloat() / 2f + 2f * PI.toFloat() * i / 3f
            bearing(canvas, cos(a.toDouble()).toFloat() * 80f, sin(a.toDouble()).toFloat() * 80f, spin, base)
        }
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        paint.shader = RadialGradient(
            -9f, -12f, 47f,
            intArrayOf(0xFFF9FBF7.toInt(), 0xFFBBC9C3.toInt(), 0xFF637B70.toInt()),
            floatArrayOf(0f, .64f, 1f), Shader.TileMode.CLAMP,
        )
        // The hub covers the centre of the body and the rings. The brake zone in SpinnerView is 35
        // units, just outside this 32-unit disc.
        canvas.drawCircle(0f, 0f, 32f, paint)
        paint.shader = RadialGradient(
            -8f, -10f, 44f,
            intArrayOf(blend(base, 0xFFFFFFFF.toInt(), 0.68f), base, blend(base, 0xFF000000.toInt(), 0.20f)), null, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(0f, 0f, 27.5f, paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = .65f
        paint.color = 0xFFFFFFFF.toInt()
        paint.alpha = 95
        canvas.drawCircle(0f, 0f, 25f, paint)
        paint.alpha = 60
        paint.color = blend(base, 0xFF000000.toInt(), 0.40f)
        paint.strokeWidth = 1.2f
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(-5f, 0f, 5f, 0f, paint)
        // While braking, a ring at radius 36 marks the edge of the brake zone.
        if (braking) {
            paint.color = base
            paint.alpha = 90
            paint.strokeWidth = 2f
            canvas.drawCircle(0f, 0f, 36f, paint)
        }

        // After the restore, the caption is positioned in pixels, and its text size is multiplied
        // by `scale` by hand.
        canvas.restore()
        if (!preview) {
            paint.shader = null
            paint.style = Paint.Style.FILL
            paint.alpha = 255
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            paint.color = blend(base, 0xFF3A5148.toInt(), 0.60f)
            paint.textSize = 14f * scale
            // The caption sits 170 units below the hub but never below 86% of the height. For
            // example, with h = 1920, scale 3 and cy ≈ 902, the result is min(1412, 1651) = 1412.
            val y = min(cy + 170f * scale, h * .86f)
            canvas.drawText(
                context.getString(
                    if (braking) R.string.spinner_braking
                    else if (abs(velocity) > .1f) R.string.spinner_moving
                    else R.string.spinner_idle,
                ),
                cx, y, paint,
            )
            paint.textSize = 10f * scale
            paint.alpha = 155
            canvas.drawText(context.getString(R.string.spinner_hint), cx, y + 24f * scale, paint)
        }
    }

    /**
     * Flat silhouette, used for both the motion ghosts and the shadow stack.
     */
    private fun drawBody(canvas: Canvas, color: Int, alpha: Int) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.alpha = alpha
        canvas.drawPath(body, paint)
    }

    /**
     * (x, y) is the bearing centre in hub-centred units. The eight balls orbit at 0.35 of the
     * spin, so they visibly lag the body's rotation.
     */
    private fun bearing(canvas: Canvas, x: Float, y: Float, spin: Float, base: Int) {
        canvas.save()
        canvas.translate(x, y)
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        paint.shader = RadialGradient(
            -10f, -12f, 45f,
            intArrayOf(0xFFEFF4F1.toInt(), 0xFF9BB0A5.toInt(), 0xFF3C5649.toInt()),
            floatArrayOf(0f, .62f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(0f, 0f, 26f, paint)
        paint.shader = null
        paint.color = 0xFF3E554B.toInt()
        canvas.drawCircle(0f, 0f, 19.8f, paint)
        for (i in 0 until 8) {
            val a = i * PI.toFloat() / 4f + .35f * spin
            val px = cos(a.toDouble()).toFloat() * 15.4f
            val py = sin(a.toDouble()).toFloat() * 15.4f
            paint.color = 0xFFABBAB1.toInt()
            canvas.drawCircle(px, py, 3.1f, paint)
            paint.color = 0xFFE3ECE6.toInt()
            // A small highlight offset up and to the left matches the light direction of the
            // gradients.
            canvas.drawCircle(px - .7f, py - .9f, 1.2f, paint)
        }
        paint.color = 0xFF8D9F95.toInt()
        canvas.drawCircle(0f, 0f, 10.5f, paint)
        paint.color = blend(base, 0xFFF6F3EC.toInt(), 0.90f)
        canvas.drawCircle(0f, 0f, 7f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = .7f
        paint.color = 0xFFFFFFFF.toInt()
        paint.alpha = 130
        canvas.drawCircle(0f, 0f, 24.8f, paint)
        canvas.restore()
    }

}
