/*
 * Renders four animated scenes onto an Android Canvas that is treated as 400 units wide, with the
 * height h passed in on each call. Each scene method first draws a static backdrop through cached.
 * That backdrop is rendered once per height and color into an offscreen bitmap, then bent by a
 * vertex mesh for look parallax and water motion. Time-driven layers are painted on top, placed by
 * the fixed seeds table so every element keeps its place between frames. Artwork, flame and wood
 * sprites load lazily from assets, and whether each one loaded switches many parts between sprite
 * and vector drawing. All helpers share one Paint and one Path, so each helper sets the paint
 * state it needs just before drawing.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import com.garsavik.calmscape.core.GestureSample
import com.garsavik.calmscape.core.HearthLog
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.logPose
import com.garsavik.calmscape.core.shorelineHeight
import com.garsavik.calmscape.core.waveRush
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/** Draws the ocean, fire, chimes and snow scenes. */
class HealingLandscapes(
    private val context: Context,
    private val scene: SceneId,
    private val preview: Boolean,
) {
    /**
     * Sets where the parallax should drift to, while cached eases toward it. x is mapped around
     * 200 to the range -1..1: look(300f, 0f) gives 0.5, and look(500f, 0f) gives 1.5, which is
     * clamped to 1. y is only clamped.
     */
    fun look(x: Float, y: Float) {
        lookTargetX = ((x - 200f) / 200f).coerceIn(-1f, 1f)
        lookTargetY = y.coerceIn(-1f, 1f)
    }

    /**
     * Recenters the parallax target. The scene glides back to rest over the following frames
     * instead of snapping.
     */
    fun centerLook() {
        lookTargetX = 0f
        lookTargetY = 0f
    }
    /**
     * The decoded scene artwork. attemptedArtwork records that loading was tried, so a missing or
     * failing asset is not reopened on every frame while artwork stays null.
     */
    private var artwork: Bitmap? = null
    private var attemptedArtwork = false
    private var flame: Bitmap? = null
    private var attemptedFlame = false
    private var wood: Bitmap? = null
    private var woodBounds: Rect? = null
    private var attemptedWood = false
    /**
     * Shared by every draw call. Filtering smooths the scaled and meshed bitmaps, and helpers
     * overwrite its color, style and shader each time they use it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    /**
     * Offscreen copy of the static scene, rebuilt only when backdropKey no longer matches the
     * current height and color.
     */
    private var backdrop: Bitmap? = null
    private var backdropKey = ""
    /**
     * Loads the scene artwork on the first call only, and afterward returns the cached result,
     * which may be null. Most layout helpers branch on this result.
     */
    private fun art(): Bitmap? {
        if (!attemptedArtwork) {
            attemptedArtwork = true
            // The ocean scene reads its own asset name. Every other scene builds its name from the
            // lowercased SceneId name.
            val key = if (scene == SceneId.OCEAN) "ocean-v3.png" else "${scene.name.lowercase()}-v2.png"
            // Preview decoding sets inSampleSize to 4, which gives a quarter of the width and
            // height. Any exception from opening or decoding becomes null through runCatching, and
            // the vector scene is drawn instead.
            artwork = runCatching { context.assets.open("artwork/$key").use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = if (preview) 4 else 1 }) } }.getOrNull()
        }
        return artwork
    }

    /**
     * Draws the artwork scaled to cover the whole 400 by h area, centered and cropped on the
     * longer side. It returns false when no artwork is loaded, so callers fall through to their
     * vector drawing.
     */
    private fun paintArt(
        c: Canvas,
        h: Float,
        color: Int,
    ): Boolean {
        val b = art() ?: return false
        // Takes the larger of the two ratios so the image covers the area rather than fits inside
        // it. For example, an 800 by 1600 bitmap with h = 900 gives ratios 0.5 and 0.5625. The
        // scale is 0.5625, the image becomes 450 wide, and it starts at x = -25.
        val scale = maxOf(400f / b.width, h / b.height)
        val width = b.width * scale
        val height = b.height * scale
        fill(Color.WHITE)
        c.drawBitmap(b, null, RectF((400f - width) / 2, (h - height) / 2, (400f + width) / 2, (h + height) / 2), paint)
        // A faint wash of the chosen color, at alpha 34, is laid over the artwork only when the
        // color differs from the first entry of relaxationPalettes for this scene.
        if (color != relaxationPalettes(scene)[0]) {
            fill(alphaColor(color, 34))
            c.drawRect(0f, 0f, 400f, h, paint)
        }
        return true
    }

    /**
     * Lazily loads the flame sprite once, under the same try-once rule as art(). A null result
     * sends fire and fireSurface to their vector flames.
     */
    private fun fireLayer(): Bitmap? {
        if (!attemptedFlame) {
            attemptedFlame = true
            flame = runCatching { context.assets.open("artwork/flame-v1.png").use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = if (preview) 4 else 1 }) } }.getOrNull()
        }
        return flame
    }

    /**
     * Converts a fraction of the artwork's height into a canvas y, using the same cover scaling as
     * paintArt so positions line up with painted features. Without artwork it returns h times the
     * fraction. With the 800 by 1600 example and h = 900, fraction 0.5 gives 450.
     */
    private fun artY(
        h: Float,
        fraction: Float,
    ): Float {
        val b = art() ?: return h * fraction
        val height = b.height * maxOf(400f / b.width, h / b.height)
        return (h - height) / 2 + height * fraction
    }

    // Vertical center of the hearth, following the artwork when it is loaded.
    fun fireCenter(h: Float) = if (art() != null) artY(h, 0.542f) - 128 else h * 0.46f
    /**
     * The y at which landed logs settle, passed to logPose. It stays a fixed 112 below fireCenter.
     */
    fun hearthY(h: Float) = fireCenter(h) + 112f

    /**
     * Hit test for the fire opening. The x range is fixed, and the y range follows the artwork
     * through artY, or plain fractions of h when no artwork is loaded.
     */
    fun inFire(
        x: Float,
        y: Float,
        h: Float,
    ) = x in 76f..320f && y <= artY(h, 0.550f) && y >= artY(h, 0.298f)

    /**
     * Recycles every bitmap this class owns and clears the attempted flags. The next draw then
     * reloads the sprites. The empty backdropKey forces the backdrop to be re-rendered.
     */
    fun release() {
        backdrop?.recycle()
        backdrop = null
        sandTexture?.recycle()
        sandTexture = null
        artwork?.recycle()
        artwork = null
        attemptedArtwork = false
        flame?.recycle()
        flame = null
        attemptedFlame = false
        wood?.recycle()
        wood = null
        woodBounds = null
        attemptedWood = false
        backdropKey = ""
    }

    /**
     * 950 fixed sets of four pseudo-random values in 0..1. Scenes read them by fixed index, so
     * glints, embers, flakes and pines keep the same positions across frames and across instances.
     */
    private val seeds =
        List(950) {
            // Each entry gets its own Random seeded from its index, so an entry's values do not
            // depend on how many entries exist.
            val r = Random(it * 937 + 51)
            floatArrayOf(r.nextFloat(), r.nextFloat(), r.nextFloat(), r.nextFloat())
        }
    /**
     * Replaces the alpha of color with a value clamped to 0..255. Callers can then pass animated
     * alphas that swing negative or past 255 without checking.
     */
    private fun alphaColor(
        color: Int,
        alpha: Int,
    ) = Color.argb(
        alpha.coerceIn(0, 255),
        Color.red(color),
        Color.green(color),
        Color.blue(color),
    )

    /**
     * Linear blend between two colors with t clamped to 0..1. The result is always opaque because
     * Color.rgb is used. For example, mixing black and white at t = 0.25 gives 63 per channel,
     * because 63.75 is truncated.
     */
    private fun mix(
        a: Int,
        b: Int,
        t: Float,
    ): Int {
        val u = t.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(a) * (1 - u) + Color.red(b) * u).toInt(),
            (Color.green(a) * (1 - u) + Color.green(b) * u).toInt(),
            (Color.blue(a) * (1 - u) + Color.blue(b) * u).toInt(),
        )
    }

    /**
     * Sets the paint up for a flat solid fill and clears any shader left by gradient or glow.
     * Helpers call this before every plain fill.
     */
    private fun fill(color: Int) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.alpha = Color.alpha(color)
    }

    /**
     * Installs a vertical linear gradient from top to bottom, with the colors spaced evenly
     * because positions are null. The paint is set to opaque white so the shader's own alpha
     * decides transparency. Colors are clamped past either end.
     */
    private fun gradient(
        top: Float,
        bottom: Float,
        vararg colors: Int,
    ) {
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.alpha = 255
        paint.shader = LinearGradient(0f, top, 0f, bottom, colors, null, Shader.TileMode.CLAMP)
    }

    /**
     * Draws one round-capped line. It leaves the paint back in FILL style, but the stroke width
     * and cap stay set for later draws.
     */
    private fun stroke(
        c: Canvas,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        color: Int,
        width: Float,
    ) {
        fill(color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
        c.drawLine(x0, y0, x1, y1, paint)
        // Later fills would outline shapes if the paint were left in STROKE style.
        paint.style = Paint.Style.FILL
    }

    /**
     * Soft light spot: a radial gradient from color at the center to transparent at radius, drawn
     * as a circle. The shader is cleared afterward so the next fill is flat.
     */
    private fun glow(
        c: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        color: Int,
    ) {
        fill(Color.WHITE)
        paint.shader = RadialGradient(x, y, radius, color, Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, radius, paint)
        paint.shader = null
    }

    /**
     * Draws the static backdrop, rendering it first if needed, and then blits it. With artwork,
     * the blit goes through a 24 by 42 mesh whose vertices shift for parallax, for a ripple when
     * warp is set, and on the ocean for the moving waterline. Without artwork the bitmap is simply
     * stretched over the area. The draw lambda only runs when the key changes.
     */
    private fun cached(
        c: Canvas,
        h: Float,
        color: Int,
        warp: Float? = null,
        shoreline: Int = 5,
        draw: Canvas.() -> Unit,
    ) {
        // The key uses the height truncated to an integer, plus the color. warp and shoreline only
        // move the mesh, so they do not cause a re-render.
        val key = "${h.toInt()}-$color"
        if (backdrop == null || backdropKey != key) {
            backdrop?.recycle()
            // The backdrop is rendered at twice the resolution, or once in preview, and the canvas
            // is scaled so draw code keeps working in 400-wide units.
            val scale = if (preview) 1 else 2
            // The pixel height is clamped to 1..4000. Zero or tiny heights still give a valid
            // bitmap, and very tall ones are capped.
            backdrop = Bitmap.createBitmap(400 * scale, (ceil(h).toInt() * scale).coerceIn(1, 4000), Bitmap.Config.ARGB_8888)
            Canvas(backdrop!!).apply { scale(scale.toFloat(), scale.toFloat()); draw() }
            backdropKey = key
        }
        fill(Color.WHITE)
        // Exponential easing: each frame closes 4.5% of the remaining gap. A jump of the target
        // from 0 to 1 gives lookX = 0.045 after one frame and about 0.60 after twenty frames.
        lookX += (lookTargetX - lookX) * 0.045f
        lookY += (lookTargetY - lookY) * 0.045f
        // Vertices are written row by row as x,y pairs, in the order drawBitmapMesh expects:
        // (meshColumns + 1) by (meshRows + 1) points.
        if (art() != null) {
            var i = 0
            for (row in 0..meshRows) {
                for (col in 0..meshColumns) {
                    val x = col * 400f / meshColumns
                    val y = h * row / meshRows
                    val v = y / h
                    // v squared is used so parallax grows toward the bottom. The bottom row moves
                    // 5 times lookX horizontally, while the top row moves 1 times.
                    val deep = v.pow(2)
                    // With warp set, the ripple is nonzero only for v between 0.2 and 0.7. It
                    // peaks at 1.3 where v is 0.45, so the sky and foreground stay still.
                    val ripple = warp?.let { sin(((v - 0.2f) / 0.5f).coerceIn(0f, 1f) * PI).toFloat() * 1.3f } ?: 0f
                    // This factor is zero on every border vertex and 1 at the center. The parallax
                    // and ripple never pull the bitmap's edges inward and expose the canvas.
                    val edge = sin(col.toFloat() / meshColumns * PI).toFloat() * sin(row.toFloat() / meshRows * PI).toFloat()
                    // Ripple phase depends on y, x and warp, so the distortion drifts over time.
                    // Parallax is added, and the sum is scaled by the edge factor.
                    mesh[i++] = x + (sin(y * .035f + (warp ?: 0f) * .7f + x * .012f) * ripple + lookX * (1 + deep * 4f)) * edge
                    // Approximate resting waterline in the ocean artwork, at 0.581 of its height,
                    // with a gentle 8-unit sine along x.
                    val shore = if (scene == SceneId.OCEAN) {
                        sin(x * .005f) * 8f + artY(h, 0.581f)
                    } else 0f
                    // Only the ocean with a warp value moves the water. The backdrop's shoreline
                    // area is shifted toward the live wave front computed by front.
                    val water = if (scene == SceneId.OCEAN && warp != null) {
                        // Gaussian falloff around the shoreline, with width h*0.16. A vertex on
                        // the shore takes the full shift, one at shore + 0.16h takes about 37% of
                        // it, and one 0.32h away takes under 2%.
                        val below = exp(-((y - shore) / (h * 0.16f)).pow(2))
                        (front(x, h, warp, shoreline) - shore) * below
                    } else 0f
                    // The water shift is added outside the edge factor, so it also moves border
                    // vertices near the shore.
                    mesh[i++] = y + edge * (cos(x * .035f + (warp ?: 0f) * .6f + y * .013f) * ripple * .7f + lookY * (1 + deep * 3f)) + water
                }
            }
            // Vertex offset 0 and no per-vertex colors. The mesh covers the whole scaled backdrop.
            c.drawBitmapMesh(backdrop!!, meshColumns, meshRows, mesh, 0, null, 0, paint)
        } else c.drawBitmap(backdrop!!, null, RectF(0f, 0f, 400f, h), paint)
    }

    /**
     * The mesh resolution for the backdrop. Changing it also changes the size of mesh and the loop
     * bounds in cached.
     */
    private val meshColumns = 24
    private val meshRows = 42
    /**
     * Two floats per grid point: 25 * 43 * 2 = 2150 values, which are overwritten each frame.
     */
    private val mesh = FloatArray((meshColumns + 1) * (meshRows + 1) * 2)
    /**
     * The current eased parallax, which moves toward lookTargetX and lookTargetY inside cached.
     */
    private var lookX = 0f
    private var lookY = 0f
    private var lookTargetX = 0f
    private var lookTargetY = 0f

    /**
     * The mean y of the shoreline: shorelineHeight for this height, time and intensity, plus a
     * surge of h*0.028 scaled by waveRush(t).
     */
    fun oceanShore(
        h: Float,
        t: Float,
        intensity: Int,
    ) = shorelineHeight(h, t, intensity) + h * .028f * waveRush(t)

    /**
     * The live wave edge at column x. Two sines with amplitudes 10 and 3.8 move in opposite
     * directions, so the edge stays within 13.8 units of oceanShore.
     */
    private fun front(
        x: Float,
        h: Float,
        t: Float,
        energy: Int,
    ) = oceanShore(h, t, energy) + sin(x * .014f + t * .4f) * 10f + sin(x * .043f - t * .27f) * 3.8f
    /**
     * A 400 by 400 sand grain texture, built on first use inside ocean and recycled by release.
     */
    private var sandTexture: Bitmap? = null
    /**
     * One burst of droplets: where and when it started, and a force multiplier that scales how far
     * the droplets fly.
     */
    private data class Spray(val x: Float, val y: Float, val born: Float, val force: Float)
    private val sprays = ArrayDeque<Spray>()
    /**
     * Queues a burst for drawSprays and snowSurface. strength is clamped to 0.2..1.5.
     */
    fun splash(x: Float, y: Float, t: Float, strength: Float) {
        /**
         * At most 18 bursts are kept. The oldest is dropped before a new one is added.
         */
        if (sprays.size >= 18) sprays.removeFirst()
        sprays += Spray(x, y, t, strength.coerceIn(0.2f, 1.5f))
    }

    /**
     * Draws the ocean. First come the cached sky and sea, then drifting glints and incoming wave
     * lines. Next the beach, clipped to the live wave front, carries sand, marks and a wet band.
     * Foam, crests, small waves, sprays and sun sparkles are drawn last. strength feeds both the
     * shoreline height and the foam lag, and interaction thickens the foam edge.
     */
    fun ocean(
        c: Canvas,
        h: Float,
        t: Float,
        color: Int,
        strength: Int,
        marks: Bitmap?,
        interaction: Float = 0f,
    ) {
        // Vector sky and sea, drawn only when no artwork is loaded.
        val horizon = if (art() != null) artY(h, 0.180f) else 0.28f * h
        // t is passed as warp, so the backdrop ripples and follows the wave front while the bitmap
        // itself is rendered only once.
        cached(c, h, color, t, strength) {
            // With artwork, the vector sky and sea below are skipped entirely.
            if (paintArt(this, h, color)) return@cached
            gradient(
                0f,
                horizon,
                0xfff0e4da.toInt(),
                0xfff9edda.toInt(),
                mix(color, Color.WHITE, 0.76f),
            )
            drawRect(0f, 0f, 400f, h, paint)
            // The vector sun sits a little above the middle of the sky band.
            val sunY = horizon * 0.57f
            glow(this, 280f, sunY, 100f, 0x65ffe8be)
            fill(0xfff8e5bb.toInt())
            drawCircle(280f, sunY, 18f, paint)
            gradient(
                horizon,
                h,
                mix(color, 0xff577e84.toInt(), 0.40f),
                mix(color, 0xff98c9bc.toInt(), 0.45f),
                0xffb8dace.toInt(),
            )
            drawRect(0f, horizon, 400f, h, paint)
            stroke(this, 0f, horizon, 400f, horizon, 0x6beff2dc, 0.8f)
            // Haze where the sea meets the sky.
            glow(this, 285f, horizon + 30f, 130f, 0x25ffe6b6)
        }
        // The mean shoreline sets how far the glints and wave lines travel from the horizon.
        val shore = oceanShore(h, t, strength)
        // Short glints drifting across the water.
        val reefs = if (preview) 22 else 56
        // Glints are fewer in preview. Each one's depth places it between the horizon and the
        // shore.
        for (i in 0 until reefs) {
            val s = seeds[i]
            // Squaring the seed places most glints near the horizon, where they are small, faint
            // and slow.
            val depth = s[1].pow(2)
            val y = horizon + (shore - horizon) * depth
            val span = 480f
            // Glints drift right, faster when nearer, and wrap within a 480-unit span shifted by
            // -40. They enter from x = -40 and leave at 440, so they never pop in on screen.
            val x = (s[0] * span + t * (1.2f + depth * 3f)) % span - 40f
            val sway = sin(t * .5f + i) * depth
            stroke(
                c,
                x,
                y + sway * 2f,
                x + 3f + depth * 30f,
                y + sin(t * .5f + i + .4f) * depth * 2f,
                alphaColor(0xffe1f1da.toInt(), (12 + depth * 31f).toInt()),
                .4f + depth * .6f,
            )
        }
        // Pale wave lines easing in from the horizon toward the shore.
        for (i in 0..2) {
            // Each of the three lines cycles from horizon to shore every 1/0.045, about 22
            // seconds, staggered by a third of the cycle.
            val life = (t * .045f + i / 3f) % 1f
            // The power 0.65 makes lines move quickly away from the horizon and slow down near the
            // shore.
            val y = horizon + (shore - horizon) * life.pow(.65f)
            // The first sample at x = -10 starts the path and later samples extend it every 8
            // units. The lines overhang both edges.
            path.reset(); var x = -10f; while (x <= 410f) { val yy = y + sin(x * .018f + t * .23f + i) * life * 7f; if (x <= -10f) path.moveTo(x, yy) else path.lineTo(x, yy); x += 8f }
            // Alpha follows sin(life*PI), so each line fades in from the horizon and out at the
            // shore.
            fill(alphaColor(0xffeaf4de.toInt(), (sin(life * PI) * 34).toInt()))
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = .6f + life * 1.1f
            c.drawPath(path, paint)
            paint.style = Paint.Style.FILL
        }
        // The beach shape: the wave front traced every 5 units, closed down to the bottom of the
        // screen. It serves as the sand fill and as the clip for the beach details.
        path.reset()
        path.moveTo(-5f, front(-5f, h, t, strength))
        var x = 0f
        while (x <= 405f) { path.lineTo(x, front(x, h, t, strength)); x += 5f }
        path.lineTo(405f, h)
        path.lineTo(-5f, h)
        path.close()
        // A vector sand fill is drawn only without artwork. Otherwise the painted beach shows
        // through.
        if (art() == null) {
            gradient(
                shore,
                h,
                0xffd9c8a9.toInt(),
                0xffe8d9ba.toInt(),
                0xfff0e1c6.toInt(),
            )
            c.drawPath(path, paint)
        }
        // Everything up to the matching restore is clipped to the beach. Sand texture, marks and
        // the wet band stay above the water line.
        c.save()
        c.clipPath(path)
        // Built once. The fixed seed 823 gives the same grain pattern on every run.
        if (sandTexture == null) {
            sandTexture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
            val random = Random(823)
            // 400 * 400 = 160,000 pixels. Each one randomly gets a faint dark or faint light
            // grain.
            val shade = IntArray(160_000) {
                if (random.nextBoolean()) Color.argb(random.nextInt(5, 21), 0x81, 0x6d, 0x4f)
                else Color.argb(random.nextInt(7, 25), 0xff, 0xfc, 0xeb)
            }
            sandTexture!!.setPixels(shade, 0, 400, 0, 0, 400, 400)
            val sand = Canvas(sandTexture!!)
            // All 950 seeds add larger dots over the noise, switched between two tones by the
            // third value.
            seeds.forEach { grain -> fill(if (grain[2] > .5f) 0x15a68b65 else 0x32fff9e9); sand.drawCircle(grain[0] * 400f, grain[1] * 400f, .25f + grain[2] * .5f, paint) }
        }
        fill(Color.WHITE)
        // Over the artwork the texture is only a faint overlay at alpha 24. On the vector beach it
        // is opaque.
        paint.alpha = if (art() != null) 24 else 255
        // The square texture is stretched over the lower 60% of the screen and the clip keeps it
        // on the beach.
        c.drawBitmap(
            sandTexture!!,
            null,
            RectF(0f, h * .40f, 400f, h),
            paint,
        )
        paint.alpha = 255
        // Optional overlay, such as drawn traces, stretched to the full scene and limited to the
        // beach by the clip.
        marks?.let {
            fill(Color.WHITE)
            c.drawBitmap(it, null, RectF(0f, 0f, 400f, h), paint)
        }
        // The front is traced again without closing, so the stroke follows only the waterline.
        path.reset()
        x = -5f
        while (x <= 405f) { val y = front(x, h, t, strength); if (x <= -5f) path.moveTo(x, y) else path.lineTo(x, y); x += 5f }
        fill(0x25a89c81)
        paint.style = Paint.Style.STROKE
        // A 29-wide stroke centered on the front. The clip keeps about half of it, which makes a
        // damp band just above the water.
        paint.strokeWidth = 29f
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        // Drawing after this point may cover the water as well as the beach.
        c.restore()
        // The swell is positive while sin(waveRush*PI) is positive. It is clamped at zero so the
        // foam never thins below its base width.
        val swell = sin(waveRush(t) * PI).toFloat().coerceAtLeast(0f)
        fill(0x67f2ffef)
        paint.style = Paint.Style.STROKE
        // The foam edge reuses the waterline path. At full swell with interaction 1 it is 1.5 + 6
        // + 2 = 9.5 wide.
        paint.strokeWidth = 1.5f + swell * 6f + interaction * 2f
        paint.strokeCap = Paint.Cap.ROUND
        c.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        // Four receding foam lines, staggered by a quarter cycle, each repeating every 1/0.17,
        // about 5.9 seconds.
        repeat(4) { i ->
            val p = (t * .17f + i * .25f) % 1f
            // A line starts at alpha 30 when p = 0 and fades to 0 as p reaches 1.
            val a = (30 * (1f - p)).toInt()
            path.reset()
            var foam = -5f
            while (foam <= 405f) {
                // The shape is taken from the front at an earlier time, lagging by a tenth of
                // strength, and lifted by up to 18 + 12*swell units. The lines trail behind the
                // current edge.
                val y = front(foam, h, t - strength * .10f, strength) - 3f - (18f + swell * 12f) * p
                if (foam <= -5f) path.moveTo(foam, y) else path.lineTo(foam, y)
                foam += 5f
            }
            fill(alphaColor(0xfff9fff4.toInt(), a))
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f + p
            c.drawPath(path, paint)
            paint.style = Paint.Style.FILL
        }
        // Crest droplets use seeds 120 onward, up to index 364 at full count.
        val crestCount = if (preview) 65 else 245
        for (i in 0 until crestCount) {
            // The seed index is offset so crest positions do not line up with the glints that use
            // the first entries.
            val s = seeds[i + 120]
            val spray = s[0] * 410f - 5f
            // Droplets sit just above the front, spread up to 17 + 18*swell units above it by the
            // second seed value.
            val sheet = front(spray, h, t, strength) - (17f + 18f * swell) * s[1] - 2f
            fill(alphaColor(0xfffffceb.toInt(), (22 + s[2] * 125).toInt()))
            c.drawOval(
                spray,
                sheet,
                spray + .8f + s[2] * 3.4f,
                sheet + .5f + s[2] * 2f,
                paint,
            )
        }
        // Small waves traveling across the open sea surface.
        for (i in 0..2) {
            // The three waves are spaced a third of a cycle apart.
            val offset = i / 3f
            // Each wave crosses from horizon to shore every 1/0.132, about 7.6 seconds.
            val p = (t * .132f + offset) % 1f
            val rise = p.pow(1.6f)
            val base = horizon + (shore - horizon) * rise
            val amplitude = 2f + rise * 9f
            // Thickness rises and falls with sin(p*PI), and amplitude grows with rise, so a wave
            // is thickest around mid-travel.
            val thickness = sin(p * PI).toFloat() * amplitude
            path.reset(); x = -8f
            while (x <= 408f) { val y = base + sin(x * .021f + t * .42f + i) * rise * 5f; if (x <= -8f) path.moveTo(x, y) else path.lineTo(x, y); x += 6f }
            fill(alphaColor(0xff1f8d8d.toInt(), (60f * rise).toInt()))
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = thickness * 1.6f
            c.drawPath(path, paint)
            fill(alphaColor(0xffe4fff4.toInt(), (115f * rise).toInt()))
            paint.strokeWidth = .5f + rise * 2.6f
            c.save()
            // The light crest line is drawn over the dark body, shifted up by 60% of the
            // thickness.
            c.translate(0f, -thickness * .6f)
            c.drawPath(path, paint)
            c.restore()
            paint.style = Paint.Style.FILL
        }
        // Draws and ages the splash bursts over the sea in the ocean droplet color and size.
        drawSprays(c, t, snow = false)
        // 17 short sun sparkles spread around a vertical sun column. Their alpha pulses between 4
        // and 24.
        repeat(17) { i ->
            val s = seeds[i + 500]
            val y = horizon + 10f + (shore - horizon) * s[1] * .85f
            val length = 3f + s[1] * 22f
            // With artwork the column is at x = 312. Otherwise it is at x = 280, under the vector
            // sun. Lower sparkles spread wider.
            val center = (if (art() != null) 312f else 280f) + (s[0] - .5f) * (20f + s[1] * 100f)
            stroke(c, center, y, center + length, y, alphaColor(0xffffe8b8.toInt(), (14 + 10 * sin(t * .65f + i)).toInt()), .8f)
        }
        // The small boat and its shadow belong to the vector scene only.
        if (art() == null) {
            fill(0x348d8471)
            val boatY = h * .880f
            c.drawOval(38f, boatY + 3f, 53f, boatY + 7f, paint)
            fill(0xffe2cdb0.toInt())
            c.drawOval(38f, boatY - 1f, 51f, boatY + 5f, paint)
        }
    }

    /**
     * Builds a new closed path: straight sides joined by a cubic top. The control points 10 above
     * top put the curve's peak about 16 units below top, since (2*(top+95) + 6*(top-10))/8 = top +
     * 16.25.
     */
    private fun arch(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) = Path().apply {
        moveTo(left, bottom)
        lineTo(left, top + 95f)
        // Both control points share the height top - 10, which makes a symmetric round arch.
        cubicTo(left, top - 10f, right, top - 10f, right, top + 95f)
        lineTo(right, bottom)
        close()
    }

    /**
     * Draws one log centered at (x, y) along the rotated x axis, with length along the axis and
     * width as half its thickness. The wood sprite is used when it loaded and has visible pixels;
     * otherwise a vector log is drawn. charred, ember and ash, each in 0..1, darken it, add
     * glowing seams and grey it.
     */
    private fun log(
        c: Canvas,
        x: Float,
        y: Float,
        length: Float,
        width: Float,
        angle: Float,
        charred: Float = 0f,
        ember: Float = 0f,
        ash: Float = 0f,
    ) {
        // Both drawing paths must reach c.restore: the sprite branch before its early return, and
        // the vector branch at the end.
        c.save()
        c.translate(x, y)
        c.rotate(angle)
        // The wood sprite decodes at half resolution, or a quarter in preview, and only once.
        if (!attemptedWood) {
            attemptedWood = true
            wood = runCatching {
                context.assets.open("artwork/wood-v1.png").use {
                    BitmapFactory.decodeStream(
                        it,
                        null,
                        BitmapFactory.Options().apply { inSampleSize = if (preview) 4 else 2 },
                    )
                }
            }.getOrNull()
            // Bounds of the sprite's visible pixels, so the transparent
            // margin is not stretched onto the log.
            wood?.let { b ->
                val pixels = IntArray(b.width * b.height)
                b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
                var left = b.width
                var top = b.height
                var right = 0
                var bottom = 0
                // A pixel counts as visible when its alpha, the top byte of the ARGB value, is
                // above 24.
                for (row in 0 until b.height) for (col in 0 until b.width) if (pixels[row * b.width + col] ushr 24 > 24) {
                    left = min(left, col); top = min(top, row); right = max(right, col); bottom = max(bottom, row)
                }
                // With no visible pixel, left stays greater than right and woodBounds stays null,
                // so logs are drawn as vectors.
                if (left < right) woodBounds = Rect(left, top, right + 1, bottom + 1)
            }
        }
        val artwork = wood
        // Both the bitmap and its bounds are needed. Either one missing selects the vector log
        // below.
        if (artwork != null && woodBounds != null) {
            // Charring darkens the sprite itself.
            val burnt = (charred * 15).toInt().coerceIn(0, 15)
            fill(Color.WHITE)
            // charred is mapped onto the 16 precomputed filters. For example, charred 0.5 gives
            // index 7, which keeps 1 - 7/15*0.78, about 64% of each color channel.
            paint.colorFilter = charFilters[burnt]
            // The crop is drawn 2.4 times the width tall, so the sprite's bark can reach past the
            // nominal log thickness.
            c.drawBitmap(artwork, woodBounds, RectF(-length / 2, -width * 1.2f, length / 2, width * 1.2f), paint)
            paint.colorFilter = null
            // Ash is a greyscale copy of the sprite drawn over the log.
            if (ash > 0f) {
                // A zero-saturation matrix turns the same crop grey for the ash layer.
                val fade = ColorMatrix().apply { setSaturation(0f) }
                paint.colorFilter = ColorMatrixColorFilter(fade)
                // Full ash is drawn at alpha 160, so some of the charred wood still shows through.
                paint.alpha = (160 * ash).toInt()
                c.drawBitmap(
                    artwork,
                    woodBounds,
                    RectF(-length / 2, -width * 1.2f, length / 2, width * 1.2f),
                    paint,
                )
                paint.alpha = 255
                paint.colorFilter = null
            }
            // Glowing seams along the log.
            repeat(11) { i ->
                val gx = -length * .42f + i * length * .08f
                // Seam heights come from fixed seeds, so seams do not jump between frames.
                val gy = (seeds[700 + i][0] - .5f) * width
                // Eleven seams spaced 0.08 of the length apart, from -0.42 to 0.38 of it. At ember
                // 0 they are fully transparent.
                stroke(c, gx, gy, gx + 4f, gy + width * .5f, alphaColor(0xffffa04a.toInt(), (210 * ember).toInt()), .5f + ember * .7f)
            }
            // Undoes the translate and rotate before the early return.
            c.restore()
            return
        }
        // Vector log body: a vertical gradient across its thickness, darkened toward grey as
        // charred rises.
        gradient(
            -width,
            width,
            mix(
                0xff96704a.toInt(),
                0xff33312e.toInt(),
                charred
            ),
            mix(
                0xff5b4230.toInt(),
                0xff242725.toInt(),
                charred
            ),
            0xff332e2a.toInt()
        )
        // The corner radius is 40% of the half-thickness, which rounds the ends.
        c.drawRoundRect(-length / 2, -width, length / 2, width, width * .4f, width * .4f, paint)
        // Seven fixed grain lines along the bark.
        repeat(7) { i -> val y = (-width * .75f) + seeds[700 + i][0] * width * 1.5f; stroke(c, -length * .43f, y, length * .41f, y, alphaColor(0xffb18b60.toInt(), 40), .5f) }
        // The cut end: an oval on the right end with four concentric growth rings.
        fill(0xff856b4b.toInt()); c.drawOval(length / 2 - width * .4f, -width, length / 2 + width * .4f, width, paint)
        for (i in 1 until 5) { fill(0x6b483b2d); paint.style = Paint.Style.STROKE; paint.strokeWidth = .7f; c.drawOval(length / 2 - width * .32f * i / 4f, -width * i / 4f, length / 2 + width * .32f * i / 4f, width * i / 4f, paint); paint.style = Paint.Style.FILL }
        // Nine diagonal ember streaks with alpha 195*ember, invisible when ember is 0.
        repeat(9) { i ->
            val x = -length * .43f + i * length * .10f
            stroke(
                c,
                x,
                -width * .65f,
                x + 5f,
                width * .70f,
                alphaColor(0xffff8f39.toInt(), (195 * ember).toInt()),
                .8f + ember * .6f,
            )
        }
        // The ash overlay is a pale rounded box at up to alpha 175.
        if (ash > 0f) {
            fill(alphaColor(0xffc4bfaf.toInt(), (175 * ash).toInt()))
            c.drawRoundRect(-length / 2, -width, length / 2, width, 3f, 3f, paint)
        }
        // A warm rim line along the underside, drawn regardless of burn state.
        stroke(
            c,
            -length * .4f,
            width * .5f,
            length * .4f,
            width * .5f,
            0x96ce672f.toInt(),
            .8f,
        )
        c.restore()
    }

    /**
     * Draws the hearth. The cached wall, mantel and dark opening come first, unless staticOnly
     * stops after them. Then glow and ember bed, flames, three fixed logs, and landed user logs,
     * all clipped to the opening. In-flight logs, the spare wood pile and the dragged log are
     * drawn unclipped afterward. boost adds glow and flame size.
     */
    fun fire(
        c: Canvas,
        h: Float,
        t: Float,
        color: Int,
        intensity: Int,
        boost: Float,
        logs: List<HearthLog>,
        drag: GestureSample?,
        staticOnly: Boolean = false
    ) {
        // All hearth coordinates are offsets from this center, so the layout follows the artwork's
        // fireplace when it is loaded.
        val top = fireCenter(h)
        // The vector mantel outline, wider than the opening.
        val outline = arch(32f, top - 199f, 368f, top + 150f)
        val aLeft: Float; val aTop: Float; val aRight: Float; val aBottom: Float
        // The opening used for clipping: artwork fractions when it is loaded, otherwise fixed
        // offsets from the center.
        if (art() != null) { aTop = artY(h, 0.287f); aBottom = artY(h, 0.545f); aLeft = 74f; aRight = 320f } else { aTop = top - 160f; aBottom = top + 127f; aLeft = 67f; aRight = 333f }
        val opening = arch(aLeft, aTop, aRight, aBottom)
        // The hearth backdrop does not ripple, because no warp is passed.
        cached(c, h, color) {
            if (paintArt(this, h, color)) return@cached
            gradient(
                0f,
                h,
                mix(color, 0xfff2e9dd.toInt(), .82f),
                0xffe4d7c5.toInt(),
                0xffcab79f.toInt(),
            )
            drawRect(0f, 0f, 400f, h, paint)
            repeat(10) { i ->
                val x = i * 46f - 5f
                stroke(
                    this,
                    x,
                    0f,
                    x,
                    h * .73f,
                    0x0e8c7761,
                    .6f,
                )
            }
            gradient(
                h * .71f,
                h,
                0xffcabaa5.toInt(),
                0xffb8a58d.toInt(),
            )
            drawRect(0f, h * .71f, 400f, h, paint)
            repeat(6) { i -> val y = h * .72f + i * 37f; stroke(this, 0f, y, 400f, y, 0x10897359, .7f) }
            glow(this, 200f, top + 100f, 260f, 0x3c9d7a50)
            gradient(
                top - 190f,
                top + 170f,
                0xffd9ccb8.toInt(),
                0xffc2ae95.toInt(),
            )
            drawPath(outline, paint)
            save()
            clipPath(outline)
            // Bricks and speckles are drawn only on the wall between the outline and the opening,
            // not inside the firebox.
            clipOutPath(opening)
            // Eight brick courses 48 apart. Vertical joints shift by half a brick on alternate
            // rows.
            repeat(8) { i -> val y = top - 210f + i * 48f; stroke(this, 15f, y, 385f, y, 0x668f7c65, 1.3f); repeat(6) { j -> val x = j * 76f + (i % 2) * 38f; stroke(this, x, y, x + 2f, y + 47f, 0x5c9c8971, 1f) } }
            // Soot speckles, fewer in preview.
            seeds.take(if (preview) 160 else 650).forEach { s ->
                val x = s[0] * 400f
                val y = top - 210f + s[1] * 390f
                fill(alphaColor(0xff705d45.toInt(), (s[2] * 16).toInt()))
                drawCircle(
                    x,
                    y,
                    .3f + s[2] * .7f,
                    paint,
                )
            }
            restore()
            gradient(
                top - 180f,
                top + 140f,
                0xff292b29.toInt(),
                0xff493b30.toInt(),
                0xff252824.toInt(),
            )
            // The dark firebox interior, drawn after the masonry so nothing covers it.
            drawPath(opening, paint)
            gradient(
                top + 143f,
                top + 166f,
                0xffb7a18a.toInt(),
                0xff8f7962.toInt(),
            )
            // The hearth ledge below the opening, with a light top edge.
            drawRoundRect(21f, top + 143f, 379f, top + 164f, 4f, 4f, paint)
            stroke(
                this,
                24f,
                top + 145f,
                376f,
                top + 145f,
                0xa0e0ceb0.toInt(),
                1f,
            )
        }
        // Lets a caller get only the backdrop, for example for a still frame.
        if (staticOnly) return
        // A slow two-sine flicker between about 0.83 and 0.99 that scales the glows.
        val breathe = .91f + .045f * sin(t * 2.3f) + .035f * sin(t * 4.7f)
        glow(
            c,
            200f,
            top + 70f,
            212f,
            alphaColor(0xffffb75a.toInt(), (20 * breathe + boost * 5).toInt())
        )
        // Paired with the restore after the rising sparks. The whole fire and the landed logs are
        // kept inside the opening.
        c.save()
        c.clipPath(opening)
        glow(
            c,
            200f,
            top + 65f,
            150f,
            alphaColor(0xffff9c36.toInt(), (95 * breathe).toInt())
        )
        fill(0xff302b26.toInt())
        c.drawOval(87f, top + 94f, 316f, top + 133f, paint)
        // 39 embers, each a pulsing glow over a small orange oval. Their alpha varies between 20
        // and 120.
        repeat(39) { i ->
            val s = seeds[i + 300]
            val dX = 92f + s[0] * 220f
            val dY = top + 104f + s[1] * 20f
            glow(
                c,
                dX,
                dY,
                3f + s[2] * 5f,
                alphaColor(0xffff7a2d.toInt(), (50 * sin(t * (s[2] + 1f) + i) + 70).toInt())
            )
            fill(0xffb35b2c.toInt())
            c.drawOval(dX - 2f, dY - 1f, dX + 2f, dY + 1f, paint)
        }
        // The flame sprite is drawn through a waving mesh; without it,
        // vector flames are drawn instead.
        val scale = .80f + .025f * intensity + boost * .11f
        // The sprite flame is warped through its own mesh. The vector branch below is used only
        // when the sprite failed to load.
        val fire = fireLayer()
        if (fire != null) {
            // The flame widens slightly with intensity and boost around the fixed center x = 200.
            val width = 230f + intensity * 1.2f + boost * 8f
            // The height is capped at 214. For example, intensity 4 and boost 0 give scale 0.9 and
            // height 162.9.
            val height = (scale * 181f).coerceAtMost(214f)
            val left = 200f - width / 2; val bottom = top + 118f
            var i = 0
            // Rows run from the flame top, v = 0, to its base, v = 1, which sits at top + 118.
            for (row in 0..flameRows) for (column in 0..flameColumns) {
                val u = column.toFloat() / flameColumns; val v = row.toFloat() / flameRows
                // (1 - v)^1.4 is 1 at the tip and 0 at the base. The tips flicker up to about 7
                // units sideways and 4 vertically, while the base row stays fixed on the logs.
                val rise = (1f - v).pow(1.4f)
                flameVertices[i++] = left + u * width + (sin(t * 4.3f + v * 13f + u * 9f) * 5f + sin(t * 7.1f + u * 17f) * 2f) * rise
                flameVertices[i++] = bottom - height + v * height + sin(t * 5.3f + u * 11f + v * 7f) * rise * 4f
            }
            fill(Color.WHITE)
            // A flicker in opacity clamped to 210..255, so the flame never fades noticeably.
            paint.alpha = (235 + 17 * sin(t * 3.4f) + 3 * sin(t * 8f)).toInt().coerceIn(210, 255)
            // Without per-vertex colors, the whole sprite is drawn with the paint's alpha.
            c.drawBitmapMesh(fire, flameColumns, flameRows, flameVertices, 0, null, 0, paint)
            paint.alpha = 255
        } else repeat(13) { i ->
            val s = seeds[i + 50]
            // 13 tongues spaced 15.5 apart, from x = 105 to 291.
            val base = 105f + i * 15.5f
            val y = top + 114f
            // The base length varies by index through sin squared and flickers with time, and
            // everything is scaled by intensity and boost.
            val length = (65f + 85f * sin(i * 1.13f).pow(2) + sin(t * (s[0] + 1.3f) + i * 2.1f) * 14f) * scale
            val lean = sin(t * (s[1] + .9f) + i * 1.7f) * 14f
            val width = 13f + s[2] * 16f
            path.reset()
            path.moveTo(base - width, y)
            path.cubicTo(
                base - width * 1.7f,
                y - length * .31f,
                base + lean - width * .6f,
                y - length * .60f,
                base + lean,
                y - length
            )
            path.cubicTo(
                base + lean + width * .13f,
                y - length * .72f,
                base + width * 1.4f,
                y - length * .50f,
                base + width,
                y - length * .17f
            )
            path.cubicTo(
                base + width * .8f,
                y + 4f,
                base - width * .6f,
                y + 5f,
                base - width,
                y
            )
            path.close()
            gradient(
                y - length,
                y,
                alphaColor(0xffffdf89.toInt(), 0),
                alphaColor(0xffffce65.toInt(), 95),
                alphaColor(0xffff9a34.toInt(), 175),
                alphaColor(0xffe76024.toInt(), 125)
            )
            c.drawPath(path, paint)
            // The inner, brighter core reuses the same path, squeezed to 35% width and 63% height
            // around the tongue's base.
            c.save()
            c.translate(base, y)
            c.scale(.35f, .63f)
            c.translate(-base, -y)
            gradient(
                y - length,
                y,
                alphaColor(0xffffffd3.toInt(), 0),
                alphaColor(0xffffecab.toInt(), 145),
                alphaColor(0xffffb44d.toInt(), 90)
            )
            c.drawPath(path, paint)
            c.restore()
        }
        // Three fixed logs that are always drawn under the user's logs.
        log(c, 172f, top + 112f, 154f, 13f, -12f)
        log(c, 231f, top + 111f, 145f, 15f, 17f)
        log(c, 201f, top + 93f, 139f, 12f, -3f)
        // Logs that have sat in the hearth for at least 0.85 seconds are drawn with their burn
        // state and scale from logPose, and are hidden once ash reaches 1.
        logs.forEach { stone ->
            val motion = logPose(stone, t, hearthY(h))
            // Logs that have landed burn inside the opening.
            if (t - stone.born >= .85f && motion.ash < 1f) {
                // Scaling about the log's own position shrinks it in place rather than toward the
                // canvas origin.
                c.save(); c.scale(motion.scale, motion.scale, motion.x, motion.y); log(c, motion.x, motion.y, 112f, 11f, motion.angle, motion.charred, motion.ember, motion.ash); c.restore()
            }
        }
        // Eight rising sparks. life cycles 0..1 at a per-spark rate, lifting each spark up to 200
        // units while it fades.
        repeat(8) { i ->
            val s = seeds[620 + i]
            val life = ((s[0] * .07f + .12f) * t + s[1]) % 1f
            glow(
                c,
                118f + s[2] * 160f + sin(t * .8f + i) * 10f,
                top + 77f - life * 200f,
                2f,
                alphaColor(0xffffc971.toInt(), ((1f - life) * 95).toInt())
            )
        }
        // Ends the clip to the opening that began before the glows.
        c.restore()
        // Logs still in flight, younger than 0.85 seconds, are drawn outside the clip with no burn
        // state.
        logs.forEach { stone -> if (t - stone.born < .85f) { val motion = logPose(stone, t, hearthY(h)); log(c, motion.x, motion.y, 112f, 11f, motion.angle) } }
        glow(c, 325f, h * .85f, 64f, 0x224b3120)
        // The spare wood pile at the lower right: three stacked logs angled alternately.
        repeat(3) { i ->
            log(
                c,
                323f,
                h * .85f - i * 12f,
                77f,
                9f,
                if (i % 2 == 0) -8f else 6f,
            )
        }
        // While a drag is active, a log follows the gesture point.
        drag?.let { log(c, it.x, it.y, 105f, 11f, -14f) }
        glow(
            c,
            200f,
            top + 170f,
            140f,
            alphaColor(0xffffbd77.toInt(), (12 * breathe).toInt())
        )
    }

    /**
     * A small fixed-size hearth card drawn in a 400 by 270 area, without a cached backdrop or
     * artwork. It shares the ember, flame mesh, log and spark logic with fire, at its own fixed
     * positions. Each landed log is drawn with its burn state until its ash reaches 1, and each
     * in-flight log is drawn plain.
     */
    fun fireSurface(
        c: Canvas,
        t: Float,
        color: Int,
        intensity: Int,
        boost: Float,
        logs: List<HearthLog>,
    ) {
        fill(0xff241f1c.toInt())
        c.drawRoundRect(20f, 20f, 380f, 250f, 18f, 18f, paint)
        gradient(
            24f,
            248f,
            0xff46352d.toInt(),
            0xff211d1a.toInt(),
            0xff352721.toInt(),
        )
        c.drawRoundRect(25f, 25f, 375f, 245f, 14f, 14f, paint)
        repeat(6) { i -> val y = 41f + i * 31f; stroke(c, 31f, y, 369f, y + sin(i * 1.2 + t * 0.25).toFloat() * 1.2f, 0x238c7965, .7f) }
        // Same flicker curve as fire, so both views pulse the same way.
        val breathe = .91f + .045f * sin(t * 2.3f) + .035f * sin(t * 4.7f)
        glow(
            c,
            200f,
            168f,
            124f,
            alphaColor(0xffff983d.toInt(), (36 * breathe + boost * 8).toInt())
        )
        fill(0xff191715.toInt())
        c.drawOval(67f, 191f, 334f, 231f, paint)
        repeat(29) { i ->
            val s = seeds[300 + i]
            val x = 78f + s[0] * 244f
            val y = 204f + s[1] * 20f
            glow(
                c,
                x,
                y,
                2f + s[2] * 3f,
                alphaColor(0xffff7130.toInt(), (75 + 40 * sin(t * (s[2] + 1f) + i)).toInt())
            )
            fill(0xffb65d2e.toInt())
            c.drawOval(x - 1.6f, y - 1f, x + 1.6f, y + 1f, paint)
        }
        // Flame scale matches fire. The sprite, however, is wider and shorter here, capped at 184.
        val scale = .80f + .025f * intensity + boost * .11f
        val fire = fireLayer()
        if (fire != null) {
            val width = 244f + intensity * .8f + boost * 8f
            // The base row of the flame mesh sits at y = 210 in this layout.
            val height = (scale * 155f).coerceAtMost(184f)
            val left = 200f - width / 2
            var i = 0
            for (row in 0..flameRows) for (column in 0..flameColumns) {
                val u = column.toFloat() / flameColumns; val v = row.toFloat() / flameRows
                val rise = (1f - v).pow(1.4f)
                flameVertices[i++] = left + u * width + (sin(t * 4.3f + v * 13f + u * 9f) * 5f + sin(t * 7.1f + u * 17f) * 2f) * rise
                flameVertices[i++] = 210f - height + v * height + sin(t * 5.3f + u * 11f + v * 7f) * rise * 4f
            }
            fill(Color.WHITE)
            paint.alpha = (235 + 17 * sin(t * 3.4f) + 3 * sin(t * 8f)).toInt().coerceIn(210, 255)
            c.drawBitmapMesh(fire, flameColumns, flameRows, flameVertices, 0, null, 0, paint)
            paint.alpha = 255
        } else repeat(11) { i ->
            val s = seeds[50 + i]
            val x = 100f + i * 20f
            val length = 55f + 82f * sin(i * 1.13f).pow(2) + sin(t * (s[0] + 1.3f) + i * 2.1f) * 12f
            val lean = sin(t * (s[1] + .9f) + i * 1.7f) * 13f
            val width = 12f + s[2] * 13f
            path.reset()
            path.moveTo(x - width, 209f)
            path.cubicTo(x - width * 1.7f, 209f - length * .31f, x + lean - width * .6f, 209f - length * .60f, x + lean, 209f - length)
            path.cubicTo(x + lean + width * .13f, 209f - length * .72f, x + width * 1.4f, 209f - length * .50f, x + width, 209f - length * .17f)
            path.cubicTo(x + width * .8f, 213f, x - width * .6f, 214f, x - width, 209f)
            path.close()
            gradient(
                209f - length,
                209f,
                alphaColor(0xffffdf89.toInt(), 0),
                alphaColor(0xffffce65.toInt(), 100),
                alphaColor(0xffff9a34.toInt(), 185),
                alphaColor(0xffe76024.toInt(), 135)
            )
            c.drawPath(path, paint)
        }
        // Two fixed logs on the ember bed.
        log(c, 151f, 217f, 160f, 12f, -12f)
        log(c, 249f, 215f, 149f, 13f, 17f)
        // Landed logs settle at y = 222, the ember line of this card, instead of hearthY.
        logs.forEach { stone ->
            val motion = logPose(stone, t, 222f)
            // Nothing clips this card, so landed and in-flight logs are drawn in one pass.
            if (t - stone.born >= .85f && motion.ash < 1f) {
                c.save(); c.scale(motion.scale, motion.scale, motion.x, motion.y); log(c, motion.x, motion.y, 112f, 11f, motion.angle, motion.charred, motion.ember, motion.ash); c.restore()
            } else if (t - stone.born < .85f) log(c, motion.x, motion.y, 112f, 11f, motion.angle)
        }
        // Six smaller sparks rising up to 150 units.
        repeat(6) { i ->
            val s = seeds[620 + i]
            val life = ((s[0] * .07f + .12f) * t + s[1]) % 1f
            glow(
                c,
                116f + s[2] * 168f + sin(t * .8f + i) * 8f,
                178f - life * 150f,
                1.5f,
                alphaColor(0xffffc971.toInt(), ((1f - life) * 110f).toInt())
            )
        }
        // A shadowed lip along the bottom of the card with a light highlight line.
        fill(0x7a271b16)
        c.drawRoundRect(25f, 232f, 375f, 246f, 7f, 7f, paint)
        stroke(c, 33f, 235f, 367f, 235f, 0x55ffe6c2, .8f)
        glow(c, 344f, 55f, 35f, 0x224b3120)
        // A tiny wood pile in the top-right corner.
        repeat(3) { i -> log(c, 345f, 52f + i * 8f, 46f, 5.5f, if (i % 2 == 0) -8f else 6f) }
    }

    /**
     * Draws only the wood pile and the dragged log, the same way fire ends its frame. It is usable
     * over a static hearth.
     */
    fun fireFuel(
        c: Canvas,
        h: Float,
        drag: GestureSample?,
    ) {
        glow(c, 325f, h * .85f, 64f, 0x224b3120)
        repeat(3) { i -> log(c, 323f, h * .85f - i * 12f, 77f, 9f, if (i % 2 == 0) -8f else 6f) }
        drag?.let { log(c, it.x, it.y, 105f, 11f, -14f) }
    }

    /**
     * Draws one leaf from base (x, y) to a tip 2*length above, rotated about the base, with a
     * translucent vein. It rewrites the shared path, so a caller must finish with any path of its
     * own before calling it.
     */
    private fun leaf(
        c: Canvas,
        x: Float,
        y: Float,
        length: Float,
        angle: Float,
        color: Int,
    ) {
        c.save()
        // Rotating about the base makes angle a sway around the stem.
        c.rotate(angle, x, y)
        path.reset()
        path.moveTo(x, y)
        // Left edge from base to tip, then the right edge back, closing the leaf shape.
        path.cubicTo(x - length * .6f, y - length * .6f, x - length * .35f, y - length * 1.8f, x, y - length * 2f)
        path.cubicTo(x + length * .6f, y - length * 1.1f, x + length * .4f, y - length * .1f, x, y)
        fill(color)
        c.drawPath(path, paint)
        // The vein stops at 1.7*length, short of the tip.
        stroke(
            c,
            x,
            y,
            x,
            y - length * 1.7f,
            alphaColor(0xffffffff.toInt(), 50),
            .5f,
        )
        c.restore()
    }

    /**
     * Draws hanging wind chimes. The backdrop of light, bokeh and a leafy branch is cached. Three
     * tubes swing from a bar, a central pendulum carries a striker and sail, and leaves blow
     * across. gust and intensity drive the swing. energy[i] adds a fast shake to tube i, so it
     * needs at least three entries.
     */
    fun chimes(
        c: Canvas,
        h: Float,
        t: Float,
        color: Int,
        intensity: Int,
        gust: Float,
        energy: FloatArray,
    ) {
        // The scale for chime sizes, h/650 clamped to 0.55..1.2. For example, h = 520 gives 0.8,
        // and h = 900 gives 1.2.
        val unit = (h / 650f).coerceIn(.55f, 1.20f)
        // The bar sits at 19% of the height.
        val barY = h * .190f
        // Tubes start 66*unit below the bar, hanging on short strings.
        val beamY = barY + 66f * unit
        // No warp is passed, so this backdrop never ripples.
        cached(c, h, color) {
            if (paintArt(this, h, color)) return@cached
            gradient(0f, h, 0xfff2efe1.toInt(), mix(color, Color.WHITE, .68f), 0xffe0e6d1.toInt())
            drawRect(0f, 0f, 400f, h, paint)
            // 25 large, faint bokeh glows tinted toward green. Their x spread runs past both
            // edges.
            repeat(25) { i ->
                val s = seeds[440 + i]
                val x = s[0] * 450f - 25f
                val y = s[1] * h
                glow(
                    this,
                    x,
                    y,
                    24f + s[2] * 70f,
                    alphaColor(mix(color, 0xff80916c.toInt(), .40f), 10 + (s[3] * 19).toInt())
                )
            }
            repeat(10) { i ->
                val s = seeds[480 + i]
                val x = s[0] * 400f
                val y = s[1] * h
                glow(
                    this,
                    x,
                    y,
                    8f + s[2] * 18f,
                    0x60ffffe8
                )
            }
            // A diagonal branch down the right side, carrying twelve pairs of leaves.
            stroke(
                this,
                340f,
                -10f,
                393f,
                h * .470f,
                alphaColor(mix(color, 0xff768164.toInt(), .55f), 85),
                3f,
            )
            repeat(12) { i ->
                val y = 14f + i * h * .039f
                val x = i * 3.2f
                leaf(this, 351f + x, y, 13f, -45f, mix(color, 0xff93a483.toInt(), .40f))
                leaf(this, 353f + x, y + 12f, 10f, 62f, alphaColor(color, 135))
            }
        }
        // The base sway period is 2*PI/0.8, about 7.9 seconds.
        val sway = sin(t * .8f)
        // Higher intensity widens the sway, and a second sine at 1.31 keeps the motion from
        // repeating exactly.
        val drift = sway * (.13f * intensity + .7f) + sin(t * 1.31f) * .4f
        // gust dominates: each unit of gust adds 3 to the swing amplitude of every tube and leaf.
        val airflow = drift + gust * 3f
        // Two suspension strings meet 24*unit above the bar.
        val anchor = barY - 24f * unit
        stroke(c, 175f, 0f, 200f, anchor, 0xb0a69a7b.toInt(), 1f)
        stroke(c, 225f, 0f, 200f, anchor, 0x80b8aa8a.toInt(), 1f)
        gradient(
            barY - 15f * unit,
            barY + 14f * unit,
            0xffd0b38a.toInt(),
            0xff927b58.toInt()
        )
        c.drawOval(112f, barY - 15f * unit, 288f, barY + 14f * unit, paint)
        fill(0x30f8e2b8)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        c.drawOval(
            118f,
            barY - 11f * unit,
            282f,
            barY + 9f * unit,
            paint
        )
        paint.style = Paint.Style.FILL
        // Three tubes at fixed x positions with different base lengths, scaled by unit.
        listOf(125f to 104f, 200f to 139f, 275f to 119f).forEachIndexed { i, spec ->
            val (x, lengthBase) = spec
            val length = lengthBase * unit
            // Each tube swings at its own slightly different rate and phase, so they never move in
            // unison. energy adds up to ±10 degrees of fast shake per unit of energy.
            val angle = sin((1.32f + i * .09f) * t + i * .75f) * airflow + energy[i] * sin(t * 7f + i) * 10f
            c.save()
            // Rotation is about the tube's hang point on the bar, so its string and tube swing
            // together.
            c.rotate(angle, x, barY)
            stroke(c, x, barY, x, beamY, 0xb78a8e77.toInt(), .7f)
            fill(Color.WHITE)
            val tube = mix(
                color,
                0xffbdaf8a.toInt(),
                .78f
            )
            // A horizontal metallic gradient across the tube. The explicit stops place the
            // highlight a quarter of the way across.
            paint.shader =
                LinearGradient(
                    x - 6f * unit,
                    0f,
                    x + 6f * unit,
                    0f,
                    intArrayOf(
                        mix(tube, 0xff54665e.toInt(), .55f),
                        mix(tube, Color.WHITE, .70f),
                        tube,
                        mix(tube, 0xff5d6e61.toInt(), .50f),
                    ),
                    floatArrayOf(0f, .23f, .57f, 1f),
                    Shader.TileMode.CLAMP,
                )
            // The tube hangs below beamY. The round rect and the end oval scale with unit.
            c.drawRoundRect(x - 6f * unit, beamY, x + 6f * unit, beamY + length, 2f * unit, 2f * unit, paint)
            paint.shader = null
            stroke(
                c,
                x - 3.5f * unit,
                beamY + 5f,
                x - 3.5f * unit,
                beamY + length - 6f,
                0x85fffde9.toInt(),
                .6f,
            )
            fill(mix(tube, 0xff4b6256.toInt(), .55f))
            c.drawOval(
                x - 6f * unit,
                beamY + length - 1.5f * unit,
                x + 6f * unit,
                beamY + length + 1.5f * unit,
                paint
            )
            stroke(
                c,
                x - 4f * unit,
                beamY + 4f,
                x + 4f * unit,
                beamY + 4f,
                0x65f9f6dc,
                .5f,
            )
            c.restore()
        }
        c.save()
        // The central pendulum swings 2.1 times the airflow about the bar's center, more than the
        // tubes.
        c.rotate(2.1f * airflow, 200f, barY)
        stroke(
            c,
            200f,
            barY,
            200f,
            beamY + 170f * unit,
            0xa6a09375.toInt(),
            .65f,
        )
        // The striker disc sits at beamY + 75*unit, between the tubes.
        gradient(
            beamY + 75f * unit - 6f * unit,
            beamY + 75f * unit + 7f * unit,
            0xffd2b98f.toInt(),
            0xff9d845d.toInt(),
        )
        c.drawOval(
            185f,
            beamY + 75f * unit - 6f * unit,
            215f,
            beamY + 75f * unit + 7f * unit,
            paint
        )
        // The sail's lower edge bends with gust and a slow sine.
        val curtainWave = 6f * gust + sin(t * 1.5f) * 3f
        path.reset()
        path.moveTo(180f, beamY + 170f * unit)
        path.cubicTo(
            176f,
            beamY + 198f * unit,
            184f + curtainWave,
            beamY + 222f * unit,
            177f + curtainWave,
            beamY + 257f * unit
        )
        path.lineTo(
            223f + curtainWave,
            beamY + 258f * unit
        )
        path.cubicTo(
            231f + curtainWave,
            beamY + 220f * unit,
            219f,
            beamY + 195f * unit,
            221f,
            beamY + 170f * unit + 1f
        )
        path.close()
        gradient(
            beamY + 170f * unit,
            beamY + 258f * unit,
            0xfff6e8ce.toInt(),
            mix(color, 0xfff4ebcf.toInt(), .75f)
        )
        c.drawPath(path, paint)
        // Three tiny leaves printed on the sail follow its bend at 40%.
        repeat(3) { i -> leaf(c, 200f + curtainWave * .4f, beamY + 170f * unit + (25f + i * 17f) * unit, 3.4f, if (i % 2 == 0) -25f else 28f, alphaColor(color, 105)) }
        stroke(
            c,
            183f,
            beamY + 170f * unit + 3f,
            218f,
            beamY + 170f * unit + 3f,
            0x70ffffff,
            .6f,
        )
        c.restore()
        // Foreground leaves are only drawn when no artwork is loaded.
        if (art() == null) repeat(6) { i ->
            val x = 18f - i * 2f
            val y = h * .68f + i * 28f
            leaf(c, x, y, 17f, 30f + airflow * 2f, alphaColor(color, 105))
            leaf(
                c,
                x + 4f,
                y + 12f,
                14f,
                -51f + airflow * 3f,
                alphaColor(color, 115),
            )
        }
        // One falling leaf per seed from index 840. With intensity + 16 leaves the index stays
        // within the 950 seeds only while intensity is at most 94.
        val count = if (preview) 6 else intensity + 16
        repeat(count) { i ->
            val s = seeds[840 + i]
            val speed = s[2] + .25f
            // The fall speed is divided by h, so a leaf crosses the screen in about the same time
            // at any height. The fractional part wraps it back to the top.
            val fall = (((speed * 14f + 7f + abs(gust) * 14f) * t / h + s[1]) % 1f)
            // x drifts right, faster with intensity and gust. It wraps within 510 units shifted by
            // -55, so leaves enter and leave off screen.
            val x = ((s[0] * 510f + t * (2f + intensity * .45f + gust * 9f) * speed + sin(t * .6f + i) * 17f) % 510f) - 55f
            c.save()
            c.translate(x, fall * (h + 90f) - 45f)
            // Scaling x by a cosine flips the leaf through edge-on, which looks like tumbling.
            c.scale(cos(t * (.65f + s[3]) + i).coerceIn(-1f, 1f), 1f)
            // The angle grows steadily with time at a per-leaf rate, so every leaf also spins.
            leaf(
                c,
                0f,
                0f,
                3f + speed * 4.5f,
                i * 48f + (12f + s[3] * 20f) * t,
                mix(color, 0xffc3b679.toInt(), s[1] * .7f),
            )
            c.restore()
        }
        // Leaves swaying at the left edge.
        repeat(4) { i ->
            val side = -3f + i * 2f
            val y = h * .73f + i * 32f
            leaf(
                c,
                side,
                y,
                20f,
                30f + airflow * 4f + i * 5f,
                mix(color, 0xff648a4c.toInt(), .50f),
            )
        }
    }

    /**
     * Draws a pine from its base up height units: a trunk, 16 tiers of paired branches that
     * lengthen downward, needles along each branch and a pale snow line on top. Random(seed) makes
     * a given seed always draw the same tree, which keeps the cached backdrop stable on re-render.
     */
    private fun pine(
        c: Canvas,
        x: Float,
        base: Float,
        height: Float,
        color: Int,
        seed: Int,
    ) {
        // The same seed gives the same random branch lengths and tip drops.
        val r = Random(seed)
        val top = base - height
        stroke(c, x, base, x, top, alphaColor(color, 170), maxOf(.5f, height * .007f))
        // Tiers sit at t = 1/17 through 16/17 of the height, so none starts exactly at the tip or
        // the base.
        repeat(16) { i ->
            val t = (i + 1) / 17f
            val y = top + height * t
            listOf(
                -1,
                1
            ).forEach { side ->
                val reach = .32f * height * t * (.78f + r.nextFloat() * .30f)
                // Tips droop 3.5% to 7.5% of the height below where the branch leaves the trunk.
                val tipY = y + height * (.035f + r.nextFloat() * .040f)
                val tipX = x + side * reach
                stroke(
                    c,
                    x,
                    y,
                    tipX,
                    tipY,
                    alphaColor(color, 180),
                    maxOf(.6f, height * .012f * (1f - t * .4f)),
                )
                // Five needle pairs along each branch: one long needle angled down and one short
                // needle angled up.
                repeat(5) { j ->
                    val u = (j + 1) / 6f
                    val bx = x + (tipX - x) * u
                    val by = y + (tipY - y) * u
                    stroke(c, bx, by, bx + side * height * .055f, by + height * .027f, alphaColor(color, 130), maxOf(.5f, height * .005f))
                    stroke(c, bx, by, bx + side * height * .022f, by - height * .015f, alphaColor(color, 160), maxOf(.5f, height * .004f))
                }
                // The snow highlight covers the inner 70% of the branch, lifted slightly above it.
                stroke(c, x + side * 2f, y - 1f, x + 0.7f * (tipX - x), y + 0.7f * (tipY - y) - height * 0.012f, 0xd8eff3eb.toInt(), maxOf(0.9f, height * 0.013f))
            }
        }
    }

    /**
     * Draws the snow scene. The cached backdrop holds layered pines, mist, a lit cabin and
     * snowbanks. Over it go marks, then falling flakes and splash bursts. staticOnly stops after
     * the backdrop. powerSave and preview reduce the flake count.
     */
    fun snow(
        c: Canvas,
        h: Float,
        t: Float,
        color: Int,
        intensity: Int,
        powerSave: Boolean,
        marks: Bitmap?,
        staticOnly: Boolean = false
    ) {
        // No warp is passed, so the snow backdrop never ripples.
        cached(c, h, color) {
            if (paintArt(this, h, color)) return@cached
            gradient(
                0f,
                h,
                mix(color, 0xffe4e9e4.toInt(), .63f),
                0xffedf1e9.toInt(),
                0xfffbf8ed.toInt(),
            )
            drawRect(0f, 0f, 400f, h, paint)
            glow(this, 270f, h * .25f, 125f, 0x51fffeed)
            // 19 distant pines with bases between 52% and 60% of the height, spread past both
            // edges.
            repeat(19) { i ->
                val s = seeds[90 + i]
                pine(
                    this,
                    s[0] * 440f - 20f,
                    h * (.52f + s[1] * .08f),
                    h * (.17f + s[2] * .17f),
                    mix(color, 0xff829c98.toInt(), .35f),
                    i * 19,
                )
            }
            // A mist band fading from transparent to pale, laid over the far trees.
            gradient(
                h * .40f,
                h * .65f,
                0,
                0xc6e9eee7.toInt()
            )
            drawRect(0f, h * .40f, 400f, h * .67f, paint)
            // Eight nearer pines. The first four go at the left and the rest at the right, leaving
            // the cabin in view.
            repeat(8) { i ->
                val s = seeds[210 + i]
                pine(
                    this,
                    if (i < 4) s[0] * 115f else 285f + s[0] * 120f,
                    h * (.66f + s[1] * .08f),
                    h * (.26f + s[2] * .19f),
                    mix(color, 0xff607f76.toInt(), .55f),
                    i * 59,
                )
            }
            // The cabin: a wall, a snowy roof triangle and a glowing window split by a mullion.
            val cabinY = h * .560f
            fill(0xff9e9683.toInt())
            drawRect(270f, cabinY - 26f, 314f, cabinY + 7f, paint)
            path.reset()
            path.moveTo(263f, cabinY - 24f)
            path.lineTo(292f, cabinY - 43f)
            path.lineTo(321f, cabinY - 24f)
            path.close()
            fill(0xfff7f6eb.toInt())
            drawPath(path, paint)
            glow(this, 293f, cabinY - 10f, 15f, 0x5ffff0b0)
            fill(0xffedd098.toInt())
            drawRect(288f, cabinY - 16f, 299f, cabinY - 4f, paint)
            stroke(this, 293.5f, cabinY - 16f, 293.5f, cabinY - 4f, 0xff9a8d71.toInt(), .7f)
            path.reset()
            // Two overlapping snowbanks whose wavy tops fill to the bottom edge.
            path.moveTo(-5f, h * .64f); path.cubicTo(120f, h * .59f, 204f, h * .72f, 405f, h * .62f); path.lineTo(405f, h); path.lineTo(-5f, h); path.close()
            gradient(
                h * .63f,
                h,
                0xffe5ece6.toInt(),
                0xfff9f7eb.toInt(),
            )
            drawPath(path, paint)
            path.reset()
            path.moveTo(-5f, h * .78f); path.cubicTo(96f, h * .65f, 260f, h * .82f, 405f, h * .72f); path.lineTo(405f, h); path.lineTo(-5f, h); path.close()
            gradient(
                h * .69f,
                h,
                0xfff6f7ee.toInt(),
                0xffeeeee4.toInt(),
            )
            drawPath(path, paint)
            repeat(4) { i ->
                val s = seeds[800 + i]
                // Four foreground pines, two at each edge, partly off screen.
                val along = if (i < 2) -6f + i * 38f else 384f + (i - 2) * 35f
                pine(this, along, h * .76f, h * (.34f + s[1] * .12f), alphaColor(mix(color, 0xff5b7b6e.toInt(), .5f), 200), i * 77)
            }
            // Faint speckles over the lower snowbanks from 74% of the height down.
            seeds.take(350).forEach { s ->
                fill(0x0d77948d)
                drawCircle(
                    s[0] * 400f,
                    h * .740f + s[1] * h * .260f,
                    .35f + s[2] * .35f,
                    paint
                )
            }
        }
        if (staticOnly) return
        // Marks are stretched to the full scene and drawn before the flakes, so flakes fall over
        // them.
        marks?.let {
            fill(Color.WHITE)
            c.drawBitmap(it, null, RectF(0f, 0f, 400f, h), paint)
        }
        // Flakes use seeds from 330. The non-saving count 95 + 5*intensity stays within the 950
        // seeds only while intensity is at most 105.
        val count = if (preview) 30 else if (powerSave) 65 else 95 + intensity * 5
        repeat(count) { i ->
            val s = seeds[330 + i]
            // depth runs from 0.15 to 1.15, biased small by squaring. Nearer flakes are larger,
            // brighter and faster.
            val depth = .15f + s[2] * s[2]
            // Fall speed is 6 + 23*depth units per second from a per-flake starting offset.
            val fall = s[1] * (h + 70f) + t * (6f + 23f * depth)
            // Wraps over h + 70 and shifts up 35, so flakes appear above the top and vanish below
            // the bottom.
            val y = (fall % (h + 70f)) - 35f
            // Sideways sway plus a depth-scaled drift, wrapped within 440 units from x = -20.
            val x =
                    ((s[0] * 440f + sin(t * .19f + s[3] * 9f) * 10f + t * (1f + intensity * .07f) * depth) % 440f) - 20f
            val size = .45f + depth * 2.5f
            // Only the nearest flakes, those with depth above 0.65, get a soft halo.
            if (depth > .65f) {
                glow(
                    c,
                    x,
                    y,
                    size * 2.6f,
                    0x2effffff
                )
            }
            fill(alphaColor(0xfffffff7.toInt(), (100 + 145 * depth).toInt()))
            c.drawOval(
                x - size,
                y - size,
                x + size,
                y + size * (1.1f + depth * .20f),
                paint
            )
        }
        drawSprays(c, t, snow = true)
    }

    /**
     * A fixed-size snow card in a 400 by 270 area. Snow piles up over the first seconds, sparkles
     * on the pile, flakes fall inside the frame and splash bursts are drawn. The card ends with a
     * light rim. Sprays are drawn here but not removed; only drawSprays prunes old bursts.
     */
    fun snowSurface(
        c: Canvas,
        t: Float,
        color: Int,
        intensity: Int,
        powerSave: Boolean,
    ) {
        // The flake count from seeds 330 onward. preview and powerSave lower it.
        val total = if (preview) 18 else if (powerSave) 40 else 62 + intensity * 3
        fill(0xffeaf0ef.toInt())
        c.drawRoundRect(16f, 16f, 384f, 254f, 17f, 17f, paint)
        gradient(
            20f,
            250f,
            0xfff8fbf8.toInt(),
            mix(color, 0xffdae5e4.toInt(), .32f),
            0xffd9e4e3.toInt(),
        )
        c.drawRoundRect(21f, 21f, 379f, 249f, 14f, 14f, paint)
        // The pile grows with t and stops at t = 12. It rises from 0.06*270 = 16.2 units at t = 0
        // to 0.18*270 = 48.6 units.
        val rise = ((t / 100f).coerceAtMost(.12f) + .060f) * 270f
        // The pile's left edge. The cubic curves make its surface uneven.
        val accumulation = 238f - rise
        path.reset()
        path.moveTo(20f, accumulation)
        path.cubicTo(
            88f,
            230f - rise * .4f,
            102f,
            242f - rise,
            177f,
            236f - rise * .7f
        )
        path.cubicTo(
            251f,
            227f - rise * .5f,
            294f,
            244f - rise,
            380f,
            234f - rise
        )
        path.lineTo(380f, 250f)
        path.lineTo(20f, 250f)
        path.close()
        gradient(
            accumulation - 10f,
            250f,
            0xffeff5f3.toInt(),
            0xffd5e2e1.toInt(),
        )
        c.drawPath(path, paint)
        // 80 sparkles scattered across the snow surface, following its height as it rises.
        repeat(80) { i ->
            val s = seeds[690 + i]
            val x = 24f + s[0] * 352f
            val y =
                235f - rise + s[1] * (9f + rise)
            fill(alphaColor(0xffffffff.toInt(), (50 + s[2] * 110).toInt()))
            c.drawCircle(x, y, .35f + s[3] * 1.3f, paint)
        }
        // Flakes wrap top to bottom within the card, faster when nearer.
        repeat(total) { i ->
            val s = seeds[330 + i]
            val depth = .2f + s[2] * .8f
            val fall = (s[1] + t * (.07f + depth * .16f)) % 1f
            val x = 26f + s[0] * 348f + sin(t * .45f + i * .7f) * 7f
            val y = 24f + fall * 220f
            // Flakes below the pile surface are skipped, so they seem to land on it.
            if (y < 238f - .65f * rise) {
                val size = .8f + depth * 2.1f
                if (depth > .72f) {
                    glow(
                        c,
                        x,
                        y,
                        size * 2.5f,
                        0x36ffffff
                    )
                }
                fill(alphaColor(0xffffffff.toInt(), (110 + depth * 135).toInt()))
                c.drawCircle(x, y, size, paint)
            }
        }
        // Bursts younger than 1.5 seconds throw droplets. Spread, lift and gravity are smaller
        // here than in drawSprays, to suit the card.
        sprays.forEach { spray ->
            val age = t - spray.born
            if (age < 1.5f) {
                repeat(if (preview) 8 else 24) { j ->
                    val s = seeds[550 + j]
                    val x =
                        spray.x + (s[0] - .5f) * 75f * spray.force * age
                    val y =
                        spray.y - (12f + s[1] * 45f) * spray.force * age + 42f * age * age
                    fill(alphaColor(0xfffffef7.toInt(), ((1f - age / 1.5f) * (100 + s[2] * 130)).toInt().coerceIn(0, 255)))
                    c.drawCircle(x, y, 1f + s[2] * 1.6f, paint)
                }
            }
        }
        // A translucent rim traced over the inner card edge, drawn last so it frames everything.
        fill(0x55ffffff)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = .8f
        c.drawRoundRect(21f, 21f, 379f, 249f, 14f, 14f, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Removes bursts older than 1.5 seconds and draws each remaining burst as droplets thrown
     * outward and pulled down. snow selects larger, whiter droplets; otherwise they are small sea
     * drops.
     */
    private fun drawSprays(
        c: Canvas,
        t: Float,
        snow: Boolean,
    ) {
        // Bursts are removed from the front only. This relies on splash adding them in increasing
        // time order, so the oldest burst is always first.
        while (sprays.isNotEmpty() && t - sprays.first().born > 1.5f) sprays.removeFirst()
        sprays.forEach { spray ->
            val age = t - spray.born
            repeat(if (preview) 8 else 24) { j ->
                val s = seeds[550 + j]
                val x =
                    spray.x + (s[0] - .5f) * 100f * spray.force * age
                // A parabola: upward speed of (18 + 65*s1)*force, minus 70*age squared. With force
                // 1 and s1 = 0.5, a droplet is 25.25 - 17.5 = 7.75 units above its start at age
                // 0.5.
                val y = spray.y - (18f + s[1] * 65f) * spray.force * age + 70f * age * age
                // Alpha fades linearly to zero at age 1.5 and is clamped in case the age goes
                // slightly negative.
                fill(alphaColor(if (snow) 0xfffffef4.toInt() else 0xffe9fff9.toInt(), ((1f - age / 1.5f) * (100 + s[2] * 130)).toInt().coerceIn(0, 255)))
                c.drawCircle(x, y, if (snow) 1.8f + s[2] * 1.6f else .7f + s[2] * 1.6f, paint)
            }
        }
    }

    /**
     * Sixteen darkening levels for log sprites. Level n keeps 1 - n/15*0.78 of each color channel:
     * level 0 is unchanged and level 15 keeps 22%. Alpha is never changed.
     */
    private val charFilters = Array(16) { level ->
        val keep = 1f - level / 15f * .78f
        // A 4 by 5 color matrix with keep on the RGB diagonal, alpha passed through, and no
        // offsets.
        ColorMatrixColorFilter(floatArrayOf(keep, 0f, 0f, 0f, 0f, 0f, keep, 0f, 0f, 0f, 0f, 0f, keep, 0f, 0f, 0f, 0f, 0f, 1f, 0f))
    }
    // Grid of the mesh the flame sprite is warped on.
    private val flameColumns = 20
    /**
     * Rows run from the flame tip to its base. Changing the counts changes flameVertices and both
     * mesh loops.
     */
    private val flameRows = 28
    /**
     * 21 * 29 * 2 = 1218 floats. fire and fireSurface both overwrite them before each
     * drawBitmapMesh call.
     */
    private val flameVertices = FloatArray((flameColumns + 1) * (flameRows + 1) * 2)
}
