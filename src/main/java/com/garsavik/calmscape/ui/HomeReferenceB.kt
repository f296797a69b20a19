package com.garsavik.calmscape.ui

/**
 * Same target as HomeReferenceA: home() on the bound CalmViewModel receiver.
 */
internal class HomeReferenceB(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "home", "home()V", 0), Function0<Any?> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).home() }
}
