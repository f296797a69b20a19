/*
 * Binds one scene to onChoose, giving the wide card a no-argument click handler.
 */
package com.garsavik.calmscape.ui

import com.garsavik.calmscape.core.SceneId

/** Invokes [onChoose] with [scene]. */
internal class WideSceneChooser(private val onChoose: (SceneId) -> Unit, private val scene: SceneId) : () -> Unit {
  override fun invoke() = onChoose(scene)
}
