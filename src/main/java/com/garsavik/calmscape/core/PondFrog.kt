/*
 * Mutable state of one frog: its current action and position, plus the from/to endpoints, duration
 * and elapsed time of a move.
 */
package com.garsavik.calmscape.core

internal class PondFrog(
    val index: Int,
    var u: Float,
    var v: Float,
) {
    var action = PondFrogAction.REST
    var heading = 0f
    var phase = 0f
    var lift = 0f
    var response = 0f
        internal set
    internal var elapsed = 0f
    internal var fromU = u
    internal var fromV = v
    internal var toU = u
    internal var toV = v
    internal var duration = 1f
    internal var rest = 3f + index * 1.7f

    /**
     * True only inside the central 0.135–0.865 square on both axes, bounds inclusive.
     */
    val inWater: Boolean get() = u in 0.135f..0.865f && v in 0.135f..0.865f
}
