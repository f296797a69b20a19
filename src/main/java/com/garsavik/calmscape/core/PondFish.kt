/*
 * Mutable position and heading of one fish; speed rises slightly with index.
 */
package com.garsavik.calmscape.core

internal class PondFish(
    val index: Int,
    var u: Float,
    var v: Float,
    var heading: Float,
) {
    val speed = 0.035f + index * 0.002f
    var tail = 0f
}
