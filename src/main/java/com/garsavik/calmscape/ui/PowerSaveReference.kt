package com.garsavik.calmscape.ui

/**
 * Passes the flag to powerSave on the bound CalmViewModel receiver.
 */
internal class PowerSaveReference(private val receiver: Any?) : kotlin.Function1<kotlin.Boolean, kotlin.Unit> {
  override fun invoke(p1: kotlin.Boolean) { (receiver as com.garsavik.calmscape.CalmViewModel).powerSave(p1) }
}
