package com.garsavik.calmscape.ui

/**
 * Calls toggleMini on the bound receiver, which must be a CalmViewModel.
 */
internal class ToggleMiniReference(private val receiver: Any?) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).toggleMini() }
}
