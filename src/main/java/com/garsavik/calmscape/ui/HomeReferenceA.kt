package com.garsavik.calmscape.ui

/**
 * Calls home on the bound receiver, which must be a CalmViewModel.
 */
internal class HomeReferenceA(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "home", "home()V", 0), Function0<Any?> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).home() }
}
