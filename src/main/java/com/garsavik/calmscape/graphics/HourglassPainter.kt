/*
 * Draws an hourglass scene onto an Android Canvas: the background, a floor shadow, brass posts and
 * discs, the glass, the sand from a HourglassState, glass reflections and a status line. Each draw
 * first calls prepare, which rebuilds size-dependent shaders when the dimensions change,
 * recomputes the grain palette when the colour changes, and creates the sand bitmap if it is
 * missing. Settled grains are painted into a shared pixel array and uploaded to the bitmap only
 * when the state revision or the gravity direction changes. Fast grains found in that same pass
 * are stored in airborne and drawn as streaks on every frame. One Paint is reused for everything,
 * so every draw call sets it up first. After release, the next draw rebuilds the bitmap.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.garsavik.calmscape.R
import com.garsavik.calmscape.core.HourglassGeometry
import com.garsavik.calmscape.core.HourglassState
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class HourglassPainter(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val glass = Path()
    private val leftEdge = Path()
    private val rightEdge = Path()
    private val reflection = Path()
    private val disc = Path()
    private val particleBounds = RectF()
    /**
     * The rectangle in hourglass space that the sand bitmap is stretched onto. x(0)..x(140) and
     * y(0)..y(390) run between cell centres, so a margin is added on each side to cover the outer
     * half of the edge cells.
     */
    private val bitmapBounds = RectF(
        HourglassGeometry.x(0) - 0.775f,
        HourglassGeometry.y(0) - 0.51f,
        HourglassGeometry.x(140) + 0.775f,
        HourglassGeometry.y(390) + 0.51f
    )
    /**
     * The bitmap holds 141 columns by 391 rows of cells, each 3×3 pixels: 141 × 3 = 423 and 391 ×
     * 3 = 1173.
     */
    private val bitmapWidth = 423
    private val bitmapHeight = 1173
    private val pixels = IntArray(423 * 1173)
    /**
     * 55131 = 141 × 391, so the array can hold every cell index if every grain were airborne.
     */
    private val airborne = IntArray(55131)
    /**
     * Indexed by the grain value 1..8. Index 0 stays unused because a zero cell is empty.
     */
    private val grainColors = IntArray(9)
    /**
     * Number of valid entries at the front of airborne. It is refreshed only when the bitmap is
     * rebuilt.
     */
    private var airborneCount = 0
    private var cachedWidth = 0
    private var cachedHeight = 0
    private var cachedColor = 0
    private var backdrop: Shader? = null
    private var light: Shader? = null
    private var shadow: Shader? = null
    private var sandBitmap: Bitmap? = null
    /**
     * -1 never matches a real revision, so the next drawGrains rebuilds the image. It is reset to
     * -1 on a colour change and on release.
     */
    private var imageRevision = -1
    private var imageGravity = true
    private val glassBody = LinearGradient(
        -105f, 0f, 105f, 0f,
        intArrayOf(0x4095A69D, 0x0BFFFFFF, 0x04FFFFFF, 0x1594ADA4, 0x4DFFFFFF),
        floatArrayOf(0f, 0.14f, 0.53f, 0.85f, 1f), Shader.TileMode.CLAMP
    )
    private val rim = LinearGradient(
        -105f, 0f, 105f, 0f,
        intArrayOf(0xBAFFFFFF.toInt(), 0x4268786C, 0xDDFFFFFF.toInt()), null, Shader.TileMode.CLAMP
    )
    private val brass = LinearGradient(
        -135f, 0f, 135f, 0f,
        intArrayOf(0xFF7E6548.toInt(), 0xFFD6C29C.toInt(), 0xFFAB9067.toInt(), 0xFF766044.toInt()),
        floatArrayOf(0f, 0.32f, 0.68f, 1f), Shader.TileMode.CLAMP
    )
    private val discTop = LinearGradient(
        -120f, -7f, 120f, 8f,
        intArrayOf(0xFFC7B189.toInt(), 0xFFEDDCC0.toInt(), 0xFFAD9067.toInt()), null, Shader.TileMode.CLAMP
    )
    private val postLeft = LinearGradient(
        -128f, 0f, -122f, 0f,
        intArrayOf(0xFF8B7454.toInt(), 0xFFE7D7B6.toInt(), 0xFFAA906B.toInt()), null, Shader.TileMode.CLAMP
    )
    private val postRight = LinearGradient(
        122f, 0f, 128f, 0f,
        intArrayOf(0xFF8B7454.toInt(), 0xFFE7D7B6.toInt(), 0xFFAA906B.toInt()), null, Shader.TileMode.CLAMP
    )
    private val statusFont = Typeface.create("serif", Typeface.NORMAL)

    /**
     * leftEdge and rightEdge are open polylines along each side, used later for the highlight
     * strokes, while glass is the closed outline.
     */
    init {
        // Outline of the glass: down the left side, then back up the right side.
        val top = -198f
        glass.moveTo(-HourglassGeometry.halfWidth(top), top)
        leftEdge.moveTo(-HourglassGeometry.halfWidth(top), top)
        rightEdge.moveTo(HourglassGeometry.halfWidth(top), top)
        // Samples every 2 units from -198 to 198, which gives 199 points per side.
        for (row in -198..198 step 2) {
            val y = row.toFloat()
            val right = HourglassGeometry.halfWidth(y)
            glass.lineTo(-right, y)
            leftEdge.lineTo(-right, y)
            rightEdge.lineTo(right, y)
        }
        for (row in 198 downTo -198 step 2) {
            val y = row.toFloat()
            glass.lineTo(HourglassGeometry.halfWidth(y), y)
        }
        glass.close()
    }

    /**
     * preview centres the hourglass vertically and skips the status text.
     */
    fun draw(c: Canvas, width: Int, height: Int, color: Int, sand: HourglassState, preview: Boolean) {
        prepare(width, height, color)
        c.drawPaint(paint.apply { shader(backdrop) })
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint.apply { shader(light) })

        // Fits a 340×600 design box into the view. For 1080×1920, min(3.176, 3.2) gives 3.176.
        val hourglassScale = min(width / 340f, height / 600f)
        val centerY = height * if (preview) 0.5f else 0.455f
        c.save()
        c.translate(width / 2f, centerY)
        c.scale(hourglassScale, hourglassScale)

        // The shadow is drawn before the rotation, so it stays a flat ellipse under the stand
        // whatever the angle. Scaling y by 0.13 turns the circle into that ellipse.
        c.save()
        c.translate(0f, 242f)
        c.scale(1f, 0.13f)
        c.drawCircle(0f, 0f, 145f, paint.apply { shader(shadow) })
        c.restore()

        // fitWidth is the horizontal extent of a rotated 286×460 box. Upright at 1080 px wide, 286
        // × 3.176 ≈ 908 is under 993.6, so fit stays 1. At 90° the width is 460 × 3.176 ≈ 1461, so
        // fit ≈ 0.68.
        val angle = sand.rotationRadians
        val sine = Math.abs(sin(angle))
        val cosine = Math.abs(cos(angle))
        val fitWidth = cosine * 286f + sine * 460f
        val fit = min(1f, width * 0.92f / (fitWidth * hourglassScale))
        c.scale(fit, fit)
        // Canvas.rotate takes degrees, so the radians are converted.
        c.rotate(angle * 180f / 3.1415927f)

        drawPosts(c)
        c.drawPath(glass, paint.apply { shader(glassBody) })
        // Clipping to the glass outline keeps the sand bitmap and the reflections inside the
        // glass. Restoring the canvas afterwards lets the rim stroke draw over the edge.
        c.save()
        c.clipPath(glass)
        drawGrains(c, sand)
        drawReflections(c)
        c.restore()
        c.drawPath(glass, paint.apply {
            shader(rim); style = Paint.Style.STROKE; strokeWidth = 2.1f
        })
        c.save()
        // A slightly shrunken copy of the outline gives a faint inner line just inside the rim.
        c.scale(0.986f, 0.994f)
        c.drawPath(glass, paint.apply { solid(0x3A62786C); style = Paint.Style.STROKE; strokeWidth = 0.65f })
        c.restore()
        c.save()
        c.translate(-1f, -0.6f)
        c.drawPath(leftEdge, paint.apply { solid(0xB8FFFFFF.toInt()); style = Paint.Style.STROKE; strokeWidth = 0.8f })
        c.restore()
        c.save()
        c.translate(-1.2f, 0f)
        c.drawPath(rightEdge, paint.apply { solid(0x79FFFFFF); style = Paint.Style.STROKE; strokeWidth = 1.25f })
        c.restore()
        drawCollar(c, -199f)
        drawCollar(c, 199f)
        drawDisc(c, -219f)
        drawDisc(c, 215f)
        c.restore()

        if (!preview) {
            // The first matching flag wins, so flipping takes precedence over paused, and paused
            // over flowing.
            c.drawText(
                when {
                    sand.flipping -> context.getString(R.string.hourglass_flipping)
                    sand.paused -> context.getString(R.string.hourglass_paused)
                    sand.flowing || sand.hasMotion -> context.getString(R.string.hourglass_flowing)
                    else -> context.getString(R.string.hourglass_idle)
                },
                width / 2f, centerY + hourglassScale * 280f,
                paint.apply {
                    solid(0xFF7E7969.toInt())
                    typeface = statusFont
                    textAlign = Paint.Align.CENTER
                    textSize = 11.5f * hourglassScale
                }
            )
            // The Paint is shared, so typeface and alignment are put back for later draws.
            // textSize is left as set.
            paint.typeface = Typeface.DEFAULT
            paint.textAlign = Paint.Align.LEFT
        }
    }

    /**
     * Each cached value is compared separately, so a colour change alone does not rebuild the
     * gradients.
     */
    private fun prepare(width: Int, height: Int, color: Int) {
        if (cachedWidth != width || cachedHeight != height) {
            cachedWidth = width
            cachedHeight = height
            backdrop = LinearGradient(
                0f, 0f, width.toFloat(), height.toFloat(),
                intArrayOf(0xFFF8F3E9.toInt(), 0xFFF1EBDF.toInt(), 0xFFE2DACB.toInt()),
                floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP
            )
            light = RadialGradient(
                width * 0.27f, height * 0.25f, height * 0.65f,
                intArrayOf(0x9FFFFFFF.toInt(), 0x00FFFFFF), null, Shader.TileMode.CLAMP
            )
            shadow = RadialGradient(
                0f, 0f, 145f,
                intArrayOf(0x554A3B2B, 0x224A3B2B, 0),
                floatArrayOf(0f, 0.48f, 1f), Shader.TileMode.CLAMP
            )
        }
        if (cachedColor != color) {
            cachedColor = color
            // Forces the sand image to be repainted in the new palette.
            imageRevision = -1
            // Multipliers run from 0.887 for grain 1 to 1.076 for grain 8, giving eight shades of
            // the base colour.
            for (index in 1..8) grainColors[index] = tint(color, 0.86f + index * 0.027f)
        }
        if (sandBitmap == null) {
            sandBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        }
    }

    private fun drawPosts(canvas: Canvas) {
        canvas.drawRoundRect(-128f, -215f, -122f, 216f, 3f, 3f, paint.apply { shader(postLeft) })
        canvas.drawRoundRect(122f, -215f, 128f, 216f, 3f, 3f, paint.apply { shader(postRight) })
        for (side in listOf(-1f, 1f)) {
            canvas.drawOval(side * 125f - 5f, -216f, side * 125f + 5f, -206f, paint.apply { solid(0xFFB29A74.toInt()) })
            canvas.drawOval(side * 125f - 5f, 207f, side * 125f + 5f, 217f, paint.apply { solid(0xFFB29A74.toInt()) })
        }
    }

    private fun drawCollar(canvas: Canvas, y: Float) {
        canvas.drawRoundRect(-69f, y - 2f, 69f, y + 3f, 2f, 2f, paint.apply { shader(brass) })
        canvas.drawOval(-69f, y - 3.5f, 69f, y + 0.5f, paint.apply { solid(0x98F4E9D2.toInt()) })
    }

    private fun drawDisc(canvas: Canvas, y: Float) {
        canvas.save()
        canvas.translate(0f, y)
        disc.reset()
        disc.moveTo(-139f, -2f)
        disc.cubicTo(-139f, -13f, 139f, -13f, 139f, -2f)
        disc.lineTo(139f, 6f)
        disc.cubicTo(139f, 17f, -139f, 17f, -139f, 6f)
        disc.close()
        canvas.drawPath(disc, paint.apply { shader(brass) })
        canvas.drawOval(-139f, -12f, 139f, 9f, paint.apply { shader(discTop) })
        canvas.drawOval(-135f, -10f, 135f, 7f, paint.apply {
            solid(0xB6EFE1C4.toInt()); style = Paint.Style.STROKE; strokeWidth = 0.8f
        })
        canvas.drawOval(-119f, -8f, 119f, 5f, paint.apply {
            solid(0x37594631); style = Paint.Style.STROKE; strokeWidth = 0.7f
        })
        canvas.drawRoundRect(-76f, -4f, 76f, 2f, 2f, 2f, paint.apply {
            solid(0xFF7F694D.toInt())
        })
        canvas.restore()
    }

    private fun drawGrains(canvas: Canvas, state: HourglassState) {
        // True while the rotation is within 90° of upright, which decides which neighbour counts
        // as above a grain.
        val downward = cos(state.rotationRadians) >= 0f
        // The grid is repainted only when the state revision or the gravity direction changes;
        // otherwise the cached bitmap is reused.
        if (imageRevision != state.revision || imageGravity != downward) {
            imageRevision = state.revision
            imageGravity = downward
            pixels.fill(0)
            airborneCount = 0
            for (index in state.cells.indices) {
                val grain = state.cells[index]
                if (grain.toInt() == 0) continue
                // Grains faster than 75 are left out of the bitmap and drawn as moving particles
                // below.
                if (state.speed[index] > 75f) {
                    airborne[airborneCount++] = index
                    continue
                }
                // Cells are stored row-major, 141 per row.
                val column = index % 141
                val row = index / 141
                // Shades the sand across its width: column 0 gives 1.025 and column 140 gives
                // about 0.931.
                val density = 1.025f - column.toFloat() / 141 * 0.095f
                // A grain with no neighbour on the side facing away from gravity is lit brighter.
                val behind = index + if (downward) -141 else 141
                // An index outside the grid counts as exposed, so edge rows facing away from
                // gravity also get the highlight.
                val exposedTop = behind !in state.cells.indices || state.cells[behind].toInt() == 0
                val highlight = if (exposedTop) 1.09f else 1f
                val base = tint(grainColors[grain.toInt()], density * highlight)
                val light = tint(base, 1.09f)
                val shade = tint(base, 0.91f)
                // Top-left pixel of the cell's 3×3 block in the flat pixel array.
                val start = (row * 3) * bitmapWidth + column * 3
                for (y in 0..2) for (x in 0..2) {
                    // The grain value picks which pixel is bright and which is dark. Grain 5
                    // lights (2,1) and darkens (0,1). For grain 4 both fall on (1,1), and the
                    // first branch makes it light.
                    pixels[start + y * bitmapWidth + x] = when {
                        x == grain % 3 && y == (grain / 3) % 3 -> light
                        x == 2 - grain % 3 && y == 2 - (grain / 3) % 3 -> shade
                        else -> base
                    }
                }
            }
            // The whole frame is uploaded, including the cleared pixels where grains are empty or
            // airborne.
            sandBitmap!!.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight)
        }
        // An opaque white paint with no shader, so the bitmap is drawn at full alpha.
        canvas.drawBitmap(sandBitmap!!, null, bitmapBounds, paint.apply { solid(Color.WHITE) })

        val gravityX = sin(state.rotationRadians)
        val gravityY = cos(state.rotationRadians)
        // Airborne grains are offset only along the axis that gravity mostly points along: 1.02
        // per unit of travel vertically, 1.55 horizontally.
        val vertical = abs(gravityY) >= abs(gravityX)
        repeat(airborneCount) { pick ->
            val index = airborne[pick]
            val grain = state.cells[index]
            // The list is only refreshed when the bitmap is rebuilt, so a listed cell may have
            // emptied since then.
            if (grain.toInt() == 0) return@repeat
            var x = HourglassGeometry.x(index % 141)
            var y = HourglassGeometry.y(index / 141)
            if (vertical) y += (if (gravityY > 0f) 1f else -1f) * state.travel[index] * 1.02f
            else x += (if (gravityX > 0f) 1f else -1f) * state.travel[index] * 1.55f
            val speed = state.speed[index]
            // For example, speed 200 gives 1.8, speed 80 is raised to 0.8, and speeds above about
            // 444 are capped at 4.
            val size = (speed * 0.009f).coerceIn(0.8f, 4f)
            // The streak trails from the grain back against gravity, at alpha 70 of 255.
            canvas.drawLine(
                x - gravityX * size, y - gravityY * size, x, y,
                paint.apply {
                    solid(withAlpha(grainColors[grain.toInt()], 70)); strokeWidth = 0.65f
                }
            )
            canvas.drawOval(particleBounds.apply { set(x - 0.57f, y - 0.42f, x + 0.57f, y + 0.42f) },
                paint.apply { solid(grainColors[grain.toInt()]) })
        }
    }

    /**
     * Fixed shapes in hourglass space, so they rotate with the glass and are clipped to it.
     */
    private fun drawReflections(canvas: Canvas) {
        reflection.reset()
        reflection.moveTo(-77f, -180f)
        reflection.cubicTo(-105f, -144f, -78f, -87f, -26f, -35f)
        reflection.cubicTo(-57f, -89f, -87f, -141f, -63f, -177f)
        reflection.close()
        canvas.drawPath(reflection, paint.apply { solid(0x34FFFFFF) })
        reflection.reset()
        reflection.moveTo(86f, 167f)
        reflection.cubicTo(99f, 126f, 72f, 79f, 34f, 43f)
        reflection.cubicTo(63f, 89f, 85f, 135f, 75f, 169f)
        reflection.close()
        canvas.drawPath(reflection, paint.apply { solid(0x28FFFFFF) })
        reflection.reset()
        reflection.moveTo(-84f, -163f)
        reflection.cubicTo(-93f, -128f, -68f, -83f, -48f, -63f)
        canvas.drawPath(reflection, paint.apply {
            solid(0x95FFFFFF.toInt()); style = Paint.Style.STROKE; strokeWidth = 1.5f
            strokeCap = Paint.Cap.ROUND
        })
        canvas.drawArc(-84f, -192f, 84f, -166f, 204f, 98f, false, paint.apply {
            solid(0x55FFFFFF); style = Paint.Style.STROKE; strokeWidth = 0.8f
        })
        // Reuses the paint exactly as the previous arc left it.
        canvas.drawArc(-83f, 170f, 83f, 193f, 24f, 104f, false, paint)
    }

    /**
     * Sets a flat colour fill and clears any shader. strokeWidth is not reset, so stroking callers
     * set it themselves.
     */
    private fun Paint.solid(value: Int) {
        shader = null
        color = value
        style = Paint.Style.FILL
        strokeCap = Paint.Cap.BUTT
    }

    /**
     * White is used so the paint's alpha does not fade the shader. strokeCap is left unchanged.
     */
    private fun Paint.shader(value: Shader?) {
        color = Color.WHITE
        shader = value
        style = Paint.Style.FILL
    }

    /**
     * Scales each RGB channel, clamps it to 0..255 and drops alpha, so the result is opaque. For
     * example, a red of 200 × 1.09 becomes 218.
     */
    private fun tint(color: Int, multiplier: Float): Int = Color.rgb(
        (Color.red(color) * multiplier).toInt().coerceIn(0, 255),
        (Color.green(color) * multiplier).toInt().coerceIn(0, 255),
        (Color.blue(color) * multiplier).toInt().coerceIn(0, 255)
    )

    /**
     * Keeps the RGB of color and replaces its alpha.
     */
    private fun withAlpha(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)

    /**
     * After this, prepare makes a new bitmap on the next draw, and the -1 revision makes
     * drawGrains repaint it.
     */
    fun release() {
        sandBitmap?.recycle()
        sandBitmap = null
        imageRevision = -1
    }
}
