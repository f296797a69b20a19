/*
 * Exposes CalmViewModel.choose as a (SceneId) -> Unit function object that holds the view model.
 */
package com.garsavik.calmscape.ui

import com.garsavik.calmscape.CalmViewModel
import com.garsavik.calmscape.core.SceneId

/**
 * Bound reference to CalmViewModel.choose.
 */
internal class ChooseSceneReference(private val viewModel: CalmViewModel) : (SceneId) -> Unit {
  override fun invoke(scene: SceneId) = viewModel.choose(scene)
}
