/*
 * Paints a night sky onto an Android Canvas in three layers: a vertical colour gradient, a cached
 * low-resolution bitmap of a diagonal galaxy band stretched across the top, and a fixed list of
 * twinkling stars. draw compares the size and palette with the cached values and calls prepare to
 * rebuild the gradient and bitmap when any differ or nothing is cached yet; release drops both, so
 * the next draw rebuilds them. The band comes from four layers of tiled value noise shaped by
 * Gaussian falloffs around bandCenter, plus small stars scattered along the same curve. Fixed
 * seeds make every build identical.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/**
 * Cached deep-space background with a murky procedural galaxy band (Milky Way) and
 * restrained twinkling stars. The band texture is generated once from value noise samples.
 */
internal class CampfireSky(private val preview: Boolean) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val destination = RectF()
    /**
     * The noise grid is filled before the stars, so reordering these initializers changes both.
     */
    private val random = Random(10_821)
    /**
     * A 32 by 32 grid of values in [0, 1); valueNoise wraps indices with and 31, so the noise
     * tiles.
     */
    private val noise = FloatArray(32 * 32) { random.nextFloat() }
    private val stars = List(164) {
        Star(
            x = random.nextFloat(),
            y = random.nextFloat(),
            radius = 0.30f + random.nextFloat().pow(3) * 0.90f,
            phase = random.nextFloat() * 6.28f,
            rate = 0.22f + random.nextFloat() * 0.55f,
            warm = random.nextInt(5) == 0
        )
    }
    /**
     * A unit-radius glow around the origin; draw scales the canvas so it fits each star.
     */
    private val starGlow = RadialGradient(
        0f,
        0f,
        1f,
        intArrayOf(
            0x9cc9daf1.toInt(),
            0x1c8eaacf,
            0x008eaacf
        ),
        floatArrayOf(0f, 0.25f, 1f),
        Shader.TileMode.CLAMP
    )

    private val backgrounds = intArrayOf(
        0xff090f20.toInt(),
        0xff0c1620.toInt(),
        0xff151222.toInt(),
        0xff101b21.toInt()
    )
    /**
     * These are cache keys, set by prepare and compared by draw.
     */
    private var cachedWidth = 0f
    private var cachedHeight = 0f
    private var palette = -1
    private var galaxy: Bitmap? = null
    private var gradient: Shader? = null
    /**
     * The pixel height of the galaxy band and the vertical span of the stars.
     */
    private var skyHeight = 0f

    fun draw(
        c: Canvas,
        width: Float,
        height: Float,
        time: Float,
        chosen: Int,
        reduced: Boolean
    ) {
        // Skipping empty sizes also keeps prepare from dividing by a zero width.
        if (width <= 0f || height <= 0f) return
        // An out-of-range index is clamped, so 7 picks 3 and -1 picks 0.
        val safeBackground = chosen.coerceIn(0, backgrounds.lastIndex)
        if (galaxy == null || cachedWidth != width || cachedHeight != height || palette != safeBackground) {
            prepare(width, height, safeBackground)
        }

        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        paint.shader = gradient
        c.drawRect(0f, 0f, width, height, paint)
        paint.shader = null

        galaxy?.let { c.drawBitmap(it, null, destination, paint) }

        // Preview and reduced modes draw only a prefix of the list, so the remaining stars keep
        // their positions.
        val visibleStars = when {
            preview -> 44
            reduced -> 90
            else -> stars.size
        }
        for (index in 0 until visibleStars) {
            val star = stars[index]
            val x = star.x * width
            val y = 12f + star.y * skyHeight
            // flutter swings between 0.44 and 1.0.
            val flutter = sin(time * star.rate + star.phase) * 0.28f + 0.72f
            val heightFade = 1f - star.y * 0.55f
            // A star with radius 1.0 at full flutter gets alpha 192 at the top and 86 at the
            // bottom.
            val alpha = ((100 + star.radius * 92) * flutter * heightFade).toInt().coerceIn(0, 240)
            val radius = star.radius * (0.93f + flutter * 0.07f)

            // Every 17th star (indices 0, 17, …, 153, which is ten in the full list) gets a glow
            // and a faint cross.
            if (index % 17 == 0) {
                c.save()
                c.translate(x, y)
                // With the canvas scaled, the unit circle becomes a glow five star radii wide.
                c.scale(radius * 5f, radius * 5f)
                paint.color = Color.WHITE
                paint.alpha = (flutter * 62).toInt()
                paint.shader = starGlow
                c.drawCircle(0f, 0f, 1f, paint)
                paint.shader = null
                c.restore()

                // The cross arms reach two radii each way at about a third of the star's alpha.
                paint.color = Color.argb((alpha * 0.32f).toInt(), 205, 222, 242)
                paint.strokeWidth = 0.4f
                c.drawLine(x - radius * 2f, y, x + radius * 2f, y, paint)
                c.drawLine(x, y - radius * 2f, x, y + radius * 2f, paint)
            }
            paint.color = if (star.warm) Color.argb(alpha, 242, 223, 190) else Color.argb(alpha, 214, 229, 245)
            c.drawCircle(x, y, radius, paint)
        }
        // This leaves the shared paint plain for the next pass.
        paint.shader = null
        paint.alpha = 255
    }

    private fun prepare(width: Float, height: Float, backgroundIndex: Int) {
        cachedWidth = width
        cachedHeight = height
        palette = backgroundIndex
        // The sky is capped relative to the width: at 1080 by 2400 it is min(1536, 1566) = 1536.
        skyHeight = min(height * 0.64f, width * 1.45f)
        val topColor = backgrounds[backgroundIndex]
        gradient = LinearGradient(
            0f,
            0f,
            0f,
            height,
            topColor,
            Color.rgb(Color.red(topColor) + 5, Color.green(topColor) + 5, Color.blue(topColor) + 3),
            Shader.TileMode.CLAMP
        )

        val textureWidth = if (preview) 96 else 160
        // This keeps the aspect ratio of the band area: 1536 * 160 / 1080 ≈ 228 rows, clamped to
        // between 64 and 480.
        val textureHeight = (skyHeight * textureWidth / width).roundToInt().coerceIn(64, 480)
        val pixels = IntArray(textureWidth * textureHeight)
        for (y in 0 until textureHeight) {
            for (x in 0 until textureWidth) {
                val nx = x / textureWidth.toFloat()
                val ny = y / textureHeight.toFloat()
                // The weights sum to 1.0, so density stays in [0, 1).
                val density = valueNoise(nx * 9f, ny * 8f) * 0.53f +
                    valueNoise(nx * 21f + 5f, ny * 19f) * 0.29f +
                    valueNoise(nx * 43f, ny * 39f + 8f) * 0.13f +
                    valueNoise(nx * 81f, ny * 76f) * 0.05f
                // Noise shifts the band centre by up to ±0.035 of the width.
                val center = bandCenter(ny) - (valueNoise(nx * 6f, ny * 9f) - 0.5f) * 0.07f
                val dx = nx - center
                val broadBand = exp(-dx * dx * 42f)
                val coreBand = exp(-dx * dx * 205f)
                // A narrow dark lane just left of centre is subtracted from the glow.
                val dustLane = exp(-((dx + 0.025f + (valueNoise(ny * 12f, 3f) - 0.5f) * 0.05f).let { it * it }) * 2500f)
                val dustAmount = (broadBand * (0.09f + density * 0.25f) + coreBand * density * 0.55f -
                    dustLane * (0.30f + density * 0.35f) * 0.32f).coerceAtLeast(0f)
                // Alpha ramps in over the top eighth and out over the bottom fifth.
                val vertical = minOf(ny * 8f, (1f - ny) * 5f).coerceIn(0f, 1f)
                val alpha = (dustAmount * vertical * 138).toInt().coerceIn(0, 100)
                val core = coreBand * 30f
                pixels[y * textureWidth + x] = Color.argb(
                    alpha,
                    (108 + core + if (backgroundIndex == 2) 10 else 0).toInt(),
                    (124 + coreBand * 18f).toInt(),
                    (165 + coreBand * 14f).toInt()
                )
            }
        }

        val bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, textureWidth, 0, 0, textureWidth, textureHeight)
        val renderer = Canvas(bitmap)
        val starPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val galaxyStars = Random(58_260)
        val count = if (preview) 180 else 740
        for (index in 0 until count) {
            val y = galaxyStars.nextFloat()
            // The sum of six uniforms is roughly Gaussian over -3 to 3, which clusters the stars
            // near the band centre.
            val gaussian = (0 until 6).fold(0f) { sum, _ -> sum + (galaxyStars.nextFloat() - 0.5f) }
            val x = bandCenter(y) + gaussian * 0.07f
            if (x !in 0f..1f) continue
            val edge = minOf(y * 8f, (1f - y) * 5f).coerceIn(0f, 1f)
            starPaint.color = Color.argb((galaxyStars.nextInt(25, 105) * edge).toInt(), 207, 217, 237)
            renderer.drawCircle(
                x * textureWidth,
                y * textureHeight,
                galaxyStars.nextFloat() * 0.35f + 0.17f,
                starPaint
            )
        }
        galaxy = bitmap
        destination.set(0f, 0f, width, skyHeight)
    }

    /**
     * The centre runs diagonally from 0.055 of the width at the top to about 0.894 at the bottom,
     * with a slight wave.
     */
    private fun bandCenter(y: Float): Float =
        0.055f + 0.90f * y + sin(y * 4f) * 0.08f

    /**
     * Wraps the grid cell with floor and and 31, so negative inputs also land in range, then
     * blends the four corners bilinearly with smoothstep weights u and v.
     */
    private fun valueNoise(x: Float, y: Float): Float {
        val xInt = floor(x).toInt()
        val yInt = floor(y).toInt()
        val xf = x - xInt
        val yf = y - yInt
        val u = xf * xf * (3f - 2f * xf)
        val v = yf * yf * (3f - 2f * yf)
        val x0 = xInt and 31
        val y0 = yInt and 31
        val a = noise[y0 * 32 + x0]
        val b = noise[y0 * 32 + ((x0 + 1) and 31)]
        val c = noise[((y0 + 1) and 31) * 32 + x0]
        val d = noise[((y0 + 1) and 31) * 32 + ((x0 + 1) and 31)]
        val top = a * (1f - u) + b * u
        val bottom = c * (1f - u) + d * u
        return top * (1f - v) + bottom * v
    }

    /**
     * The next draw sees galaxy as null and rebuilds.
     */
    fun release() {
        galaxy = null
        gradient = null
    }

    /**
     * x and y are fractions of the width and of skyHeight.
     */
    private class Star(
        val x: Float,
        val y: Float,
        val radius: Float,
        val phase: Float,
        val rate: Float,
        val warm: Boolean
    )
}
