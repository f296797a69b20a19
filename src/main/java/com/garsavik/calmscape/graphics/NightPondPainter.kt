/*
 * Paints an animated night-pond scene onto an Android Canvas from the state held in
 * NightPondDynamics. sky() fills the background with a gradient, twinkling stars, timed meteors
 * and a moon. pond() draws the island ground, then a cached 400×400 pond bitmap mapped through the
 * projection's surface matrix, with fish, tint, reflections, ripples, wakes and leaves on it.
 * After that come grass, frogs and dragonflies in depth order, then fireflies. One Paint, one Path
 * and a few scratch arrays are reused by every call, so draws must not overlap, and release()
 * frees the bitmap that prepare() rebuilds on demand.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader

import com.garsavik.calmscape.core.NightPondDynamics
import com.garsavik.calmscape.core.PondDragonfly
import com.garsavik.calmscape.core.PondFish
import com.garsavik.calmscape.core.PondFrog
import com.garsavik.calmscape.core.PondFrogAction
import com.garsavik.calmscape.core.PondLeaf
import com.garsavik.calmscape.core.PondRipple

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 夜色池塘在岛面上的视觉呈现。
 *
 * 它只负责把 [NightPondDynamics] 的状态画成 Android Canvas 命令。
 */
internal class NightPondPainter {
    /**
     * Shared by every draw. Each draw sets it first through solid, shader or stroke, because
     * alpha, style and shader otherwise carry over from the previous draw.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Scratch path; every shape calls reset() before building on it.
     */
    private val path = Path()
    /**
     * Water outline in the 400-unit pond space. It is used both for clipping and for filling, in
     * prepare and in pond.
     */
    private val water = Path().apply {
        addRoundRect(49f, 49f, 351f, 351f, 25f, 25f, Path.Direction.CW)
    }
    /**
     * Filled each frame by projection.surfaceMatrix so pond-space drawing lands on the island's
     * top face.
     */
    private val surface = Matrix()
    /**
     * Receive projected coordinates; indexes 0 and 1 are used as screen x and y.
     */
    private val point = FloatArray(3)
    private val ahead = FloatArray(3)
    /**
     * Matches the 400×400 ground bitmap and is the rectangle it is stretched into.
     */
    private val bounds = RectF(0f, 0f, 400f, 400f)
    /**
     * Sky gradient cache, rebuilt when the height changes or when prepare clears it on a palette
     * change.
     */
    private var skyGradient: Shader? = null
    private var skyHeight = 0f
    /**
     * Starts at -1, which matches no clamped palette, so the first prepare always builds the
     * ground.
     */
    private var palette = -1
    /**
     * Owned here; recycled on a palette change and by release.
     */
    private var ground: Bitmap? = null
    /**
     * Fixed seeds give the same sky on every instance. The fields are x fraction, y fraction,
     * phase in 0..6.28, base size in 0.55..1.35 and twinkle speed in 0.65..1.5.
     */
    private val stars = List(68) { index ->
        val random = Random((index * 37) + 322)
        floatArrayOf(
            random.nextFloat(),
            random.nextFloat(),
            random.nextFloat() * 6.28f,
            0.55f + random.nextFloat() * 0.8f,
            0.65f + random.nextFloat() * 0.85f
        )
    }
    /**
     * Start times inside the 137-unit cycle used by meteors; one meteor per entry.
     */
    private val meteorStarts = floatArrayOf(5f, 29f, 58f, 94f, 121f)
    /**
     * Three seeded fractions per tuft: position along an edge, inset from that edge, and height.
     */
    private val grass = List(34) { index ->
        val random = Random((index * 71) + 131)
        floatArrayOf(random.nextFloat(), random.nextFloat(), random.nextFloat())
    }
    /**
     * Per firefly: u, v, height fraction and a phase in 0..6.28 that desynchronises wandering and
     * blinking.
     */
    private val flies = List(22) { index ->
        val random = Random((index * 17) + 912)
        floatArrayOf(random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat() * 6.28f)
    }
    /**
     * Centred at the origin with radius 5, so callers translate and scale the canvas to place and
     * size the glow.
     */
    private val glow = RadialGradient(
        0f,
        0f,
        5f,
        intArrayOf(0x8df0e6a1.toInt(), 0x24c9d782, 0x00c9d782),
        null,
        Shader.TileMode.CLAMP
    )
    /**
     * Frog-local gradient whose highlight sits forward and to one side of the body centre.
     */
    private val frogSkin = RadialGradient(
        -2f,
        -3f,
        11f,
        intArrayOf(0xffbad17b.toInt(), 0xff749356.toInt(), 0xff435f48.toInt()),
        null,
        Shader.TileMode.CLAMP
    )
    /**
     * Slots 0..3 hold frogs and 4..6 hold dragonflies: screen x, y, the value at index 2 used for
     * depth sorting, and a rotation in degrees. pond therefore reads four frogs and three
     * dragonflies from the scene.
     */
    private val actors = Array(7) { FloatArray(4) }
    /**
     * Draw order of the actor slots, re-sorted every frame.
     */
    private val order = Array(7) { it }
    /**
     * Indexed by PondFish.index, so fish indexes must fall in 0..6.
     */
    private val fishColors = intArrayOf(
        0xffe0ad73.toInt(),
        0xffb8c9bf.toInt(),
        0xffd38e72.toInt(),
        0xff9dadbd.toInt(),
        0xffe8d4ad.toInt(),
        0xffc6a58a.toInt(),
        0xffacbfa5.toInt()
    )
    /**
     * These three palettes are indexed by the clamped choice 0..3.
     */
    private val backgrounds = intArrayOf(0xff172a32.toInt(), 0xff1c273b.toInt(), 0xff292737.toInt(), 0xff252d29.toInt())
    private val grasses = intArrayOf(0xff3d5b49.toInt(), 0xff3e5558.toInt(), 0xff4d4f54.toInt(), 0xff535c43.toInt())
    private val waters = intArrayOf(0xff204b51.toInt(), 0xff27455d.toInt(), 0xff3e4057.toInt(), 0xff3f5147.toInt())

    /**
     * Call before pond each frame; it also runs prepare, so a palette change rebuilds the ground
     * bitmap here.
     */
    fun sky(
        c: Canvas,
        worldWidth: Float,
        worldHeight: Float,
        time: Float,
        chosen: Int,
        preview: Boolean,
        reduced: Boolean
    ) {
        // Out-of-range choices fall back to the nearest palette, e.g. 7 becomes 3 and -1 becomes
        // 0.
        val resolved = chosen.coerceIn(0, 3)
        prepare(resolved)
        // Null means prepare just switched palettes; a new height needs new gradient end points.
        if (skyGradient == null || skyHeight != worldHeight) {
            skyHeight = worldHeight
            val main = backgrounds[resolved]
            skyGradient = LinearGradient(
                0f,
                0f,
                0f,
                worldHeight,
                main,
                tint(main, 0.68f),
                Shader.TileMode.CLAMP
            )
        }
        shader(skyGradient)
        c.drawRect(0f, 0f, worldWidth, worldHeight, p)
        // Lowest band where stars and meteors appear. For a height of 800, 0.52·800 = 416 and
        // 0.5·800 − 24 = 376, so 376 is used.
        val skyBottom = minOf(worldHeight * 0.52f, worldHeight * 0.5f - 24f)
        // Preview and reduced modes draw only the first 34 of the 68 stars.
        val starCount = if (preview || reduced) 34 else stars.size
        repeat(starCount) { index ->
            val star = stars[index]
            val x = worldWidth * star[0]
            val y = star[1] * skyBottom + 12f
            // twinkle runs 0..1. Squaring it keeps stars dim most of the time, giving an alpha
            // between 65 and 240.
            val twinkle = 0.5f + 0.5f * sin((time * star[4]) + star[2])
            val alpha = (65 + 175 * twinkle * twinkle).toInt()
            val size = star[3] * (0.8f + 0.3f * twinkle * twinkle)
            // Every sixth star (12 of 68) also gets a faint halo and a cross-shaped sparkle.
            if (index % 6 == 0) {
                solid(Color.argb(
                    (30 * twinkle * twinkle).toInt(),
                    0xc1,
                    0xdb,
                    0xeb
                ))
                c.drawCircle(x, y, 3.5f * size, p)
                stroke(
                    Color.argb(
                        (135f * twinkle * twinkle).toInt(),
                        0xd8,
                        0xec,
                        0xef
                    ),
                    0.55f
                )
                c.drawLine(x - 2.5f * size, y, x + 2.5f * size, y, p)
                c.drawLine(x, y - 2.5f * size, x, y + 2.5f * size, p)
            }
            solid(Color.argb(alpha, 0xdb, 0xea, 0xe7))
            c.drawCircle(x, y, size, p)
        }
        // Meteors are left out of previews.
        if (!preview) {
            meteors(c, worldWidth, skyBottom, time)
        }
        val moonX = worldWidth * 0.76f
        // In previews the moon sits higher, at 13% of the height instead of 20%.
        val moonY = if (preview) worldHeight * 0.13f else worldHeight * 0.2f
        // The glow has radius 5, and scaling by 8 spreads it to 40 px around the moon without
        // building a second shader.
        c.save()
        c.translate(moonX, moonY)
        shader(glow)
        c.scale(8f, 8f)
        c.drawCircle(0f, 0f, 5f, p)
        c.restore()
        solid(0xffddddb3.toInt())
        c.drawCircle(moonX, moonY, 10f, p)
        solid(0x55f5e7b5)
        c.drawCircle(moonX - 2.5f, moonY - 2.5f, 6f, p)
    }

    /**
     * Each meteor is visible only while the cycle clock is within its duration after its start.
     * Example: time 30 gives clock 30, meteor 1 has local 1 and duration 1.3, so phase ≈ 0.77.
     */
    private fun meteors(c: Canvas, width: Float, skyBottom: Float, time: Float) {
        val clock = time % 137f
        repeat(meteorStarts.size) { index ->
            val local = clock - meteorStarts[index]
            // Duration cycles through 1.15, 1.3 and 1.45 by index.
            val duration = 1.15f + 0.15f * (index % 3)
            if (local !in 0f..duration) return@repeat
            val phase = local / duration
            // Even meteors fall to the right and odd ones to the left, each starting from their
            // own side.
            val direction = if (index % 2 == 0) 1f else -1f
            val startX = width * (if (direction > 0f) 0.12f + index * 0.035f else 0.88f - index * 0.025f)
            val endX = startX + width * 0.48f * direction
            val startY = skyBottom * (0.08f + 0.1f * (index % 3))
            val endY = startY + skyBottom * 0.42f
            val headX = startX + (endX - startX) * phase
            val headY = startY + (endY - startY) * phase
            // Fades in and out over the flight, peaking at mid-phase.
            val opacity = sin(phase * PI).toFloat().coerceAtLeast(0f)
            // Tail length as a fraction of the path, capped at 0.23 and shorter just after launch.
            val tail = minOf(0.23f, phase)
            // Twelve segments step back from the head, each dimmer and thinner than the one
            // before.
            repeat(12) { segment ->
                val a = tail * segment / 12f
                val b = tail * (segment + 1) / 12f
                stroke(
                    Color.argb((205 * opacity * (1f - segment / 12f)).toInt(), 0xd1, 0xea, 0xf1),
                    1.5f - segment * 0.085f
                )
                c.drawLine(
                    headX - (endX - startX) * a,
                    headY - (endY - startY) * a,
                    headX - (endX - startX) * b,
                    headY - (endY - startY) * b,
                    p
                )
            }
            solid(Color.argb((opacity * 42).toInt(), 0xce, 0xe9, 0xf2))
            c.drawCircle(headX, headY, 3.8f, p)
            solid(Color.argb((opacity * 250).toInt(), 0xee, 0xf8, 0xf4))
            c.drawCircle(headX, headY, 1.25f, p)
        }
    }

    /**
     * Draw order is ground, pond surface, grass, depth-sorted actors, then fireflies. Every layer
     * after the ground is skipped when the top face is hidden.
     */
    fun pond(
        c: Canvas,
        scene: NightPondDynamics,
        projection: IslandProjection,
        chosen: Int,
        reduced: Boolean,
        intensity: Int
    ) {
        val resolved = chosen.coerceIn(0, 3)
        prepare(resolved)
        projection.drawGround(c, grasses[resolved], false)
        if (!projection.topFacing) return
        // When no surface matrix is available, only the pond layer is skipped; grass, actors and
        // fireflies are still drawn.
        if (projection.surfaceMatrix(surface, 0.65f)) {
            c.save()
            c.concat(surface)
            solid(Color.WHITE)
            // prepare above always leaves a bitmap here.
            c.drawBitmap(requireNotNull(ground), null, bounds, p)
            c.save()
            // Fish, tint, reflections, ripples and wakes stay inside the water. The clip is
            // restored before the leaves so pads can overlap the rim.
            c.clipPath(water)
            // Fish come before the translucent water tint so they read as underwater.
            scene.fish.forEach { fish(c, it) }
            val water = waters[resolved]
            // Uses the palette water colour's RGB at alpha 28.
            solid(Color.argb(28, water ushr 16 and 255, water ushr 8 and 255, water and 255))
            c.drawPath(this.water, p)
            reflection(c, scene.time)
            scene.ripples.forEach { ripple ->
                val age = scene.time - ripple.born
                // Grows linearly with age; for size 1 at age 1 the radius is 3 + 21 = 24.
                val radius = 3f + (9f * ripple.size + 12f) * age
                // Fully faded at age 2.8.
                stroke(0xffaccac0.toInt(), 0.9f, (1f - age / 2.8f).coerceIn(0f, 1f) * 0.67f)
                c.drawCircle(ripple.u * 400f, ripple.v * 400f, radius, p)
                // After 0.18 a second, inner ring follows at 45% of the outer ring's alpha.
                if (age > 0.18f) {
                    p.alpha = (p.alpha * 0.45f).toInt()
                    c.drawCircle(ripple.u * 400f, ripple.v * 400f, radius * 0.72f, p)
                }
                // Large ripples throw five droplets 72° apart for half a unit of age. Their angle
                // is offset by the birth time, and they arc up to 5 units before falling.
                if (ripple.size >= 1f && age < 0.5f) repeat(5) { index ->
                    val angle = (index * 2f * PI.toFloat()) / 5f + ripple.born
                    val spreadRadius = 24f * age
                    val progress = age / 0.5f
                    solid(Color.argb((165 * (1f - progress)).toInt(), 0xb7, 0xd9, 0xd6))
                    c.drawCircle(
                        ripple.u * 400f + cos(angle) * spreadRadius,
                        ripple.v * 400f + sin(angle) * spreadRadius - sin(progress * PI).toFloat() * 5f,
                        0.9f,
                        p
                    )
                }
            }
            // Wakes are drawn only under frogs that are in the water.
            scene.frogs.forEach { if (it.inWater) wake(c, it, scene.time) }
            c.restore()
            scene.leaves.forEach { leaf(c, it, scene.time) }
            c.restore()
        }
        drawGrass(c, projection, scene.time)
        // Each heading is found by projecting a point 0.025 ahead and taking the screen angle, so
        // rotation follows the perspective.
        repeat(actors.size) { index ->
            val actor = actors[index]
            if (index < 4) {
                val frog = scene.frogs[index]
                projection.project(frog.u, frog.v, frog.lift + 2f, actor)
                projection.project(
                    frog.u + cos(frog.heading) * 0.025f,
                    frog.v + sin(frog.heading) * 0.025f,
                    frog.lift + 2f,
                    ahead
                )
                actor[3] = atan2(ahead[1] - actor[1], ahead[0] - actor[0]) * 180f / PI.toFloat()
            } else {
                val dragonfly = scene.dragonflies[index - 4]
                projection.project(dragonfly.u, dragonfly.v, dragonfly.lift + 4f, actor)
                // The facing comes from the leaf the dragonfly is on. The +90 below turns the
                // model, whose head points to negative y, toward that screen direction.
                val angle = scene.leaves[dragonfly.leaf].angle - 25f
                projection.project(
                    dragonfly.u + sin(angle * PI.toFloat() / 180f) * 0.025f,
                    dragonfly.v - cos(angle * PI.toFloat() / 180f) * 0.025f,
                    dragonfly.lift + 4f,
                    ahead
                )
                actor[3] = atan2(ahead[1] - actor[1], ahead[0] - actor[0]) * 180f / PI.toFloat() + 90f
            }
        }
        // Larger index-2 values are drawn first, so actors with smaller values end up on top.
        if (order.size > 1) order.sortWith(Comparator { first, second -> compareValues(actors[second][2], actors[first][2]) })
        order.forEach { index ->
            val actor = actors[index]
            c.save()
            c.translate(actor[0], actor[1])
            c.rotate(actor[3])
            // Actor models use fixed units and are scaled by the projection zoom.
            c.scale(projection.zoom, projection.zoom)
            if (index < 4) frog(c, scene.frogs[index], scene.time)
            else dragonfly(c, scene.dragonflies[index - 4], scene.time)
            c.restore()
        }
        // Reduced mode draws 7 fireflies; otherwise 9 + intensity, capped at 22 (intensity 5 gives
        // 14), and none at all for intensity −9 or less.
        repeat(if (reduced) 7 else (9 + intensity).coerceAtMost(flies.size)) { index ->
            val fly = flies[index]
            val time = scene.time
            // Wander of ±0.06 kept within 0.02..0.98; height runs 12..60 with a ±5 bob.
            projection.project(
                (fly[0] + 0.06f * sin(time * 0.19f + fly[3])).coerceIn(0.02f, 0.98f),
                (fly[1] + 0.06f * cos(time * 0.16f + fly[3])).coerceIn(0.02f, 0.98f),
                12f + fly[2] * 48f + 5f * sin(time * 0.6f + fly[3]),
                point
            )
            // Squared so fireflies stay dim most of the cycle.
            val blink = (0.5f + 0.5f * sin(time * 1.35f + fly[3])).let { it * it }
            c.save()
            c.translate(point[0], point[1])
            shader(glow)
            // Set after shader(), which left alpha at 255; this fades the glow, up to 180.
            p.alpha = (180 * blink).toInt()
            c.drawCircle(0f, 0f, 5f, p)
            solid(Color.argb((210 * blink).toInt(), 0xee, 0xee, 0xa2))
            c.drawCircle(0f, 0f, 0.7f, p)
            c.restore()
        }
    }

    /**
     * Rebuilds the 400×400 pond image only when the palette changes or after release. It also
     * clears skyGradient so the sky picks up the new colours.
     */
    private fun prepare(chosen: Int) {
        if (palette == chosen && ground != null) return
        palette = chosen
        skyGradient = null
        // The old bitmap is freed before it is replaced.
        ground?.recycle()
        ground = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        val target = requireNotNull(ground)
        Canvas(target).also { layer ->
            val main = grasses[chosen]
            shader(
                LinearGradient(
                    0f,
                    0f,
                    400f,
                    400f,
                    tint(main, 1.2f),
                    tint(main, 0.74f),
                    Shader.TileMode.CLAMP
                )
            )
            layer.drawRect(bounds, p)
            // A fixed seed shared by the speckles and the water flecks makes each palette's image
            // identical on every rebuild.
            val random = Random(907)
            repeat(1600) {
                val x = random.nextFloat() * 400f
                val y = random.nextFloat() * 400f
                solid(if (random.nextBoolean()) 0x246e8d64 else 0x2a172d28)
                layer.drawCircle(x, y, random.nextFloat() + 0.4f, p)
            }
            solid(0xff192f31.toInt())
            layer.drawRoundRect(42f, 42f, 358f, 358f, 30f, 30f, p)
            val water = waters[chosen]
            shader(LinearGradient(50f, 50f, 350f, 350f, tint(water, 1.22f), tint(water, 0.62f), Shader.TileMode.CLAMP))
            layer.drawPath(this.water, p)
            layer.save()
            layer.clipPath(this.water)
            repeat(56) {
                val x = 55f + random.nextFloat() * 290f
                val y = 55f + random.nextFloat() * 290f
                solid(0x1a8da193)
                layer.drawOval(x, y, x + 2f + random.nextFloat() * 5f, y + 1f + random.nextFloat() * 3f, p)
            }
            layer.restore()
            stroke(0xff8a9f73.toInt(), 2f, 0.37f)
            layer.drawRoundRect(45f, 45f, 355f, 355f, 29f, 29f, p)
            stroke(0xff8bb7b0.toInt(), 0.85f, 0.32f)
            layer.drawPath(this.water, p)
            // 沿四条边交替摆放石块
            repeat(24) { i ->
                val side = i % 4
                // Six slots per side spaced 54 apart, 62..332. Example: i = 5 gives side 1 and
                // offset 116, a stone at (369, 116).
                val offset = 62f + (i / 4) * 54f
                val x = if (side == 1) 369f else if (side == 3) 30f else offset
                val y = if (side == 0) 30f else if (side == 2) 369f else offset
                solid(0x4422302c)
                layer.drawOval(x - 7f, y - 3f, x + 9f, y + 5f, p)
                // Every third stone is lighter.
                solid(if (i % 3 == 0) 0xff778172.toInt() else 0xff626f60.toInt())
                layer.drawOval(x - 7f, y - 5f, x + 7f, y + 3f, p)
                stroke(0xffc3c6a0.toInt(), 0.65f, 0.26f)
                layer.drawArc(x - 5f, y - 5f, x + 6f, y + 2f, 202f, 102f, false, p)
            }
        }
    }

    /**
     * Drawn in pond space. Size grows with index, from 0.82 for index 0 to 1.09 for index 6, and
     * the tail swings ±3 with sin(tail).
     */
    private fun fish(c: Canvas, f: PondFish) {
        c.save()
        c.translate(f.u * 400f, f.v * 400f)
        c.rotate(f.heading * 180f / PI.toFloat())
        c.scale(0.82f + f.index * 0.045f, 0.82f + f.index * 0.045f)
        val bend = sin(f.tail) * 3f
        path.reset()
        path.moveTo(10f, 0f)
        path.cubicTo(5f, -4.3f, -4f, -4.6f, -8f, 0f)
        path.cubicTo(-4f, 4.6f, 5f, 4.3f, 10f, 0f)
        // Shadow of the same body shape, offset by (2, 3).
        solid(0x2b051b26)
        c.save()
        c.translate(2f, 3f)
        c.drawPath(path, p)
        c.restore()
        solid(fishColors[f.index].withAlpha(205))
        c.drawPath(path, p)
        path.reset()
        path.moveTo(-7f, 0f)
        path.lineTo(-14f, -5f + bend)
        path.quadTo(-11f, bend, -14f, 5f + bend)
        path.close()
        // Replaces the body's alpha of 205, so the tail is drawn lighter at 155.
        p.alpha = 155
        c.drawPath(path, p)
        solid(fishColors[f.index].withAlpha(92))
        path.reset()
        path.moveTo(1f, 2f)
        path.lineTo(-2f, 7f + 0.7f * sin(f.tail))
        path.lineTo(-4f, 2f)
        path.close()
        c.drawPath(path, p)
        stroke(0xfff7e8c7.toInt(), 0.7f, 0.3f)
        c.drawLine(-3f, -1.5f, 6f, -0.8f, p)
        solid(0xbe253a3b.toInt())
        c.drawCircle(6.5f, -1.1f, 0.65f, p)
        c.restore()
    }

    /**
     * Eight short shimmering streaks around x = 238, plus six faint wave lines crossing the pond,
     * all moving with time.
     */
    private fun reflection(c: Canvas, time: Float) {
        repeat(8) { index ->
            val y = 108f + index * 17f
            val x = 238f + 7f * sin(time * 0.33f + index * 0.4f)
            val width = 7f + 4f * sin(time * 0.57f + index * 0.8f) + index * 0.7f
            stroke(0xffdee2c3.toInt(), 0.7f + index * 0.05f, 0.09f + 0.025f * sin(time * 0.6f + index))
            c.drawLine(x - width, y, x + width, y + 1.3f * sin(time * 0.7f + index), p)
        }
        repeat(6) { index ->
            val y = 79f + index * 46f
            path.reset()
            path.moveTo(72f, y)
            path.cubicTo(140f, y + sin(time * 0.3f + index) * 3f, 220f, y - 2f, 328f, y + 1f)
            stroke(0xff93c2b8.toInt(), 0.65f, 0.075f)
            c.drawPath(path, p)
        }
    }

    /**
     * A dark oval sits under each swimming frog. In SWIM, three arcs are staggered a third of a
     * cycle apart; each drifts back, widens and fades as age goes from 0 to 1.
     */
    private fun wake(c: Canvas, f: PondFrog, time: Float) {
        c.save()
        c.translate(f.u * 400f, f.v * 400f)
        c.rotate(f.heading * 180f / PI.toFloat())
        solid(0x25102124)
        c.drawOval(-13f, -9f, 11f, 9f, p)
        if (f.action == PondFrogAction.SWIM) repeat(3) { ring ->
            val age = ((time * 0.6f) + ring / 3f) % 1f
            stroke(0xffb3cdc2.toInt(), 0.65f, 0.26f * (1f - age))
            path.reset()
            path.moveTo(-8f - age * 12f, -5f - age * 7f)
            path.quadTo(-14f - age * 10f, 0f, -8f - age * 12f, 5f + age * 7f)
            c.drawPath(path, p)
        }
        c.restore()
    }

    /**
     * A lily pad with a wedge notch: the line leaves at 0.49 rad (about 28°) and the arc sweeps
     * 304° from 28° to 332°. The same angle sets the rotation in degrees and the bob phase.
     */
    private fun leaf(c: Canvas, leaf: PondLeaf, time: Float) {
        val radius = leaf.radius * 400f
        c.save()
        c.translate(leaf.u * 400f, leaf.v * 400f + sin(time * 0.55f + leaf.angle) * 0.6f)
        c.rotate(leaf.angle)
        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(cos(0.49f) * radius, sin(0.49f) * radius)
        path.arcTo(-radius, -radius, radius, radius, 28f, 304f, false)
        path.close()
        solid(0x44122626)
        c.save()
        c.translate(2f, 3f)
        c.drawPath(path, p)
        c.restore()
        solid(0xff426b53.toInt())
        c.drawPath(path, p)
        stroke(0xff8aa779.toInt(), 1f, 0.65f)
        c.drawPath(path, p)
        repeat(7) { vein ->
            stroke(0xff9ab37f.toInt(), 0.65f, 0.35f)
            val angle = 0.55f + (vein + 1) * 0.69f
            // Seven veins at 1.24..5.38 rad, all inside the solid part of the pad.
            c.drawLine(0f, 0f, cos(angle) * radius * 0.84f, sin(angle) * radius * 0.84f, p)
        }
        solid(0x6ed6dfbd)
        c.drawCircle(-radius * 0.35f, -radius * 0.37f, 1.15f, p)
        solid(0xbeecf0d5.toInt())
        c.drawCircle(-radius * 0.37f, -radius * 0.39f, 0.45f, p)
        c.restore()
    }

    /**
     * Drawn in frog-local units facing +x; the eyes sit at positive x.
     */
    private fun frog(c: Canvas, f: PondFrog, time: Float) {
        // A response ring that widens from 10 to 22 as response falls from 1 toward 0.
        if (f.response > 0f) {
            stroke(0xffd6e8ad.toInt(), 0.85f, 0.75f * f.response)
            val ring = 10f + (1f - f.response) * 12f
            c.drawOval(-ring, -ring * 0.65f, ring, ring * 0.65f, p)
        }
        // Leg extension: SWIM follows the stroke phase, HOP peaks halfway through the jump, and
        // any other action holds 0.1.
        val kick = when (f.action) {
            PondFrogAction.SWIM -> (sin(f.phase) + 1f) * 0.5f
            PondFrogAction.HOP -> sin((f.elapsed / f.duration).coerceIn(0f, 1f) * PI).toFloat()
            else -> 0.1f
        }
        repeat(2) { outer ->
            val side = if (outer == 0) -1f else 1f
            stroke(0xff617f50.toInt(), 2.5f)
            path.reset()
            path.moveTo(-4f, 3.5f * side)
            path.lineTo(-9f - 3f * kick, side * (6.5f - kick))
            path.lineTo(-6f - 7f * kick, side * (5f + 2f * kick))
            c.drawPath(path, p)
            stroke(0xffa8bd75.toInt(), 1.1f)
            c.drawLine(3f, side * 3f, 4f, side * 7f, p)
        }
        shader(frogSkin)
        c.drawOval(-7.2f, -5.2f, 6f, 5.2f, p)
        solid(0xff8eaa66.toInt())
        c.drawOval(1f, -5f, 8.4f, 5f, p)
        repeat(2) { outer ->
            val side = if (outer == 0) -1f else 1f
            solid(0xffb6c77f.toInt())
            c.drawCircle(5.4f, side * 4.1f, 2.3f, p)
            solid(0xffe6e9bb.toInt())
            c.drawCircle(6f, side * 4.25f, 1.35f, p)
            solid(0xff172c29.toInt())
            c.drawOval(5.9f, side * 4.25f - 1f, 6.65f, side * 4.25f + 1f, p)
        }
        repeat(4) { index ->
            solid(0x66516c48)
            c.drawCircle(-3.8f + index * 1.7f, sin(index * 3.1f) * 2f, 0.75f, p)
        }
        stroke(0xff4c6b47.toInt(), 0.5f)
        c.drawArc(3f, -3f, 9f, 3f, -70f, 140f, false, p)
        // The throat sac appears while resting or responding and swells by up to 2.8 with
        // response.
        if (f.action == PondFrogAction.REST || f.response > 0f) {
            solid(0x7ddae2a1)
            c.drawOval(5.8f, -2f - f.response * 2.8f, 8.8f + sin(time * 1.7f + f.index) * 0.2f + f.response * 2.8f, 2f + f.response * 2.8f, p)
        }
    }

    /**
     * Body runs along the y axis with the head toward negative y, which is why pond adds 90° to
     * its rotation.
     */
    private fun dragonfly(c: Canvas, d: PondDragonfly, time: Float) {
        if (d.response > 0f) {
            stroke(0xffc7e7dd.toInt(), 0.7f, 0.65f * d.response)
            val ring = 12f + (1f - d.response) * 9f
            c.drawOval(-ring, -ring * 0.55f, ring, ring * 0.55f, p)
        }
        // Resting wings hold near 0.95 of full height; flying wings beat fast between 0.2 and 1.0.
        val flutter = if (d.resting) 0.95f + sin(time * 0.8f + d.leaf) * 0.025f else 0.2f + abs(sin(time * 39f)) * 0.8f
        c.save()
        // The flutter squash applies only to the wings; it is restored before the legs and body.
        c.scale(1f, flutter)
        repeat(2) { outer ->
            val side = if (outer == 0) -1f else 1f
            repeat(2) { wing ->
                c.save()
                c.rotate(side * (if (wing == 0) -18f else 21f))
                // While flying, wing alpha rises from 96 to 184 with response.
                solid(if (d.resting) 0x88c1ddd0.toInt() else Color.argb((96 + d.response * 88).toInt(), 0xc1, 0xdd, 0xd0))
                c.drawOval(if (side < 0f) -13f else 0.5f, -3f + wing * 4f, if (side < 0f) -0.5f else 13f, 1f + wing * 4f, p)
                stroke(0xffdfe5c8.toInt(), 0.35f, 0.47f)
                c.drawLine(0f, wing * 3f, side * 11f, wing * 4f - 0.6f, p)
                c.restore()
            }
        }
        c.restore()
        repeat(2) { outer ->
            val side = if (outer == 0) -1f else 1f
            repeat(3) { leg ->
                stroke(0xff435b50.toInt(), 0.5f)
                c.drawLine(0f, leg * 1.5f, side * (3.2f + leg * 0.3f), 1f + leg * 2f, p)
            }
        }
        stroke(0xff91b9a9.toInt(), 1.6f)
        c.drawLine(0f, -4f, 0f, 9.5f, p)
        repeat(5) { segment ->
            stroke(0xff46685f.toInt(), 0.5f)
            c.drawLine(-0.7f, segment * 2f, 0.7f, segment * 2f, p)
        }
        solid(0xffa6cbba.toInt())
        c.drawOval(-1.6f, -5.5f, 1.6f, -1f, p)
        solid(0xff547d71.toInt())
        c.drawCircle(-1.1f, -5.3f, 1.2f, p)
        c.drawCircle(1.1f, -5.3f, 1.2f, p)
    }

    /**
     * index % 4 picks one of the four edges, so index 5 lands on edge 1, with u near 0 and v along
     * the side. Each tuft gets three swaying blades.
     */
    private fun drawGrass(c: Canvas, projection: IslandProjection, time: Float) {
        grass.forEachIndexed { index, patch ->
            val edge = index % 4
            val u = when (edge) {
                0 -> 0.04f + patch[0] * 0.92f
                2 -> 0.04f + patch[0] * 0.92f
                1 -> 0.035f + patch[1] * 0.035f
                else -> 0.93f + patch[1] * 0.035f
            }
            val v = when (edge) {
                0 -> 0.035f + patch[1] * 0.035f
                1 -> 0.04f + patch[0] * 0.92f
                2 -> 0.93f + patch[1] * 0.035f
                else -> 0.04f + patch[0] * 0.92f
            }
            projection.project(u, v, 1f, point)
            val sway = sin(time * 0.6f + index) * 1.3f
            val height = 5f + patch[2] * 11f
            for (blade in -1..1) {
                path.reset()
                path.moveTo(point[0], point[1])
                path.quadTo(point[0] + blade * 2f, point[1] - height * 0.5f, point[0] + sway + blade * 3f, point[1] - height)
                // Tufts on edge 0 use a lighter green.
                stroke(if (edge == 0) 0xff8a9b6b.toInt() else 0xff567956.toInt(), 0.8f)
                c.drawPath(path, p)
            }
            // Every ninth tuft (0, 9, 18, 27) carries a seed head.
            if (index % 9 == 0) {
                solid(0xffbba786.toInt())
                c.drawOval(point[0] - 1f, point[1] - height - 4f, point[0] + 1f, point[1] - height + 1f, p)
            }
        }
    }

    /**
     * Also clears the shader and resets the cap, so a fill never inherits them from an earlier
     * stroke or gradient.
     */
    private fun solid(color: Int) {
        p.shader = null
        p.style = Paint.Style.FILL
        p.color = color
        p.strokeCap = Paint.Cap.BUTT
    }

    /**
     * White colour keeps the paint alpha at 255 so the shader's own colours show; callers may
     * lower p.alpha afterwards.
     */
    private fun shader(value: Shader?) {
        p.style = Paint.Style.FILL
        p.color = Color.WHITE
        p.shader = value
    }

    /**
     * opacity scales the colour's own alpha, e.g. 255 × 0.37 gives 94.
     */
    private fun stroke(color: Int, width: Float, opacity: Float = 1f) {
        solid(color)
        p.style = Paint.Style.STROKE
        p.strokeWidth = width
        p.strokeCap = Paint.Cap.ROUND
        p.alpha = (Color.alpha(color) * opacity).toInt().coerceIn(0, 255)
    }

    /**
     * Replaces the top byte; value is expected in 0..255.
     */
    private fun Int.withAlpha(value: Int): Int = (this and 0x00ffffff) or (value shl 24)

    /**
     * Scales each channel and clamps it to 0..255; the result is opaque. Example: a channel of 128
     * with gain 1.22 gives 156.
     */
    private fun tint(c: Int, gain: Float): Int =
        Color.rgb(
            (Color.red(c) * gain).toInt().coerceIn(0, 255),
            (Color.green(c) * gain).toInt().coerceIn(0, 255),
            (Color.blue(c) * gain).toInt().coerceIn(0, 255)
        )

    /**
     * A later sky or pond call rebuilds the bitmap through prepare, because ground is null again.
     */
    fun release() {
        ground?.recycle()
        ground = null
    }

}
