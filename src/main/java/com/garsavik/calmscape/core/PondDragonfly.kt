/*
 * Mutable state for one dragonfly tied to a leaf index; it counts as resting while flight is
 * exactly zero.
 */
package com.garsavik.calmscape.core

internal class PondDragonfly(
    val leaf: Int,
) {
    var u = 0f
    var v = 0f
    var response = 0f
        internal set
    var lift = 0f
    var flight = 0f
    internal var remaining = 14f + leaf * 3.5f

    val resting: Boolean get() = flight == 0f
}
