package com.garsavik.calmscape.ui

/**
 * Same target as HomeReferenceA: home() on the bound CalmViewModel receiver.
 */
private class HomeReferenceB(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "home", "home()V", 0), Function0<Unit> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).home() }
}
