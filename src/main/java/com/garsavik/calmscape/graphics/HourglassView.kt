/*
 * Runs an interactive hourglass. Each draw advances HourglassState by the elapsed frame time,
 * hands the state to HourglassPainter, and starts or stops the sand sound through TouchAudio. The
 * view keeps scheduling its own redraws while the state needs animation and the view is active,
 * attached and visible. A long swipe flips the glass, and a short quick tap toggles pause.
 * lastFrame is zeroed whenever timing restarts, so the next frame steps by zero instead of by the
 * whole gap.
 */
package com.garsavik.calmscape.graphics

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.HourglassState
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import kotlin.math.abs
import kotlin.math.hypot

@SuppressLint("ViewConstructor")
class HourglassView(
    context: Context,
    private val audio: TouchAudio? = null,
    private val preview: Boolean = false,
) : View(context) {
    val sand = HourglassState(preview)
    private val painter = HourglassPainter(context)
    var onPausedChanged: ((Boolean) -> Unit)? = null
    var settings: SceneSettings = defaultSettings(SceneId.HOURGLASS)
        set(value) {
            field = value
            if (!value.sound) audio?.endWater()
            invalidate()
        }
    private var lastFrame = 0L
    var active = true
        set(value) {
            // Any change clears lastFrame. Going inactive also silences audio and drops a gesture
            // in progress, and setting true restarts the draw loop.
            if (field != value) {
                lastFrame = 0L
                if (!value) {
                    audio?.endWater()
                    down = false
                }
            }
            field = value
            if (value) invalidate()
        }
    var powerSave = false
    private var down = false
    private var downX = 0f
    private var downY = 0f
    private var gestureAt = 0L
    init {
        isClickable = !preview
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun flip() {
        // A swipe during a flip does nothing, so the tactile cue is not repeated.
        if (sand.flipping) return
        sand.flip()
        audio?.tactile(settings)
        lastFrame = 0L
        invalidate()
    }

    fun togglePause() {
        sand.togglePause()
        lastFrame = 0L
        if (sand.paused) audio?.endWater()
        onPausedChanged?.invoke(sand.paused)
        invalidate()
    }

    fun reset() {
        audio?.endWater()
        sand.reset()
        lastFrame = 0L
        onPausedChanged?.invoke(false)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        val now = SceneFrameClock.nowMillis()
        // Time since the last frame, in seconds, clamped to 0..0.1. For example, a 250 ms stall
        // steps by only 0.1 s.
        val dt = if (lastFrame == 0L || !active) 0f else ((now - lastFrame) / 1000f).coerceIn(0f, 0.1f)
        lastFrame = if (active) now else 0L
        if (active) sand.step(dt, settings.hourglassSeconds)
        painter.draw(
            canvas,
            width,
            height,
            relaxationPalettes(SceneId.HOURGLASS)[settings.palette.coerceIn(0, 3)],
            sand,
            preview,
        )
        if (!preview) {
            if (active && !sand.paused && sand.hasMotion && settings.sound) {
                // Volume grows with outlet activity: an outletActivity of 0.5 gives 0.08 + 0.03 =
                // 0.11.
                audio?.texture(SceneId.HOURGLASS, 0.08f + sand.outletActivity * 0.06f, settings)
            } else {
                audio?.endWater()
            }
        }
        if (active && sand.needsAnimation && isAttachedToWindow && windowVisibility == VISIBLE) {
            // Redraws after 100 ms for previews, 33 ms in power save and 16 ms otherwise. The loop
            // stops by itself once any condition fails.
            postInvalidateDelayed(if (preview) 100L else if (powerSave) 33L else 16L)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preview || !active) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the swipe.
                parent?.requestDisallowInterceptTouchEvent(true)
                down = true
                downX = event.x
                downY = event.y
                gestureAt = event.eventTime
            }
            MotionEvent.ACTION_UP -> if (down) {
                val dx = event.x - downX
                val dy = event.y - downY
                val density = resources.displayMetrics.density
                when {
                    // A move over 48 dp on either axis flips the glass (96 px at density 2).
                    // Failing that, a move under 16 dp within 600 ms toggles pause. Moves between
                    // these sizes do nothing.
                    abs(dy) > 48 * density || abs(dx) > 48 * density -> flip()
                    hypot(dx, dy) < 16 * density && event.eventTime - gestureAt < 600 ->
                        togglePause()
                }
                down = false
                performClick()
            }
            // A second finger or a cancel voids the gesture, so the following UP is ignored.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> down = false
        }
        return true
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
        // When the view is visible and active, the draw loop restarts. Otherwise the sound stops.
        if (visibility == VISIBLE && active) invalidate() else audio?.endWater()
    }

    override fun onDetachedFromWindow() {
        audio?.endWater()
        down = false
        lastFrame = 0L
        painter.release()
        super.onDetachedFromWindow()
    }
}
