/*
 * A no-argument click handler that reports its fixed scene to onChoose.
 */
package com.garsavik.calmscape.ui

import com.garsavik.calmscape.core.SceneId

internal class SceneCardChooser(private val onChoose: (SceneId) -> Unit, private val scene: SceneId) : () -> Unit {
  override fun invoke() = onChoose(scene)
}
