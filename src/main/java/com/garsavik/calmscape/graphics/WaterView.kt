package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.FrameLayout
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.SurfacePoint
import com.garsavik.calmscape.core.defaultSettings
import com.garsavik.calmscape.core.interpolateSurface
import kotlin.collections.ArrayDeque
import kotlin.math.hypot

/**
 * The WATER scene. The water itself is a [WaterFallback] filling this view; a drag drops ripples
 * along the finger's path and drives the water texture sound. With settings.waterBubbles, each
 * ripple also lets a bubble rise.
 *
 * [fallback] keeps the plain software drawing, as previews and the widget frames drawn from them
 * want; otherwise the water is drawn in a hardware layer like the other scene views.
 */
class WaterView(
    context: Context,
    private val audio: TouchAudio?,
    private val preview: Boolean = false,
    fallback: Boolean = false,
) : FrameLayout(context) {
    private val water = WaterFallback(context, preview)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * Each bubble holds x, y (relative to the view size) and its start time; the oldest is first.
     */
    private val bubbles = ArrayDeque<FloatArray>()
    private var last: SurfacePoint? = null
    private var lastAt = 0L
    private var speed = 0f

    var settings: SceneSettings = defaultSettings(SceneId.WATER)
        set(value) {
            field = value; water.settings = value
            if (!value.sound) audio?.endWater()
            if (!value.waterBubbles) bubbles.clear()
            invalidate()
        }
    var powerSave: Boolean
        get() = water.powerSave
        set(value) { water.powerSave = value }
    var active: Boolean
        get() = water.active
        set(value) { if (!value) endGesture(); water.active = value; if (value) invalidate() }

    init {
        isClickable = !preview
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setWillNotDraw(false)
        if (!fallback) setLayerType(LAYER_TYPE_HARDWARE, null)
        water.settings = settings
        addView(water, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (bubbles.isEmpty()) return
        val now = SceneFrameClock.nowMillis()
        // Bubbles rise a tenth of the height and fade out over 1.6 s.
        while (bubbles.isNotEmpty() && now - bubbles.first()[2] > 1600f) bubbles.removeFirst()
        paint.strokeWidth = 1.2f
        bubbles.forEach { b ->
            val age = ((now - b[2]) / 1600f).coerceIn(0f, 1f)
            paint.color = Color.argb((170 * (1f - age)).toInt(), 240, 255, 250)
            canvas.drawCircle(b[0] * width, (b[1] - age * 0.1f) * height, width * (0.008f + age * 0.006f), paint)
        }
        // The water schedules its own frames; the bubbles above it need this view redrawn too.
        if (active && isAttachedToWindow && windowVisibility == VISIBLE) postInvalidateDelayed(if (preview) 80L else if (powerSave) 33L else 16L)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preview || !active || width == 0 || height == 0) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                speed = 0f
                ripple(SurfacePoint(event.x, event.y), 1f)
                last = SurfacePoint(event.x, event.y); lastAt = event.eventTime
            }
            MotionEvent.ACTION_MOVE -> {
                // Historical samples first, so a fast stroke keeps its whole path.
                for (i in 0 until event.historySize) move(SurfacePoint(event.getHistoricalX(i), event.getHistoricalY(i)), event.getHistoricalEventTime(i))
                move(SurfacePoint(event.x, event.y), event.eventTime)
                audio?.texture(SceneId.WATER, speed, settings)
            }
            MotionEvent.ACTION_UP -> { endGesture(); performClick() }
            MotionEvent.ACTION_CANCEL -> endGesture()
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
    override fun onDetachedFromWindow() { endGesture(); super.onDetachedFromWindow() }

    private fun move(point: SurfacePoint, time: Long) {
        val from = last ?: point
        val distance = hypot(point.x - from.x, point.y - from.y) / width
        // A ripple about every 6% of the width along the path; a finger at rest adds none.
        if (distance > 0f) interpolateSurface(from, point, width * 0.06f).forEach { ripple(it, (0.4f + speed * 0.3f).coerceAtMost(1f)) }
        // View widths per second, at least 1 ms apart; 75% of the new sample is kept.
        speed = speed * 0.25f + distance / ((time - lastAt).coerceAtLeast(1L) / 1000f) * 0.75f
        last = point; lastAt = time
    }

    private fun ripple(point: SurfacePoint, strength: Float) {
        water.inject(point.x / width, point.y / height, strength)
        if (settings.waterBubbles) {
            if (bubbles.size >= 40) bubbles.removeFirst()
            bubbles += floatArrayOf(point.x / width, point.y / height, SceneFrameClock.nowMillis().toFloat())
            invalidate()
        }
    }

    private fun endGesture() { last = null; speed = 0f; audio?.endWater() }
}
