/*
 * Keeps the sand as tone bytes in a row-major Columns-by-Rows grid, with per-cell speed and
 * fractional travel, a fixed mask of cells inside the glass and a count of grains in rows before
 * Waist. step turns frame time into fixed ticks, advances the flip first and then calls simulate,
 * which sweeps the grid and moves each grain through canEnter and move. Waist crossings are
 * rationed by credit, which grows with the grain total over the chosen duration. move keeps the
 * above count and outlet glow in step with each crossing, and revision rises on reset and on every
 * tick with motion.
 */
package com.garsavik.calmscape.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * One-pixel-per-cell sand simulation of an hourglass. A flip eases the glass through 180 degrees and only becomes
 * the new base angle after the animation. The preview variant starts with part of the sand already in the lower bulb.
 */
class HourglassState(private val preview: Boolean = false) {
    /**
     * 0 means empty; a grain stores a tone 1..8 from nextTone, so a nonzero test is the occupancy
     * check everywhere.
     */
    internal val cells = ByteArray(Columns * Rows)
    internal val speed = FloatArray(cells.size)
    /**
     * Fraction of a cell not yet moved; both this and speed follow the grain in move and are
     * zeroed when it is blocked.
     */
    internal val travel = FloatArray(cells.size)
    /**
     * Built once in init; canEnter refuses any cell outside it.
     */
    private val inside = BooleanArray(cells.size)
    /**
     * Stamped with tick when a grain lands, so a grain pushed ahead of the sweep is not moved
     * twice in one tick.
     */
    private val visited = IntArray(cells.size)
    /**
     * Counted in grid rows, not screen orientation; upper swaps it for total - above when the
     * glass is upside down.
     */
    private var above = 0
    private var total = 0
    var paused = false
        private set
    var flipping = false
        private set
    var hasMotion = false
        private set
    var outletActivity = 0f
        private set
    var revision = 0
        private set
    private var tick = 0
    private var baseAngle = 0f
    var flipProgress = 0f
        private set
    /**
     * Each waist crossing spends 1, canEnter needs at least 1, and simulate caps it at 4 and
     * zeroes it whenever sand is not flowing.
     */
    private var credit = 0f
    private var accumulator = 0f
    private var seed = 97131

    init {
        for (rank in 0 until Rows) {
            // A cell counts as inside only 1.4 units clear of the wall and with |y| under 196.5.
            val y = HourglassGeometry.y(rank); val limit = HourglassGeometry.halfWidth(y) - 1.4f
            for (file in 0 until Columns) inside[rank * Columns + file] = abs(y) < 196.5f && abs(HourglassGeometry.x(file)) < limit
        }
        // reset must run after the mask is filled, since it only places sand in masked cells.
        reset()
    }

    /**
     * Smoothstep easing: at p = 0.5 the added angle is PI * 0.25 * 2 = PI / 2, reaching PI at p =
     * 1.
     */
    val rotationRadians: Float get() { val p = flipProgress; return baseAngle + if (flipping) PI.toFloat() * p * p * (3f - 2f * p) else 0f }
    /**
     * With cos >= 0 the low rows are on top. Example: total 1000, above 300, half a turn gives 700
     * / 1000 = 0.7.
     */
    val upper: Float get() = if (total == 0) 0f else (if (cos(rotationRadians) >= 0f) above else total - above).toFloat() / total
    val flowing: Boolean get() = !paused && !flipping && upper > 0f
    /**
     * True while flipping even when paused, because step keeps advancing the flip then.
     */
    val needsAnimation: Boolean get() = flipping || !paused && (upper > 0f || hasMotion)

    fun togglePause() { paused = !paused }
    /**
     * Ignored mid-flip; zeroing credit stops waist crossings until flowing refills it.
     */
    fun flip() { if (!flipping) { flipping = true; flipProgress = 0f; credit = 0f; hasMotion = true } }

    fun reset() {
        cells.fill(0); speed.fill(0f); travel.fill(0f); visited.fill(0)
        above = 0; total = 0; tick = 0; seed = 97131; credit = 0f; accumulator = 0f; baseAngle = 0f
        paused = false; flipping = false; flipProgress = 0f; outletActivity = 0f; hasMotion = true
        // Fills every masked cell before Waist whose y is at least -145; the seed restarts, so
        // each reset gives the same tone pattern.
        for (rank in 0 until Waist) {
            if (HourglassGeometry.y(rank) < -145f) continue
            for (file in 0 until Columns) {
                val index = rank * Columns + file
                if (inside[index]) { cells[index] = nextTone(); above += 1; total += 1 }
            }
        }
        if (preview) seedPreviewPile()
        revision += 1
    }

    /**
     * Adds grains where y is at least 111 plus a multiple of |x|, capped at total, then removes
     * the same number of upper grains so total stays fixed.
     */
    private fun seedPreviewPile() {
        var placed = 0
        for (rank in Waist + 1 until Rows) {
            val y = HourglassGeometry.y(rank)
            for (file in 0 until Columns) {
                val index = rank * Columns + file
                if (placed < total && inside[index] && y >= 111f + abs(HourglassGeometry.x(file)) * 0.65806451612903227f) { cells[index] = nextTone(); placed += 1 }
            }
        }
        var needed = placed
        // Removal walks from index 0 and stops at the Waist row, lowering above once per grain.
        for (index in cells.indices) { if (needed == 0 || index / Columns >= Waist) break; if (cells[index].toInt() != 0) { cells[index] = 0; above -= 1; needed -= 1 } }
    }

    fun step(seconds: Float, durationSeconds: Int) {
        // A paused glass still steps while flipping so the animation can finish.
        if (!seconds.isFinite() || seconds <= 0f || paused && !flipping) return
        // Clamping each frame to 0.1 s bounds catch-up work after a stall.
        accumulator += seconds.coerceAtMost(0.1f)
        // When a flip completes, baseAngle gains PI modulo 2 PI as flipProgress returns to 0,
        // keeping rotationRadians continuous; sand moves only when not paused.
        while (accumulator >= FixedStep) { accumulator -= FixedStep; if (flipping) { flipProgress = (flipProgress + 0.0079365079f).coerceAtMost(1f); if (flipProgress >= 1f) { baseAngle = (baseAngle + PI.toFloat()) % (2f * PI.toFloat()); flipProgress = 0f; flipping = false } }; if (!paused) simulate(FixedStep, durationSeconds) }
    }

    private fun simulate(dt: Float, durationSeconds: Int) {
        tick += 1
        val gravity = sin(rotationRadians); val vertical = cos(rotationRadians); val horizontal = abs(vertical) >= abs(gravity)
        // The dominant axis wins: at rotation PI / 2, sin is 1 and cos about 0, so forward = 1 and
        // grains travel toward higher columns.
        val forward = if (horizontal) 0 else if (gravity >= 0f) 1 else -1
        val outward = if (horizontal) (if (vertical >= 0f) 1 else -1) else 0
        // Example: 6000 grains over 60 s add 6000 * FixedStep / 60, about 0.83 credit per tick.
        credit = if (flowing) minOf(4f, credit + total * dt / durationSeconds.coerceIn(60, 300)) else 0f
        outletActivity *= exp(-7f * dt)
        var moved = false; val rankCount = if (horizontal) Rows else Columns; val fileCount = if (horizontal) Columns else Rows
        for (mainStep in 0 until rankCount) {
            // Lines nearest the destination are swept first, so leading grains clear room before
            // those behind them.
            val y = if ((if (horizontal) outward else forward) > 0) (if (horizontal) Rows else Columns) - 1 - mainStep else mainStep
            for (crossStep in 0 until fileCount) {
                // Reversing the cross order on odd ticks avoids a steady sideways bias.
                val sideways = if (tick and 1 == 0) crossStep else (if (horizontal) Columns else Rows) - 1 - crossStep
                val x = if (horizontal) sideways else y; val originY = if (horizontal) y else sideways; val index = originY * Columns + x
                if (cells[index].toInt() == 0 || visited[index] == tick) continue
                val nextX = x + forward; val nextY = originY + outward
                if (canEnter(originY, nextX, nextY)) {
                    val base = if (!flipping && abs(HourglassGeometry.y(originY)) < 28f) 185f else 0f
                    // Example from rest: nextSpeed is 1150 * FixedStep, about 9.6, giving about
                    // 0.08 cell of travel, so distance is 0 and the fraction accumulates; at most
                    // 7 cells per tick.
                    val nextSpeed = minOf(640f, maxOf(base, speed[index] + 1150f * dt)); val traveled = travel[index] + nextSpeed * dt / (if (horizontal) 1.02f else 1.55f); val distance = traveled.toInt().coerceAtMost(7)
                    if (distance == 0) { speed[index] = nextSpeed; travel[index] = traveled; moved = true; continue }
                    // Advance up to `distance` cells straight down; a blocked grain keeps no speed or leftover travel.
                    var currentX = x; var currentY = originY; var traveledCells = 0
                    for (count in 0 until distance) { val candidateX = currentX + forward; val candidateY = currentY + outward; if (!canEnter(originY, candidateX, candidateY)) break; currentX = candidateX; currentY = candidateY; traveledCells += 1 }
                    val destination = currentY * Columns + currentX
                    val arrived = traveledCells == distance
                    move(index, destination, originY, currentY, if (arrived) nextSpeed else 0f, if (arrived) traveled - distance else 0f)
                    moved = true
                } else {
                    // Stopping a moving grain still counts as motion for this tick.
                    if (speed[index] != 0f || travel[index] != 0f) moved = true
                    speed[index] = 0f; travel[index] = 0f
                    // Slide diagonally, preferring the downhill side; near level, alternate sides by position and tick.
                    val slope = if (horizontal) gravity else vertical
                    val direction = if (if (abs(slope) > 0.2f) slope > 0f else ((tick + x * 7 + originY * 13) and 1) == 0) 1 else -1
                    val candidates = intArrayOf(direction, -direction)
                    // A slide lands one cell ahead and one across, with speed 32 and no leftover
                    // travel.
                    for (sign in candidates) { val offsetX = nextX + if (horizontal) sign else 0; val offsetY = nextY + if (horizontal) 0 else sign; if (canEnter(originY, offsetX, offsetY)) { move(index, offsetY * Columns + offsetX, originY, offsetY, 32f, 0f); moved = true; break } }
                }
            }
        }
        // Feeds needsAnimation, so a settled glass stops asking for frames.
        hasMotion = moved
        if (moved) revision += 1
    }

    /**
     * Besides bounds, mask and emptiness, a waist crossing needs no flip, credit of at least 1,
     * and a move toward the bulb that is currently lower.
     */
    private fun canEnter(fromY: Int, x: Int, y: Int): Boolean { if (x !in 0 until Columns || y !in 0 until Rows) return false; val index = y * Columns + x; if (!inside[index] || cells[index].toInt() != 0) return false; return (fromY < Waist) == (y < Waist) || !flipping && credit >= 1f && (cos(rotationRadians) >= 0f) == (y > fromY) }

    /**
     * A crossing adjusts above by direction, spends one credit and raises outletActivity by 0.16
     * up to 1.
     */
    private fun move(from: Int, to: Int, fromY: Int, toY: Int, velocity: Float, remainder: Float) { if ((fromY < Waist) != (toY < Waist)) { above += if (toY >= Waist) -1 else 1; credit -= 1f; outletActivity = minOf(1f, outletActivity + 0.16f) }; cells[to] = cells[from]; cells[from] = 0; speed[to] = velocity; travel[to] = remainder; speed[from] = 0f; travel[from] = 0f; visited[to] = tick }
    /**
     * The Int step wraps on overflow; the top 3 bits plus 1 give 1..8, never the empty value 0.
     */
    private fun nextTone(): Byte { seed = seed * 1664525 + 1013904223; return ((seed ushr 29) + 1).toByte() }

    private companion object {
        const val Columns = 141
        const val Rows = 391
        const val Waist = 195
        const val FixedStep = 0.008333334f
    }
}
