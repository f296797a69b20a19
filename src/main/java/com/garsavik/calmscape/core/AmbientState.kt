/*
 * Holds the ambient player's scene, playback, countdown, error and timer end values.
 */
package com.garsavik.calmscape.core

data class AmbientState(
    val scene: SceneId? = null,
    val playing: Boolean = false,
    val remainingSeconds: Int? = null,
    val error: String? = null,
    val timerEndElapsedRealtime: Long? = null,
)
