/*
 * A View that draws one of three scenes (snow, fire or chimes) on a fixed 400×500 logical stage,
 * scaled to fit and centred. Each onDraw measures the elapsed time, steps the active scene object,
 * draws it, and schedules the next frame, so animation runs only while the view is active,
 * attached and visible. Touches are mapped into stage coordinates using the scale and offset from
 * the last draw. One finger writes on snow, pushes chimes or rotates the projection, and two
 * fingers are tracked as a pair for rotate, twist and zoom. cancelGesture clears all gesture state
 * and runs on every lifecycle or view change that could leave a stroke half-finished.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.garsavik.calmscape.core.GestureSample
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.defaultSettings
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

internal class ElementIslandView(
    context: Context,
    val scene: SceneId,
    private val preview: Boolean = false,
    private val accent: (Int, Float) -> Unit = { _, _ -> },
) : View(context) {
    private val projection = if (scene == SceneId.CHIMES) IslandProjection(104f, 19f, 28f) else IslandProjection()
    // Only the object matching the scene is non-null, so the safe calls in onDraw and touch
    // handling reach exactly one scene.
    private val snow = if (scene == SceneId.SNOW) SnowIsland(preview) else null
    private val fire = if (scene == SceneId.FIRE) FireIsland(context, preview) else null
    private val campfireSky = if (scene == SceneId.FIRE) CampfireSky(preview) else null
    private val chimes = if (scene == SceneId.CHIMES) ChimeCanopy(preview) else null
    // Rewritten in every onDraw and read by sample(), so touch mapping uses the layout from the
    // most recent frame.
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // Resetting lastFrame makes the first frame after a toggle use dt 0 instead of counting the
    // paused gap, and deactivating drops any gesture in progress.
    var active = true
        set(value) {
            val changed = field != value
            field = value
            if (changed) lastFrame = 0L
            if (changed && !value) cancelGesture()
            if (value) invalidate()
        }

    var settings: SceneSettings = defaultSettings(scene)
        set(value) { field = value; invalidate() }

    // Zero means no previous frame, which forces dt to 0 on the next draw.
    private var lastFrame = 0L
    // Scene time in seconds, summed from clamped frame deltas and used by the sound and fuel
    // cooldowns.
    private var time = 0f
    private var gestureActive = false
    private var lastSample: GestureSample? = null
    private var singleStart: GestureSample? = null
    private var strokeStarted = false
    private var snowWriting = false
    private var lastWritten: FloatArray? = null
    // Pointer ids of the two tracked fingers (-1 when unset) and their last pairSample result.
    private var pairFirst = -1
    private var pairSecond = -1
    private var pairState: FloatArray? = null
    // Once a second finger lands, single-finger moves and the tap-to-dot on release are ignored
    // until the gesture ends.
    private var wasMultitouch = false
    // Cycles the writing accent through strokes 0, 1 and 2.
    private var snowSound = 0
    // Starting at -10 lets the first cooldown check pass even at time 0.
    private var lastSound = -10f
    private var lastManualFuel = -10f
    var powerSave = false

    init {
        isClickable = !preview
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastFrame = 0L
        if (active) invalidate()
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        // Frees resources held by the fire and sky objects when the view leaves the window.
        fire?.release()
        campfireSky?.release()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        lastFrame = 0L
        // Any visibility other than VISIBLE, or an inactive view, drops the current gesture.
        if (visibility == VISIBLE && active) invalidate() else cancelGesture()
    }

    fun reset() {
        cancelGesture()
        time = 0f
        lastFrame = 0L
        lastSound = -10f
        lastManualFuel = -10f
        snow?.reset()
        fire?.reset()
        invalidate()
    }

    fun flipSurface() { cancelGesture(); projection.flip(); invalidate() }
    fun resetView() { cancelGesture(); projection.reset(); invalidate() }

    fun addFireLog() {
        val island = fire ?: return
        // Throttles manual fuel to one log per 0.4 s of scene time; a call at 1.3 after one at 1.0
        // is ignored.
        if (time - lastManualFuel < 0.4f) return
        island.feed(time, true)
        lastManualFuel = time
        if (!preview && settings.sound) accent(0, 0.7f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val background = when (scene) {
            // The palette index is clamped so it always falls inside the four-entry array.
            SceneId.SNOW -> snowBackgrounds[settings.palette.coerceIn(0, 3)]
            SceneId.FIRE -> 0xFF090F20.toInt()
            else -> 0xFFF5F2EB.toInt()
        }
        canvas.drawColor(background)
        val now = SceneFrameClock.nowMillis()
        // Frames 16 ms apart give dt 0.016; a 500 ms stall is clamped to 0.08, so the simulation
        // never jumps.
        val dt = if (!active || lastFrame == 0L) 0f else ((now - lastFrame) / 1000f).coerceIn(0f, 0.08f)
        lastFrame = if (active) now else 0L
        time += dt
        // For an 800×1200 view, scale = min(2, 2.4) = 2, offsetX = 0 and offsetY = (1200 − 1000) /
        // 2 = 100; the floor prevents division by zero on an empty layout.
        scale = minOf(width / 400f, height / 500f).coerceAtLeast(0.001f)
        offsetX = (width - 400f * scale) / 2f
        offsetY = (height - 500f * scale) / 2f

        projection.update(dt, gestureActive)
        val palette = relaxationPalettes(scene)[settings.palette.coerceIn(0, 3)]
        // Snow always runs in power-save mode below API 29.
        val effectivePower = powerSave || (scene == SceneId.SNOW && Build.VERSION.SDK_INT < 29)
        if (active) {
            fire?.step(dt, time, settings.intensity, projection) {
                if (!preview && settings.sound) accent(0, 0.42f)
            }
            snow?.step(dt, time, settings.intensity, effectivePower, projection)
            chimes?.step(dt, time, settings.chimeCount, settings.chimeStyle, effectivePower) { stroke, volume ->
                if (!preview && settings.sound) accent(stroke, volume)
            }
            // While a writing finger rests still, the last point is written again each frame as a
            // zero-length segment.
            if (gestureActive && !wasMultitouch && writing()) lastWritten?.let { last -> snow?.cover?.writeSegment(last[0], last[1], last[0], last[1]) }
        }

        campfireSky?.let {
            // The sky is scaled but not translated, and it is given the whole view in stage units,
            // so it also fills the letterbox margins.
            canvas.save(); canvas.scale(scale, scale)
            val skyWidth = width / scale
            val skyHeight = height / scale
            it.draw(canvas, skyWidth, skyHeight, time, settings.palette, effectivePower)
            canvas.restore()
        }

        canvas.save()
        canvas.translate(offsetX, offsetY); canvas.scale(scale, scale)
        val ground = when (scene) {
            SceneId.SNOW -> Color.rgb(151, 162, 155)
            SceneId.CHIMES -> Color.rgb((Color.red(palette) + 183) / 2, (Color.green(palette) + 164) / 2, (Color.blue(palette) + 124) / 2)
            else -> Color.rgb(42 + (Color.red(palette) * 0.065f).toInt(), 45 + (Color.green(palette) * 0.07f).toInt(), 52 + (Color.blue(palette) * 0.085f).toInt())
        }
        // Draw order sets layering: atmosphere and support first, then ground, then scene content
        // on top.
        fire?.drawAtmosphere(canvas, time, projection)
        chimes?.drawSupport(canvas, projection)
        projection.drawGround(canvas, ground, scene != SceneId.CHIMES)
        snow?.drawSurface(canvas, time, palette, projection)
        fire?.draw(canvas, time, palette, projection)
        snow?.drawFlakes(canvas, time, settings.intensity, effectivePower)
        chimes?.draw(canvas, time, palette, effectivePower, projection)

        canvas.restore()
        // The frame loop reschedules itself: previews at 100 ms, power save at 33 ms, otherwise on
        // the next display frame.
        if (active && isAttachedToWindow && windowVisibility == VISIBLE) {
            if (preview || effectivePower) postInvalidateDelayed(if (preview) 100L else 33L)
            else postInvalidateOnAnimation()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (preview || !active) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                cancelGesture()
                gestureActive = true
                projection.twist(0f, 1f)
                val sample = sample(event, 0)
                lastSample = sample
                singleStart = sample
                // Writing is enabled only when the down point lands on the snow surface.
                snowWriting = scene == SceneId.SNOW && snow?.hit(sample.x, sample.y, projection) != null
                // Only settings.sound is checked here because preview views already returned false
                // above.
                chimes?.tap(sample.x, sample.y, time) { stroke, volume -> if (settings.sound) accent(stroke, volume) }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                wasMultitouch = true
                snowWriting = false
                lastWritten = null
                if (pairState == null) beginPair(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    // Historical samples are replayed in order before the current one, so rotation
                    // follows the whole path; a freshly started pair yields zero delta for this
                    // event.
                    if (pairState == null) beginPair(event) else { for (i in 0 until event.historySize) movePair(event, i) }
                    movePair(event); lastWritten = null; wasMultitouch = true
                } else if (!wasMultitouch) {
                    for (i in 0 until event.historySize) moveSingle(sample(event, 0, i))
                    moveSingle(sample(event, 0))
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!wasMultitouch) {
                    val sample = sample(event, event.actionIndex)
                    moveSingle(sample)
                    // A tap that never passed the slop writes a dot from the start point to the
                    // release point.
                    if (writing() && !strokeStarted) { singleStart?.let { write(it) }; write(sample) }
                }
                cancelGesture()
                performClick()
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // If a tracked finger lifts, the pair is re-chosen from the remaining pointers,
                // skipping the lifting one; with one finger left pairState stays null.
                if (event.getPointerId(event.actionIndex) == pairFirst || event.getPointerId(event.actionIndex) == pairSecond) beginPair(event, event.actionIndex)
                lastWritten = null; snowWriting = false; wasMultitouch = true
            }
            MotionEvent.ACTION_CANCEL -> { cancelGesture(); parent?.requestDisallowInterceptTouchEvent(false) }
        }
        invalidate(); return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
    private fun writing(): Boolean = scene == SceneId.SNOW && snowWriting

    private fun moveSingle(sample: GestureSample) {
        val previous = lastSample ?: sample
        if (writing()) {
            if (!strokeStarted) {
                val start = singleStart ?: sample
                // The threshold is half the touch slop in stage units, at least 1: a 24 px slop at
                // scale 2 gives 6.
                if (hypot(sample.x - start.x, sample.y - start.y) < maxOf(1f, touchSlop / scale * 0.5f)) { lastSample = sample; return }
                strokeStarted = true; write(start)
            }
            write(sample)
            val distance = hypot(sample.x - previous.x, sample.y - previous.y)
            if (settings.sound && lastWritten != null && distance > 1.2f && time - lastSound > 0.18f) {
                // Elapsed time is at least 1 ms. Moving 10 units in 20 ms is 500 units/s, giving
                // 500/400 × 0.7 = 0.875, which is clamped to 0.65.
                val seconds = (maxOf(1L, sample.timeMs - previous.timeMs) / 1000f)
                accent(snowSound++ % 3, (distance / seconds / 400f * 0.7f).coerceIn(0.12f, 0.65f)); lastSound = time
            }
        } else if (scene == SceneId.CHIMES) chimes?.push(sample.x - previous.x)
        else if (sample.x != previous.x || sample.y != previous.y) projection.rotate(sample.x - previous.x, sample.y - previous.y)
        lastSample = sample
    }

    private fun write(sample: GestureSample) {
        val island = snow ?: return
        val current = island.hit(sample.x, sample.y, projection)
        // Continues from the last written point, or starts at the current one; a miss sets
        // lastWritten to null, so the stroke breaks there.
        if (current != null) island.cover.writeSegment(lastWritten?.get(0) ?: current[0], lastWritten?.get(1) ?: current[1], current[0], current[1])
        lastWritten = current
    }

    private fun sample(event: MotionEvent, index: Int, historyIndex: Int? = null): GestureSample {
        val rawX = if (historyIndex == null) event.getX(index) else event.getHistoricalX(index, historyIndex)
        val rawY = if (historyIndex == null) event.getY(index) else event.getHistoricalY(index, historyIndex)
        // Converts view pixels to stage coordinates by removing the centring offset and dividing
        // by scale.
        return GestureSample(event.getPointerId(index), (rawX - offsetX) / scale, (rawY - offsetY) / scale, if (historyIndex == null) event.eventTime else event.getHistoricalEventTime(historyIndex))
    }

    private fun beginPair(event: MotionEvent, excluded: Int = -1) {
        pairFirst = -1; pairSecond = -1; pairState = null
        // Takes the first two pointers in index order, skipping the excluded index.
        for (index in 0 until event.pointerCount) if (index != excluded) {
            if (pairFirst < 0) pairFirst = event.getPointerId(index) else { pairSecond = event.getPointerId(index); break }
        }
        // pairState is set only when two pointers were found.
        if (pairSecond >= 0) pairState = pairSample(event)
    }

    // Midpoint x, midpoint y, angle in degrees and distance between the two tracked pointers.
    private fun pairSample(event: MotionEvent, historyIndex: Int? = null): FloatArray? {
        val firstIndex = event.findPointerIndex(pairFirst)
        val secondIndex = event.findPointerIndex(pairSecond)
        // Returns null if either tracked pointer is missing from this event.
        if (firstIndex < 0 || secondIndex < 0) return null
        val first = sample(event, firstIndex, historyIndex)
        val second = sample(event, secondIndex, historyIndex)
        return floatArrayOf(
            (first.x + second.x) / 2f,
            (first.y + second.y) / 2f,
            atan2(second.y - first.y, second.x - first.x) * 180f / PI.toFloat(),
            hypot(second.x - first.x, second.y - first.y).coerceAtLeast(1f),
        )
    }

    private fun movePair(event: MotionEvent, historyIndex: Int? = null) {
        val current = pairSample(event, historyIndex) ?: return
        val previous = pairState
        if (previous != null) {
            if (scene == SceneId.FIRE || scene == SceneId.SNOW) {
                projection.rotate(current[0] - previous[0], current[1] - previous[1])
                // Wraps the angle change into −180..180: from 170 to −170 gives (−340 + 540) % 360
                // − 180 = 20, not −340.
                val delta = ((current[2] - previous[2] + 540f) % 360f) - 180f
                projection.twist(delta, current[3] / previous[3])
            }
            if (scene == SceneId.CHIMES) chimes?.push(current[0] - previous[0])
        }
        pairState = current
    }

    // Returns all gesture state to idle; writing, pairing and multitouch must all be cleared
    // together so the next ACTION_DOWN starts fresh.
    private fun cancelGesture() {
        gestureActive = false
        lastSample = null
        singleStart = null
        snowWriting = false
        strokeStarted = false
        lastWritten = null
        pairState = null
        pairFirst = -1
        pairSecond = -1
        wasMultitouch = false
    }

    companion object {
        /**
         * One background per palette index 0–3, used only by the snow scene.
         */
        private val snowBackgrounds = intArrayOf(0xFF566F7C.toInt(), 0xFF5B706A.toInt(), 0xFF6B667D.toInt(), 0xFF756D65.toInt())
    }
}
