package com.garsavik.calmscape.ui

/**
 * Calls stopMini on the bound receiver; any other receiver type fails the cast.
 */
private class StopMiniReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "stopMini", "stopMini()V", 0), kotlin.jvm.functions.Function0<kotlin.Unit> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).stopMini() }
}
