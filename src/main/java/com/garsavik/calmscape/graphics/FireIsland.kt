/*
 * Simulates and draws a campfire on an island's top surface. A list of logs, each with energy that
 * warms up, holds and fades over its lifetime, sets a smoothed power level. That power drives a
 * FirePlume and scales every glow, ember and smoke puff. step advances the logs, automatic
 * feeding, power and plume sources, while the draw methods mostly read that state. draw paints the
 * ground patch and coals, then smoke, then logs split by depth around the flame, then rising
 * embers. The wood artwork is decoded lazily once, freed by release, and replaced by a rounded
 * rectangle when it is missing.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.*
import kotlin.random.Random

class FireIsland(
    private val context: Context,
    private val preview: Boolean
) {
    /**
     * Set before decoding, so a failed load is not retried every frame; release clears it so the
     * next draw reloads.
     */
    private var attempted = false
    private var wood: Bitmap? = null
    private var woodBounds: Rect? = null
    private val random = Random.Default
    private val logs = ArrayList<Fuel>(7)
    /**
     * Absolute time of the next automatic feed, on the same clock as the time passed to step.
     */
    private var nextFeed = 8f
    private var power = 0.8f
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    /**
     * Scratch output for projection.project: screen x, screen y and a depth value in index 2,
     * where larger values are drawn first.
     */
    private val point = FloatArray(3)
    private val endA = FloatArray(3)
    private val endB = FloatArray(3)
    private val plume = FirePlume(preview)
    private val plumeRect = RectF()
    /**
     * Twenty darkening filters indexed by burn progress: k falls from 1 at index 0 to 0.24 at
     * index 19. At index 19, red becomes 0.158·R+13.
     */
    private val filters = Array(20) { i ->
        val k = 1f - i / 19f * .76f
        ColorMatrixColorFilter(floatArrayOf(.66f * k,0f,0f,0f,13f, 0f,.52f * k,0f,0f,6f, 0f,0f,.40f * k,0f,2f, 0f,0f,0f,1f,0f))
    }
    /**
     * Turns each pixel grey: every colour channel becomes 0.16·(R+G+B) plus a small warm offset,
     * and alpha is kept.
     */
    private val ashFilter = ColorMatrixColorFilter(floatArrayOf(.16f,.16f,.16f,0f,48f, .16f,.16f,.16f,0f,46f, .16f,.16f,.16f,0f,43f, 0f,0f,0f,1f,0f))
    /**
     * Each triple comes from its own fixed-seed Random, so the scatter repeats exactly. Slices are
     * used as ground specks (0–89), coals (0–24), embers (60–74), log marks (70–78) and smoke
     * (81–84).
     */
    private val seeds = List(90) { i -> Random(i * 311 + 85).let { rnd -> floatArrayOf(rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat()) } }

    init { reset() }

    /**
     * The starter logs are born at −9 and −3, so at time 0 they are already warm: energy warmup is
     * 1 and about 0.93. Their drop-in animation has also finished.
     */
    fun reset() {
        logs.clear()
        logs += Fuel(-9f, 34f, .43f, .43f, -27f, 105f)
        logs += Fuel(-3f, 38f, .56f, .57f, 31f, 112f)
        nextFeed = 8f; power = .8f; plume.reset()
    }

    /**
     * Logs are appended in feed order, so index 0 is the oldest and is dropped to keep at most
     * six. New logs burn 30–45 units, sit at u 0.38–0.62 and v 0.35–0.65, and lie at −38..38°. The
     * next automatic feed follows 24–39 units later after a manual feed, or 30–45 after an
     * automatic one.
     */
    fun feed(time: Float, manual: Boolean = false) {
        if (logs.size >= 6) logs.removeAt(0)
        logs += Fuel(time, 30f + random.nextFloat() * 15f, .38f + random.nextFloat() * .24f,
            .35f + random.nextFloat() * .30f, -38f + random.nextFloat() * 76f, 86f + random.nextFloat() * 31f)
        nextFeed = (if (manual) 24f else 30f) + time + random.nextFloat() * 15f
    }

    fun step(dt: Float, time: Float, intensity: Int, projection: IslandProjection, onAutomaticFeed: () -> Unit) {
        // A log is removed 13 units after its burn ends. Its ash fade reaches 1 at 12 units past
        // the one-unit delay, so the log is fully grey when it disappears.
        logs.removeAll { time - it.born > it.duration + 13f }
        if (time >= nextFeed) { feed(time); onAutomaticFeed() }
        var total = 0.0
        for (log in logs) total += fuelEnergy(log, time)
        // Example: intensity 5 gives a scale of 0.925. A total energy of 2 then gives a target of
        // (0.12+1.3)·0.925 ≈ 1.31.
        val intensityScale = .65f + intensity * .055f
        val target = ((.12f + total.toFloat() * .65f) * intensityScale).coerceAtMost(2.2f)
        // Exponential easing that is independent of frame rate. At dt = 1/60, power moves about 3%
        // of the way to the target.
        power += (target - power) * (1f - exp(-dt * 1.8f))
        updatePlumeBounds(projection)
        plume.clearSources()
        for (log in logs) {
            val energy = fuelEnergy(log, time)
            // Logs that are barely lit or nearly burned out add no plume source.
            if (energy > .015f) {
                projection.project(log.u, log.v, 10f, point)
                // The position is normalised to plumeRect, so a log at the rect's centre becomes
                // (0.5, ~0.5). The radius grows with energy and with the log's length relative to
                // 105.
                plume.source(
                    (point[0] - plumeRect.left) / plumeRect.width(),
                    (point[1] - plumeRect.top) / plumeRect.height(),
                    (.09f + energy * .045f) * log.length / 105f,
                    energy * intensityScale
                )
            }
        }
        plume.step(dt, power)
    }

    /**
     * Energy starts one unit after birth and ramps up over 2.4 units. It holds full strength until
     * 28% of the duration, then eases to zero at the end. Example: with duration 40 at lifeTime
     * 20, t is 0.5 and decay is about 0.78.
     */
    private fun fuelEnergy(log: Fuel, time: Float): Float {
        val local = (time - log.born).coerceAtLeast(0f)
        val lifeTime = local - 1f
        val t = (lifeTime / log.duration).coerceIn(0f, 1f)
        val warmup = smooth(lifeTime / 2.4f)
        val decay = 1f - smooth((t - .28f) / .72f)
        return warmup * decay
    }

    /**
     * Smoothstep on x clamped to 0..1: 0 below, 1 above, with zero slope at both ends.
     */
    private fun smooth(x: Float): Float {
        val t = x.coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    private fun loadArt() {
        if (attempted) return; attempted = true
        // Preview mode decodes at a quarter of the linear resolution, otherwise at half.
        wood = decodeArt("wood-v1.png", if (preview) 4 else 2)?.also { bmp ->
            // Trim the artwork to the bounding box of its visible pixels.
            val pixels = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            var left = bmp.width; var top = bmp.height; var right = 0; var bottom = 0
            for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
                // Pixels with alpha above 24 count as visible.
                if ((pixels[y * bmp.width + x] ushr 24) > 24) {
                    left = minOf(left, x); top = minOf(top, y)
                    right = maxOf(right, x); bottom = maxOf(bottom, y)
                }
            }
            // If no pixel passes, woodBounds stays null and drawLog falls back to a rounded
            // rectangle.
            if (left < right && top < bottom) woodBounds = Rect(left, top, right + 1, bottom + 1)
        }
    }

    /**
     * Any exception while opening or decoding yields null.
     */
    private fun decodeArt(name: String, sample: Int): Bitmap? = runCatching {
        context.assets.open("artwork/$name").use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()

    fun release() {
        wood?.recycle(); wood = null; woodBounds = null; attempted = false; plume.release()
    }

    fun drawAtmosphere(c: Canvas, time: Float, projection: IslandProjection) {
        // Nothing is drawn unless the projection reports the top surface facing the viewer.
        if (!projection.topFacing) return
        projection.project(.5f, .5f, 8f, point)
        // breath swings between 0.84 and 1.0. With power capped at 1.8, alphas stay at or below 28
        // and 43.
        val breath = .92f + .08f * sin(time * 1.7f + sin(time * .63f))
        val visible = power.coerceAtMost(1.8f) * breath
        glow(c, point[0], point[1] - 28f * projection.zoom, 165f * projection.zoom, Color.argb((16f * visible).toInt(), 211, 111, 53))
        // Squashing to 0.28 of the height about the glow centre flattens the second glow into a
        // ground ellipse.
        c.save(); c.scale(1f, .28f, point[0], point[1] + 36f * projection.zoom)
        glow(c, point[0], point[1] + 36f * projection.zoom, 205f * projection.zoom, Color.argb((24f * visible).toInt(), 230, 132, 62))
        c.restore()
    }

    fun draw(c: Canvas, time: Float, color: Int, projection: IslandProjection) {
        if (!projection.topFacing) return
        loadArt()
        // The surface path is filled, then used as a clip so specks and coals stay on the ground.
        projection.surfacePath(path, .15f)
        p.color = Color.rgb(27 + (Color.red(color) * .06f).toInt(), 30 + (Color.green(color) * .055f).toInt(), 37 + (Color.blue(color) * .055f).toInt())
        c.drawPath(path, p); c.save(); c.clipPath(path)
        for ((i, s) in seeds.withIndex()) {
            projection.project(s[0], s[1], .3f, point)
            p.color = if (i % 3 == 0) 0x36554E42 else 0x2AC8B494
            c.drawCircle(point[0], point[1], .4f + s[2] * 1.3f, p)
        }
        projection.project(.5f, .51f, 1f, point)
        // Alpha is 30+35·power, capped at 130. For example, power 0.8 gives 58.
        glow(c, point[0], point[1], 110f * projection.zoom, Color.argb((30f + power * 35f).toInt().coerceAtMost(130), 255, 141, 58))
        for (i in 0 until 25) {
            val s = seeds[i]; projection.project(.24f + s[0] * .52f, .30f + s[1] * .44f, 2f, point)
            // Each coal flickers at its own rate, and the pulse stays within 0..230 alpha.
            val pulse = (55f + power * 60f + sin(time * (1f + s[2]) + i) * 25f).toInt().coerceIn(0, 230)
            p.color = Color.argb(pulse, 246, 113, 43); c.drawOval(point[0]-2f, point[1]-1f, point[0]+2f, point[1]+1f, p)
        }
        c.restore()
        drawSmoke(c, time, projection)
        // Logs behind the fire centre are drawn before the flame, the rest after it.
        projection.project(.5f,.5f,8f,point); val middle = point[2]
        val ordered = logs.sortedByDescending { projection.project(it.u,it.v,8f,point); point[2] }
        for (log in ordered) { projection.project(log.u,log.v,8f,point); if (point[2] >= middle) drawLog(c, log, time, projection) }
        drawFlame(c, time, projection)
        for (log in ordered) { projection.project(log.u,log.v,8f,point); if (point[2] < middle) drawLog(c, log, time, projection) }
        val embers = if (preview) 6 else 15
        for (i in 0 until embers) {
            val s = seeds[60 + i]
            // Age loops from 0 to 1 at a per-ember speed, and s[1] staggers the embers' starting
            // phases.
            val age = ((time * (.17f + s[2] * .16f)) + s[1]) % 1f
            projection.project(.43f + s[0] * .14f, .48f, 8f, point)
            // Sideways spread grows with age squared, plus a sinusoidal waver that also widens
            // with age.
            val x = point[0] + (s[0]-.5f) * age * age * 28f * projection.zoom + sin(time * 1.2f + i) * age * 10f * projection.zoom
            val y = point[1] - (55f + power * 85f) * age * projection.zoom
            // Alpha fades as (1−age)^1.5, scaled by power capped at 1.3.
            p.color = Color.argb(((1f - age).pow(1.5f) * 112f * power.coerceAtMost(1.3f)).toInt().coerceIn(0,255), 255, 177, 74)
            p.strokeWidth = .55f * projection.zoom; c.drawLine(x,y,x-.7f*projection.zoom,y+2f*projection.zoom,p)
            c.drawCircle(x,y,(.5f+s[2]*.7f)*projection.zoom,p)
        }
    }

    private fun drawLog(c: Canvas, log: Fuel, time: Float, projection: IslandProjection) {
        // place goes from 0 to 1 over 1.1 units and drives the drop-in. ash goes from 0 to 1 over
        // 12 units after the burn ends.
        val local = (time - log.born).coerceAtLeast(0f); val place = smooth(local / 1.1f)
        val lifeTime = local - 1f; val life = (lifeTime / log.duration).coerceIn(0f, 1f)
        val ash = ((lifeTime - log.duration) / 12f).coerceIn(0f, 1f)
        // A new log drops in from above while rotating into its resting angle.
        val u = log.u + .28f * (1f - place); val v = log.v - .17f * (1f - place)
        // The log starts 163 units up, shifted in u and v and rotated 95° more, then falls
        // quadratically to a height of 8.
        val height = 8f + 155f * (1f - place).pow(2)
        val angle = (log.angle + 95f * (1f - place)) * PI.toFloat() / 180f
        // dx and dy offset each end from the log's centre, and the visible length shrinks to half
        // as ash reaches 1.
        val visibleLength = log.length * (1f - ash * .5f)
        val dx = cos(angle) * visibleLength / 528f; val dy = sin(angle) * visibleLength / 432f
        projection.project(u-dx, v-dy, height, endA); projection.project(u+dx, v+dy, height, endB)
        val x1 = endA[0]; val x2 = endB[0]; val y1 = endA[1]; val y2 = endB[1]
        val pixelLength = hypot((x2-x1).toDouble(), (y2-y1).toDouble()).toFloat()
        val pixelWidth = (8f * (1f - ash*.45f)) * projection.zoom
        // After the translate and rotate, the log is drawn as an axis-aligned box centred on the
        // origin, pixelLength long and 2·pixelWidth tall.
        c.save(); c.translate((x1+x2)/2f, (y1+y2)/2f); c.rotate(atan2(y2-y1,x2-x1) * 180f / PI.toFloat())
        // Wood darkens with burn progress; for example, life 0.5 selects filter index 9.
        p.color = Color.WHITE; p.colorFilter = filters[(19*life).toInt().coerceIn(0,19)]
        wood?.let { bitmap -> woodBounds?.let { bounds -> c.drawBitmap(bitmap, bounds, RectF(-pixelLength/2f,-pixelWidth,pixelLength/2f,pixelWidth), p) } }
            ?: run { p.color=0xFF79593E.toInt(); c.drawRoundRect(-pixelLength/2f,-pixelWidth,pixelLength/2f,pixelWidth,4f,4f,p) }
        // Glowing streaks follow sin(π·life): zero when placed and when burnt, and alpha 190 at
        // mid-life.
        p.colorFilter = null; val ember = sin(life * PI).toFloat().coerceAtLeast(0f); p.strokeWidth = .8f
        p.color = Color.argb((190 * ember).toInt(), 255, 132, 46)
        for (i in 0 until 7) { val sx = -pixelLength*.4f+i*pixelLength*.12f; val sy=(seeds[70+i][0]-.5f)*pixelWidth; c.drawLine(sx,sy,sx+3f,sy+pixelWidth*.5f,p) }
        if (ash > 0f) {
            wood?.let { bitmap -> woodBounds?.let { bounds ->
                p.color=Color.WHITE; p.colorFilter=ashFilter; p.alpha=(185*ash).toInt()
                c.drawBitmap(bitmap,bounds,RectF(-pixelLength/2,-pixelWidth,pixelLength/2,pixelWidth),p); p.colorFilter=null; p.alpha=255 } }
            // Nine pale ash flecks fade in with ash.
            for (i in 0 until 9) { val s=seeds[70+i]; p.color=Color.argb((130*ash).toInt(),199,194,178)
                c.drawOval(-pixelLength*.42f+i*pixelLength*.1f,-pixelWidth*.7f+s[0]*pixelWidth,-pixelLength*.4f+i*pixelLength*.1f,-pixelWidth*.7f+s[0]*pixelWidth+1.3f,p) }
        }
        c.restore()
    }

    private fun drawFlame(c: Canvas, time: Float, projection: IslandProjection) {
        // The rect is recomputed from this frame's projection, so the plume is placed for the
        // current view.
        updatePlumeBounds(projection)
        val breath = .9f + .1f * sin(time * 1.7f + sin(time * .63f))
        glow(c, plumeRect.centerX(), plumeRect.bottom - plumeRect.height() * .28f, plumeRect.width() * .63f,
            Color.argb((24f * power * breath).toInt().coerceIn(0,58), 255, 164, 60))
        plume.draw(c, plumeRect)
    }

    private fun updatePlumeBounds(projection: IslandProjection) {
        projection.project(.5f, .5f, 8f, point)
        // Example: power 0.8 at zoom 1 gives a 140×162 rect above the base point, extending 30
        // more below it.
        val w = (116f + power * 30f) * projection.zoom; val h = (126f + power * 45f) * projection.zoom
        plumeRect.set(point[0]-w/2f, point[1]-h, point[0]+w/2f, point[1]+30f*projection.zoom)
    }

    private fun drawSmoke(c: Canvas, time: Float, projection: IslandProjection) {
        // Smoke is skipped in preview mode.
        if (preview) return
        projection.project(.5f,.53f,8f,point)
        for (i in 0 until 4) { val s = seeds[81+i]; val a=((time*(.12f+s[0]*.04f))+s[1])%1f
            val x=point[0]+sin(time*.45f+i)*a*18f*projection.zoom
            val y=point[1]-(40f+power*75f)*(.25f+a)*projection.zoom
            // Each puff fades in and out as sin(π·a), with alpha capped at 18.
            glow(c,x,y,(5f+a*14f)*projection.zoom,Color.argb((sin(a*PI)*11*power.coerceAtMost(1.4f)).toInt().coerceIn(0,18),107,105,97))
        }
    }

    private fun glow(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // The radius is clamped to at least 1 for the gradient. The shader is removed after
        // drawing so later fills on the shared Paint use plain colour.
        p.color = Color.WHITE; p.shader = RadialGradient(x,y,r.coerceAtLeast(1f),color,Color.TRANSPARENT,Shader.TileMode.CLAMP)
        c.drawCircle(x,y,r,p); p.shader=null
    }

    /**
     * born is a time on step's clock, duration is the burn length, u and v are the surface
     * position, angle is in degrees, and length is the log's length.
     */
    private data class Fuel(val born: Float, val duration: Float, val u: Float, val v: Float, val angle: Float, val length: Float)
}
