package com.garsavik.calmscape.core

/**
 * Immutable ripple record of position, born value and size, compared by value.
 */
internal data class PondRipple(
    val u: Float,
    val v: Float,
    val born: Float,
    val size: Float,
)
