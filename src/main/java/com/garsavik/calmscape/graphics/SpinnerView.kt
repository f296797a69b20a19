/*
 * Hosts an interactive spinner: it advances a SpinnerBody simulation in `onDraw`, draws it with
 * SpinnerPainter, and keeps rescheduling frames while the body moves or a finger is down. Touches
 * are mapped into the painter's hub-centred units. A press on the hub brakes, dragging around it
 * drives the body through `body.drive`, and a short tap nudges it. `lastFrame` is shared by the
 * frame loop and the lifecycle hooks. Zeroing it makes the next frame use dt 0, so paused time
 * never becomes one large step. Preview instances ignore touch and keep renudging the body so it
 * stays in motion.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.SpinnerBody
import com.garsavik.calmscape.core.defaultSettings
import com.garsavik.calmscape.core.segmentHits

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

class SpinnerView(
    context: Context,
    private val audio: TouchAudio? = null,
    private val preview: Boolean = false,
) : View(context) {
    private val body = SpinnerBody()
    private val painter = SpinnerPainter(context)
    private var pointer = MotionEvent.INVALID_POINTER_ID
    private var lastX = 0f
    private var lastY = 0f
    private var downAt = 0L
    private var lastTouch = 0L
    private var travel = 0f
    private var braking = false
    private var brakedDuringGesture = false
    private var feedback = false
    private var lastFrame = 0L

    /**
     * Turning sound off stops any ongoing water texture immediately.
     */
    var settings: SceneSettings = defaultSettings(SceneId.SPINNER)
        set(value) {
            field = value
            if (!value.sound) audio?.endWater()
            invalidate()
        }
    var active: Boolean = true
        set(value) {
            // Only a real change resets the frame clock. Deactivating also drops the current
            // gesture.
            if (field != value) {
                lastFrame = 0L
                if (!value) cancelTouch()
            }
            field = value
            if (value) invalidate()
        }
    var powerSave: Boolean = false

    init {
        isClickable = !preview
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Gives a preview an initial push, because it never receives touches.
        if (preview) body.nudge(1f, 1)
    }

    fun nudge() {
        // Pushes in the current direction: negative if already turning backwards, otherwise
        // positive.
        body.nudge(if (body.velocity < -.1f) -1f else 1f, settings.tool)
        audio?.tactile(settings)
        invalidate()
    }

    fun reset() {
        cancelTouch()
        body.reset()
        lastFrame = 0L
        invalidate()
    }

    private fun cancelTouch() {
        pointer = MotionEvent.INVALID_POINTER_ID
        braking = false
        audio?.endWater()
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        val now = SystemClock.uptimeMillis()
        val visible = active && windowVisibility == VISIBLE && isAttachedToWindow
        // Gaps are capped at 80 ms. A 200 ms stall therefore steps only 0.08 s, and the first
        // frame after a reset steps 0.
        val dt = if (lastFrame == 0L || !visible) 0f else ((now - lastFrame) / 1000f).coerceIn(0f, .08f)
        lastFrame = if (visible) now else 0L
        if (visible) body.step(dt, settings.tool, braking)
        if (preview && visible && !body.moving) body.nudge(1f, 1)

        painter.draw(canvas, width, height, settings.palette, body.angle, body.velocity, braking, preview)
        if (!preview) {
            // The sound intensity uses the same velocity/80 ratio as the painter's blur.
            if (visible && body.moving && settings.sound) {
                audio?.texture(SceneId.SPINNER, abs(body.velocity) / 80f, settings)
            } else {
                audio?.endWater()
            }
        }

        // The loop keeps going while the body moves or a finger is down. Otherwise it stops, and
        // `lastFrame` is cleared so a later restart begins at dt 0.
        if (visible && (body.moving || pointer >= 0)) {
            postInvalidateDelayed(if (preview) 70L else if (powerSave) 33L else 16L)
        } else {
            lastFrame = 0L
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preview || !active) return false
        // Touch mapping always uses the non-preview layout, matching what a touchable view draws.
        // The floor stops `localX` from dividing by zero.
        val scale = spinnerScale(width, height, false).coerceAtLeast(.01f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointer = event.getPointerId(0)
                lastX = localX(scale, event.x)
                lastY = localY(scale, event.y)
                downAt = event.eventTime
                lastTouch = downAt
                travel = 0f
                feedback = false
                // A press within 35 units of the hub starts braking at once.
                braking = hypot(lastX, lastY) < 35f
                brakedDuringGesture = braking
                if (braking) audio?.tactile(settings)
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointer)
                // If the tracked pointer is gone, the gesture is abandoned.
                if (index < 0) return cancelTouch().let { true }
                // Historical samples are replayed in order so fast swipes contribute their full
                // arc.
                for (i in 0 until event.historySize) {
                    move(localX(scale, event.getHistoricalX(index, i)), localY(scale, event.getHistoricalY(index, i)), event.getHistoricalEventTime(i))
                }
                move(localX(scale, event.getX(index)), localY(scale, event.getY(index)), event.eventTime)
                invalidate()
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(event.actionIndex) == pointer) {
                cancelTouch()
                invalidate()
            }
            MotionEvent.ACTION_UP -> if (pointer >= 0) {
                move(localX(scale, event.x), localY(scale, event.y), event.eventTime)
                // Counts as a tap only with no braking, under 9 units of travel and under 450 ms.
                // A tap left of the hub pushes negative, and anywhere else pushes positive.
                if (!brakedDuringGesture && travel < 9f && event.eventTime - downAt < 450L) {
                    body.nudge(if (lastX < 0f) -1f else 1f, settings.tool)
                    audio?.tactile(settings)
                }
                pointer = MotionEvent.INVALID_POINTER_ID
                braking = false
                parent?.requestDisallowInterceptTouchEvent(false)
                performClick()
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                cancelTouch()
                invalidate()
                return true
            }
        }
        return true
    }

    private fun localX(scale: Float, x: Float) = (x - width * .5f) / scale
    private fun localY(scale: Float, y: Float) = (y - spinnerCenterY(height, false)) / scale

    // Turns a finger step around the hub into spin; steps inside the hub brake.
    private fun move(x: Float, y: Float, time: Long) {
        val dt = time - lastTouch
        // Out-of-order or duplicate timestamps are ignored and leave the last position unchanged.
        if (dt <= 0L) return
        val oldDistance = hypot(lastX, lastY)
        val distance = hypot(x, y)
        val step = hypot(x - lastX, y - lastY)
        travel += step
        braking = distance < 35f
        if (braking) {
            if (!brakedDuringGesture) audio?.tactile(settings)
            brakedDuringGesture = true
        } else if (oldDistance > 40f && distance > 40f && step > .1f && dt <= 120L) {
            if (!segmentHits(lastX, lastY, x, y, 0f, 0f, 35f)) {
                val cross = lastX * y - lastY * x
                val dot = lastX * x + lastY * y
                // Signed angle between the two radius vectors. Going from (100, 0) to (0, 100)
                // gives cross 10000 and dot 0, so the arc is +π/2, clockwise on screen because y
                // points down.
                val arc = atan2(cross, dot)
                // A 4 ms floor stops tiny gaps from producing huge speeds. A 0.1 rad step in 16 ms
                // is 6.25 rad/s.
                val seconds = dt.coerceAtLeast(4L) / 1000f
                // Contact nearer the hub drives more weakly. At 45 units the factor is 0.5, and
                // from 90 units outward it is 1.
                val radiusFactor = (minOf(oldDistance, distance) / 90f).coerceIn(.25f, 1f)
                val angularVelocity = arc / seconds
                body.drive(angularVelocity, seconds, radiusFactor, settings.tool)
                // Gives a tactile cue once per gesture, the first time the speed exceeds 1.5
                // rad/s.
                if (!feedback && abs(angularVelocity) > 1.5f) {
                    audio?.tactile(settings)
                    feedback = true
                }
            }
        }
        lastX = x
        lastY = y
        lastTouch = time
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastFrame = 0L
        invalidate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        lastFrame = 0L
        // Becoming hidden ends the gesture and its audio, and becoming visible while active
        // restarts the frame loop.
        if (visibility == VISIBLE && active) invalidate() else cancelTouch()
    }

    override fun onDetachedFromWindow() {
        cancelTouch()
        lastFrame = 0L
        super.onDetachedFromWindow()
    }
}
