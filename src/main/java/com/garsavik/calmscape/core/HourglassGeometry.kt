/*
 * Describes the hourglass outline as a half-width that is symmetric in y and passes through ten
 * profile points. It also maps a 391-by-141 grain grid onto coordinates centred on zero. halfWidth
 * interpolates smoothly between the points.
 */
package com.garsavik.calmscape.core

import kotlin.math.abs

/** Pure profile geometry of the hourglass and its grain grid. */
object HourglassGeometry {
    const val rows = 391
    const val columns = 141
    const val halfHeight = 198f
    const val grainWidth = 1.55f
    const val grainHeight = 1.02f
    private val profileY = floatArrayOf(0f, 12f, 35f, 68f, 105f, 137f, 162f, 181f, 193f, 198f)
    private val profileX = floatArrayOf(3.4f, 4.5f, 16f, 44f, 78f, 97f, 101f, 95f, 83f, 67f)

    fun halfWidth(y: Float): Float {
        val absolute = abs(y).coerceAtMost(halfHeight)
        var index = 0
        // Finds the segment holding the clamped y and stops at the last one; y of -100 lands in
        // 68..105, index 3.
        while (index < profileY.lastIndex - 1 && absolute > profileY[index + 1]) index++
        val start = profileY[index]
        val end = profileY[index + 1]
        val t = ((absolute - start) / (end - start)).coerceIn(0f, 1f)
        // A zero slope at y 0 keeps the mirrored curve smooth across the waist.
        val m0 = if (index == 0) 0f else {
            (profileX[index + 1] - profileX[index - 1]) / (profileY[index + 1] - profileY[index - 1])
        }
        // The last segment takes a one-sided slope.
        val m1 = if (index + 1 == profileY.lastIndex) {
            (profileX[index + 1] - profileX[index]) / (end - start)
        } else {
            (profileX[index + 2] - profileX[index]) / (profileY[index + 2] - profileY[index])
        }
        val t2 = t * t
        val t3 = t2 * t
        return ((2f * t3 - 3f * t2 + 1f) * profileX[index]) +
            ((t3 - 2f * t2 + t) * (end - start) * m0) +
            ((-2f * t3 + 3f * t2) * profileX[index + 1]) +
            ((t3 - t2) * (end - start) * m1)
    }

    /**
     * Column 70 maps to x 0 and column 0 to -108.5. Row 0 maps to y -198.9, which halfWidth clamps
     * to 198.
     */
    fun x(column: Int) = (column - (columns - 1) / 2f) * grainWidth
    fun y(row: Int) = (row - (rows - 1) / 2f) * grainHeight
}
