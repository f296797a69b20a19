/*
 * Draws a grid of bubbles that touches pop, with a board tracking which bubble popped and when,
 * and a burst function turning elapsed time into animation values. Each onDraw rebuilds the layout
 * and cached bitmaps when size or material changes, advances the board, then draws each bubble
 * whole or through its burst stages. It then re-posts itself while attached and visible. Touch
 * handling keeps each pointer's last point in a shared map and tests the segment from the previous
 * to the current point against every bubble, so fast swipes pop the bubbles they pass between
 * samples. One Paint is shared by all drawing helpers, which put back the style, cap or alpha they
 * change.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.BubbleBoard
import com.garsavik.calmscape.core.BubbleBurst
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.bubbleBurst
import com.garsavik.calmscape.core.segmentHits
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * In preview mode touches are ignored, bubbles breathe, cells are larger and redraws are slower.
 */
@Suppress("DEPRECATION")
class BubbleView(
    context: Context,
    private val audio: TouchAudio?,
    private val preview: Boolean = false
) : View(context) {
    /**
     * Builds a view with no audio and no preview, so pops make no sound.
     */
    constructor(context: Context) : this(context, null)

    /**
     * Only changes the redraw delay, from 16 to 33 ms.
     */
    var powerSave = false
    var settings = SceneSettings()
        set(value) { field = value }
    /**
     * While false, onDraw returns before drawing or re-posting, so the frame loop stops; setting
     * true invalidates to start it again.
     */
    var active = true
        set(value) {
            field = value
            if (!value) pointers.clear()
            if (value) invalidate()
        }
    private val board = BubbleBoard()
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var centers = emptyList<PointF>()
    private var radius = 20f
    /**
     * Holds the last width, height and material key; an empty value forces a rebuild on the next
     * frame.
     */
    private var signature = ""
    private var backgroundColor = Color.rgb(222, 228, 225)
    private var backgroundShader: Shader? = null
    private var bubble: Bitmap? = null
    private var flat: Bitmap? = null
    /**
     * Starts as null, so the first rebuild always differs from the material and resets the board.
     */
    private var materialWater: Boolean? = null
    /**
     * Maps each pointer id to its last seen position.
     */
    private val pointers = mutableMapOf<Int, PointF>()

    fun reset() { board.reset(); invalidate() }

    override fun onDraw(canvas: Canvas) {
        if (!active) return
        // Layout and cached bitmaps are rebuilt whenever size or bubble material changes
        val key = "$width:$height:${settings.waterBubbles}"
        // The board is reset only when the material changes, so a resize alone keeps pop states by
        // index.
        if (key != signature) { signature = key; layoutBubbles(); cacheBubbles(); if (materialWater != settings.waterBubbles) board.reset(); materialWater = settings.waterBubbles }
        val now = SceneFrameClock.nowMillis(); board.advance(now, settings.waterBubbles, centers.size)
        // A translucent diagonal gradient is laid over the flat background color.
        canvas.drawColor(backgroundColor); p.shader = backgroundShader; canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p); p.shader = null
        centers.forEachIndexed { i, c ->
            val start = board.poppedAt(i)
            if (start == null) {
                // Scales by up to ±2.5% with a period of about 10.7 s, phase-shifted per index so
                // neighbors do not pulse together.
                val breathe = if (preview) 1f + sin(now / 1700f + i).toFloat() * 0.025f else 1f
                drawBubble(canvas, bubble, c, breathe, breathe, 1f)
            } else {
                val burst = bubbleBurst(now - start, settings.waterBubbles)
                if (!settings.waterBubbles) drawBubble(canvas, flat, c, 1f, 1f, 1f - burst.shellAlpha)
                // At compression 1 the shell is stretched to 1.13 wide and squashed to 0.42 high.
                if (burst.shellAlpha > 0f) drawBubble(canvas, bubble, c, 1f + burst.compression * 0.13f, 1f - burst.compression * 0.58f, burst.shellAlpha)
                if (burst.burstAlpha > 0f) drawBurst(canvas, c, i, burst)
                // With water bubbles, rebirth both scales and fades in the replacement bubble.
                if (settings.waterBubbles && burst.rebirth > 0f) drawBubble(canvas, bubble, c, burst.rebirth, burst.rebirth, burst.rebirth)
            }
        }
        if (isAttachedToWindow && windowVisibility == VISIBLE) postInvalidateDelayed(if (preview) 80L else if (powerSave) 33L else 16L)
    }

    private fun drawBubble(canvas: Canvas, image: Bitmap?, c: PointF, sx: Float, sy: Float, alpha: Float) {
        val b = image ?: return
        // Scaling is about the bubble center; alpha is clamped, so 1.2 gives 255.
        canvas.save(); canvas.scale(sx, sy, c.x, c.y); p.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        canvas.drawBitmap(b, c.x - b.width / 2, c.y - b.height / 2, p); canvas.restore(); p.alpha = 255
    }

    private fun drawBurst(canvas: Canvas, c: PointF, seed: Int, burst: BubbleBurst) {
        val water = settings.waterBubbles
        // Ease-out cubic, so burst 0.5 gives progress 0.875.
        val progress = 1f - (1f - burst.burst).pow(3)
        p.style = Paint.Style.STROKE; p.strokeWidth = radius * if (water) 0.035f else 0.025f; p.strokeCap = Paint.Cap.ROUND
        p.color = Color.argb((150 * burst.burstAlpha).toInt(), 255, 255, 250)
        // The arc circle grows from 0.68 to 1.53 radii.
        val spread = radius * (0.68f + 0.85f * progress)
        // Seven arcs sit 51° apart and are rotated by seed × 17° so neighbors differ; each sweep
        // shrinks from 28° to 11.2°.
        repeat(7) { i ->
            val sweep = 28f * (1f - 0.6f * progress)
            canvas.drawArc(c.x - spread, c.y - spread, c.x + spread, c.y + spread, i * 51f + seed * 17f + 16f * progress, sweep, false, p)
        }
        val base = radius
        // Ten particles are spaced 36° apart, split into three rings that travel different
        // distances.
        repeat(10) { i ->
            val ring = i % 3
            val travel = base * (0.65f + (0.8f + ring * 0.15f) * progress)
            val angle = i * PI.toFloat() / 5f + seed * 1.7f
            val x = c.x + cos(angle) * travel
            // Adds a downward drift that grows with the square of burst, reaching 0.35 radius.
            val y = c.y + sin(angle) * travel + radius * burst.burst * burst.burst * 0.35f
            p.color = Color.argb((210 * burst.burstAlpha).toInt(), if (water) 242 else 252, 255, 250)
            // Water gives droplets that shrink to 40%; otherwise short outward streaks shrink to
            // nothing.
            if (water) { p.style = Paint.Style.FILL; canvas.drawCircle(x, y, radius * (0.035f + ring * 0.012f) * (1f - burst.burst * 0.6f), p) }
            else { p.style = Paint.Style.STROKE; canvas.drawLine(x, y, x + cos(angle) * radius * 0.12f * (1f - burst.burst), y + sin(angle) * radius * 0.12f * (1f - burst.burst), p) }
        }
        p.style = Paint.Style.FILL; p.strokeCap = Paint.Cap.BUTT; p.alpha = 255
    }
    /**
     * The cell size fits at least 4 columns of about 58 dp. For example, 1080 px at density 3
     * gives 6 columns, so the cell is 180 and the radius 73.44. Rows are centered vertically, and
     * preview uses 3 columns.
     */
    private fun layoutBubbles() { val target = if (preview) width / 3.5f else (width / max(4, (width / (58f * resources.displayMetrics.density)).toInt())).toFloat(); val cols = max(1, (width / target).toInt()); val rows = max(1, (height / target).toInt()); radius = target * 0.408f; val usedHeight = rows * target; val yOffset = (height - usedHeight) / 2f + target / 2f; centers = List(rows * cols) { i -> val x = (i % cols + 0.5f) * target; val y = (i / cols) * target + yOffset; PointF(x, y) } }
    /**
     * Bitmaps are 2.5 radii wide (at least 8 px) to leave room for the offset shadow; old bitmaps
     * are recycled before being replaced.
     */
    private fun cacheBubbles() { backgroundColor = if (settings.waterBubbles) Color.rgb(215, 230, 229) else Color.rgb(222, 228, 225); backgroundShader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), Color.argb(65, 255, 255, 255), Color.argb(20, 87, 113, 105), Shader.TileMode.CLAMP); bubble?.recycle(); flat?.recycle(); val visualDiameter = radius * 2.5f; val size = visualDiameter.toInt().coerceAtLeast(8); bubble = makeBubble(size, settings.waterBubbles, false); flat = makeBubble(size, settings.waterBubbles, true) }
    /**
     * Paints a shadow, a gradient body, a rim and an upper-left highlight arc. Setting burst makes
     * the flatter popped look with a dimmer highlight, and material picks the translucent water
     * colors.
     */
    private fun makeBubble(size: Int, material: Boolean, burst: Boolean): Bitmap {
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); val c = Canvas(b); val cx = size / 2f; val r = radius
        p.style = Paint.Style.FILL; val shadowRadius = r * 1.15f; p.shader = RadialGradient(cx + r * 0.1f, cx + r * 0.22f, shadowRadius, intArrayOf(Color.argb(40, 66, 95, 90), Color.argb(5, 70, 90, 80), Color.TRANSPARENT), floatArrayOf(0f, 0.76f, 1f), Shader.TileMode.CLAMP); c.drawCircle(cx + 1, cx + r * 0.12f, shadowRadius, p)
        if (burst) p.shader = RadialGradient(cx, cx, r, intArrayOf(Color.rgb(194, 205, 202), Color.rgb(217, 225, 222), Color.rgb(241, 246, 243)), floatArrayOf(0f, 0.83f, 1f), Shader.TileMode.CLAMP)
        else {
            val colors = if (!material) intArrayOf(Color.rgb(251,252,249), Color.rgb(230,237,233), Color.rgb(178,195,190), Color.rgb(237,244,239)) else intArrayOf(Color.argb(235,255,255,252), Color.argb(150,210,237,234), Color.argb(170,111,158,158), Color.argb(240,234,248,244))
            p.shader = RadialGradient(cx - r * .28f, cx - r * .4f, r * 1.7f, colors, floatArrayOf(0f,.43f,.86f,1f), Shader.TileMode.CLAMP)
        }
        c.drawCircle(cx, cx, r, p); p.shader = null; p.style = Paint.Style.STROKE; p.strokeWidth = max(1f, r * .025f); p.color = Color.argb(220, 255, 255, 249); c.drawCircle(cx, cx, r, p); p.strokeWidth = r * .06f; p.strokeCap = Paint.Cap.ROUND; p.color = Color.argb(if (burst) 70 else 170, 255, 255, 255); c.drawArc(cx - r * .73f, cx - r * .76f, cx + r * .73f, cx + r * .76f, 211f, 83f, false, p)
        // Only non-water bubbles get the faint lower arc.
        if (!material) { p.strokeWidth = r * .022f; p.color = Color.argb(if (burst) 32 else 52, 99, 126, 121); c.drawArc(cx - r * .7f, cx - r * .2f, cx + r * .7f, cx + r * .28f, 187f, 165f, false, p) }
        p.style = Paint.Style.FILL; p.strokeCap = Paint.Cap.BUTT; return b
    }

    /**
     * Audio plays only when board.pop returns true; a tap passes the same point as both ends of
     * the segment.
     */
    private fun hit(from: PointF, to: PointF, time: Long) { centers.forEachIndexed { i, center -> if (segmentHits(from.x, from.y, to.x, to.y, center.x, center.y, radius) && board.pop(i, time)) audio?.pop(settings) } }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (preview || !active) return false
        when (e.actionMasked) {
            // Stops the parent from intercepting, so a swipe is not taken over by scrolling.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> { parent.requestDisallowInterceptTouchEvent(true); val index = e.actionIndex; val point = PointF(e.getX(index), e.getY(index)); pointers[e.getPointerId(index)] = point; hit(point, point, e.eventTime) }
            MotionEvent.ACTION_MOVE -> {
                // Historical samples are replayed in order, so each segment joins consecutive
                // samples; index here holds the pointer id.
                for (sample in 0 until e.historySize) for (pointerIndex in 0 until e.pointerCount) {
                    val index = e.getPointerId(pointerIndex); val next = PointF(e.getHistoricalX(pointerIndex, sample), e.getHistoricalY(pointerIndex, sample)); val previous = pointers[index] ?: next; hit(previous, next, e.getHistoricalEventTime(sample)); pointers[index] = next
                }
                for (pointerIndex in 0 until e.pointerCount) {
                    val index = e.getPointerId(pointerIndex); val next = PointF(e.getX(pointerIndex), e.getY(pointerIndex)); val previous = pointers[index] ?: next; hit(previous, next, e.eventTime); pointers[index] = next
                }
            }
            // Forgets only the lifted pointer, so other fingers keep their segments.
            MotionEvent.ACTION_POINTER_UP -> pointers.remove(e.getPointerId(e.actionIndex))
            MotionEvent.ACTION_UP -> { pointers.clear(); performClick() }
            MotionEvent.ACTION_CANCEL -> pointers.clear()
            else -> {}
        }
        // Returning true keeps the rest of the gesture coming to this view.
        invalidate(); return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * Clearing signature makes the next onDraw rebuild the layout and bitmaps after the view is
     * reattached.
     */
    override fun onDetachedFromWindow() { pointers.clear(); bubble?.recycle(); flat?.recycle(); bubble = null; flat = null; signature = ""; super.onDetachedFromWindow() }
}
