/*
 * An Android view that draws a sand surface the user can rake with one or more fingers. Touch
 * points are scaled into a world 400 units wide. stroke() stamps circles into an offscreen drawing
 * bitmap (800 pixels wide) through the ink canvas, or clears them with the eraser tool, and also
 * spawns short-lived grain particles and updates each finger's speed. onDraw layers a generated
 * sand texture, the drawing and the particles. It also passes recent finger speed to the audio and
 * redraws itself while fingers move or grains remain. The drawing is saved as a PNG on a shared
 * single-thread executor, and the latest copy is kept in the companion so a new instance can
 * restore it. Preview mode shows fixed arcs and ignores touch and saving.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

class SandView(
    context: Context,
    private val audio: TouchAudio? = null,
    private val preview: Boolean = false,
) : View(context) {
    /**
     * Switching tool drops the fingers that are down, so a stroke never continues with a different
     * tool; turning sound off stops the water audio at once.
     */
    var settings: SceneSettings = defaultSettings(SceneId.SAND)
        set(value) {
            if (field.tool != value.tool) endGesture()
            field = value
            if (!value.sound) audio?.endWater()
            invalidate()
        }
    var powerSave: Boolean = false
    /**
     * Going inactive ends the gesture and saves. Clearing lastFrame makes the first frame after
     * reactivation use a zero time step, so grains do not jump.
     */
    var active = true
        set(value) {
            if (field && !value) {
                endGesture()
                save()
            }
            field = value
            lastFrame = 0L
            if (value) invalidate()
        }
    private var texture: Bitmap? = null
    private var drawing: Bitmap? = null
    private var ink: Canvas? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val viewport = RectF()
    private val world = RectF()
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val eraser = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Finger state keyed by MotionEvent pointer id; entries are added on down and removed on up or
     * cancel.
     */
    private val fingers = LinkedHashMap<Int, Finger>()
    /**
     * Holds at most 160 grains: stroke() drops the oldest before adding past that size.
     */
    private val particles = ArrayDeque<Grain>()
    private val random = Random(720)
    private var textureKey = ""
    private var lastFrame = 0L
    /**
     * Set by every stroke and by reset(); save() does nothing while it is false.
     */
    private var dirty = false
    private val file = File(context.filesDir, "sand-drawing.png")

    /**
     * Position is in world units and `at` is the time of the last sample. `angle` is the rake
     * direction, perpendicular to the motion, and it points straight down until the first real
     * movement sets `oriented`. `speed` is smoothed between samples.
     */
    private data class Finger(
        var x: Float,
        var y: Float,
        var at: Long,
        var angle: Float = (PI.toFloat() / 2f),
        var oriented: Boolean = false,
        var speed: Float = 0f,
    )

    /**
     * Position in world units, velocity in world units per second, and remaining life in seconds.
     * `bright` picks the highlight colour over the shadow colour.
     */
    private data class Grain(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var life: Float,
        val bright: Boolean,
    )

    init {
        isClickable = !preview
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // Height of the drawing area in world units, where the world is WORLD_W units wide.
    private val worldHeight: Float get() = height.toFloat() * WORLD_W / width.coerceAtLeast(1)

    val activeFingers: Int get() = fingers.size

    /**
     * The bitmap height follows the view's aspect ratio, clamped to 256..2400. For example, a
     * 1080×2340 view gives 800·2340/1080 ≈ 1733. When the size changes, the old content is scaled
     * into the new bitmap. It is taken from the current drawing, else the companion copy, else the
     * saved file. The companion copy is never recycled because later instances may still read it.
     */
    private fun ensureDrawing() {
        if (preview || width == 0 || height == 0) return
        val targetHeight = (height.toFloat() * DRAW_W / width).toInt().coerceIn(256, 2400)
        val current = drawing
        if (current != null && current.width == DRAW_W.toInt() && current.height == targetHeight) return
        val source = drawing ?: recent ?: if (file.exists()) {
            runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
        } else {
            null
        }
        drawing = Bitmap.createBitmap(DRAW_W.toInt(), targetHeight, Bitmap.Config.ARGB_8888)
        ink = Canvas(drawing!!)
        source?.let {
            ink!!.drawBitmap(it, null, RectF(0f, 0f, DRAW_W, targetHeight.toFloat()), paint)
            // The replaced or decoded bitmap is freed once its pixels have been drawn into the new
            // one.
            if (it !== recent) it.recycle()
        }
    }

    private fun save() {
        if (preview || !dirty) return
        // Copying on the UI thread means the background write never sees strokes drawn after this
        // point.
        val bitmap = drawing?.copy(Bitmap.Config.ARGB_8888, false) ?: return
        recent = bitmap
        dirty = false
        writer.execute {
            // Written to a temporary file first so a failed write never replaces the saved drawing.
            val next = File(file.parentFile, "sand-drawing-next.png")
            runCatching {
                next.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // renameTo returning false makes check throw, so that failure is logged like a
                // write error.
                check(next.renameTo(file))
            }.onFailure { Log.w("SandView", "Unable to save drawing", it) }
        }
    }

    /**
     * Unlike ordinary strokes, a reset is saved immediately rather than when the fingers lift.
     */
    fun reset() {
        endGesture()
        ensureDrawing()
        drawing?.eraseColor(0)
        particles.clear()
        dirty = true
        save()
        invalidate()
    }

    private fun endGesture() {
        fingers.clear()
        audio?.endWater()
    }

    /**
     * Rebuilt only when the size or palette changes. It uses a diagonal gradient from a lighter to
     * a darker tint of the palette colour, thousands of faint speckles and wavy ripple lines.
     * Previews use a bitmap 280 pixels wide.
     */
    private fun ensureTexture() {
        val key = "$width:$height:${settings.palette}"
        if (textureKey == key) return
        textureKey = key
        texture?.recycle()
        val textureWidth = if (preview) 280 else DRAW_W.toInt()
        val textureHeight = (height.toFloat() * textureWidth / width.coerceAtLeast(1)).toInt().coerceIn(200, 2400)
        texture = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
        val texCanvas = Canvas(texture!!)
        val base = relaxationPalettes(SceneId.SAND)[settings.palette.coerceIn(0, 3)]
        paint.shader = LinearGradient(
            0f, 0f, textureWidth.toFloat(), textureHeight.toFloat(),
            tint(base, 1.13f), tint(base, .91f), Shader.TileMode.CLAMP,
        )
        texCanvas.drawPaint(paint)
        paint.shader = null
        // Fixed seed keeps the grain pattern identical between rebuilds.
        val generator = Random(783)
        repeat(if (preview) 1800 else 26000) {
            val x = generator.nextFloat() * textureWidth
            val y = generator.nextFloat() * textureHeight
            paint.color = if (generator.nextBoolean()) Color.argb(48, 255, 250, 230) else Color.argb(25, 103, 77, 46)
            texCanvas.drawCircle(x, y, .25f + generator.nextFloat() * .7f, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = .7f
        paint.color = Color.argb(16, 255, 249, 218)
        val ripple = Path()
        for (line in 0..(textureHeight / 18)) {
            val y = line * 18f
            ripple.reset()
            ripple.moveTo(-30f, y)
            ripple.cubicTo(textureWidth * .25f, y - 25f, textureWidth * .65f, y + 25f, textureWidth + 30f, y - 8f)
            texCanvas.drawPath(ripple, paint)
        }
        // The paint is shared with onDraw, so its style and colour are restored for later fills.
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        ensureTexture()
        paint.color = Color.WHITE
        paint.alpha = 255
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        viewport.set(0f, 0f, viewW, viewH)
        world.set(0f, 0f, WORLD_W, worldHeight)
        texture?.let { canvas.drawBitmap(it, null, viewport, paint) }
        // Switches from pixels to world units; a view 1080 pixels wide gives a scale of 2.7.
        val scale = width / WORLD_W
        canvas.save()
        canvas.scale(scale, scale)
        var drawingTouch = false
        var waterSpeed = 0f
        if (preview) {
            brush.style = Paint.Style.STROKE
            brush.strokeWidth = 1.8f
            repeat(5) { index ->
                brush.color = Color.argb(90, 128, 96, 56)
                val inset = index * 8f
                canvas.drawArc(70f + inset, worldHeight * .12f + inset, 343f - inset, worldHeight * .95f - inset, -35f, 270f, false, brush)
            }
            brush.style = Paint.Style.FILL
        } else {
            ensureDrawing()
            drawing?.let { canvas.drawBitmap(it, null, world, paint) }
            val now = SystemClock.uptimeMillis()
            // The step is capped at 0.05 s so a stalled frame does not fling grains far.
            val dt = if (lastFrame == 0L) 0f else ((now - lastFrame) / 1000f).coerceIn(0f, .05f)
            lastFrame = now
            particles.iterator().run {
                while (hasNext()) {
                    val grain = next()
                    grain.life -= dt
                    if (grain.life <= 0f) {
                        remove()
                        continue
                    }
                    grain.x += grain.vx * dt
                    grain.y += grain.vy * dt
                    // Horizontal velocity decays by exp(-7·dt), while 34 units/s² of gravity pulls
                    // grains down.
                    grain.vx *= exp(-7f * dt)
                    grain.vy += 34f * dt
                    // Alpha fades linearly over the last half second; for example, a bright grain
                    // with 0.25 s left is drawn at alpha 80.
                    paint.color = if (grain.bright) Color.argb((grain.life / .5f * 160).toInt().coerceIn(0, 160), 255, 248, 218) else Color.argb((grain.life / .5f * 85).toInt().coerceIn(0, 85), 119, 89, 53)
                    canvas.drawCircle(grain.x, grain.y, .45f, paint)
                }
            }
            for (finger in fingers.values) {
                // A finger touched within 120 ms keeps the animation running; only samples within
                // 100 ms count toward the audio speed.
                if (now - finger.at < 120) drawingTouch = true
                if (now - finger.at < 100L) waterSpeed = maxOf(waterSpeed, finger.speed)
            }
            // The eraser (tool 2) drives the texture sound at 65% of the finger speed.
            if (active && waterSpeed > .012f) audio?.texture(SceneId.SAND, waterSpeed * if (settings.tool == 2) .65f else 1f, settings)
        }
        canvas.restore()
        paint.alpha = 255
        // Redraws at about 60 fps, or about 30 fps in power save, until the fingers rest and all
        // grains have died.
        if (active && !preview && (drawingTouch || particles.isNotEmpty()) && isAttachedToWindow) postInvalidateDelayed(if (powerSave) 33L else 16L)
    }

    /**
     * Moves shorter than 0.03 units are ignored except on the initial touch. The target angle is
     * the motion direction plus 90°, so multiple marks spread across the path rather than along
     * it.
     */
    private fun stroke(finger: Finger, x: Float, y: Float, time: Long, initial: Boolean = false) {
        ensureDrawing()
        val target = ink ?: return
        val deltaX = x - finger.x
        val deltaY = y - finger.y
        val distance = hypot(deltaX, deltaY)
        if (distance < .03f && !initial) return
        val targetAngle = if (distance > .03f) atan2(deltaY.toDouble(), deltaX.toDouble()).toFloat() + PI.toFloat() / 2f else finger.angle
        if (!finger.oriented && distance > .03f) {
            finger.angle = targetAngle
            finger.oriented = true
        }
        // Turn by the shortest way around the circle.
        var deltaAngle = targetAngle - finger.angle
        // Wraps into -π..π. For example, a target of 3.0 from a current angle of -3.0 gives 6.0,
        // which becomes about -0.28.
        while (deltaAngle > PI) deltaAngle -= 2f * PI.toFloat()
        while (deltaAngle < -PI) deltaAngle += 2f * PI.toFloat()
        // One stamp every 1.6 world units, so a 10-unit move gives 7 steps, capped at 600.
        val steps = ceil(distance / 1.6f).toInt().coerceIn(1, 600)
        // Converts world units to bitmap pixels; the x scale is 800/400 = 2.
        val scaleX = drawing!!.width / WORLD_W
        val scaleY = drawing!!.height / worldHeight
        target.save()
        target.scale(scaleX, scaleY)
        for (i in 1..steps) {
            val amount = i / steps.toFloat()
            val cursorX = finger.x + deltaX * amount
            val cursorY = finger.y + deltaY * amount
            if (settings.tool == 2) {
                eraser.strokeWidth = 52f
                // The eraser clears a disc of radius 26 world units at each step.
                target.drawCircle(cursorX, cursorY, 26f, eraser)
                continue
            }
            // The angle eases toward the target by the fraction 1 − exp(−d/16); a 16-unit move
            // covers about 63% of the turn.
            val previousAngle = finger.angle + deltaAngle * amount * (1f - exp(-distance / 16f))
            // Tool 0 lays five small marks at offsets −14, −7, 0, 7 and 14 units; other tools lay
            // one large mark.
            val marks = when (settings.tool) { 0 -> 5; 1 -> 1; else -> 1 }
            val radius = if (marks == 1) 6.2f else 1.55f
            // Marks are spread across the stroke direction, each with shadow, highlight and core.
            for (mark in 0 until marks) {
                val offset = (mark - (marks - 1) / 2f) * 7f
                val markX = cursorX + cos(previousAngle) * offset
                val markY = cursorY + sin(previousAngle) * offset
                brush.color = Color.argb(105, 117, 85, 45)
                target.drawCircle(markX + .7f, markY + 1f, radius + 1.25f, brush)
                brush.color = Color.argb(170, 255, 242, 200)
                target.drawCircle(markX - .8f, markY - .9f, radius + .8f, brush)
                brush.color = Color.argb(155, 132, 99, 57)
                target.drawCircle(markX, markY, radius, brush)
                brush.color = Color.argb(55, 89, 65, 37)
                target.drawCircle(markX + .35f, markY + .5f, radius * .5f, brush)
            }
        }
        target.restore()
        dirty = true
        // Grains spawn 18 units to either side of the path, one per 4 units moved and at most 10.
        // A 10-unit move gives 3 grains, each flung outward with a small upward kick.
        if (distance > 1.5f && !powerSave) {
            val count = minOf(10, ceil(distance / 4f).toInt())
            repeat(count) {
                if (particles.size >= 160) particles.removeFirst()
                val side = if (random.nextBoolean()) 1f else -1f
                particles.add(Grain(x + cos(targetAngle) * side * 18f, y + sin(targetAngle) * side * 18f, cos(targetAngle) * side * (12f + random.nextFloat() * 25f), sin(targetAngle) * side * 20f - 10f, .2f + random.nextFloat() * .3f, random.nextBoolean()))
            }
        }
        // Units per millisecond times 2.5, blended 25/75 with the previous value; 5 units in 16 ms
        // gives about 0.78.
        val speed = (distance / (time - finger.at).coerceAtLeast(1L) * 2.5f)
        finger.speed = if (initial) 0f else (finger.speed * .25f + speed * .75f)
        finger.angle += deltaAngle * (1f - exp(-distance / 16f))
        finger.x = x
        finger.y = y
        finger.at = time
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preview || !active) return false
        // Converts pixels to world units; this uses the same ratio as onDraw, inverted.
        val scale = WORLD_W / width.coerceAtLeast(1)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Keeps scrolling parents from taking over the gesture once a finger is down.
                parent?.requestDisallowInterceptTouchEvent(true)
                val index = event.actionIndex
                val finger = Finger(event.getX(index) * scale, event.getY(index) * scale, event.eventTime)
                fingers[event.getPointerId(index)] = finger
                stroke(finger, finger.x, finger.y, event.eventTime, initial = true)
                audio?.tactile(settings)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Batched historical samples are stroked in order before the current ones, so fast
                // moves keep their full path.
                repeat(event.historySize) { history ->
                    for (index in 0 until event.pointerCount) {
                        fingers[event.getPointerId(index)]?.let {
                            stroke(it, event.getHistoricalX(index, history) * scale, event.getHistoricalY(index, history) * scale, event.getHistoricalEventTime(history))
                        }
                    }
                }
                for (index in 0 until event.pointerCount) {
                    fingers[event.getPointerId(index)]?.let { stroke(it, event.getX(index) * scale, event.getY(index) * scale, event.eventTime) }
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val index = event.actionIndex
                // The lift position is stroked before the finger is forgotten.
                fingers[event.getPointerId(index)]?.let { stroke(it, event.getX(index) * scale, event.getY(index) * scale, event.eventTime) }
                fingers.remove(event.getPointerId(event.actionIndex))
                // The drawing is saved and the water audio stopped only once the last finger
                // lifts.
                if (fingers.isEmpty()) {
                    audio?.endWater()
                    save()
                }
                performClick()
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> { endGesture(); save(); invalidate() }
            else -> invalidate()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        invalidate()
    }

    /**
     * Saving comes before recycling because save() copies the drawing bitmap.
     */
    override fun onDetachedFromWindow() {
        endGesture()
        save()
        texture?.recycle()
        drawing?.recycle()
        texture = null; drawing = null; ink = null; textureKey = ""
        super.onDetachedFromWindow()
    }

    /**
     * Scales each channel and clamps it to 0..255; red 200 with a factor of 1.13 becomes 226.
     */
    private fun tint(color: Int, factor: Float): Int = Color.rgb(
        (Color.red(color) * factor).toInt().coerceIn(0, 255),
        (Color.green(color) * factor).toInt().coerceIn(0, 255),
        (Color.blue(color) * factor).toInt().coerceIn(0, 255),
    )

    companion object {
        // `recent` is shared by all instances so a recreated view can restore the last drawing.
        // The single writer thread runs PNG writes one at a time, in order.
        private const val DRAW_W = 800f
        private const val WORLD_W = 400f
        private var recent: Bitmap? = null
        private val writer = Executors.newSingleThreadExecutor()
    }
}
