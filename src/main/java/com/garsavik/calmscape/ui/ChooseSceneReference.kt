package com.garsavik.calmscape.ui

/**
 * Bound reference to CalmViewModel.choose. If the receiver is not a CalmViewModel, invoke throws
 * ClassCastException.
 */
internal class ChooseSceneReference(private val receiver: Any?) : kotlin.Function1<com.garsavik.calmscape.core.SceneId, kotlin.Unit> {
  override fun invoke(p1: com.garsavik.calmscape.core.SceneId) { (receiver as com.garsavik.calmscape.CalmViewModel).choose(p1) }
}
