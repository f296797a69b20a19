/*
 * Draws an animated scene of a branch with three small birds, falling petals, drifting pollen and
 * a fixed grain texture, in a 400 by 430 scene space that is scaled uniformly and centred in the
 * view. Each onDraw advances a shared time value and passes it to every helper. The per-bird
 * startled times feed into birdPose, which decides each bird's position, facing, flight and
 * landing. onDraw posts the next frame itself, so the animation runs only while the view is
 * active, attached and visible. A tap near a bird records the current time as that bird's startle
 * time.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.core.BirdAction
import com.garsavik.calmscape.core.BirdPose
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.birdPose
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class BirdView(context: Context, private val preview: Boolean = false) : View(context) {
    var settings = SceneSettings()
    var powerSave = false
    var active = true
        set(value) { if (field != value) lastFrame = 0L; field = value; if (value) invalidate() }
    /**
     * Builds a new list from the current time on every read, so callers get the poses the next
     * frame would draw.
     */
    val birdPoses: List<BirdPose> get() = (0..2).map { birdPose(time, it, startled[it]) }
    val animationSeconds get() = time
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG); private val path = Path(); private var time = 0f; private var lastFrame = 0L
    /**
     * The fixed seed gives the grain dots and pollen the same layout on every run and in every
     * instance.
     */
    private val random = Random(1608); private val grain = List(460) { PointF(random.nextFloat() * 400, random.nextFloat() * 430) }
    /**
     * Each pollen seed holds a start x, a base y and a phase in radians for its vertical drift.
     */
    private val pollen = List(12) { floatArrayOf(random.nextFloat() * 400, random.nextFloat() * 350, random.nextFloat() * 6.28f) }
    /**
     * startled starts far in the past so no bird begins in a startled state.
     */
    private var viewScale = 1f; private var offsetX = 0f; private var offsetY = 0f; private val startled = FloatArray(3) { -100f }; private val ink = Color.rgb(86, 91, 71)
    /**
     * A preview view is not clickable and, through onTouchEvent, ignores touches.
     */
    init { isClickable = !preview; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; setLayerType(LAYER_TYPE_HARDWARE, null) }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (active) invalidate() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE && active) invalidate()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (!active) return
        // When lastFrame is zero (first frame or just reactivated), time is not advanced. The
        // scale is the smaller of the two axis ratios, so the whole scene stays visible and the
        // leftover space is split evenly as offsets, which onTouchEvent also uses.
        val currentFrame = SceneFrameClock.nowMillis(); if (lastFrame != 0L) time += SceneFrameClock.elapsed(currentFrame, lastFrame, 0.06f); lastFrame = currentFrame; val t = time; val scale = min(width / 400f, height / 430f); viewScale = scale; offsetX = (width - 400 * scale) / 2; offsetY = (height - 430 * scale) / 2
        c.save(); c.translate(offsetX, offsetY); c.scale(scale, scale)
        // Out-of-range palette settings are clamped to the four entries in birdPalettes.
        val palette = birdPalettes[settings.palette.coerceIn(0, 3)]
        atmosphere(c, t, palette)
        // Branch, blossoms and birds sway together by about half a degree around a point near the
        // branch base, so the birds stay on the branch.
        c.save(); c.rotate(sin(0.43f * t) * 0.55f, 50f, 305f)
        branch(c, palette, t)
        blossom(c, 141f, 218f, 8f, 0f); blossom(c, 341f, 177f, 7f, 25f); blossom(c, 73f, 297f, 6f, -15f)
        repeat(3) {
            val pose = birdPose(t, it, startled[it]); if (pose.action == BirdAction.AWAY) return@repeat
            val x = pose.x; val y = pose.y; val sizeByLane = floatArrayOf(0.95f, 0.78f, 0.66f)[it]; val direction = pose.facing
            // Only the first bird takes the palette colour; the other two keep fixed colours.
            bird(c, x, y, sizeByLane, direction, t, it, when(it){0->palette;1->Color.rgb(141,165,170);else->Color.rgb(184,159,121)}, pose.flight, pose.landing)
        }
        c.restore()
        // Falling petals; fewer in preview and power-save mode
        repeat(if (preview) 7 else if (powerSave) 15 else 28) { index ->
            val depth = 0.4f + (index % 5) * 0.18f; val fall = 0.024f + (index % 4) * 0.003f
            // Wrapping by 460 and shifting by 30 keeps x between -30 and 430, so a petal leaves
            // one side fully before it reappears on the other.
            val x = (index * 61f + t * (3f + index % 3) + sin(t * 0.65f + index) * 17f) % 460f - 30f
            // The fractional part repeats every 1/fall seconds; at index 0, fall is 0.024, so one
            // pass from y -25 to 470 takes about 42 seconds.
            val y = -25f + (fall * t + 0.137f * index) % 1f * 495f
            // The x scale swings between -0.2 and 1.0, so the petal narrows and flips, which reads
            // as tumbling.
            c.save(); c.translate(x, y); c.rotate(31f * index + t * (15f + index % 7)); c.scale(0.4f + cos(t * (0.7f + index * 0.015f) + index) * 0.6f, 1f)
            paint.color = Color.argb((120 + 85 * depth).toInt().coerceAtMost(235), 248, 213 + index % 3 * 5, 204 + index % 4 * 4); c.drawOval(-3f * depth, -5f * depth, 3f * depth, 4f * depth, paint); c.restore()
        }
        if (!preview) {
            // In power-save mode only even-indexed pollen is drawn, 6 of the 12.
            paint.color = Color.argb(85, 249, 245, 215); pollen.forEachIndexed { index, seed -> if (!powerSave || index % 2 == 0) c.drawCircle((seed[0] + t * (1.5f + index * 0.07f)) % 420f - 10f, seed[1] + sin(t * 0.28f + seed[2]) * 9f, if (index % 3 == 0) 1.6f else 0.9f, paint) }
        }
        // Shader and style are reset because the helpers leave the shared paint in varied states.
        // The grain is drawn last, over everything, at very low alpha.
        paint.shader = null; paint.style = Paint.Style.FILL; paint.color = Color.argb(18, 117, 106, 84); grain.forEach { c.drawCircle(it.x, it.y, 0.45f, paint) }; c.restore()
        // The loop stops while detached or hidden; onAttachedToWindow, onWindowVisibilityChanged
        // and the active setter restart it. Preview redraws every 100 ms and power-save every 33
        // ms; otherwise it follows the display's frame timing.
        if (isAttachedToWindow && windowVisibility == VISIBLE) {if (preview || powerSave) postInvalidateDelayed(if (preview) 100L else 33L) else postInvalidateOnAnimation()}
    }

    private fun atmosphere(c: Canvas, t: Float, palette: Int) {
        // The paint is shared, so the shader must be cleared before plain fills, and its alpha,
        // which scales the shader, is set opaque first.
        paint.color = Color.WHITE; paint.shader = RadialGradient(270f, 142f, 150f, Color.argb(85, 233, 213, 158), 0, Shader.TileMode.CLAMP); c.drawCircle(270f, 142f, 150f, paint); paint.shader = null
        paint.color = Color.argb(80, 249, 242, 211); c.drawCircle(270f, 137f, 36f, paint)
        // Six palette-tinted glows, 75 units apart, sit along y near 310 with a sine-varied
        // height.
        repeat(6) { index -> val x = 30f + index * 75f; val y = 310f + sin(index * 2f) * 26f; paint.shader = RadialGradient(x, y, 74f, alpha(palette, 24), 0, Shader.TileMode.CLAMP); c.drawCircle(x, y, 74f, paint) }
        // A faint twig in the top corner sways on its own slow rotation around its upper end.
        paint.shader = null; c.save(); c.rotate(sin(t * 0.29f) * 1.2f, 340f, 32f); stroke(c, 330f, 10f, 372f, 91f, alpha(palette, 43), 1.2f)
        repeat(6) { index -> leaf(c, 332f + index * 6f, 22f + index * 11f, 19f, if (index % 2 == 0) -50f else 48f, alpha(palette, 33)) }; c.restore()
        paint.color = alpha(palette, 13); c.drawOval(46f, 326f, 363f, 348f, paint)
    }

    private fun branch(c: Canvas, palette: Int, t: Float) {
        path.reset(); path.moveTo(28f, 315f); path.cubicTo(133f, 282f, 225f, 266f, 369f, 204f); paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND
        // The main limb is drawn three times with narrower, lighter strokes to give an outline, a
        // body and a highlight.
        paint.color = Color.rgb(133, 125, 97); paint.strokeWidth = 11f; c.drawPath(path, paint); paint.color = Color.rgb(180, 166, 129); paint.strokeWidth = 7.5f; c.drawPath(path, paint); paint.color = Color.argb(100, 234, 224, 189); paint.strokeWidth = 1.3f; c.drawPath(path, paint)
        path.reset(); path.moveTo(169f, 279f); path.quadTo(174f, 236f, 146f, 210f); paint.color = Color.rgb(150, 143, 108); paint.strokeWidth = 3.2f; c.drawPath(path, paint)
        path.reset(); path.moveTo(290f, 240f); path.quadTo(334f, 263f, 361f, 254f); paint.strokeWidth = 2.7f; c.drawPath(path, paint)
        path.reset(); path.moveTo(339f, 216f); path.quadTo(334f, 188f, 353f, 166f); paint.strokeWidth = 2.4f; c.drawPath(path, paint)
        // All branch leaves share one sway of up to 3 degrees, so they move together.
        paint.style = Paint.Style.FILL; val sway = sin(t * 0.7f) * 3f
        leaf(c, 148f, 213f, 33f, -50f + sway, palette); leaf(c, 163f, 234f, 29f, 43f + sway * 0.7f, shade(palette, 0.88f)); leaf(c, 349f, 173f, 32f, -37f + sway, shade(palette, 1.08f)); leaf(c, 340f, 191f, 28f, 48f + sway, shade(palette, 0.9f)); leaf(c, 357f, 254f, 34f, 80f + sway, shade(palette, 1.12f)); leaf(c, 334f, 254f, 25f, 145f + sway, shade(palette, 0.9f)); leaf(c, 63f, 302f, 31f, -70f + sway, palette); leaf(c, 78f, 299f, 23f, 33f + sway, shade(palette, 1.12f))
        // The bark ticks follow a straight line close to the curve; for index 0, x is 47 and y is
        // 308 - 19 * 0.29, about 302.5.
        repeat(13) { index -> val x = 47f + index * 22f; val y = 308f - (x - 28f) * 0.29f; stroke(c, x, y, x + 3f, y + 3f, Color.argb(62, 100, 94, 72), 0.6f) }
    }

    private fun leaf(c: Canvas, x: Float, y: Float, length: Float, angle: Float, color: Int) {
        // Two mirrored cubics run from the base to the tip at (0, -length), which is where the
        // rotation angle points.
        c.save(); c.translate(x, y); c.rotate(angle); path.reset(); path.moveTo(0f, 0f); path.cubicTo(-length * 0.43f, -length * 0.28f, -length * 0.26f, -length * 0.77f, 0f, -length); path.cubicTo(length * 0.28f, -length * 0.76f, length * 0.43f, -length * 0.28f, 0f, 0f); paint.style = Paint.Style.FILL; paint.color = color; c.drawPath(path, paint)
        // The midrib takes half the leaf's alpha, so faint leaves also get faint veins.
        stroke(c, 0f, -2f, 0f, -length * 0.83f, Color.argb(Color.alpha(color) / 2, 235, 232, 200), 0.7f); paint.style = Paint.Style.FILL; c.restore()
    }

    private fun bird(c: Canvas, x: Float, y: Float, scale: Float, facing: Float, t: Float, index: Int, color: Int, flight: Float = 0f, landing: Float = 0f) {
        // A negative facing mirrors the bird. Landing squashes it; for example, landing 0.2 gives
        // 1.2 times the width and 0.8 times the height.
        c.save(); c.translate(x, y); c.scale(scale * facing * (1f + landing), scale * (1f - landing))
        // Each bird has a song cycle of 13 + index seconds. Between phase 8 and 10 the head makes
        // one arch of up to 11 degrees; otherwise it wobbles by about 2 degrees.
        val period = 13f + index; val phase = (t + index * 4.7f) % period; val singing = phase > 8f && phase < 10f; val peckTurn = if (singing) sin((phase - 8f) * PI.toFloat()) * 11f else sin(t * 0.37f + index) * 2f
        val glide = sin(t * 1.1f + index * 2f) * 0.65f
        // The legs are drawn before the glide offset, so the feet stay put while the body bobs.
        // Flight lifts them by up to 9 units.
        stroke(c, -5f, -12f, -6f, 1f - flight * 9f, ink, 1.3f); stroke(c, 7f, -12f, 6f, -1f - flight * 9f, ink, 1.3f)
        stroke(c, -6f, 1f - flight * 9f, -11f, 2f - flight * 9f, ink, 1f); stroke(c, 6f, -1f - flight * 9f, 11f, -1f - flight * 9f, ink, 1f)
        c.translate(0f, glide)
        // tail and body
        path.reset(); path.moveTo(-17f, -31f); path.lineTo(-40f, -14f); path.lineTo(-34f, -6f); path.lineTo(-9f, -16f); path.close(); fillOutline(c, shade(color, 0.75f))
        paint.color = color; paint.style = Paint.Style.FILL; c.drawOval(-23f, -51f, 20f, -8f, paint)
        paint.color = Color.rgb(230, 224, 202); c.drawOval(-1f, -42f, 18f, -13f, paint)
        // wings: a clearly closed perch pose versus a raised, dynamic flight wing
        if (flight > 0.15f) {
            c.save(); c.rotate(-45f - sin(t * 24f + index) * 62f * flight, -8f, -34f)
            path.reset(); path.moveTo(-7f, -34f); path.quadTo(-46f, -88f, -58f, -69f); path.quadTo(-48f, -30f, -7f, -27f); paint.color = shade(color, 0.9f); c.drawPath(path, paint); c.restore()
        }
        c.save(); c.rotate(-21f + sin(t * 24f + index) * 78f * flight, -9f, -29f)
        paint.color = shade(color, 0.8f); c.drawOval(-20f, -43f, 0f, -15f, paint)
        // The near wing gains a spread feather shape once flight exceeds 0.1.
        if (flight > 0.1f) { path.reset(); path.moveTo(-12f, -36f); path.quadTo(-43f, -69f, -52f, -52f); path.quadTo(-39f, -21f, -12f, -22f); c.drawPath(path, paint) }
        repeat(4) { stroke(c, -16f + it * 3f, -33f, -12f + it * 3f, -20f, alpha(ink, 70), 0.6f) }; c.restore()
        // head and beak
        c.save(); c.rotate(peckTurn, 8f, -44f); paint.color = color; c.drawCircle(9f, -50f, 14.5f, paint); paint.color = Color.rgb(231, 225, 203); c.drawOval(13f, -51f, 23f, -39f, paint)
        path.reset(); path.moveTo(22f, -52f); path.lineTo(32f, -48f); path.lineTo(22f, -45f); path.close(); paint.color = Color.rgb(161, 139, 92); c.drawPath(path, paint)
        // For the first 0.13 s of each 6.1 s cycle the eye is drawn as a line, a blink; otherwise
        // it is a pupil with a highlight.
        val phrase = (t + index * 1.8f) % 6.1f; if (phrase < 0.13f) stroke(c, 14f, -54f, 18f, -54f, ink, 1f) else {paint.color = ink; c.drawCircle(16f, -54f, 1.7f, paint); paint.color = Color.rgb(253,248,227); c.drawCircle(16.5f,-54.6f,0.45f,paint)}; c.restore()
        paint.style = Paint.Style.FILL; c.restore()
    }

    /**
     * Restores FILL afterwards so a fill drawn next by a caller is not stroked.
     */
    private fun stroke(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) { paint.style = Paint.Style.STROKE; paint.strokeWidth = width; paint.strokeCap = Paint.Cap.ROUND; paint.color = color; c.drawLine(x1, y1, x2, y2, paint); paint.style = Paint.Style.FILL }
    /**
     * Uses the shared path, so the caller must build the shape in path first.
     */
    private fun fillOutline(c: Canvas, color: Int) { paint.style = Paint.Style.FILL; paint.color = color; c.drawPath(path, paint); paint.style = Paint.Style.STROKE; paint.strokeWidth = 0.7f; paint.color = alpha(ink, 110); c.drawPath(path, paint); paint.style = Paint.Style.FILL }
    private fun alpha(color: Int, value: Int) = Color.argb(value, Color.red(color), Color.green(color), Color.blue(color))
    /**
     * Colour channels are clamped after scaling, and the result is always opaque.
     */
    private fun shade(color: Int, multiplier: Float) = Color.rgb((Color.red(color) * multiplier).toInt().coerceIn(0,255), (Color.green(color) * multiplier).toInt().coerceIn(0,255), (Color.blue(color) * multiplier).toInt().coerceIn(0,255))
    /**
     * Five 72-degree turns complete one circle of petals, with alternating pink tones.
     */
    private fun blossom(c: Canvas, x: Float, y: Float, r: Float, angle: Float) { c.save(); c.translate(x, y); c.rotate(angle); repeat(5) { c.rotate(72f); paint.color = Color.rgb(239 + it % 2 * 7, 211, 202); c.drawOval(-r * 0.42f, -r * 1.4f, r * 0.42f, 0f, paint) }; paint.color = Color.rgb(216, 185, 117); c.drawCircle(0f, 0f, r * 0.28f, paint); c.restore() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false in preview or when inactive lets the touch pass to other views.
        if (preview || !active) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Keeps the parent from taking over the gesture, such as by scrolling, once it starts
            // here.
            parent?.requestDisallowInterceptTouchEvent(true)
            // Maps the touch into scene units using the offsets and scale saved by the last
            // onDraw.
            val x = (event.x - offsetX) / viewScale; val y = (event.y - offsetY) / viewScale
            // Distances are measured to a point 28 units above the pose position, roughly the body
            // centre. The range is never empty, so the fallback of 0 is not reached.
            val closest = (0..2).minByOrNull { val p = birdPose(time, it, startled[it]); hypot(p.x - x, p.y - 28f - y) } ?: 0
            val p = birdPose(time, closest, startled[closest])
            // Only a touch within 85 scene units of that point startles the nearest bird.
            if (hypot(p.x - x, p.y - 28f - y) < 85f) { startled[closest] = time; invalidate() }
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        // Consuming every event keeps ACTION_UP coming here, where it is reported as a click.
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
}

/**
 * Opaque ARGB colours indexed by the clamped settings.palette.
 */
val birdPalettes = intArrayOf(0xFF8C9F72.toInt(), 0xFFB5A271.toInt(), 0xFF8EA9AF.toInt(), 0xFFA79BAF.toInt())
