package com.garsavik.calmscape.ui

/**
 * Calls stopMini on the bound receiver; any other receiver type fails the cast.
 */
internal class StopMiniReference(private val receiver: Any?) : kotlin.Function0<kotlin.Unit> {
  override fun invoke() { (receiver as com.garsavik.calmscape.CalmViewModel).stopMini() }
}
