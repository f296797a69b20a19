package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import com.garsavik.calmscape.core.NightPondDynamics
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import kotlin.math.hypot

/**
 * The night pond: steps [NightPondDynamics] and draws it with [NightPondPainter] on an island
 * projection. A press on a frog or a dragonfly stirs it, a press on the water leaves a ripple and
 * lures the fish, and a press that none of them takes drags the pond round.
 */
class NightPondView(context: Context, private val preview: Boolean = false) : View(context) {
    internal val pond = NightPondDynamics()
    private val painter = NightPondPainter()
    // The pond is square, so the surface is as deep as the default width.
    private val projection = IslandProjection(terrainDepth = 264f)
    private val point = FloatArray(3)
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private var lastFrame = 0L
    private var orbiting = false
    private var lastX = 0f
    private var lastY = 0f

    var settings: SceneSettings = defaultSettings(SceneId.NIGHT_POND)
        set(value) { field = value; invalidate() }
    var powerSave = false
    /**
     * Any change clears lastFrame, so the first frame after resuming takes a zero step.
     */
    var active = true
        set(value) { if (field != value) { lastFrame = 0L; orbiting = false }; field = value; if (value) invalidate() }

    init { isClickable = !preview; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; setLayerType(LAYER_TYPE_HARDWARE, null) }

    fun flip() { orbiting = false; projection.flip(); invalidate() }
    fun reset() { orbiting = false; projection.reset(); invalidate() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); lastFrame = 0L; if (active) invalidate() }
    override fun onDetachedFromWindow() { orbiting = false; painter.release(); super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        lastFrame = 0L; orbiting = false
        if (visibility == VISIBLE && active) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SceneFrameClock.nowMillis()
        // A cleared lastFrame gives a zero step; the pond itself caps a step at 0.1 s.
        val dt = if (!active || lastFrame == 0L) 0f else SceneFrameClock.elapsed(now, lastFrame, 0.1f)
        lastFrame = if (active) now else 0L
        // The same centred 400×500 design box as the islands.
        scale = minOf(width / 400f, height / 500f).coerceAtLeast(0.001f)
        offsetX = (width - 400f * scale) / 2f
        offsetY = (height - 500f * scale) / 2f
        projection.update(dt, orbiting)
        pond.step(dt)
        // The sky is scaled but not offset, so it spans the whole view in design units.
        canvas.save(); canvas.scale(scale, scale)
        painter.sky(canvas, width / scale, height / scale, pond.time, settings.palette, preview, powerSave)
        canvas.restore()
        canvas.save(); canvas.translate(offsetX, offsetY); canvas.scale(scale, scale)
        painter.pond(canvas, pond, projection, settings.palette, powerSave, settings.intensity)
        canvas.restore()
        // Preview redraws at about 10 fps and power save at about 30 fps; otherwise frames follow
        // vsync.
        if (active && isAttachedToWindow && windowVisibility == VISIBLE) {
            if (preview || powerSave) postInvalidateDelayed(if (preview) 100L else 33L) else postInvalidateOnAnimation()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Previews and inactive views take no touches, so events pass to the views below.
        if (preview || !active) return false
        val x = (event.x - offsetX) / scale
        val y = (event.y - offsetY) / scale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = x; lastY = y
                orbiting = !touch(x, y)
            }
            MotionEvent.ACTION_MOVE -> if (orbiting) { projection.rotate(x - lastX, y - lastY); lastX = x; lastY = y }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                orbiting = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        invalidate(); return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * Frogs come first, then dragonflies, both within 20 units of where they are drawn; otherwise
     * the water decides. Returns whether anything took the press.
     */
    private fun touch(x: Float, y: Float): Boolean {
        // The painter draws no figures while the top faces away.
        if (!projection.topFacing) return false
        val frogs = pond.frogs.map { reach(it.u, it.v, it.lift + 2f, x, y) }
        val dragonflies = pond.dragonflies.map { reach(it.u, it.v, it.lift + 4f, x, y) }
        val frog = frogs.indices.minBy { frogs[it] }
        val dragonfly = dragonflies.indices.minBy { dragonflies[it] }
        return when {
            frogs[frog] < 20f -> { pond.touchFrog(frog); true }
            dragonflies[dragonfly] < 20f -> { pond.touchDragonfly(dragonfly); true }
            // The water is drawn 0.65 above the ground.
            else -> projection.local(x, y, 0.65f)?.let { pond.touchWater(it[0], it[1]) } ?: false
        }
    }

    /**
     * Distance from the press to a figure at the painter's lift, divided by zoom as the figures
     * are drawn zoomed.
     */
    private fun reach(u: Float, v: Float, lift: Float, x: Float, y: Float): Float {
        projection.project(u, v, lift, point)
        return hypot(point[0] - x, point[1] - y) / projection.zoom
    }
}
