/*
 * Paints one frame of a tide breathing scene onto a Canvas. Layers go back to front: sky, sun,
 * sand, a sea whose edge rises and falls with the breathing phase, glints and ripples clipped to
 * the water, foam, shells, pebbles and, outside previews, cue text. The caller passes size,
 * palette, phase, an accumulated time and the pause state on every frame. One Paint and one Path
 * are shared by all helpers, and line() and shell() reset the Path, so each shape is drawn before
 * the next one is built. Paint fields set by one step carry into the next.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.TideMoment
import com.garsavik.calmscape.core.TidePhase
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Sea colour per palette index. draw() clamps the palette to 0..3, and the same index picks the
 * matching sky and sand colours.
 */
val tideBreathPalettes = intArrayOf(0xFF83AEA6.toInt(), 0xFF86A9C0.toInt(), 0xFFAA9FBE.toInt(), 0xFFB7AE8F.toInt())

class TideBreathPainter(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    // Holds width:height:palette of the last gradient build. No key built in draw() is empty, so
    // the first call always builds the gradients.
    private var cacheKey = ""
    private val skyColors = intArrayOf(0xFFE8EFDF.toInt(), 0xFFE7EDF2.toInt(), 0xFFEDE6EE.toInt(), 0xFFF2ECD9.toInt())
    private val sandColors = intArrayOf(0xFFECE1CA.toInt(), 0xFFEAE2D4.toInt(), 0xFFE7DCD5.toInt(), 0xFFE6D9BC.toInt())
    private lateinit var sky: LinearGradient
    private lateinit var sea: LinearGradient
    private lateinit var sand: LinearGradient

    // Blends a toward b per channel, truncating, and drops alpha, so the result is opaque: a red
    // of 255 blended toward 0 at t = .3 gives 178.
    private fun mix(a: Int, b: Int, t: Float) = Color.rgb(
        (Color.red(a) * (1f - t) + Color.red(b) * t).toInt(),
        (Color.green(a) * (1f - t) + Color.green(b) * t).toInt(),
        (Color.blue(a) * (1f - t) + Color.blue(b) * t).toInt(),
    )

    fun draw(c: Canvas, w: Int, h: Int, palette: Int, phase: TidePhase, time: Float, paused: Boolean, preview: Boolean) {
        val p = palette.coerceIn(0, 3)
        // The local sea and sand are colour ints that shadow the gradient fields, which is why
        // those fields are reached through this.
        val sea = tideBreathPalettes[p]; val sand = sandColors[p]; val key = "$w:$h:$p"
        // Gradients are rebuilt only when the size or palette changes
        if (cacheKey != key) {
            cacheKey = key
            sky = LinearGradient(0f, 0f, 0f, h * .52f, skyColors[p], 0xFFF7F2E6.toInt(), Shader.TileMode.CLAMP)
            this.sea = LinearGradient(0f, h * .49f, 0f, h * .87f, intArrayOf(mix(sea, Color.WHITE, .3f), sea, mix(sea, sand, .45f)), null, Shader.TileMode.CLAMP)
            this.sand = LinearGradient(0f, h * .65f, 0f, h * 1f, sand, mix(sand, Color.WHITE, .28f), Shader.TileMode.CLAMP)
        }
        // unit scales sizes against a 380 by 600 reference (380 by 250 in previews) using the
        // tighter axis: 760 by 900 gives min(2, 1.5) = 1.5.
        val width = w.toFloat(); val height = h.toFloat(); val unit = minOf(width / 380f, height / if (preview) 250f else 600f)
        // The water spans from the horizon at 49% of the height to the crest, which moves with
        // phase.level: a level of 0.5 on a 1000 px tall view puts the crest at 745.
        val horizon = height * .49f; val crest = height * (.65f + phase.level * .19f)
        paint.alpha = 255; paint.style = Paint.Style.FILL; paint.shader = sky; c.drawRect(0f, 0f, width, height, paint)
        val sunX = width * .73f; val sunY = height * .38f; val sunR = 44f * unit
        paint.shader = RadialGradient(sunX, sunY, sunR, intArrayOf(0x99FFFCED.toInt(), 0x00FFFCED), null, Shader.TileMode.CLAMP)
        c.drawCircle(sunX, sunY, sunR, paint); paint.shader = null
        // setColor also replaces alpha, so every alpha here is assigned after its colour.
        paint.color = 0xFFFFF9E7.toInt(); paint.alpha = 190; c.drawCircle(sunX, sunY, 13f * unit, paint)
        paint.color = Color.WHITE; paint.alpha = 30; c.drawOval(width * .06f, horizon - 24f * unit, width * .81f, horizon + 2f * unit, paint)

        paint.alpha = 255; paint.shader = this.sand; c.drawRect(0f, horizon, width, height, paint)
        val foamWidth = 6f * unit
        // This first shoreline, 15 units lower, is filled with a translucent sea-sand blend. The
        // sea drawn over it next leaves a damp band just below the water.
        shoreline(w, horizon, crest + 15f * unit, foamWidth, time); paint.shader = null; paint.color = mix(sea, sand, .66f); paint.alpha = 100; c.drawPath(path, paint)
        // The sea edge uses the same base, amplitude and time as the foam line drawn later, so the
        // foam traces this edge exactly.
        shoreline(w, horizon, crest, foamWidth, time); paint.alpha = 255; paint.shader = this.sea; c.drawPath(path, paint)
        // The clip keeps glints and ripples inside the water. It is lifted by restore() before the
        // foam is drawn.
        c.save(); c.clipPath(path); paint.shader = null
        for (i in 0 until 26) {
            // u runs from 0 at the horizon to 1 at the crest, so glints widen and fade toward the
            // shore: i = 0 has alpha 54 and half width 3 units, i = 25 has alpha 18 and 23 units.
            val u = i / 25f; val n = sin(i * 2.3f + time * .15f) * (3f + 8f * u) * unit
            val halfWidth = (3f + 20f * u) * unit; paint.color = 0xFFFFFAE9.toInt(); paint.alpha = (18 + 36 * (1f - u)).toInt(); paint.strokeWidth = (1f + u) * unit
            c.drawLine(sunX + n - halfWidth, horizon + (crest - horizon) * u, sunX + n + halfWidth, horizon + (crest - horizon) * u, paint)
        }
        for (layer in 1 until 4) {
            // Ripples sit at a quarter, half and three quarters of the way to the crest. Each lags
            // the previous one by 0.8 in time, with alpha 33, 41 and 49.
            val y = horizon + (crest - horizon) * layer / 4f; line(w, y, (2f + layer) * unit, time - layer * .8f)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = (1.6f + layer * .4f) * unit; paint.color = Color.WHITE; paint.alpha = 25 + layer * 8; c.drawPath(path, paint)
        }
        // Foam is drawn unclipped on the crest, as a wide faint stroke and then a thin bright one
        // along the same path.
        c.restore(); line(w, crest, foamWidth, time); paint.shader = null; paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 5f * unit; paint.color = 0xFFF6F6E8.toInt(); paint.alpha = 68; c.drawPath(path, paint)
        paint.strokeWidth = 1.5f * unit; paint.alpha = 200; c.drawPath(path, paint)

        paint.style = Paint.Style.FILL; paint.alpha = 255; shell(c, width * .19f, height * .915f, unit, -18f, sand)
        shell(c, width * .81f, height * .955f, unit * .67f, 32f, sand)
        paint.color = mix(sand, 0xFF9D9A83.toInt(), .42f); paint.alpha = 115
        // Fixed modular arithmetic keeps the pebbles in the same place every frame: i = 1 lands at
        // 168/373 of the width and 94.6% of the height, with radii cycling through .4, .68 and .96
        // units.
        repeat(28) { i -> c.drawCircle((i * 137 + 31) % 373 / 373f * width, height * (.9f + (i * 17 % 37 / 370f)), (.4f + (i % 3) * .28f) * unit, paint) }
        if (!preview) cues(c, w, h, unit, phase, paused, sea)
    }

    // Sums two sines, one cycle and one and a half cycles across the width, drifting in opposite
    // directions over t. The second has 35% of amp, so y strays at most 1.35 × amp from base.
    private fun surfaceY(x: Float, w: Int, base: Float, amp: Float, t: Float) = base + sin(x / w * PI.toFloat() * 2f + t * .2f) * amp + sin(x / w * PI.toFloat() * 3f - t * .13f) * amp * .35f
    private fun line(w: Int, base: Float, amp: Float, t: Float) {
        // Replaces the shared path with a 61-point polyline running from x = 0 to x = w.
        path.reset(); repeat(61) { i ->
            val x = w * i / 60f; val y = surfaceY(x, w, base, amp, t)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
    }

    // Closing up to the horizon makes the filled area the water above the wave.
    private fun shoreline(w: Int, horizon: Float, crest: Float, amp: Float, t: Float) { line(w, crest, amp, t); path.lineTo(w.toFloat(), horizon); path.lineTo(0f, horizon); path.close() }
    private fun shell(c: Canvas, x: Float, y: Float, unit: Float, angle: Float, sand: Int) {
        // The shell is drawn in reference coordinates around its own origin, so translate, rotate
        // (in degrees) and scale place it, and restore() undoes them.
        c.save(); c.translate(x, y); c.rotate(angle); c.scale(unit, unit); paint.shader = null; paint.style = Paint.Style.FILL
        paint.color = 0x2C9F967E; c.drawOval(-8f, -2f, 10f, 5f, paint)
        path.reset(); path.moveTo(0f, 3f); path.cubicTo(-24f, -7f, -10f, -20f, 0f, -17f); path.cubicTo(10f, -20f, 24f, -7f, 0f, 3f); path.close()
        paint.color = mix(sand, Color.WHITE, .6f); c.drawPath(path, paint); paint.style = Paint.Style.STROKE; paint.color = 0x7AB4A78E; paint.strokeWidth = .6f
        // Five ridges fan from the hinge at (0, 2): i = ±2 ends at (±8, -10), 4 lower than the
        // middle one.
        for (i in -2..2) c.drawLine(0f, 2f, i * 4f, -14f + abs(i) * 2f, paint); paint.style = Paint.Style.FILL; c.restore()
    }

    // The title is the phase cue, or the paused message, with a hint beneath. Below come one dot
    // and one short label per TideMoment, 60 units apart starting 90 left of centre, which centres
    // the row when there are four entries.
    private fun cues(c: Canvas, w: Int, h: Int, u: Float, phase: TidePhase, paused: Boolean, sea: Int) {
        paint.shader = null; paint.style = Paint.Style.FILL; paint.alpha = 255; paint.color = mix(sea, 0xFF344B42.toInt(), .7f)
        paint.textAlign = Paint.Align.CENTER; paint.typeface = Typeface.create("serif", Typeface.NORMAL); paint.textSize = 27f * u
        c.drawText(context.getString(if (paused) R.string.tide_paused else phase.moment.cueRes), w * .5f, h * .245f, paint)
        paint.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL); paint.textSize = 11f * u; paint.alpha = 160
        c.drawText(context.getString(if (paused) R.string.tide_paused_hint else R.string.tide_hint), w * .5f, h * .245f + 28f * u, paint)
        TideMoment.entries.forEachIndexed { i, moment ->
            val x = w * .5f - 90f * u + i * 60f * u; val active = phase.moment == moment
            // The active dot stays larger while paused but is brightened only while running.
            paint.color = sea; paint.alpha = if (active && !paused) 235 else 65; c.drawCircle(x, h * .245f + 53f * u, (if (active) 3f else 2f) * u, paint)
            paint.textSize = 10f * u; paint.color = 0xFF52695E.toInt(); paint.alpha = if (active) 200 else 100
            c.drawText(context.getString(moment.shortCueRes), x, h * .245f + 73f * u, paint)
        }
    }
}
