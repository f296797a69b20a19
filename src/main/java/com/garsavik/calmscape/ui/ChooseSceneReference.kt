package com.garsavik.calmscape.ui

/**
 * Bound reference to CalmViewModel.choose. If the receiver is not a CalmViewModel, invoke throws
 * ClassCastException.
 */
private class ChooseSceneReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "choose", "choose(Lcom/garsavik/calmscape/core/SceneId;)V", 0), kotlin.jvm.functions.Function1<com.garsavik.calmscape.core.SceneId, kotlin.Unit> {
  override fun invoke(p1: com.garsavik.calmscape.core.SceneId) { (receiver as com.garsavik.calmscape.CalmViewModel).choose(p1) }
}
