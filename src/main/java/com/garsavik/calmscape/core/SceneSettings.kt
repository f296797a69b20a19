/*
 * Bundles scene options into an immutable data class. Any field left out takes its default, and
 * changes come through copy.
 */
package com.garsavik.calmscape.core

data class SceneSettings(
    val palette: Int = 0,
    val intensity: Int = 5,
    val volume: Float = 0.55f,
    val sound: Boolean = true,
    val haptics: Boolean = true,
    val waterBubbles: Boolean = false,
    val tool: Int = 0,
    val breathCycleSeconds: Int = 8,
    val hourglassSeconds: Int = 180,
    val chimeCount: Int = 3,
    val chimeStyle: ChimeStyle = ChimeStyle.BELL
)
