package com.garsavik.calmscape.ui

/**
 * Passes the flag to powerSave on the bound CalmViewModel receiver.
 */
private class PowerSaveReference(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, receiver, com.garsavik.calmscape.CalmViewModel::class.java, "powerSave", "powerSave(Z)V", 0), kotlin.jvm.functions.Function1<kotlin.Boolean, kotlin.Unit> {
  override fun invoke(p1: kotlin.Boolean) { (receiver as com.garsavik.calmscape.CalmViewModel).powerSave(p1) }
}
