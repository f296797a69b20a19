/*
 * Hosts the tide breathing scene as a View. Each onDraw advances an animation time and a
 * breath-cycle position, passes them with the settings to TideBreathPainter, and reschedules
 * itself while running. A lastFrame of 0 means no previous frame, so the first frame after a pause
 * change, restart, attach, activation change or visibility change advances by zero instead of
 * jumping. A short tap calls onTogglePause, and previews ignore touch.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import com.garsavik.calmscape.core.tideBreathPhase
import kotlin.math.hypot

class TideBreathView(context: Context, private val preview: Boolean = false) : View(context) {
    private val painter = TideBreathPainter(context)
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var lastFrame = 0L
    private var time = 0f
    private var cycleProgress = 0f
    private var tapping = false
    private var downX = 0f
    private var downY = 0f
    private var downAt = 0L
    var settings: SceneSettings = defaultSettings(SceneId.TIDE_BREATH)
        set(value) { field = value; invalidate() }
    var onTogglePause: (() -> Unit)? = null
    var powerSave = false
    var paused = false
        set(value) { if (field != value) lastFrame = 0L; field = value; invalidate() }
    var active = true
        set(value) { if (field != value) { lastFrame = 0L; tapping = false }; field = value; if (value) invalidate() }

    init { isClickable = !preview; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    fun restart() { cycleProgress = 0f; time = 0f; lastFrame = 0L; tapping = false; invalidate() }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        val now = SceneFrameClock.nowMillis()
        // Animation runs only while active and unpaused, and when SceneFrameClock.sampling is set
        // or the view is attached and visible.
        val running = active && !paused && (SceneFrameClock.sampling || (windowVisibility == VISIBLE && isAttachedToWindow))
        val delta = if (lastFrame == 0L || !running) 0f else SceneFrameClock.elapsed(now, lastFrame, .15f)
        lastFrame = if (running) now else 0L; time += delta
        val cycleSeconds = settings.breathCycleSeconds.coerceIn(8, 12)
        // Progress wraps at 1: a delta of 0.016 with a 10 second cycle adds 0.0016.
        cycleProgress = (cycleProgress + delta / cycleSeconds) % 1f
        painter.draw(canvas, width, height, settings.palette, tideBreathPhase(cycleProgress), time, paused, preview)
        // Once not running, the loop stops until a setter, restart or lifecycle callback
        // invalidates again.
        if (running && isAttachedToWindow) postInvalidateDelayed(if (preview) 100L else if (powerSave) 33L else 16L)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets previews and inactive views pass touches on. Otherwise every event
        // is consumed so the rest of the gesture keeps arriving.
        if (preview || !active) return false
        // A short press that stays within the touch slop toggles pause
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { tapping = true; downX = event.x; downY = event.y; downAt = event.eventTime }
            MotionEvent.ACTION_MOVE -> if (hypot(event.x - downX, event.y - downY) > slop) tapping = false
            // The finger must lift within 700 ms of the press. A second finger or a cancel voids
            // the tap.
            MotionEvent.ACTION_UP -> { if (tapping && event.eventTime - downAt < 700L) performClick(); tapping = false }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> tapping = false
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); onTogglePause?.invoke(); return true }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); lastFrame = 0L; invalidate() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility); lastFrame = 0L; tapping = false
        if (visibility == VISIBLE && active) invalidate()
    }
    override fun onDetachedFromWindow() { lastFrame = 0L; tapping = false; super.onDetachedFromWindow() }
}
