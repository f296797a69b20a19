/*
 * Renders an animated block of water in a pseudo-3D projection on an Android Canvas, and turns
 * screen touches into ripples on the simulated sea. Each draw call advances OceanDynamics,
 * SurfDogDynamics and the projection by a clamped time step. It then paints a ground shadow and
 * the six faces of the block in depth order. The top face is a grid mesh sampled from the sea
 * surface, shaded per vertex, sorted far to near and rasterised into a coarse depth buffer. Foam
 * marks, spray and the dog are drawn only where that buffer shows them. The scratch arrays point,
 * other and sample are shared by every helper, so a projected value must be read before the next
 * projection call.
 */
package com.garsavik.calmscape.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Build

import com.garsavik.calmscape.core.OceanDynamics
import com.garsavik.calmscape.core.SurfDogDynamics

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class OceanPainter(private val preview: Boolean) {
    private val projection = IslandProjection(264f, -43f, -14f, 278f, 246f)
    private val sea = OceanDynamics(preview)
    private val dog = SurfDogDynamics()
    private val dogPainter = SurfDogPainter()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Default output of project, surface and edgePoint: screen x, screen y and a depth value,
     * overwritten on each call.
     */
    private val point = FloatArray(3)
    private val other = FloatArray(3)
    /**
     * Filled by sea.surface: indices 0 and 1 are used as the horizontal position, 2 as the
     * elevation, and 3 feeds the mesh foam.
     */
    private val sample = FloatArray(4)
    /**
     * Ids 0 to 3 are the side edges as numbered in edgePoint, 4 is the bottom and 5 is the water
     * surface; the array is re-sorted in place every frame.
     */
    private val faces: Array<Int> = arrayOf(0, 1, 2, 3, 4, 5)
    private val faceDepth = FloatArray(6)
    /**
     * The largest mesh has 47 * 55 = 2585 vertices, which fits the Short indices used by the
     * triangle arrays. In preview, reduced is the same object as full.
     */
    private val full = Mesh(if (preview) 24 else 46, if (preview) 28 else 54)
    private val reduced = if (preview) full else Mesh(26, 32)
    /**
     * Each seed has its own Random seeded by its index, so the foam pattern is the same on every
     * run.
     */
    private val foamSeeds = List(if (preview) 140 else 470) { index ->
        val random = Random(index * 137 + 9203)
        floatArrayOf(random.nextFloat(), random.nextFloat(), random.nextFloat(), random.nextFloat())
    }
    // Coarse 112x112 depth buffer used to hide points behind the water surface.
    private val visibleDepth = FloatArray(112 * 112)
    /**
     * Mesh whose screen vertices match the last painted frame; touch hit-tests against it. It is
     * null after any view change, or when the top face was not drawn, so touches are ignored until
     * the next draw.
     */
    private var drawnMesh: Mesh? = null
    private var time = 0f
    /**
     * deep, shallow and shadow are rebuilt only when draw receives a colour different from this
     * one.
     */
    private var paletteColor = 0
    private var deep = 0
    private var shallow = 0
    private var shadow: Shader? = null

    fun reset() {
        sea.clearTouches()
        dog.calm()
    }

    fun resetView() {
        projection.reset()
        drawnMesh = null
        dogPainter.hide()
    }
    /**
     * flip, rotate and zoom all drop drawnMesh and hide the dog hit area, because the stored
     * screen positions no longer match the view.
     */
    fun flip() { projection.flip(); drawnMesh = null; dogPainter.hide() }
    fun stopOrbit() { projection.twist(0f, 1f) }
    fun rotate(dx: Float, dy: Float) { projection.rotate(dx * 0.68f, dy * 0.68f); drawnMesh = null; dogPainter.hide() }
    /**
     * The target zoom is clamped to 0.70..1.20 and only its ratio to the current zoom is passed to
     * twist. Example: at zoom 1.15 a pinch ratio of 1.1 gives 1.265, clamped to 1.20, so the ratio
     * passed is about 1.043.
     */
    fun zoom(ratio: Float) { val next = (projection.zoom * ratio).coerceIn(0.70f, 1.20f); projection.twist(0f, next / projection.zoom); drawnMesh = null; dogPainter.hide() }

    /**
     * Returns true when the touch was consumed. A hit on the dog may start a small ripple at the
     * dog's position. Otherwise the touched triangle is found and converted to grid coordinates u,
     * v in [0, 1].
     */
    fun touch(x: Float, y: Float, force: Float): Boolean {
        if (!projection.topFacing) return false
        val mesh = drawnMesh ?: return false
        if (dogPainter.hit(x, y)) {
            if (dog.greet()) sea.touch(dog.u, dog.v, 0.35f)
            return true
        }
        var best = -1
        // Scans from the end of ordered, which holds the nearest triangles, so the first hit is
        // the one painted on top.
        for (index in mesh.ordered.size - 3 downTo 0 step 3) {
            val a = mesh.ordered[index].toInt(); val b = mesh.ordered[index + 1].toInt(); val c = mesh.ordered[index + 2].toInt()
            val ax = mesh.vertices[a * 2]; val ay = mesh.vertices[a * 2 + 1]
            val bx = mesh.vertices[b * 2] - ax; val by = mesh.vertices[b * 2 + 1] - ay
            val cx = mesh.vertices[c * 2] - ax; val cy = mesh.vertices[c * 2 + 1] - ay
            val denominator = bx * cy - by * cx
            if (abs(denominator) < 1e-4f) continue
            val px = x - ax; val py = y - ay
            val beta = (px * cy - py * cx) / denominator
            val gamma = (bx * py - by * px) / denominator
            val alpha = 1f - beta - gamma
            // Barycentric test: the point is inside when all three weights are non-negative, so
            // points on an edge count.
            if (alpha >= 0f && beta >= 0f && gamma >= 0f) { best = index; break }
        }
        if (best < 0) return false
        val ai = mesh.ordered[best].toInt(); val bi = mesh.ordered[best + 1].toInt(); val ci = mesh.ordered[best + 2].toInt()
        val ax = mesh.vertices[ai * 2]; val ay = mesh.vertices[ai * 2 + 1]
        val bx = mesh.vertices[bi * 2] - ax; val by = mesh.vertices[bi * 2 + 1] - ay
        val cx = mesh.vertices[ci * 2] - ax; val cy = mesh.vertices[ci * 2 + 1] - ay
        val denominator = bx * cy - by * cx
        val px = x - ax; val py = y - ay
        val beta = (px * cy - py * cx) / denominator
        val gamma = (bx * py - by * px) / denominator
        val alpha = 1f - beta - gamma
        // A vertex index splits into column (index % stride) and row (index / stride). Weighting
        // these by the barycentric factors and dividing by columns or rows gives u and v. Example:
        // a touch exactly on vertex 50 of a 46-column mesh (stride 47) gives column 3, so u = 3 /
        // 46.
        val centerU = (mesh.ordered[best].toInt() % mesh.stride * alpha + mesh.ordered[best + 1].toInt() % mesh.stride * beta + mesh.ordered[best + 2].toInt() % mesh.stride * gamma) / mesh.columns
        val centerV = (mesh.ordered[best].toInt() / mesh.stride * alpha + mesh.ordered[best + 1].toInt() / mesh.stride * beta + mesh.ordered[best + 2].toInt() / mesh.stride * gamma) / mesh.rows
        // Force is clamped to 0.25..1.2 before reaching the sea, and the dog is steered toward the
        // same spot.
        sea.touch(centerU, centerV, force.coerceIn(0.25f, 1.2f)); dog.guide(centerU, centerV)
        return true
    }

    fun draw(c: Canvas, now: Float, color: Int, intensity: Int, powerSave: Boolean, held: Boolean) {
        // The step is capped at 0.08, so the first frame (time starts at 0) or a long pause cannot
        // push the simulation far at once.
        val dt = (now - time).coerceIn(0f, 0.08f); time = now
        // Low quality selects the reduced mesh, caps foam marks and is passed to sea.step; it
        // applies to previews, power saving and API levels below 29.
        val low = preview || powerSave || Build.VERSION.SDK_INT < 29
        sea.step(dt, intensity, low)
        dog.step(dt, sea)
        projection.update(dt, held)
        // The base tones are tinted about a quarter of the way toward the chosen colour. The
        // shadow fades from deep at alpha 0x24 to transparent at radius 174.
        if (paletteColor != color) {
            paletteColor = color
            deep = mix(0xFF1B5564.toInt(), color, 0.23f)
            shallow = mix(0xFF64B6B5.toInt(), color, 0.24f)
            shadow = RadialGradient(200f, 306f, 174f, intArrayOf(alpha(deep, 0x24), alpha(deep, 0x09), Color.TRANSPARENT), floatArrayOf(0f, 0.6f, 1f), Shader.TileMode.CLAMP)
        }

        // Scaling about the circle's centre by zoom horizontally and 0.29 times zoom vertically
        // flattens it into an ellipse under the block. save and restore keep this scale off later
        // drawing.
        c.save(); c.scale(projection.zoom, projection.zoom * 0.29f, 200f, 306f)
        solid(Color.WHITE); paint.shader = shadow
        c.drawCircle(200f, 306f, 174f, paint); c.restore()
        // Side depths are taken at the midpoint of each bottom edge. The bottom uses its centre at
        // elevation -24 and the top uses its centre at elevation 4.
        for (i in 0 until 4) { edgePoint(i, 0.5f, point, true); faceDepth[i] = point[2] }
        project(0.5f, 0.5f, -24f); faceDepth[4] = point[2]
        project(0.5f, 0.5f, 4f); faceDepth[5] = point[2]
        // Draw faces from the largest depth down.
        if (faces.size > 1) faces.sortWith { a, b -> compareValues(faceDepth[b], faceDepth[a]) }
        // Cleared here so that both are set again only if the top face is painted this frame.
        drawnMesh = null; dogPainter.hide()
        for (face in faces) when {
            // Only one of bottom and top is drawn, chosen by projection.topFacing; the four sides
            // are drawn every frame.
            face == 4 -> if (!projection.topFacing) drawBottom(c)
            face == 5 -> if (projection.topFacing) {
                val mesh = if (low) reduced else full
                // Order matters: prepareMesh fills the depth buffer that drawFoamDetail, the dog
                // painter's callback and drawSpray read afterwards.
                prepareMesh(mesh); drawMesh(c, mesh); drawnMesh = mesh; drawFoamDetail(c, low)
                dogPainter.draw(c, dog, projection, sea.time) { visible(it) }
                drawSpray(c)
            }
            else -> drawSide(c, face)
        }
        solid(Color.WHITE)
    }

    /**
     * v is flipped before projection; results go to point unless another array is given.
     */
    private fun project(u: Float, v: Float, elevation: Float, out: FloatArray = point) = projection.project(u, 1f - v, elevation, out)
    private fun surface(u: Float, v: Float, out: FloatArray = point) { sea.surface(u, v, sample); project(sample[0], sample[1], sample[2], out) }
    /**
     * Walks the square's border: edge 0 along v = 0 with u rising, edge 1 along u = 1 with v
     * rising, edge 2 along v = 1 with u falling, edge 3 along u = 0 with v falling. So s = 0 gives
     * the four corners in order. With bottom set it projects the floor at elevation -24; otherwise
     * it projects the wavy surface.
     */
    private fun edgePoint(edge: Int, s: Float, out: FloatArray, bottom: Boolean = false) {
        val u = when (edge) { 0 -> s; 1 -> 1f; 2 -> 1f - s; else -> 0f }
        val v = when (edge) { 0 -> 0f; 1 -> s; 2 -> 1f; else -> 1f - s }
        if (bottom) project(u, v, -24f, out) else surface(u, v, out)
    }

    private fun drawSide(c: Canvas, edge: Int) {
        path.reset(); var top = Float.MAX_VALUE; var bottomY = -Float.MAX_VALUE
        // The side is one closed polygon: 29 points along the surface edge, then the same 29 back
        // along the floor. The vertical extent is tracked for the gradient.
        for (i in 0 until 29) { edgePoint(edge, i / 28f, point); top = minOf(top, point[1]); bottomY = maxOf(bottomY, point[1]); if (i == 0) path.moveTo(point[0], point[1]) else path.lineTo(point[0], point[1]) }
        for (i in 28 downTo 0) { edgePoint(edge, i / 28f, point, true); top = minOf(top, point[1]); bottomY = maxOf(bottomY, point[1]); path.lineTo(point[0], point[1]) }
        path.close(); solid(Color.WHITE)
        // The end y is kept at least one pixel below the start, so the gradient never has zero
        // length.
        paint.shader = LinearGradient(0f, top, 0f, maxOf(top + 1f, bottomY), mix(shallow, deep, 0.42f), shade(deep, 0.78f), Shader.TileMode.CLAMP)
        c.drawPath(path, paint)
        c.save(); c.clipPath(path)
        // Eight faint streaks run from the surface to the floor slightly further along the edge.
        // Their alpha varies between about 7 and 21 with time and index. The clip keeps them
        // inside the side polygon.
        for (i in 0 until 8) {
            val a = (i + 0.5f) / 8f
            edgePoint(edge, a, point); edgePoint(edge, (a + 0.025f).coerceAtMost(1f), other, true)
            stroke(alpha(0xFFC3E6DB.toInt(), 14 + (7f * sin(sea.time * 0.6f + i)).toInt()), 0.7f)
            c.drawLine(point[0], point[1], other[0], other[1], paint)
        }
        c.restore()
    }

    private fun drawBottom(c: Canvas) {
        path.reset()
        for (i in 0 until 4) { edgePoint(i, 0f, point, true); if (i == 0) path.moveTo(point[0], point[1]) else path.lineTo(point[0], point[1]) }
        path.close(); solid(shade(deep, 0.79f)); c.drawPath(path, paint)
        stroke(alpha(shallow, 80), 0.65f); c.drawPath(path, paint)
    }

    /**
     * Three passes: sample and project every vertex, colour every vertex, then bucket-sort
     * triangles into ordered before filling the visibility buffer.
     */
    private fun prepareMesh(mesh: Mesh) {
        var minDepth = Float.MAX_VALUE; var maxDepth = -Float.MAX_VALUE
        for (y in 0..mesh.rows) for (x in 0..mesh.columns) {
            val index = y * mesh.stride + x; val u = x / mesh.columns.toFloat(); val v = y / mesh.rows.toFloat()
            sea.surface(u, v, sample)
            // World space scales the position to 278 by 246 units, with elevation in the middle
            // component; it is used for normals and the height colour term.
            mesh.world[index * 3] = sample[0] * 278f; mesh.world[index * 3 + 1] = sample[2]; mesh.world[index * 3 + 2] = sample[1] * 246f
            mesh.foam[index] = (sample[3] * 0.23f + sea.foam(u, v)).coerceIn(0f, 1f)
            project(sample[0], sample[1], sample[2])
            mesh.vertices[index * 2] = point[0]; mesh.vertices[index * 2 + 1] = point[1]; mesh.depths[index] = point[2]
            minDepth = minOf(minDepth, point[2]); maxDepth = maxOf(maxDepth, point[2])
        }

        // Depth changes from unit steps along each axis, negated and divided by the axis length,
        // estimate the view direction used by the fresnel and half vector terms.
        project(0f, 0f, 0f); val pivot = point[2]
        project(1f, 0f, 0f); val eastX = -(point[2] - pivot) / 278f
        project(0f, 1f, 0f); val northX = -(point[2] - pivot) / 246f
        project(0f, 0f, 1f); val verticalX = -(point[2] - pivot)
        // This light vector has length of about 1.0, so the lighting dot product stays within
        // roughly -1..1.
        val lightX = -0.32f; val lightY = 0.84f; val lightZ = -0.44f
        // Half vector between view and light for the specular term.
        val halfX = eastX + lightX; val halfY = verticalX + lightY; val halfZ = northX + lightZ
        val halfLength = sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ).coerceAtLeast(0.01f)

        for (y in 0..mesh.rows) for (x in 0..mesh.columns) {
            val index = y * mesh.stride + x
            // Neighbours are clamped at the border, so edge normals come from one-sided
            // differences.
            val left = (y * mesh.stride + max(0, x - 1)) * 3; val right = (y * mesh.stride + min(mesh.columns, x + 1)) * 3
            val top = (max(0, y - 1) * mesh.stride + x) * 3; val down = (min(mesh.rows, y + 1) * mesh.stride + x) * 3
            val tangentUX = mesh.world[right] - mesh.world[left]; val tangentUY = mesh.world[right + 1] - mesh.world[left + 1]; val tangentUZ = mesh.world[right + 2] - mesh.world[left + 2]
            val tangentVX = mesh.world[down] - mesh.world[top]; val tangentVY = mesh.world[down + 1] - mesh.world[top + 1]; val tangentVZ = mesh.world[down + 2] - mesh.world[top + 2]
            // The normal is the cross product of the v tangent and the u tangent. Its length is
            // floored at 1e-3, so a collapsed patch does not divide by zero.
            val rawX = tangentVY * tangentUZ - tangentVZ * tangentUY; val rawY = tangentVZ * tangentUX - tangentUZ * tangentVX; val rawZ = tangentVX * tangentUY - tangentVY * tangentUX
            val rawLength = sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ).coerceAtLeast(1e-3f)
            val normalX = rawX / rawLength; val normalY = rawY / rawLength; val normalZ = rawZ / rawLength
            // Example: an upright normal (0, 1, 0) gives 0.84 * 0.32 + 0.78 ≈ 1.05, slightly
            // brightening the body colour.
            val lighting = ((normalX * lightX + normalY * lightY + normalZ * lightZ) * 0.32f + 0.78f).coerceIn(0.46f, 1.18f)
            // This is 1 when the normal is perpendicular to the view and 0 when aligned with it;
            // the cube makes the falloff steep.
            val fresnel = (1f - abs(normalX * eastX + normalY * verticalX + normalZ * northX).coerceIn(0f, 1f)).pow(3)
            val specular = ((normalX * halfX + normalY * halfY + normalZ * halfZ) / halfLength).coerceAtLeast(0f).pow(22) * 0.48f
            // The blend moves toward shallow from 0.30 at the first row to 0.62 at the last, plus
            // 0.009 per unit of elevation.
            val body = mix(deep, shallow, 0.30f + y / mesh.rows.toFloat() * 0.32f + mesh.world[index * 3 + 1] * 0.009f)
            val litWater = shade(body, lighting)
            val reflection = mix(litWater, 0xFFC8DDD8.toInt(), fresnel * 0.48f + specular)
            // Foam up to 0.06 shows none and reaches full coverage at 0.83, with a smooth step
            // between.
            val foam = ((mesh.foam[index] - 0.06f) / 0.77f).smooth()
            val foamColor = mix(0xFFB7D9D4.toInt(), 0xFFF0F7EC.toInt(), 0.45f + lighting * 0.35f)
            mesh.colors[index] = mix(reflection, foamColor, foam)
        }

        // Bucket-sort triangles by average depth, farthest bucket first.
        mesh.buckets.fill(-1); val scale = (mesh.buckets.size - 1) / (maxDepth - minDepth).coerceAtLeast(1f)
        // buckets holds list heads and next the links, with -1 ending a list. Example: with a
        // depth range of 80 the scale is 159 / 80 ≈ 1.99, so a triangle 40 above minDepth lands in
        // bucket 79.
        for (triangle in mesh.next.indices) {
            val i = triangle * 3
            val depth = (mesh.depths[mesh.triangles[i].toInt()] + mesh.depths[mesh.triangles[i + 1].toInt()] + mesh.depths[mesh.triangles[i + 2].toInt()]) / 3f
            val bucket = ((depth - minDepth) * scale).toInt().coerceIn(0, mesh.buckets.lastIndex)
            mesh.next[triangle] = mesh.buckets[bucket]; mesh.buckets[bucket] = triangle
        }
        var order = 0
        // Reading from the highest bucket down fills ordered far to near for painter's drawing;
        // within a bucket, triangles come out in reverse insertion order.
        for (bucket in mesh.buckets.lastIndex downTo 0) {
            var triangle = mesh.buckets[bucket]
            while (triangle >= 0) {
                val i = triangle * 3
                mesh.ordered[order++] = mesh.triangles[i]; mesh.ordered[order++] = mesh.triangles[i + 1]; mesh.ordered[order++] = mesh.triangles[i + 2]
                triangle = mesh.next[triangle]
            }
        }
        prepareVisibility(mesh)
    }

    /**
     * Keeps the smallest interpolated depth per cell, so triangle order does not matter here.
     * Cells no triangle covers stay at positive infinity.
     */
    private fun prepareVisibility(mesh: Mesh) {
        visibleDepth.fill(Float.POSITIVE_INFINITY)
        var triangle = 0
        while (triangle < mesh.triangles.size) {
            val a = mesh.triangles[triangle].toInt(); val b = mesh.triangles[triangle + 1].toInt(); val c = mesh.triangles[triangle + 2].toInt()
            // The shift of 80 and 30 and the division by 5 make the grid cover x from -80 to 480
            // and y from -30 to 530 in 5-pixel cells.
            val ax = (mesh.vertices[a * 2] + 80f) / 5f; val ay = (mesh.vertices[a * 2 + 1] + 30f) / 5f
            val bx = (mesh.vertices[b * 2] + 80f) / 5f; val by = (mesh.vertices[b * 2 + 1] + 30f) / 5f
            val cx = (mesh.vertices[c * 2] + 80f) / 5f; val cy = (mesh.vertices[c * 2 + 1] + 30f) / 5f
            val abX = bx - ax; val acY = cy - ay; val abY = by - ay; val acX = cx - ax
            val area = abX * acY - abY * acX; if (abs(area) < 1e-4f) { triangle += 3; continue }
            // The bounding box is clamped to the grid, so partly off-grid triangles touch only
            // valid cells.
            val u0 = floor(minOf(ax, minOf(bx, cx))).toInt().coerceAtLeast(0); val u1 = ceil(maxOf(ax, maxOf(bx, cx))).toInt().coerceAtMost(111)
            val v0 = floor(minOf(ay, minOf(by, cy))).toInt().coerceAtLeast(0); val v1 = ceil(maxOf(ay, maxOf(by, cy))).toInt().coerceAtMost(111)
            for (y in v0..v1) for (x in u0..u1) {
                val px = x + 0.5f - ax; val py = y + 0.5f - ay
                val beta = (px * acY - py * acX) / area; val gamma = (py * abX - px * abY) / area; val alpha = 1f - beta - gamma
                if (alpha >= 0f && beta >= 0f && gamma >= 0f) {
                    val depth = alpha * mesh.depths[a] + beta * mesh.depths[b] + gamma * mesh.depths[c]
                    visibleDepth[y * 112 + x] = minOf(visibleDepth[y * 112 + x], depth)
                }
            }
            triangle += 3
        }
    }

    /**
     * Outside the grid a point is rejected. Inside, it passes when its depth is at most 5 beyond
     * the nearest stored surface depth, and any depth passes in an uncovered cell. Example: screen
     * (120, 220) reads cell (40, 50).
     */
    internal fun visible(point: FloatArray): Boolean {
        val x = floor((point[0] + 80f) / 5f).toInt(); val y = floor((point[1] + 30f) / 5f).toInt()
        if (x !in 0..111 || y !in 0..111) return false
        return point[2] <= visibleDepth[y * 112 + x] + 5f
    }

    private fun drawFoamDetail(c: Canvas, low: Boolean) {
        // The cap of 180 matters only outside preview, which has 140 seeds.
        for (index in 0 until if (low) minOf(foamSeeds.size, 180) else foamSeeds.size) {
            val seed = foamSeeds[index]
            // u wobbles by up to 0.012, and adding 1 keeps it positive before wrapping; v drifts
            // 0.018 per unit of sea time and wraps.
            val u = (seed[0] + sin(seed[1] * 13f + sea.time * 0.24f) * 0.012f + 1f) % 1f
            val v = (seed[1] + sea.time * 0.018f) % 1f
            // Each seed has its own threshold between 0.12 and 0.28, so marks appear gradually as
            // foam builds.
            val foam = sea.foam(u, v); if (foam < 0.12f + seed[3] * 0.16f) continue
            surface(u, v); if (!visible(point)) continue
            val radius = (0.35f + seed[2] * 1.10f) * projection.zoom
            // Example: foam 0.5 gives 0.42 * 180 = 75; the cap of 155 is reached near 0.94.
            val opacity = ((foam - 0.08f) * 180f).toInt().coerceIn(0, 155)
            stroke(alpha(0xFFECF9EF.toInt(), opacity), (0.35f + seed[3] * 0.30f) * projection.zoom)
            c.drawArc(point[0] - radius, point[1] - radius * 0.55f, point[0] + radius, point[1] + radius * 0.55f, seed[3] * 360f, 150f + seed[0] * 120f, false, paint)
            if (seed[2] > 0.62f) { solid(alpha(0xFFF1FAF0.toInt(), opacity)); c.drawCircle(point[0] + radius * 0.6f, point[1] - 0.3f, radius * 0.35f, paint) }
        }
    }

    private fun drawMesh(c: Canvas, mesh: Mesh) {
        solid(Color.WHITE)
        // Below API 29 on a hardware canvas, each triangle is filled as a path with the average of
        // its vertex colours. Anti-aliasing is off for these fills and restored afterwards.
        if (Build.VERSION.SDK_INT < 29 && c.isHardwareAccelerated) {
            paint.isAntiAlias = false
            var index = 0
            while (index < mesh.ordered.size) {
                val a = mesh.ordered[index].toInt(); val b = mesh.ordered[index + 1].toInt(); val d = mesh.ordered[index + 2].toInt()
                paint.color = Color.rgb((Color.red(mesh.colors[a]) + Color.red(mesh.colors[b]) + Color.red(mesh.colors[d])) / 3, (Color.green(mesh.colors[a]) + Color.green(mesh.colors[b]) + Color.green(mesh.colors[d])) / 3, (Color.blue(mesh.colors[a]) + Color.blue(mesh.colors[b]) + Color.blue(mesh.colors[d])) / 3)
                path.reset(); path.moveTo(mesh.vertices[a * 2], mesh.vertices[a * 2 + 1]); path.lineTo(mesh.vertices[b * 2], mesh.vertices[b * 2 + 1]); path.lineTo(mesh.vertices[d * 2], mesh.vertices[d * 2 + 1]); path.close()
                c.drawPath(path, paint); index += 3
            }
            paint.isAntiAlias = true
        } else {
            c.drawVertices(Canvas.VertexMode.TRIANGLES, mesh.vertices.size, mesh.vertices, 0, null, 0, mesh.colors, 0, mesh.ordered, 0, mesh.ordered.size, paint)
        }
    }

    private fun drawSpray(c: Canvas) {
        for (droplet in sea.sprays) {
            project(droplet.u, droplet.v, droplet.height)
            if (!visible(point)) continue
            // Opacity is 0 at birth and at age = life, and peaks at 200 halfway; at a quarter of
            // the life it is about 141.
            val opacity = (sin((droplet.age / droplet.life).coerceIn(0f, 1f) * PI).toFloat() * 200f).toInt()
            val radius = droplet.radius * projection.zoom
            solid(alpha(0xFFF0FBF4.toInt(), opacity)); c.drawCircle(point[0], point[1], radius, paint)
            // For negative lift, a half-opacity trail runs back to the position offset by du, dv
            // and lift times 0.018.
            if (droplet.lift < 0f) {
                project(droplet.u - droplet.du * 0.018f, droplet.v - droplet.dv * 0.018f, droplet.height - droplet.lift * 0.018f, other)
                stroke(alpha(0xFFDEEFE7.toInt(), opacity / 2), radius * 0.65f)
                c.drawLine(point[0], point[1], other[0], other[1], paint)
            }
        }
    }

    /**
     * This clears the shader, so gradient draws must set paint.shader after calling it.
     */
    private fun solid(color: Int) { paint.shader = null; paint.style = Paint.Style.FILL; paint.color = color }
    private fun stroke(color: Int, width: Float) { solid(color); paint.style = Paint.Style.STROKE; paint.strokeWidth = width.coerceAtLeast(0.01f); paint.strokeCap = Paint.Cap.ROUND }
    private fun Float.smooth(): Float { val clipped = coerceIn(0f, 1f); return clipped * clipped * (3f - 2f * clipped) }
    private fun alpha(color: Int, opacity: Int) = Color.argb(opacity.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    /**
     * The blend amount is clamped to [0, 1], and the result is opaque because Color.rgb sets full
     * alpha.
     */
    private fun mix(a: Int, b: Int, amount: Float): Int { val q = amount.coerceIn(0f, 1f); return Color.rgb((Color.red(a) * (1f - q) + Color.red(b) * q).toInt(), (Color.green(a) * (1f - q) + Color.green(b) * q).toInt(), (Color.blue(a) * (1f - q) + Color.blue(b) * q).toInt()) }
    private fun shade(color: Int, amount: Float) = Color.rgb((Color.red(color) * amount).toInt().coerceIn(0, 255), (Color.green(color) * amount).toInt().coerceIn(0, 255), (Color.blue(color) * amount).toInt().coerceIn(0, 255))

    /**
     * Vertex (x, y) sits at index y * stride + x; every array is sized once and reused each frame.
     */
    private class Mesh(val columns: Int, val rows: Int) {
        val stride = columns + 1
        val count = stride * (rows + 1)
        val world = FloatArray(count * 3)
        val vertices = FloatArray(count * 2)
        val depths = FloatArray(count)
        val foam = FloatArray(count)
        val colors = IntArray(count)
        val triangles = ShortArray(columns * rows * 6).also { indices ->
            var out = 0
            for (y in 0 until rows) for (x in 0 until columns) {
                val a = (y * stride + x).toShort(); val b = ((y * stride + x + 1)).toShort(); val c = ((y + 1) * stride + x).toShort(); val d = ((y + 1) * stride + x + 1).toShort()
                // Each cell yields two triangles, (top-left, top-right, bottom-left) and
                // (top-right, bottom-right, bottom-left).
                indices[out++] = a; indices[out++] = b; indices[out++] = c; indices[out++] = b; indices[out++] = d; indices[out++] = c
            }
        }
        val ordered = ShortArray(triangles.size)
        val buckets = IntArray(160)
        val next = IntArray(triangles.size / 3)
    }
}
