package com.garsavik.calmscape.ui

/**
 * Calls toggleMini on the bound receiver, which must be a CalmViewModel.
 */
private class ToggleMiniReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "toggleMini", "toggleMini()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).toggleMini() }
}
