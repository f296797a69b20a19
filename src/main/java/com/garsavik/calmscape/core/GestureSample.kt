/*
 * Records one pointer's position at a millisecond timestamp.
 */
package com.garsavik.calmscape.core

data class GestureSample(val pointer: Int, val x: Float, val y: Float, val timeMs: Long)
