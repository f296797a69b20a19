/*
 * Immutable value holding one log's position, angle, scale and burn levels.
 */
package com.garsavik.calmscape.core

data class LogPose(
    val x: Float, val y: Float, val angle: Float,
    val charred: Float, val ember: Float, val ash: Float, val scale: Float,
)
