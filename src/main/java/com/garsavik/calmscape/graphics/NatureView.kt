package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin

/**
 * WIND draws a [WindIsland] and RAIN a [RainIsland] in a 400x430 design space. A drag orbits the
 * island, a pinch zooms it, and a tap on RAIN leaves a splash ring on its top face.
 */
class NatureView(context: Context, val scene: SceneId, private val preview: Boolean = false) : View(context) {
    private val wind = if (scene == SceneId.WIND) WindIsland() else null
    private val rain = if (scene == SceneId.RAIN) RainIsland() else null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    var settings: SceneSettings = defaultSettings(scene)
        set(value) { field = value; invalidate() }
    var powerSave = false
    /**
     * Any change clears lastFrame, so the first frame after resuming takes a zero time step.
     */
    var active = true
        set(value) { if (field != value) { lastFrame = 0L; cancelGesture() }; field = value; if (value) invalidate() }

    private var time = 0f
    private var lastFrame = 0L
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var held = false
    private var tapping = false
    private var multitouch = false
    private var spread = 0f
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    init { isClickable = !preview; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; setLayerType(LAYER_TYPE_HARDWARE, null) }

    /** Turns the island upside down (flip land / flip rain). */
    fun flip() { cancelGesture(); wind?.flip(); rain?.orbit?.flip(); invalidate() }
    /** Puts the island back to its first angle and zoom (reset view). */
    fun reset() { cancelGesture(); wind?.reset(); rain?.orbit?.reset(); invalidate() }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val now = SceneFrameClock.nowMillis()
        val dt = if (!active || lastFrame == 0L) 0f else SceneFrameClock.elapsed(now, lastFrame, 0.06f)
        lastFrame = if (active) now else 0L
        time += dt
        // For 800x1000, scale is min(2, 2.33) = 2 and offsetY is (1000 - 860) / 2 = 70.
        scale = minOf(width / 400f, height / 430f).coerceAtLeast(0.001f)
        offsetX = (width - 400f * scale) / 2f
        offsetY = (height - 430f * scale) / 2f
        c.drawColor(if (rain != null) 0xFFE9EEEC.toInt() else 0xFFF5F2EB.toInt())
        c.save(); c.translate(offsetX, offsetY); c.scale(scale, scale)
        val color = relaxationPalettes(scene)[settings.palette.coerceIn(0, 3)]
        val intensity = settings.intensity.coerceIn(1, 10)
        val reduced = preview || powerSave
        // A gust swells about every 37 s and is stronger at higher intensity.
        val gust = sin(time * 0.17f).coerceAtLeast(0f).pow(3) * intensity / 25f
        wind?.draw(c, time, dt, color, intensity, reduced, held, gust)
        rain?.draw(c, time, color, intensity, reduced, held)
        c.restore()
        if (active && isAttachedToWindow && windowVisibility == VISIBLE) {
            // Preview redraws at about 10 fps and power save at about 30 fps; otherwise frames
            // follow vsync.
            if (reduced) postInvalidateDelayed(if (preview) 100L else 33L) else postInvalidateOnAnimation()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preview || !active) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                cancelGesture()
                // Holding freezes the island and cancels any fling still turning it.
                held = true; tapping = true
                wind?.stop(); rain?.orbit?.twist(0f, 1f)
                downX = event.x; downY = event.y; lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> { multitouch = true; tapping = false; spread = spread(event) }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2) {
                val next = spread(event)
                if (spread > 0f) { wind?.zoom(next / spread); rain?.orbit?.twist(0f, next / spread) }
                spread = next
            } else if (!multitouch) {
                if (hypot(event.x - downX, event.y - downY) > touchSlop) tapping = false
                // Deltas are turned into design units, as the islands measure them.
                val dx = (event.x - lastX) / scale; val dy = (event.y - lastY) / scale
                wind?.rotate(dx, dy); rain?.orbit?.drag(dx, dy)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> spread = 0f
            MotionEvent.ACTION_UP -> {
                if (tapping) rain?.tap((event.x - offsetX) / scale, (event.y - offsetY) / scale)
                cancelGesture()
                performClick()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> { cancelGesture(); parent?.requestDisallowInterceptTouchEvent(false) }
        }
        invalidate(); return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); lastFrame = 0L; if (active) invalidate() }
    override fun onDetachedFromWindow() { cancelGesture(); super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        lastFrame = 0L
        if (visibility == VISIBLE && active) invalidate() else cancelGesture()
    }

    // Distance between the first two pointers, at least 1 so a ratio never divides by zero.
    private fun spread(event: MotionEvent) = hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)).coerceAtLeast(1f)

    private fun cancelGesture() { held = false; tapping = false; multitouch = false; spread = 0f }
}
