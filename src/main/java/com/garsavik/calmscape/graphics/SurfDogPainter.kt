/*
 * Draws a puppy standing on a surfboard as a set of projected 3D primitives on an Android Canvas.
 * Each draw call reads the pose from SurfDogDynamics and turns dog-local offsets into island
 * coordinates using the heading, pitch and bank. It then asks IslandProjection for screen position
 * and depth. The builders fill a fixed pool of Part records and skip any record whose test point
 * the visibility callback rejects. The pool is then sorted by depth and painted back to front. The
 * same pass grows a screen rectangle that hit() tests afterwards, and hide() disables that test
 * until the next draw.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.garsavik.calmscape.core.SurfDogDynamics
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.math.abs

class SurfDogPainter {
    /**
     * One pooled primitive, and the layout of data depends on kind. Kind 0 (ellipse) holds center
     * x and y, long radius, short radius and rotation in degrees. Kind 1 (polygon) holds points
     * x,y pairs. Kind 2 (curve) holds start, control and end pairs, with stroke width at index 6.
     * Kind 3 (capsule) holds two end pairs, with stroke width at index 4.
     */
    private class Part {
        var depth = 0f
        var kind = 0
        var material = 0
        var points = 0
        val data = FloatArray(12)
    }

    /**
     * The board adds at most 58 parts and the puppy at most 33, so a frame uses at most 91 of the
     * 160 slots. next() would throw if the pool overflowed.
     */
    private val parts = Array(160) { Part() }
    /**
     * Indices into parts, rebuilt by draw() so that draw order can change without moving the
     * records.
     */
    private val order = IntArray(parts.size)
    private var count = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Scratch outputs of project(). point is the default target, axis holds semi-axis ends inside
     * ellipsoid(), and check holds visibility test points. Each call that targets one of them
     * overwrites it.
     */
    private val point = FloatArray(3)
    private val axis = FloatArray(3)
    private val check = FloatArray(3)
    /**
     * Screen-space union of parts that count for hits; it is only meaningful while hittable is
     * true.
     */
    private val bounds = RectF()
    private lateinit var dog: SurfDogDynamics
    private lateinit var projection: IslandProjection
    private lateinit var waterVisible: (FloatArray) -> Boolean
    /**
     * Unit heading vector and its perpendicular in island space; right is forward rotated a
     * quarter turn.
     */
    private var forwardU = 1f
    private var forwardV = 0f
    private var rightU = 0f
    private var rightV = 1f
    /**
     * Stored as tangents, so project() raises height linearly with forward and lateral offset.
     */
    private var pitch = 0f
    private var bank = 0f
    private var hittable = false

    /**
     * Indexed by material number. Index 10 is translucent and is only used for the board shadow.
     */
    private val colors = intArrayOf(
        Color.rgb(216, 164, 97),
        Color.rgb(244, 227, 188),
        Color.rgb(172, 117, 69),
        Color.rgb(227, 142, 116),
        Color.rgb(168, 210, 199),
        Color.rgb(255, 245, 217),
        Color.rgb(54, 64, 57),
        Color.rgb(234, 156, 152),
        Color.rgb(104, 156, 153),
        Color.rgb(190, 105, 87),
        Color.argb(53, 41, 67, 72)
    )
    /**
     * One gradient per color, defined on the unit circle so that the canvas scale in drawPart
     * stretches it over each ellipse. The highlight sits up and left of center, the base color is
     * at 55% of the radius, and a 0.78 shade sits at the rim.
     */
    private val materials = Array(colors.size) { index ->
        val highlight = when (index) {
            0 -> Color.rgb(246, 215, 167)
            1 -> Color.rgb(255, 249, 226)
            3 -> Color.rgb(255, 197, 173)
            6 -> Color.rgb(101, 113, 102)
            else -> shade(colors[index], 1.15f)
        }
        RadialGradient(-0.3f, -0.4f, 1.65f,
            intArrayOf(highlight, colors[index], shade(colors[index], 0.78f)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
    }

    /**
     * False before the first draw, after hide(), or when the last draw produced no visible part
     * that counts for hits.
     */
    fun hit(x: Float, y: Float) = hittable && bounds.contains(x, y)

    fun hide() {
        hittable = false
    }

    /**
     * Must run before any builder, because it sets the lateinit fields they read. It resets the
     * pool and orientation basis, builds the board and then the puppy, sorts and paints the parts,
     * and finally pads the hit box by 4 × zoom on every side.
     */
    fun draw(
        c: Canvas,
        state: SurfDogDynamics,
        view: IslandProjection,
        time: Float,
        visible: (FloatArray) -> Boolean
    ) {
        dog = state
        projection = view
        waterVisible = visible
        count = 0
        hittable = false
        bounds.setEmpty()
        forwardU = cos(dog.heading)
        forwardV = sin(dog.heading)
        rightU = -forwardV
        rightV = forwardU
        pitch = tan(dog.pitch)
        bank = tan(dog.bank)
        buildBoard()
        buildPuppy(time)
        // Insertion sort so the deepest parts are drawn first
        for (i in 0 until count) {
            var slot = i
            while (slot > 0 && parts[order[slot - 1]].depth < parts[i].depth) {
                order[slot] = order[slot - 1]
                slot--
            }
            order[slot] = i
        }
        for (position in 0 until count) drawPart(c, parts[order[position]])
        if (hittable) bounds.inset(projection.zoom * -4f, -4f * projection.zoom)
        // Hearts are painted after the sorted parts, so they always sit on top, and they never
        // enter the hit box.
        if (dog.greeting > 0.06f) drawHearts(c, time)
        // drawPart may leave a gradient or stroke style on the shared paint, so fill defaults are
        // restored here.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.alpha = 255
    }

    /**
     * lateral runs along right and forward along the heading. Offsets are divided by the UV pixel
     * size to become island units, and v is flipped before projection. Height is dog.height plus
     * up plus the tilt from pitch and bank.
     */
    private fun project(lateral: Float, forward: Float, up: Float, out: FloatArray = point) {
        val u = dog.worldU + (rightU * lateral + forwardU * forward) / SurfDogDynamics.UV_WIDTH_PX
        val v = dog.worldV + (rightV * lateral + forwardV * forward) / SurfDogDynamics.UV_HEIGHT_PX
        projection.project(u, 1f - v, dog.height + up + forward * pitch + lateral * bank, out)
    }

    /**
     * Reuses the next pooled record without clearing data; each caller writes its own depth and
     * slots.
     */
    private fun next(kind: Int, material: Int): Part = parts[count++].apply {
        this.kind = kind
        this.material = material
        points = 0
    }

    /**
     * Projects the three semi-axes and derives the screen ellipse from their summed outer
     * products. For example, if the axes land at offsets (3,0), (0,2) and (0,0), then a=9, b=0 and
     * c2=4. That gives diff=5 and root=5, so the radii are sqrt(9)=3 and sqrt(4)=2 and the angle
     * is 0.
     */
    private fun ellipsoid(
        x: Float, z: Float, h: Float, rx: Float, rz: Float, rh: Float, material: Int
    ) {
        project(x, z, h)
        val cx = point[0]
        val cy = point[1]
        val depth = point[2]
        check[0] = cx
        check[1] = cy
        // The visibility test uses the center with its depth reduced by 0.35 × the smallest
        // radius.
        check[2] = depth - min(rx, min(rz, rh)) * 0.35f
        if (!waterVisible(check)) return
        // Sum the projected semi-axes into a 2D covariance and take its principal axes
        var a = 0f
        var b = 0f
        var c2 = 0f
        for (side in 0..2) {
            project(
                x + if (side == 0) rx else 0f,
                z + if (side == 1) rz else 0f,
                h + if (side == 2) rh else 0f,
                axis
            )
            val du = axis[0] - cx
            val dv = axis[1] - cy
            a += du * du
            b += du * dv
            c2 += dv * dv
        }
        val diff = a - c2
        val root = sqrt(diff * diff + 4f * b * b)
        // The 0.01 floor keeps each radius at least 0.1, even when an axis collapses edge-on.
        val longRadius = sqrt(((a + c2 + root) * 0.5f).coerceAtLeast(0.01f))
        val shortRadius = sqrt(((a + c2 - root) * 0.5f).coerceAtLeast(0.01f))
        next(0, material).apply {
            this.depth = depth
            data[0] = cx
            data[1] = cy
            data[2] = longRadius
            data[3] = shortRadius
            // atan2 gives twice the principal angle in radians; multiplying by 90/π halves it and
            // converts it to degrees.
            data[4] = atan2(b * 2f, diff) * 90f / Math.PI.toFloat()
        }
        // Material 10 is the shadow and does not count for hits
        if (material != 10) {
            // sqrt(a + c2) is never smaller than the long radius, so this square covers the whole
            // ellipse.
            val reach = sqrt(a + c2)
            bounds.union(cx - reach, cy - reach, cx + reach, cy + reach)
            hittable = true
        }
    }

    /**
     * Depth and visibility come from the projected centroid. The box around the four projected
     * corners joins the hit box.
     */
    private fun quad(
        x1: Float, z1: Float, h1: Float,
        x2: Float, z2: Float, h2: Float,
        x3: Float, z3: Float, h3: Float,
        x4: Float, z4: Float, h4: Float,
        material: Int
    ) {
        project(
            (x1 + x2 + x3 + x4) * 0.25f,
            (z1 + z2 + z3 + z4) * 0.25f,
            (h1 + h2 + h3 + h4) * 0.25f,
            check
        )
        if (!waterVisible(check)) return
        val part = next(1, material)
        part.depth = check[2]
        part.points = 4
        project(x1, z1, h1); part.data[0] = point[0]; part.data[1] = point[1]
        project(x2, z2, h2); part.data[2] = point[0]; part.data[3] = point[1]
        project(x3, z3, h3); part.data[4] = point[0]; part.data[5] = point[1]
        project(x4, z4, h4); part.data[6] = point[0]; part.data[7] = point[1]
        var l = part.data[0]
        var t = part.data[1]
        var r = l
        var b = t
        for (i in 1..3) {
            l = min(l, part.data[i * 2])
            r = max(r, part.data[i * 2])
            t = min(t, part.data[i * 2 + 1])
            b = max(b, part.data[i * 2 + 1])
        }
        bounds.union(l, t, r, b)
        hittable = true
    }

    /**
     * Visibility and depth come from the middle control point alone, and the stroke width scales
     * with zoom. Curves never touch the hit box.
     */
    private fun curve(
        x1: Float, z1: Float, h1: Float,
        x2: Float, z2: Float, h2: Float,
        x3: Float, z3: Float, h3: Float,
        material: Int,
        width: Float
    ) {
        project(x2, z2, h2, check)
        if (!waterVisible(check)) return
        val part = next(2, material)
        part.depth = check[2]
        part.data[6] = projection.zoom * width
        project(x1, z1, h1); part.data[0] = point[0]; part.data[1] = point[1]
        project(x2, z2, h2); part.data[2] = point[0]; part.data[3] = point[1]
        project(x3, z3, h3); part.data[4] = point[0]; part.data[5] = point[1]
    }

    /**
     * Drawn as a round-capped line whose width is the diameter times zoom. Depth and visibility
     * come from the midpoint, and the capsule is not added to the hit box.
     */
    private fun capsule(
        x1: Float, z1: Float, h1: Float,
        x2: Float, z2: Float, h2: Float,
        radius: Float,
        material: Int
    ) {
        project((x1 + x2) * 0.5f, (z1 + z2) * 0.5f, (h1 + h2) * 0.5f, check)
        if (!waterVisible(check)) return
        val part = next(3, material)
        part.depth = check[2]
        project(x1, z1, h1); part.data[0] = point[0]; part.data[1] = point[1]
        project(x2, z2, h2); part.data[2] = point[0]; part.data[3] = point[1]
        part.data[4] = radius * 2f * projection.zoom
    }

    /**
     * Half-width follows an ellipse with half-length 30 and peak 10.5 at z=0. The 0.025 floor
     * under the root keeps the ends at about 1.66, and the tail side (z<0) is narrowed by 0.86.
     * For example, z=15 gives 9.09 and z=-29 gives about 2.31.
     */
    private fun boardWidth(z: Float) =
        10.5f * sqrt((1f - (z / 30f).pow(2)).coerceAtLeast(0.025f)) * if (z < 0f) 0.86f else 1f

    /**
     * Deck height is 0.6 at center and rises with the cube of distance. At z=29 the nose reaches
     * 3.7, while the tail reaches 1.7 at z=-29.
     */
    private fun rocker(z: Float) = 0.6f + abs(z / 29f).pow(3) * if (z > 0f) 3.1f else 1.1f

    /**
     * Adds the shadow first, lowered by dog.jump + 0.8. It then adds 14 slices, each about 4.14
     * long, spanning z from -29 to 29. Each slice has a deck quad, two rails 1.8 deep, and a
     * center stripe wherever both ends are wider than 2.2. A nose patch 0.18 above the deck comes
     * last.
     */
    private fun buildBoard() {
        ellipsoid(0f, 0f, -dog.jump - 0.8f, 11f, 24f, 0.1f, 10)
        for (slice in 0 until 14) {
            val z1 = -29f + 58f * slice / 14f
            val z2 = -29f + 58f * (slice + 1) / 14f
            val w1 = boardWidth(z1)
            val w2 = boardWidth(z2)
            val h1 = rocker(z1)
            val h2 = rocker(z2)
            quad(-w1, z1, h1, w1, z1, h1, w2, z2, h2, -w2, z2, h2, 4)
            quad(-w1, z1, h1 - 1.8f, -w1, z1, h1, -w2, z2, h2, -w2, z2, h2 - 1.8f, 8)
            quad(w1, z1, h1, w1, z1, h1 - 1.8f, w2, z2, h2 - 1.8f, w2, z2, h2, 8)
            if (w1 > 2.2f && w2 > 2.2f) {
                quad(-1.3f, z1, h1 + 0.1f, 1.3f, z1, h1 + 0.1f, 1.3f, z2, h2 + 0.1f, -1.3f, z2, h2 + 0.1f, 5)
            }
        }
        quad(
            -3.1f, 25f, rocker(25f) + 0.18f, 3.1f, 25f, rocker(25f) + 0.18f,
            1.3f, 28.5f, rocker(28.5f) + 0.18f, -1.3f, 28.5f, rocker(28.5f) + 0.18f, 3
        )
    }

    /**
     * Torso-mounted parts drop by crouch and shift sideways by turn, which follows bank. The tail
     * sits at negative forward, and its wag amplitude grows from 1.1 with greeting.
     */
    private fun buildPuppy(time: Float) {
        val crouch = dog.crouch * 2.8f
        val turn = dog.bank * 7f
        val wag = sin(dog.wagPhase) * (dog.greeting * 2.7f + 1.1f)
        ellipsoid(0.3f * wag, -14.5f, 17f - crouch, 2.8f, 4.4f, 2.7f, 0)
        ellipsoid(wag * 0.8f, -18f, 21f - crouch, 2.6f, 2.8f, 4.1f, 0)
        ellipsoid(wag, -16.6f, 25f - crouch, 2.8f, 3.2f, 2.3f, 1)

        for (side in intArrayOf(-1, 1)) for (end in intArrayOf(-1, 1)) {
            // One leg is raised to greet
            val lift = if (side < 0 && end > 0) dog.greeting else 0f
            val along = end * 8.1f
            val footU = side * 5.8f - lift * 3.2f + sin(time * 10f) * lift * 1.4f
            val footH = lift * 13f + 3f + lift * sin(11f * time) * 0.8f
            val footV = lift * 2.8f + along
            // The leg runs from a hip at 0.78 of the foot spacing, shifted by turn, down to just
            // above the foot.
            capsule(side * 4.8f + turn, 0.78f * along, 12.7f - crouch, footU, footV, 1.5f + footH, 2.1f, 0)
            ellipsoid(footU, footV + 1f, footH, 2.8f, 3.7f, 2.1f, 1)
        }
        ellipsoid(turn, -1.5f, 14.1f - crouch, 7.6f, 12.4f, 7.6f, 0)
        ellipsoid(turn, -1.5f, 10.2f - crouch, 6.8f, 9.2f, 3.9f, 1)
        ellipsoid(turn, -1.7f, 15f - crouch, 8f, 10.3f, 7.1f, 3)
        ellipsoid(turn, 6.1f, 14.8f - crouch, 6.9f, 1.15f, 5.5f, 5)
        ellipsoid(turn, -6.2f, 15f - crouch, 8.15f, 0.95f, 6.9f, 9)
        for (side in intArrayOf(-1, 1)) ellipsoid(turn + side * 8f, -1f, 17f - crouch, 0.35f, 2.2f, 2.3f, 5)

        // Small sine bobs keep the head moving even when the dog is still.
        val headV = 9.6f + sin(time * 1.4f) * 0.35f
        val headH = 27.4f - crouch + sin(time * 1.8f) * 0.35f
        ellipsoid(turn, headV, headH, 10.5f, 9.7f, 10.2f, 0)
        ellipsoid(turn - 2.8f, headV + 0.6f, headH + 8.5f, 3.6f, 3.5f, 2.3f, 1)
        for (side in intArrayOf(-1, 1)) {
            val flap = sin(time * 3.3f + dog.speed * 0.08f + side * 0.9f) *
                (1.1f + dog.greeting * 0.7f)
            ellipsoid(turn + side * (10f + flap * 0.25f), headV - 1.1f - flap * 0.35f,
                headH - 2.6f + flap, 3.8f, 4.5f, 7.7f, 2)
        }
        ellipsoid(turn, headV + 7.7f, headH - 2.9f, 7.1f, 4.8f, 5.3f, 1)
        // Eyes close for 0.16 of every 5.4 time units, and also whenever greeting is above 0.65. A
        // closed eye flattens to 0.36 height and loses its highlight dot.
        val blinking = (time + 1.3f) % 5.4f < 0.16f || dog.greeting > 0.65f
        for (side in intArrayOf(-1, 1)) {
            ellipsoid(turn + side * 4.15f, headV + 8.55f, headH + 3.3f, 1.35f, 0.85f,
                if (blinking) 0.36f else 1.65f, 6)
            if (!blinking) {
                ellipsoid(side * 4.15f - 0.35f + turn, headV + 9.22f, headH + 3.95f,
                    0.43f, 0.35f, 0.43f, 5)
            }
            ellipsoid(turn + side * 5.5f, headV + 10.5f, headH - 1.9f, 1.4f, 0.4f, 0.78f, 7)
        }
        ellipsoid(turn, headV + 12f, headH - 0.9f, 2.15f, 1.65f, 1.55f, 6)
        ellipsoid(turn - 0.65f, headV + 13.1f, headH - 0.25f, 0.59f, 0.32f, 0.35f, 5)
        // The mouth runs corner to corner through a lower control point, so it bows downward.
        curve(turn - 3.2f, headV + 11.3f, headH - 3.8f,
            turn, headV + 13f, headH - 6.5f,
            turn + 3.2f, headV + 11.3f, headH - 3.8f, 6, 0.7f)
        ellipsoid(turn + 0.25f, headV + 12f, headH - 6.1f, 1.4f, 0.8f,
            1.7f + dog.greeting * 0.5f, 7)
    }

    /**
     * Style and shader are reset for every part, since the previous part may have left a stroke or
     * a gradient. Ellipses are rotated before they are scaled, so the radii follow the rotated
     * axes. White keeps the paint alpha opaque, so the gradient colors' own alpha, such as the
     * shadow's, decides the opacity.
     */
    private fun drawPart(c: Canvas, part: Part) {
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = colors[part.material]
        val d = part.data
        when (part.kind) {
            0 -> {
                c.save()
                c.translate(d[0], d[1])
                c.rotate(d[4])
                c.scale(d[2], d[3])
                paint.color = Color.WHITE
                paint.shader = materials[part.material]
                c.drawCircle(0f, 0f, 1f, paint)
                c.restore()
            }
            1 -> {
                path.reset()
                path.moveTo(d[0], d[1])
                for (i in 1 until part.points) path.lineTo(d[i * 2], d[i * 2 + 1])
                path.close()
                c.drawPath(path, paint)
            }
            2 -> {
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeWidth = d[6]
                path.reset()
                path.moveTo(d[0], d[1])
                path.quadTo(d[2], d[3], d[4], d[5])
                c.drawPath(path, paint)
            }
            3 -> {
                paint.style = Paint.Style.STROKE
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeWidth = d[4]
                c.drawLine(d[0], d[1], d[2], d[3], paint)
            }
        }
    }

    /**
     * Draws three hearts at lateral -8, 0 and 8 that sit lower as greeting rises. Alpha is
     * strength × 185, which gives about 11 at the 0.06 threshold. The 1.3 sway is not scaled by
     * zoom.
     */
    private fun drawHearts(c: Canvas, time: Float) {
        val strength = dog.greeting
        for (i in 0..2) {
            val side = i - 1
            project(side * 8f, 9f, (1f - strength) * 4f + i * 2f + 43f, check)
            if (!waterVisible(check)) continue
            val size = (2.3f + i * 0.35f) * projection.zoom
            val x = check[0] + sin(time * 2f + i) * 1.3f
            val y = check[1]
            paint.shader = null
            paint.style = Paint.Style.FILL
            paint.color = Color.argb((strength * 185).toInt(), 231, 145, 127)
            path.reset()
            path.moveTo(x, y + size)
            // Each cubic traces one lobe, running from the bottom tip up to the central dip or
            // back down.
            path.cubicTo(x - size * 2f, y - size * 0.25f, x - size, y - size * 1.5f, x, y - size * 0.45f)
            path.cubicTo(x + size, y - size * 1.5f, x + size * 2f, y - size * 0.25f, x, y + size)
            path.close()
            c.drawPath(path, paint)
        }
    }

    /**
     * Scales RGB and keeps alpha; for example, 216 × 1.15 gives 248, and results are clamped to
     * 0–255.
     */
    private fun shade(color: Int, multiplier: Float) = Color.argb(
        Color.alpha(color),
        (Color.red(color) * multiplier).toInt().coerceIn(0, 255),
        (Color.green(color) * multiplier).toInt().coerceIn(0, 255),
        (Color.blue(color) * multiplier).toInt().coerceIn(0, 255)
    )
}
