package com.garsavik.calmscape.core

/**
 * Immutable leaf placement made of position, radius and angle, compared by value.
 */
internal data class PondLeaf(
    val u: Float,
    val v: Float,
    val radius: Float,
    val angle: Float,
)
