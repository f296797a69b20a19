/*
 * Holds a bird's position, facing, flight and landing values plus its action.
 */
package com.garsavik.calmscape.core

data class BirdPose(
    val x: Float,
    val y: Float,
    val facing: Float,
    val flight: Float,
    val landing: Float,
    val action: BirdAction,
)
