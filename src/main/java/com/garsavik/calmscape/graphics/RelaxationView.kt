/*
 * Renders one of several relaxation scenes in a world that is 400 units wide, and turns touches
 * into gestures for that scene. onDraw advances animationSeconds by a clamped frame delta and
 * computes the scale and offsets that map world units to pixels. It then draws the active scene
 * and schedules the next frame while the view is active, attached and visible. Touch handlers
 * convert pixels back into world units using the scale and offsets from the last draw, so drawing
 * must happen before touches are meaningful. OCEAN runs its own pan, pinch and tap state machine,
 * while the other scenes share the touches map, the tray and fuel pointers, and move. Shared
 * timestamps such as lastAccent rate-limit sound accents across all gestures.
 */
package com.garsavik.calmscape.graphics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.garsavik.calmscape.R
import com.garsavik.calmscape.audio.TouchAudio
import com.garsavik.calmscape.core.GestureSample
import com.garsavik.calmscape.core.HearthLog
import com.garsavik.calmscape.core.SceneId
import com.garsavik.calmscape.core.SceneSettings
import com.garsavik.calmscape.core.SlimeBody
import com.garsavik.calmscape.core.breathPhase
import com.garsavik.calmscape.core.defaultSettings
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Draws the relaxation scenes and translates touches into scene gestures.
 */
class RelaxationView(
    context: Context, val scene: SceneId, private val preview: Boolean = false,
    private val audio: TouchAudio? = null,
    private val accent: (note: Int, strength: Float) -> Unit = { _, _ -> },
) : View(context) {
    // Lets the view be built from a Context alone; it then shows the ocean scene with no audio, a
    // no-op accent callback and preview off.
    constructor(context: Context) : this(context, SceneId.OCEAN)

    // Scene clock in seconds, advanced in onDraw by the clamped frame delta, so it stands still
    // while the view is inactive.
    @Volatile var animationSeconds = 0f; private set
    var settings: SceneSettings = defaultSettings(scene)
    set(value) {
        // A new breath cycle length restarts the breath clock at zero, so breathPhase is computed
        // from the start of the new cycle.
        if (field.breathCycleSeconds != value.breathCycleSeconds && scene == SceneId.BREATH) animationSeconds = 0f
        field = value; invalidate()
    }
    var active = true
    set(value) {
        if (field != value) {
            // Zeroing lastFrame makes the next onDraw use a zero delta, so time spent inactive is
            // never added to animationSeconds.
            lastFrame = 0L
            if (!value) {
                cancelTidalGesture()
                // Deactivating drops every in-progress gesture and stops water audio, the same
                // cleanup as ACTION_CANCEL, so the next touch starts clean.
                touches.clear(); fuelPointer = null; dragFuel = null; trayPointer = null; trayTwo = null
                landscape.centerLook(); slimeBody.releaseAll(); audio?.endWater()
            }
        }
        field = value
        // Only activation restarts drawing; after that, onDraw keeps rescheduling itself.
        if (value) invalidate()
    }
    // When true, onDraw redraws on a 33 ms delay instead of every vsync, and the ocean and snow
    // drawing receive the flag.
    var powerSave = false

    // Returns a copy, so callers never hold the deque that onDraw prunes and addFireLog appends
    // to.
    val burningLogs: List<HearthLog> get() = logs.toList()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    // The seed depends only on the scene, so a given scene always produces the same grain layout.
    private val random = Random(scene.ordinal + 1300)
    private var scale = 1f; private var offsetX = 0f; private var offsetY = 0f
    private var worldHeight = 500f
    // Each grain entry holds x in 0..400, y in 0..500 and a size factor in 0..1; previews use 180
    // points instead of 950.
    private val grain = List(if (preview) 180 else 950) {
        floatArrayOf(
            random.nextFloat() * 400f,
            random.nextFloat() * 500f,
            random.nextFloat(),
        )
    }

    // Holds the latest sample for each pointer id, in world units; move compares against it to get
    // drag deltas and speed.
    private val touches = mutableMapOf<Int, GestureSample>()
    private val landscape = HealingLandscapes(context, scene, preview)
    private val tidalPainter = if (scene == SceneId.OCEAN) OceanPainter(preview) else null
    // Measured in pixels and compared against raw event coordinates in the ocean handler, not
    // against world units.
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // tidalTouch is set on ACTION_DOWN, and tidalPan once the finger passes touchSlop.
    // tidalZoomPair is set when a second finger appears, which disables panning and tapping for
    // the rest of that gesture.
    private var tidalTouch = false
    private var tidalPan = false
    private var tidalPointer = -1
    // Start and last positions are raw pixels; pan deltas are divided by scale before they reach
    // rotate.
    private var tidalStartX = 0f
    private var tidalStartY = 0f
    private var tidalLastX = 0f
    private var tidalLastY = 0f
    private var tidalZoomPair = false
    // Pointer ids of the pinch pair and the span at the previous zoom step; a null span means no
    // complete pair has been set up.
    private var tidalFirstPointer = -1
    private var tidalSecondPointer = -1
    private var tidalStartSpan: Float? = null
    // Pointer id and latest sample of a finger carrying a new log from the fuel area; both are
    // null when no log is being carried.
    private var fuelPointer: Int? = null; private var dragFuel: GestureSample? = null
    // Pointer id that owns single-finger tray dragging in FIRE and SNOW; null when no finger holds
    // the tray.
    private var trayPointer: Int? = null
    private val orbitTray = OrbitTray()
    // trayTravel sums how far the tray finger moved in world units and tells a tap (under 9) from
    // a drag; snowStroke cycles the snow accent through notes 0, 1 and 2.
    private var trayTravel = 0f; private var snowStroke = 0
    // trayTwo is the previous two-finger trayGesture array, used as the baseline for the next
    // move; logSerial numbers each added log.
    private var trayTwo: FloatArray? = null; private var logSerial = 0
    val slimeBody = SlimeBody()
    private val slimePainter = SlimePainter()
    // Highest 45-unit stretch band any slime grip has reached since all fingers lifted; tactile
    // feedback fires only when a higher band is entered.
    private var lastStretchBand = 0
    // lastAccent starts at -10 so the first accent is never throttled; lastNote is -1 when no
    // chime bar has been struck in the current touch.
    private var lastAccent = -10f; private var lastNote = -1
    // logs are kept oldest first and capped at seven; chimeEnergy holds one value per bar, set to
    // 1 on a strike and decayed every frame.
    private val logs = ArrayDeque<HearthLog>(); private val chimeEnergy = FloatArray(3)
    // gust is horizontal wind from chime drags, kept within -2..2. lastFrame is 0 when there is no
    // previous frame to time from. surfaceResetAt is the animation time of the last reset.
    private var gust = 0f; private var lastFrame = 0L; private var surfaceResetAt = 0f

    init {
        // Previews take no clicks, and onTouchEvent refuses their touches as well.
        isClickable = !preview
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); if (active) invalidate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (scene == SceneId.OCEAN) {
            // For the ocean, frame timing resets on any visibility change, and a hidden view
            // abandons its gesture so no pan or pinch carries over.
            lastFrame = 0L
            if (visibility != VISIBLE) cancelTidalGesture()
        }
        // Restarts the draw loop, which stops rescheduling itself while the window is not visible.
        if (visibility == VISIBLE && active) invalidate()
    }

    // Clears gestures and slime grips and releases the landscape and water audio before handing
    // off to the superclass.
    override fun onDetachedFromWindow() {
        cancelTidalGesture()
        touches.clear()
        slimeBody.releaseAll()
        landscape.release(); audio?.endWater(); super.onDetachedFromWindow()
    }

    // Returns the scene to its starting state without rewinding animationSeconds; surfaceResetAt
    // records the current time instead, so the snow surface age counts from zero again.
    fun reset() {
        cancelTidalGesture()
        tidalPainter?.reset()
        logs.clear(); fuelPointer = null; dragFuel = null
        trayPointer = null; trayTwo = null; surfaceResetAt = animationSeconds
        orbitTray.reset()
        // The slime rest size is 0.43 of the last world height, the same factor onDraw passes to
        // resize.
        slimeBody.reset(worldHeight * .43f)
        lastStretchBand = 0
        touches.clear(); audio?.endWater(); invalidate()
    }

    // The ocean flips its painter, FIRE and SNOW flip the orbit tray, and every other scene
    // ignores the call.
    fun flipSurface() {
        if (scene == SceneId.OCEAN) {
            cancelTidalGesture()
            tidalPainter?.flip()
            invalidate()
            return
        }
        if (scene != SceneId.FIRE && scene != SceneId.SNOW) return
        orbitTray.flip()
        invalidate()
    }

    // Uses the same scene routing as flipSurface, but resets the view pose instead of flipping it.
    fun resetSurface() {
        if (scene == SceneId.OCEAN) {
            cancelTidalGesture()
            tidalPainter?.resetView()
            invalidate()
            return
        }
        if (scene != SceneId.FIRE && scene != SceneId.SNOW) return
        orbitTray.reset()
        invalidate()
    }

    fun addFireLog(x: Float = 340f, y: Float = 48f) {
        // Refused outside FIRE, or within 0.27 s of the last accent, which also rate-limits taps.
        // The position is clamped to 0..400 by 0..270, and an eighth log evicts the oldest one.
        if (scene != SceneId.FIRE || animationSeconds - lastAccent < .27f) return
        if (logs.size >= 7) logs.removeFirst()
        logs.add(HearthLog(animationSeconds, x.coerceIn(0f, 400f), y.coerceIn(0f, 270f), logSerial++))
        accent(0, 1f); lastAccent = animationSeconds; invalidate()
    }

    // One frame: advance the clock, fit the world to the view, draw the scene in world units, then
    // schedule the next frame.
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Inactive scenes draw nothing, except BREATH, which still draws a frame with a zero
        // delta.
        if (!active && scene != SceneId.BREATH) return
        val frameNanos = SceneFrameClock.nowMillis()
        // The delta is zero on the first frame after a start or restart. Otherwise non-breath
        // scenes divide the clock difference by 1000 and clamp it to 0..0.08 s, so a 500 ms gap
        // counts as 0.08. BREATH passes the same 0.08 cap to SceneFrameClock.elapsed.
        val deltaSeconds = if (!active || lastFrame == 0L) 0f else {
            if (scene == SceneId.BREATH) SceneFrameClock.elapsed(frameNanos, lastFrame, 0.08f)
            else ((frameNanos - lastFrame) / 1_000f).coerceIn(0f, 0.08f)
        }
        // Storing 0 while inactive makes reactivation start with a zero delta.
        lastFrame = if (active) frameNanos else 0L
        animationSeconds += deltaSeconds
        // Tall scenes fill the width and let the world grow downward: a 1080x2340 view gives scale
        // 2.7 and worldHeight 866.7. Other scenes fit 400x500 inside the view and are centred:
        // 1080x1080 gives scale 2.16, offsetX 108 and offsetY 0.
        val tall = scene in listOf(SceneId.FIRE, SceneId.CHIMES, SceneId.SNOW) ||
            (scene == SceneId.SLIME && !preview)
        scale = if (tall) width / 400f else min(
            width / 400f, height / 500f,
        )
        // The floor keeps worldHeight and the pixel-to-world conversions from dividing by zero
        // before the view has a size.
        scale = scale.coerceAtLeast(.001f); worldHeight = if (tall) height / scale else 500f
        offsetX = (width - 400f * scale) / 2
        offsetY = if (tall) 0f else (height - 500f * scale) / 2
        if (scene == SceneId.OCEAN) c.drawColor(if (preview) 0xffdce8e6.toInt() else 0xfff3f4ed.toInt())
        c.save(); c.translate(offsetX, offsetY); c.scale(scale, scale)
        paint.color = Color.WHITE; paint.alpha = 255; paint.style = Paint.Style.FILL
        paint.shader = null
        // settings.palette is clamped to 0..3, matching the four colors each scene has.
        val palette = relaxationPalettes(scene)[settings.palette.coerceIn(0, 3)]
        when (scene) {
            SceneId.OCEAN -> tidalPainter?.draw(c, animationSeconds, palette, settings.intensity, powerSave, tidalTouch)
            SceneId.FIRE -> {
                // Logs older than 67 s are dropped from the front; this works because addFireLog
                // only appends, so the deque stays in age order.
                while (logs.isNotEmpty() && animationSeconds - logs.first().born > 67f) logs.removeFirst()
                val sessionLogs = logs.toList()
                // Each log adds exp(-age/20), capped at 2 in total: a fresh log gives 1 and a 20 s
                // old log about 0.37, so two fresh logs already reach the cap.
                val heat = sessionLogs.sumOf { exp(-(animationSeconds - it.born) / 20f).toDouble() }.toFloat().coerceAtMost(2f)
                landscape.fire(c, worldHeight, animationSeconds, palette, settings.intensity, heat, sessionLogs, dragFuel, true)
                // The tray counts as held while either a tray finger or a fuel finger is down.
                orbitTray.advance(deltaSeconds, trayPointer != null || fuelPointer != null)
                orbitTray.draw(c, worldHeight, false) { surface ->
                    landscape.fireSurface(surface, animationSeconds, palette, settings.intensity, heat, logs.toList())
                }
                landscape.fireFuel(c, worldHeight, dragFuel)
            }
            SceneId.CHIMES -> {
                // Decay is scaled by frame time: over a 16 ms frame, gust keeps about 0.981 of its
                // value and chime energy about 0.976.
                gust *= exp(-1.2f * deltaSeconds); for (i in chimeEnergy.indices) chimeEnergy[i] *= exp(-1.5f * deltaSeconds)
                landscape.chimes(c, worldHeight, animationSeconds, palette, settings.intensity, gust, chimeEnergy)
            }
            SceneId.SNOW -> {
                landscape.snow(c, worldHeight, animationSeconds, palette, settings.intensity, powerSave, null, true)
                orbitTray.advance(deltaSeconds, trayPointer != null)
                orbitTray.draw(c, worldHeight, true) { surface ->
                    val carriedAge = animationSeconds - surfaceResetAt
                    landscape.snowSurface(surface, carriedAge.coerceAtLeast(0f), palette, settings.intensity, powerSave)
                }
            }
            // The slime size follows worldHeight every frame, and step advances it by the frame
            // delta using the current tool.
            SceneId.SLIME -> { slimeBody.resize(worldHeight * .43f); slimeBody.step(deltaSeconds, settings.tool); slimePainter.draw(c, worldHeight, palette, slimeBody, animationSeconds) }
            SceneId.BREATH -> drawBreath(c, palette)
            else -> Unit
        }
        // Faint grain over the breath scene.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(if (scene == SceneId.FIRE) 10 else 15, 100, 90, 75)
        // Grain dots have radii from 0.4 to 0.7 world units.
        if (scene == SceneId.BREATH) grain.forEach {
            c.drawCircle(it[0], it[1], .4f + it[2] * .3f, paint)
        }
        c.restore()
        // The next frame is scheduled only while the view is active, attached and visible.
        // Previews redraw every 100 ms, power save every 33 ms, and everything else on each vsync.
        if (active && isAttachedToWindow && windowVisibility == VISIBLE) {
            if (preview || powerSave) {
                postInvalidateDelayed(if (preview) 100L else 33L)
            } else postInvalidateOnAnimation()
        }
    }

    // r is 64 + 52 * expansion, for example 90 at expansion 0.5. A glow of radius 2.1r, three
    // faint rings and a shaded orb are drawn around (200, 244). Text settings are reset at the end
    // because the paint is shared.
    private fun drawBreath(c: Canvas, p: Int) {
        val breath = breathPhase(animationSeconds, settings.breathCycleSeconds)
        val r = 64f + breath.expansion * 52f
        paint.shader = RadialGradient(200f, 244f, r * 2.1f, alpha(p, 80), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawCircle(200f, 244f, r * 2.1f, paint); paint.shader = null
        for (i in 0..2) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = .8f
            paint.color = alpha(p, 45 - i * 10)
            c.drawCircle(200f, 244f, r + 18 + i * 18f, paint)
        }
        paint.style = Paint.Style.FILL; paint.alpha = 255
        // The gradient centre sits up and to the left of the orb. Colors step from 20% brighter to
        // 2% brighter, then to the palette color at alpha 210.
        paint.shader = RadialGradient(180f, 221f, r * 1.25f, intArrayOf(shade(p, 1.2f), shade(p, 1.02f), alpha(p, 210)), floatArrayOf(0f, .65f, 1f), Shader.TileMode.CLAMP)
        c.drawCircle(200f, 244f, r, paint); paint.shader = null
        paint.color = shade(p, .5f); paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("serif", Typeface.NORMAL)
        paint.textSize = if (preview) 17f else 23f
        c.drawText(resources.getString(if (breath.inhaling) R.string.breath_inhale else R.string.breath_exhale), 200f, 252f, paint)
        paint.textSize = 11f; paint.color = Color.argb(145, 116, 120, 107)
        if (!preview) c.drawText(resources.getString(R.string.breath_hint), 200f, 420f, paint)
        paint.textAlign = Paint.Align.LEFT; paint.typeface = Typeface.DEFAULT
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false means previews, inactive views and the breath scene consume no touches
        // at all.
        if (preview || !active || scene == SceneId.BREATH) return false
        if (scene == SceneId.OCEAN) return onOceanTouch(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> when {
                (scene != SceneId.FIRE && scene != SceneId.SNOW) || event.pointerCount < 2 || fuelPointer != null -> {
                    // Replay the historical samples before the current ones.
                    repeat(event.historySize) { index -> repeat(event.pointerCount) { move(event.toSample(it, index)) } }
                    repeat(event.pointerCount) { move(event.toSample(it)) }
                }
                else -> {
                    // parts is [midX, midY, dx, dy, angle, span]. Compared with the previous
                    // array, the midpoint shift drags the tray, the angle change twists it and the
                    // span ratio scales it.
                    val parts = trayGesture(event); trayTwo?.let {
                        orbitTray.orbit.drag(parts[0] - it[0], parts[1] - it[1])
                        // Wraps the change into -180..180 so crossing the atan2 seam stays small:
                        // going from 170 to -170 gives (-340 + 540) % 360 - 180 = 20.
                        val deltaAngle = (parts[4] - it[4] + 540f) % 360f - 180f
                        // The previous span is floored at 1, so the ratio never divides by zero.
                        orbitTray.orbit.twist(deltaAngle, parts[5] / it[5].coerceAtLeast(1f))
                        // Midpoint motion also adds to trayTravel, the tap-versus-drag measure
                        // checked on release.
                        trayTravel += hypot(parts[0] - it[0], parts[1] - it[1])
                    }
                    trayTwo = parts
                    // Samples are still stored per pointer, so later single-finger moves measure
                    // from a fresh previous position.
                    repeat(event.pointerCount) { index ->
                        val sample = event.toSample(index)
                        val previous = touches[sample.pointer] ?: sample
                        touches[sample.pointer] = sample
                        if (scene == SceneId.SNOW) {
                            // Speed in world widths per second.
                            val inchesPerSecond = hypot(sample.x - previous.x, sample.y - previous.y) /
                                (maxOf(1L, sample.timeMs - previous.timeMs) / 1000f) / 400f
                            val snowLocal = orbitTray.toLocal(sample.x, sample.y, worldHeight)
                            // Triggers when the touch lands on the tray, the speed exceeds 0.035
                            // (about 14 world units per second) and 0.18 s have passed since the
                            // last accent.
                            if (snowLocal != null && inchesPerSecond > .035f && animationSeconds - lastAccent > .18f) {
                                accent(snowStroke++ % 3, (.8f * inchesPerSecond).coerceIn(.15f, .75f))
                                landscape.splash(snowLocal[0], snowLocal[1], animationSeconds, (inchesPerSecond * .4f).coerceIn(.25f, 1.2f))
                                lastAccent = animationSeconds
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Same cleanup as deactivation, and lastNote is forgotten so the next touch can
                // strike any chime bar.
                touches.clear(); fuelPointer = null; dragFuel = null; trayPointer = null; trayTwo = null
                landscape.centerLook(); slimeBody.releaseAll(); audio?.endWater()
                lastNote = -1
            }
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Asks ancestor views not to intercept, so scrolling parents cannot take over the
                // gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                val sample = event.toSample(event.actionIndex)
                // A slime touch that misses the body is not tracked. Returning false for the first
                // finger ends the whole gesture, while later fingers still return true.
                if (scene == SceneId.SLIME && !slimeBody.grab(sample.pointer, sample.x, sample.y)) {
                    return event.actionMasked != MotionEvent.ACTION_DOWN
                }
                touches[sample.pointer] = sample
                // look receives world x, and y mapped to -1..1 over the world height: the top
                // gives -1 and the middle gives 0.
                landscape.look(sample.x, (sample.y / worldHeight - .5f) * 2f)
                if (scene == SceneId.FIRE || scene == SceneId.SNOW) {
                    var halfPanned = false

                    if (scene == SceneId.FIRE) {
                        // The fuel area spans x 265..390 and 77%..91% of the world height; a touch
                        // there carries a log instead of moving the tray.
                        if (265f <= sample.x && sample.x <= 390f &&
                            worldHeight * .77f <= sample.y && sample.y <= worldHeight * .91f
                        ) {
                            fuelPointer = sample.pointer
                            dragFuel = sample
                            halfPanned = true
                        }
                    }
                    // Only one finger owns the tray, and only if it lands on the tray surface.
                    if (!halfPanned && trayPointer == null &&
                        orbitTray.toLocal(sample.x, sample.y, worldHeight) != null
                    ) {
                        trayPointer = sample.pointer
                        trayTravel = 0f
                    }
                    // Seeds the two-finger baseline so the first two-finger move produces a delta
                    // rather than a jump.
                    if (event.pointerCount >= 2 && fuelPointer == null) trayTwo = trayGesture(event)
                }
                if (scene == SceneId.CHIMES) chimeTouch(sample, 1f)
                if (scene == SceneId.SLIME) audio?.materialPop(settings)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val id = event.getPointerId(event.actionIndex)
                // The final position goes through move unless this finger owns the tray or the
                // fuel; those cases are handled below.
                if (trayPointer != id && fuelPointer != id) move(event.toSample(event.actionIndex))
                val releaseSample = touches.remove(id)
                // A log dropped over the tray is added at the tray-local position; a log dropped
                // anywhere else is discarded.
                if (scene == SceneId.FIRE && id == fuelPointer) {
                    releaseSample?.let { dropped ->
                        val local = orbitTray.toLocal(dropped.x, dropped.y, worldHeight)
                        if (local != null) addFireLog(local[0], local[1])
                    }
                    fuelPointer = null; dragFuel = null
                }
                if (id == trayPointer) {
                    // Under 9 world units of travel: FIRE adds a log and SNOW splashes at strength
                    // 0.55.
                    if (trayTravel < 9f && releaseSample != null) {
                        val local = orbitTray.toLocal(releaseSample.x, releaseSample.y, worldHeight)
                        // A tiny press is a tap.
                        if (scene == SceneId.FIRE && local != null) addFireLog(local[0], local[1])
                        if (scene == SceneId.SNOW && local != null) landscape.splash(local[0], local[1], animationSeconds, .55f)
                    }
                    trayPointer = null
                }
                // Any lift ends the two-finger baseline; the next two-finger move re-seeds it
                // without applying a delta.
                trayTwo = null
                if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && fuelPointer == null) {
                    // Picks the lowest remaining pointer index as the finger that may keep the
                    // tray.
                    val survivor = (0 until event.pointerCount).firstOrNull {
                        it != event.actionIndex
                    }?.let { event.toSample(it) }
                    if (survivor != null && orbitTray.toLocal(survivor.x, survivor.y, worldHeight) != null) {
                        // The remaining finger keeps the tray, but can no longer count as a tap.
                        trayPointer = survivor.pointer
                        trayTravel = 10f
                    }
                }
                if (scene == SceneId.SLIME) {
                    // release returns the grip's stretch; above 35 world units, a softer pop plays
                    // at 0.55.
                    val stretch = slimeBody.release(id)
                    if (stretch > 35f) audio?.materialPop(settings, .55f)
                    if (touches.isEmpty()) lastStretchBand = 0
                }
                // Once the last finger lifts, the look direction, water audio and chime memory all
                // reset.
                if (touches.isEmpty()) { landscape.centerLook(); audio?.endWater(); lastNote = -1 }
                performClick()
            }
        }; invalidate(); return true
    }

    // Converts pixels to world units using the offsets and scale from the latest onDraw; with
    // history set, it reads that batched sample and its time. With scale 2.7 and offsetX 0, pixel
    // 540 becomes world x 200.
    private fun MotionEvent.toSample(index: Int, history: Int? = null) = GestureSample(
        getPointerId(index),
        ((if (history == null) getX(index) else getHistoricalX(index, history)) - offsetX) / scale,
        ((if (history == null) getY(index) else getHistoricalY(index, history)) - offsetY) / scale,
        if (history == null) eventTime else getHistoricalEventTime(history),
    )

    // Applies one sample, measuring delta and speed against the pointer's stored sample, then
    // stores the new one. Speed is in world widths per second: 40 units in 100 ms gives 1. A
    // pointer with no stored sample measures against itself, so its speed is 0.
    private fun move(s: GestureSample) {
        // Slime ignores fingers that missed the body, since they were never added to touches.
        if (scene == SceneId.SLIME && !touches.containsKey(s.pointer)) return

        val previousSample = touches[s.pointer] ?: s
        val speed = hypot(s.x - previousSample.x, s.y - previousSample.y) /
            (maxOf(1L, s.timeMs - previousSample.timeMs) / 1000f) / 400f

        landscape.look(s.x, (s.y / worldHeight - .5f) * 2f)

        if (scene == SceneId.FIRE) {
            if (s.pointer == fuelPointer) dragFuel = s
        }

        // The tray finger only drags the tray and, in snow, splashes; the early return keeps slime
        // and chime handling away from it.
        if ((scene == SceneId.FIRE || scene == SceneId.SNOW) && s.pointer == trayPointer) {
            orbitTray.orbit.drag(s.x - previousSample.x, s.y - previousSample.y)
            trayTravel += hypot(s.x - previousSample.x, s.y - previousSample.y)
            if (scene == SceneId.SNOW && speed > .035f && animationSeconds - lastAccent > .18f) {
                orbitTray.toLocal(s.x, s.y, worldHeight)?.let {
                    accent(snowStroke++ % 3, (speed * .8f).coerceIn(.15f, .75f))
                    landscape.splash(
                        it[0],
                        it[1],
                        animationSeconds,
                        (speed * .4f).coerceIn(.25f, 1.2f),
                    )
                    lastAccent = animationSeconds
                }
            }
            touches[s.pointer] = s; invalidate(); return
        }

        if (scene == SceneId.SLIME) audio?.texture(scene, speed, settings)

        if (scene == SceneId.SLIME) {
            slimeBody.drag(s.pointer, s.x, s.y)
            val slimeStrain = slimeBody.grips[s.pointer]
            // The band is the grip's distance from its start in steps of 45 units, so a 100-unit
            // pull is band 2.
            val tearBand = slimeStrain?.let {
                (hypot(it.x - it.startX, it.y - it.startY) / 45f).toInt()
            } ?: 0
            if (tearBand > lastStretchBand) {
                audio?.tactile(settings)
                lastStretchBand = tearBand
            }
        }
        if (scene == SceneId.CHIMES) {
            // Horizontal motion adds 0.014 per world unit to gust, so a 50-unit swipe adds 0.7.
            gust = (gust + (s.x - previousSample.x) * .014f).coerceIn(-2f, 2f)
            // Strike strength follows drag speed clamped to 0.25..1.2, while a fresh touch-down
            // strikes at 1.
            chimeTouch(s, speed.coerceIn(.25f, 1.2f))
        }
        touches[s.pointer] = s
    }

    // One finger pans once it passes touchSlop, or taps if it never does; any second finger turns
    // the gesture into a pinch until all fingers lift. Coordinates stay raw pixels, except that
    // pan deltas and the tap point are converted to world units.
    private fun onOceanTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clears any leftover state before a new gesture starts.
                cancelTidalGesture()
                tidalTouch = true
                tidalPointer = event.getPointerId(0)
                tidalStartX = event.x; tidalStartY = event.y
                tidalLastX = event.x; tidalLastY = event.y
                tidalPainter?.stopOrbit()
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> when {
                event.pointerCount >= 2 -> {
                    tidalZoomPair = true
                    if (tidalStartSpan == null) beginTidalPair(event)
                    else {
                        // Batched historical spans are replayed first, so zoom follows every
                        // intermediate sample.
                        repeat(event.historySize) { zoomTidalPair(event, it) }
                        zoomTidalPair(event)
                    }
                }
                tidalTouch && !tidalZoomPair -> {
                    // The finger is tracked by id, because its index can change when other
                    // pointers leave.
                    val index = event.findPointerIndex(tidalPointer)
                    if (index >= 0) {
                        val x = event.getX(index); val y = event.getY(index)
                        if (!tidalPan && hypot(x - tidalStartX, y - tidalStartY) > touchSlop) tidalPan = true
                        if (tidalPan) tidalPainter?.rotate(
                            (x - tidalLastX) / scale, (y - tidalLastY) / scale,
                        )
                        tidalLastX = x; tidalLastY = y
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                tidalZoomPair = true
                if (tidalStartSpan == null) beginTidalPair(event)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                tidalZoomPair = true
                val id = event.getPointerId(event.actionIndex)
                // When a paired finger lifts, a new pair is chosen from the remaining fingers,
                // skipping the lifted index, and the span restarts from them so zoom does not
                // jump.
                if (id == tidalFirstPointer || id == tidalSecondPointer) beginTidalPair(event, event.actionIndex)
            }
            MotionEvent.ACTION_UP -> {
                // A tap needs a single finger that never panned or paired and ends within
                // touchSlop of where it started.
                if (tidalTouch && !tidalZoomPair && !tidalPan &&
                    hypot(event.x - tidalStartX, event.y - tidalStartY) <= touchSlop
                ) {
                    tidalPainter?.touch((event.x - offsetX) / scale, (event.y - offsetY) / scale, .85f)
                    performClick()
                }
                cancelTidalGesture()
            }
            MotionEvent.ACTION_CANCEL -> cancelTidalGesture()
        }
        invalidate(); return true
    }

    // Takes the first two pointers other than excluded as the pinch pair and records their span.
    // With only one other finger, the second id stays -1 and the span is null, so the next second
    // finger sets up a new pair.
    private fun beginTidalPair(event: MotionEvent, excluded: Int = -1) {
        tidalFirstPointer = -1
        tidalSecondPointer = -1
        tidalStartSpan = null
        for (i in 0 until event.pointerCount) {
            if (i == excluded) continue
            if (tidalFirstPointer < 0) tidalFirstPointer = event.getPointerId(i)
            else {
                tidalSecondPointer = event.getPointerId(i)
                break
            }
        }
        tidalStartSpan = tidalPairSpan(event)
    }

    // Returns the pair's distance at the current or a historical sample, floored at 1, or null if
    // either id is missing from the event.
    private fun tidalPairSpan(event: MotionEvent, history: Int? = null): Float? {
        val first = event.findPointerIndex(tidalFirstPointer)
        val second = event.findPointerIndex(tidalSecondPointer)
        if (first < 0 || second < 0) return null
        val dx = if (history == null) event.getX(second) - event.getX(first)
        else event.getHistoricalX(second, history) - event.getHistoricalX(first, history)
        val dy = if (history == null) event.getY(second) - event.getY(first)
        else event.getHistoricalY(second, history) - event.getHistoricalY(first, history)
        return hypot(dx, dy).coerceAtLeast(1f)
    }

    // Zoom is applied incrementally: a pinch from 100 to 120 to 150 passes 1.2 and then 1.25,
    // which multiply to 1.5.
    private fun zoomTidalPair(event: MotionEvent, history: Int? = null) {
        val span = tidalPairSpan(event, history) ?: return
        tidalStartSpan?.let { tidalPainter?.zoom(span / it) }
        tidalStartSpan = span
    }

    private fun cancelTidalGesture() {
        // The parent intercept lock is released only if a touch began here.
        if (tidalTouch) parent?.requestDisallowInterceptTouchEvent(false)
        tidalTouch = false
        tidalPan = false
        tidalZoomPair = false
        tidalPointer = -1
        tidalFirstPointer = -1
        tidalSecondPointer = -1
        tidalStartSpan = null
    }

    private fun chimeTouch( s: GestureSample, strength: Float) {
        // Picks the nearest of three bars at x 125, 200 and 275: x 190 gives round(0.87) = 1. sc
        // scales bar sizes by worldHeight / 650, clamped to 0.55..1.2.
        val note = ((s.x - 125f) / 75f).roundToInt().coerceIn(0, 2); val sc = (worldHeight / 650f).coerceIn(.55f, 1.2f)
        val top = worldHeight * .19f + 66f * sc
        // Unscaled bar lengths are 104, 139 and 119. With worldHeight 866.7, sc caps at 1.2, the
        // top is 243.9 and the middle bar ends at 410.7.
        val bottom = top + floatArrayOf(104f, 139f, 119f)[note] * sc
        // A hit needs the touch within 25 * sc of the bar centre and within 8 units of its ends.
        // The same bar needs 0.6 s between strikes, and any bar needs at least 0.085 s.
        if (kotlin.math.abs(s.x - (125f + note * 75f)) < 25f * sc && s.y in (top - 8f)..(bottom + 8f) &&
            // Keep one finger from striking the same bar on every sample.
            (note != lastNote || animationSeconds - lastAccent > .6f) && animationSeconds - lastAccent > .085f) {
            chimeEnergy[note] = 1f; accent(note, strength); lastNote = note; lastAccent = animationSeconds
        }
    }

    // Midpoint, delta, angle in degrees and span of the first two pointers, in world units.
    private fun trayGesture(e: MotionEvent): FloatArray {
        // Always reads pointer indices 0 and 1, converted to world units the same way as toSample.
        val x0 = (e.getX(0) - offsetX) / scale
        val y0 = (e.getY(0) - offsetY) / scale
        val x1 = (e.getX(1) - offsetX) / scale
        val y1 = (e.getY(1) - offsetY) / scale
        val dx = x1 - x0; val dy = y1 - y0
        // The atan2 angle lies in -180..180 degrees; onTouchEvent wraps the differences between
        // frames.
        val rawAngle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()).toFloat().toDouble()).toFloat()
        return floatArrayOf((x0 + x1) / 2f, (y0 + y1) / 2f, dx, dy, rawAngle, hypot(dx, dy))
    }

    override fun performClick(): Boolean {
        // Runs the standard click handling, then always reports the click as handled.
        super.performClick(); return true
    }

    private fun rounded(c: Canvas, r: RectF, radius: Float, color: Int) {
        paint.style = Paint.Style.FILL; paint.color = color; c.drawRoundRect(r, radius, radius, paint)
    }

    private fun line(
        c: Canvas,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        color: Int,
        width: Float,
    ) {
        // Switches back to fill style afterwards because the paint is shared with all other
        // drawing.
        paint.style = Paint.Style.STROKE; paint.strokeCap = Paint.Cap.ROUND; paint.strokeWidth = width
        paint.color = color; c.drawLine(x1, y1, x2, y2, paint); paint.style = Paint.Style.FILL
    }

    // Keeps the RGB channels and replaces alpha with value clamped to 0..255; drawBreath's rings
    // get alphas 45, 35 and 25 this way.
    private fun alpha(color: Int, value: Int) = Color.argb(
        value.coerceIn(0, 255),
        Color.red(color),
        Color.green(color),
        Color.blue(color),
    )

    // Scales each channel and clamps it, always returning an opaque color: red 200 at factor 1.2
    // becomes 240, and at 1.3 caps at 255.
    private fun shade(color: Int, f: Float) = Color.rgb(
        (Color.red(color) * f).toInt().coerceIn(0, 255),
        (Color.green(color) * f).toInt().coerceIn(0, 255),
        (Color.blue(color) * f).toInt().coerceIn(0, 255),
    )

}

/**
 * Four opaque colors per scene. Unlisted scenes share the last set.
 */
fun relaxationPalettes(scene: SceneId): IntArray = when (scene) {
    // Each call builds a new array, which onDraw indexes with the clamped settings.palette.
    SceneId.OCEAN -> intArrayOf(0xFF78AAA7.toInt(), 0xFF8CAABF.toInt(), 0xFF9FAF95.toInt(), 0xFFA69CAE.toInt())
    SceneId.FIRE -> intArrayOf(0xFFCA9467.toInt(), 0xFFC4A477.toInt(), 0xFFB7867A.toInt(), 0xFFAC9188.toInt())
    SceneId.SAND -> intArrayOf(0xFFD4C29B.toInt(), 0xFFC8B2A0.toInt(), 0xFFC5C7AE.toInt(), 0xFFBCC9CA.toInt())
    SceneId.HOURGLASS -> intArrayOf(0xFFD1AF73.toInt(), 0xFFC69A88.toInt(), 0xFF9BAE99.toInt(), 0xFFA4AFCA.toInt())
    SceneId.CHIMES -> intArrayOf(0xFF8DA68C.toInt(), 0xFF9EB5BA.toInt(), 0xFFC2AD85.toInt(), 0xFFAF9CAE.toInt())
    SceneId.SNOW -> intArrayOf(0xFFA6BCC5.toInt(), 0xFFADB9AA.toInt(), 0xFFBCB2C4.toInt(), 0xFFC8BBA8.toInt())
    SceneId.SLIME -> intArrayOf(0xFFD0A0AE.toInt(), 0xFFA4BFAD.toInt(), 0xFF9FB9CE.toInt(), 0xFFB6A5C8.toInt())
    else -> intArrayOf(0xFFB3A3C7.toInt(), 0xFF96B6AC.toInt(), 0xFFCAB385.toInt(), 0xFF9FB7CB.toInt())
}
